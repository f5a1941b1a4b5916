/*
 * Stand-in for the BLE library that the VSM library is built on (that library can't be had):
 * only what the VSM library calls, written from its callers, over Android's Bluetooth API.
 */
package ch.sysatec.ble.lib.core;

import android.bluetooth.BluetoothDevice;

import ch.sysatec.ble.lib.events.commands.BleCommand;
import ch.sysatec.ble.lib.events.commands.CommandStatus;
import ch.sysatec.ble.lib.events.responses.BleGattResponse;

/**
 * Receives what the {@link BleService} reports, on the thread of the Bluetooth callback.
 */
public interface BleServiceObserver {

    enum ConnectionState {
        GATT_CONNECTING,
        GATT_CONNECTED,
        GATT_SERVICES_DISCOVERING,
        GATT_SERVICES_DISCOVERED,
        GATT_DISCONNECTED;

        /**
         * The GATT status of the change, 0 when the app asked for it.
         */
        private int mStatusCode = 0;

        ConnectionState setStatusCode(int code) {
            mStatusCode = code;
            return this;
        }

        public int statusCode() { return mStatusCode; }
    }

    enum ConnectionErrorState {
        GATT_SERVICES_DISCOVERED_ERROR,
        GATT_CONNECTION_TIMEOUT
    }

    enum BondingState {
        NOT_BONDED,
        BONDING,
        BONDED
    }

    void onConnectionStateChanged(BluetoothDevice device, ConnectionState state);

    void onConnectionError(BluetoothDevice device, ConnectionErrorState state);

    void onGattResponse(BluetoothDevice device, BleGattResponse response);

    void onCommandError(BluetoothDevice device, BleCommand command, CommandStatus error);

    void onGattError(BluetoothDevice device, BleGattResponse response, int status);

    void onBondingStateChanged(BluetoothDevice device, BondingState state);
}
