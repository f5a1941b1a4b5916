/*
 * Stand-in for the BLE library that the VSM library is built on (that library can't be had):
 * only what the VSM library calls, written from its callers, over Android's Bluetooth API.
 */
package ch.sysatec.ble.lib.scanner;

import ch.sysatec.ble.lib.exceptions.BleScanException;

public interface DiscoveryListener {

    void entityFoundIndication(Scanner scanner, DiscoveredEntity discoveredEntity);

    void scanningStoppedIndication(Scanner scanner);

    void onScanningError(Scanner scanner, BleScanException throwable);
}
