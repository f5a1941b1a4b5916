/*
 * Stand-in for the BLE library that the VSM library is built on (that library can't be had):
 * only what the VSM library calls, written from its callers, over Android's Bluetooth API.
 */
package ch.sysatec.ble.lib.events.commands;

/**
 * Why a command failed.
 */
public enum CommandStatus {
    /** The GATT operation could not be started. */
    NOT_STARTED,
    /** The GATT operation completed with an error status. */
    GATT_ERROR
}
