package ch.sysatec.biovotion.vsm.core;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import ch.sysatec.ble.lib.scanner.BasicDiscoveredEntity;

/**
 * The basic Biovotion Vital Signal Module (VSM) descriptor.
 */
public class VsmDescriptor extends BasicDiscoveredEntity {

    /**
     * The 2 states that a VSM can have when doing a BLE advertisement.
     */
    public enum AdvertisingMode {
        GeneralDiscoveryMode,   // VSM is discoverable indefinitely
        /**
         * VsmScanner chooses this mode only when the flags byte equals 5.
         */
        LimitedDiscoveryMode,   // VSM is discoverable for less than indefinitely
    }

    /**
     * The VSM mode when advertising.
     */
    private AdvertisingMode mAdvMode;

    /**
     * Instantiate a {@link VsmDescriptor} object in general discovery mode.
     * @param name the VSM name
     * @param bluetoothAddress the VSM mac address
     * @param rssi the VSM rssi
     * @param vsmRecord the VSM complete scan record
     */
    public VsmDescriptor(@Nullable String name, @NonNull String bluetoothAddress, int rssi, @Nullable byte[] vsmRecord) {
        // Defaults to general mode, the same default VsmScanner uses when the flags do not mark
        // limited mode.
        this(name, bluetoothAddress, rssi, vsmRecord, AdvertisingMode.GeneralDiscoveryMode);
    }

    /**
     * Instantiate a {@link VsmDescriptor} object.
     * @param name the VSM name
     * @param bluetoothAddress the VSM mac address
     * @param rssi the VSM rssi
     * @param vsmRecord the VSM complete scan record
     * @param advMode the VSM advertising mode
     */
    public VsmDescriptor(@Nullable String name, @NonNull String bluetoothAddress, int rssi, @Nullable byte[] vsmRecord, AdvertisingMode advMode) {

        super(name, bluetoothAddress, rssi, vsmRecord);

        mAdvMode = advMode;
    }

    /**
     * Simply instantiate an empty {@link VsmDescriptor} object.
     */
    public VsmDescriptor() {

        // Name and record are null, rssi is 0, and the mode is general until setters fill them in.
        this(null, "", 0, null);
    }

    /**
     * Set the VSM advertising mode.
     *
     * @param mode the adv mode to set
     */
    public void setAdvertisingMode(AdvertisingMode mode) {

        mAdvMode = mode;
    }

    /**
     * Retrieve the VSM advertising mode.
     *
     * @return the VSM adv mode
     */
    public AdvertisingMode advertisingMode() {

        return mAdvMode;
    }

    @Override
    public String toString() {
        // Throws NullPointerException if the mode is null, which the setter and the five-argument
        // constructor both accept.
        return String.format("VSM '%s' [%s] - %s", name(), address(), mAdvMode.name());
    }
}
