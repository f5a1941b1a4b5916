/*
 * Stand-in for the BLE library that the VSM library is built on (that library can't be had):
 * only what the VSM library calls, written from its callers, over Android's Bluetooth API.
 */
package ch.sysatec.ble.lib.scanner;

import java.util.UUID;

public interface Scanner {

    /**
     * Scan for devices that advertise one of the services, until {@link #stopScanning()}.
     */
    boolean startScanning(UUID[] serviceUuids);

    /**
     * Scan for devices that advertise one of the services, and stop after the duration.
     */
    boolean startScanningFor(int durationMs, UUID[] serviceUuids);

    void stopScanning();

    boolean isScanning();
}
