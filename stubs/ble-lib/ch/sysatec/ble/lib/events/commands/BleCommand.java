/*
 * Stand-in for the BLE library that the VSM library is built on (that library can't be had):
 * only what the VSM library calls, written from its callers, over Android's Bluetooth API.
 */
package ch.sysatec.ble.lib.events.commands;

import android.bluetooth.BluetoothGatt;

/**
 * A GATT operation queued on the BleService. Commands run one at a time: the next one starts
 * when this one's GATT operation has completed.
 */
public abstract class BleCommand {

    /**
     * Start the GATT operation.
     *
     * @return {@code false} when the operation could not be started
     */
    public abstract boolean execute(BluetoothGatt gatt);
}
