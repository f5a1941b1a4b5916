/*
 * Stand-in for the BLE library that the VSM library is built on (that library can't be had):
 * only what the VSM library calls, written from its callers, over Android's Bluetooth API.
 */
package ch.sysatec.ble.lib.exceptions;

/**
 * A scan that could not run, with the error code Android's scanner reported.
 */
public class BleScanException extends Exception {

    public BleScanException(int errorCode) {
        super("BLE scan failed, error code " + errorCode);
    }
}
