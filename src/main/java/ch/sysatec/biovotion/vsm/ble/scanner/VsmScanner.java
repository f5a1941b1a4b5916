package ch.sysatec.biovotion.vsm.ble.scanner;

import android.bluetooth.BluetoothAdapter;
import android.support.annotation.NonNull;
import android.support.annotation.RequiresPermission;

import ch.sysatec.biovotion.vsm.ble.utils.BiovotionUuid;
import ch.sysatec.biovotion.vsm.core.VsmDescriptor;
import ch.sysatec.ble.lib.exceptions.BleScanException;
import ch.sysatec.ble.lib.scanner.BleScanner;
import ch.sysatec.ble.lib.scanner.DiscoveredEntity;
import ch.sysatec.ble.lib.scanner.DiscoveryListener;
import ch.sysatec.ble.lib.scanner.Scanner;

import java.util.UUID;

/**
 * A scanner specialized to retrieve only valid Vital Signs Modules.
 * When running, if a valid module raises an advertisement packet, a {@link VsmDescriptor} instance is generated
 * and reported to the {@link VsmDiscoveryListener} instance.
 */
public class VsmScanner implements DiscoveryListener {

    /**
     * The BLE {@link Scanner} instance enveloped
     */
    private @NonNull final Scanner mScanner;

    /**
     * The {@link VsmDiscoveryListener} instance
     */
    private @NonNull final VsmDiscoveryListener mListener;

    /**
     * A {@link java.util.UUID} list to purposely filter only VSMs
     */
    private static final UUID[] VSM_UUID_FILTER = { BiovotionUuid.SERVICE_SBS };

    /**
     * Compared against the whole flags byte. 5 sets LE Limited Discoverable (bit 0) and BR/EDR Not
     * Supported (bit 2); 6 sets LE General Discoverable (bit 1) and BR/EDR Not Supported.
     */
    private static final int ADV_LIMITED_DISC_FLAGS = 5;
    private static final int ADV_GENERAL_DISC_FLAGS = 6;

    /**
     * Instantiate the scanner
     * @param adapter the {@link android.bluetooth.BluetoothAdapter} instance
     * @param listener the new VSMs {@link VsmDiscoveryListener} listener
     */
    public VsmScanner(@NonNull BluetoothAdapter adapter, @NonNull VsmDiscoveryListener listener) {

        // The listener is assigned before this object is handed to BleScanner, so it is already
        // set if a scan callback arrives.
        mListener = listener;
        // BleScanner reports to this object, and the three indication methods below forward each
        // event to mListener.
        mScanner = new BleScanner(adapter, this);
    }

    /**
     * Request to scan the VSMs. The scan is done indefinitely until
     * a call to {@link VsmScanner#stopScanning()} is performed.
     *
     * @return {@code true} if the scan is launched, {@code false} otherwise
     */
    @RequiresPermission(android.Manifest.permission.BLUETOOTH_ADMIN)
    public boolean startScanning() {

        // Only advertisers of the SBS service pass this filter. No other check is made before
        // reporting.
        return mScanner.startScanning(VSM_UUID_FILTER);
    }

    /**
     * Request to scan the VSMs for a certain amount of time.
     *
     * @param duration The duration of the scan, in milliseconds.
     * @return {@code true} if the scan is launched, {@code false} otherwise
     */
    @RequiresPermission(android.Manifest.permission.BLUETOOTH_ADMIN)
    public boolean startScanningFor(int duration) {
        return mScanner.startScanningFor(duration, VSM_UUID_FILTER);
    }

    /**
     * Request to stop the VSMs scan.
     */
    @RequiresPermission(android.Manifest.permission.BLUETOOTH_ADMIN)
    public void stopScanning() {

        mScanner.stopScanning();
    }

    /**
     * Whether the scanner is running or not.
     *
     * @return {@code true} is the scanning is running, else {@code false}
     */
    public boolean isScanning() {

        return mScanner.isScanning();
    }

    @Override
    public void entityFoundIndication(@NonNull Scanner scanner, @NonNull DiscoveredEntity discoveredEntity) {

        // Every entity that passes the scanner's UUID filter is converted and reported; nothing is
        // dropped here.
        mListener.onVsmDeviceFound(scanner, toVsmDesc(discoveredEntity));
    }

    @Override
    public void scanningStoppedIndication(@NonNull Scanner scanner) {

        mListener.onScanStopped(scanner);
    }

    @Override
    public void onScanningError(@NonNull Scanner scanner, @NonNull BleScanException throwable) {

        mListener.onScanError(scanner, throwable);
    }

    /**
     * Advertising mode defaults to general. It becomes limited only when the parsed flags byte is
     * exactly 5, so any other flag combination stays general.
     */
    private static VsmDescriptor toVsmDesc(DiscoveredEntity discoveredEntity) {

        final VsmDescriptor ret = new VsmDescriptor();

        // Set the basic information of the VSM from the discovered entity
        ret.setInfo(discoveredEntity.name(), discoveredEntity.address());
        ret.setAdvertisementInfo(discoveredEntity.rssi(), discoveredEntity.scanRecord());

        // Set the advertising / discovering method of the VSM
        VsmDescriptor.AdvertisingMode advMode = VsmDescriptor.AdvertisingMode.GeneralDiscoveryMode;

        final ScanRecord rec = ScanRecord.parseFromBytes(discoveredEntity.scanRecord());
        // A null record, from a scan record that fails to parse, keeps general mode.
        if (rec != null && rec.getAdvertiseFlags() == ADV_LIMITED_DISC_FLAGS)
            advMode = VsmDescriptor.AdvertisingMode.LimitedDiscoveryMode;
        ret.setAdvertisingMode(advMode);

        return ret;
    }
}
