/*
 * Stand-in for the BLE library that the VSM library is built on (that library can't be had):
 * only what the VSM library calls, written from its callers, over Android's Bluetooth API.
 */
package ch.sysatec.ble.lib.scanner;

/**
 * A device seen by a scan.
 */
public interface DiscoveredEntity {

    String name();

    String address();

    int rssi();

    /**
     * @return the raw advertisement bytes
     */
    byte[] scanRecord();
}
