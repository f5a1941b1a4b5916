/*
 * Stand-in for the BLE library that the VSM library is built on (that library can't be had):
 * only what the VSM library calls, written from its callers, over Android's Bluetooth API.
 */
package ch.sysatec.ble.lib.events.responses;

/**
 * A GATT event reported to the BleServiceObserver.
 */
public abstract class BleGattResponse {

    public enum ResponseType {
        GATT_CHAR_DESC_WRITTEN,
        GATT_CHAR_VALUE_NOTIFIED
    }

    public abstract ResponseType type();
}
