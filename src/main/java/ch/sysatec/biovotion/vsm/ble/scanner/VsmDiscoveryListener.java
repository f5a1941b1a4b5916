package ch.sysatec.biovotion.vsm.ble.scanner;

import android.support.annotation.NonNull;

import ch.sysatec.biovotion.vsm.core.VsmDescriptor;
import ch.sysatec.ble.lib.exceptions.BleScanException;
import ch.sysatec.ble.lib.scanner.Scanner;

/**
 * Used to notify about the discovery of new Biovotion devices
 */
public interface VsmDiscoveryListener {

    /**
     * Notify about a new discovered device
     *
     * @param scanner the {@link Scanner} instance
     * @param desc the {@link VsmDescriptor} instance
     */
    void onVsmDeviceFound(@NonNull Scanner scanner, @NonNull VsmDescriptor desc);

    /**
     * Notify about the scanning stopping
     *
     * @param scanner the {@link Scanner} instance
     */
    void onScanStopped(@NonNull Scanner scanner);

    /**
     * Notify about a scanning error
     *
     * @param scanner the {@link Scanner} instance
     * @param exception the error to report
     */
    void onScanError(@NonNull Scanner scanner, @NonNull BleScanException exception);
}
