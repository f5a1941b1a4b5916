/*
 * Stand-in for the BLE library that the VSM library is built on (that library can't be had):
 * only what the VSM library calls, written from its callers, over Android's Bluetooth API.
 */
package ch.sysatec.ble.lib.events.commands;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;

import java.util.Arrays;

/**
 * Write a value on a characteristic, with the given write type.
 */
public class WriteCharValue extends BleCommand {

    private final BluetoothGattCharacteristic mCharacteristic;
    private final byte[] mValue;
    private final int mWriteType;

    public WriteCharValue(BluetoothGattCharacteristic characteristic, byte[] value, int writeType) {
        mCharacteristic = characteristic;
        mValue = value;
        mWriteType = writeType;
    }

    @Override
    @SuppressWarnings("deprecation")
    public boolean execute(BluetoothGatt gatt) {
        mCharacteristic.setWriteType(mWriteType);
        mCharacteristic.setValue(mValue);
        return gatt.writeCharacteristic(mCharacteristic);
    }

    @Override
    public String toString() {
        return "WriteCharValue " + mCharacteristic.getUuid() + " " + Arrays.toString(mValue);
    }
}
