/*
 * Stand-in for the BLE library that the VSM library is built on (that library can't be had):
 * only what the VSM library calls, written from its callers, over Android's Bluetooth API.
 */
package ch.sysatec.ble.lib.events.responses;

import android.bluetooth.BluetoothGattCharacteristic;

/**
 * A notification received on a characteristic, whose value holds the notified bytes.
 */
public class CharValueNotified extends BleGattResponse {

    private final BluetoothGattCharacteristic mCharacteristic;

    public CharValueNotified(BluetoothGattCharacteristic characteristic) {
        mCharacteristic = characteristic;
    }

    public BluetoothGattCharacteristic characteristic() {
        return mCharacteristic;
    }

    @Override
    public ResponseType type() {
        return ResponseType.GATT_CHAR_VALUE_NOTIFIED;
    }
}
