/*
 * Stand-in for the BLE library that the VSM library is built on (that library can't be had):
 * only what the VSM library calls, written from its callers, over Android's Bluetooth API.
 */
package ch.sysatec.ble.lib.events.commands;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;

import java.util.UUID;

/**
 * Write a characteristic's client characteristic configuration descriptor (CCCD).
 */
public class WriteCharConfig extends BleCommand {

    private static final UUID CCCD_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    private final BluetoothGattCharacteristic mCharacteristic;
    private final boolean mEnable;

    private WriteCharConfig(BluetoothGattCharacteristic characteristic, boolean enable) {
        mCharacteristic = characteristic;
        mEnable = enable;
    }

    /**
     * Enable or disable the notifications of a characteristic, locally and on its CCCD.
     */
    public static WriteCharConfig setNotification(BluetoothGattCharacteristic characteristic, boolean enable) {
        return new WriteCharConfig(characteristic, enable);
    }

    @Override
    @SuppressWarnings("deprecation")
    public boolean execute(BluetoothGatt gatt) {
        final BluetoothGattDescriptor cccd = mCharacteristic.getDescriptor(CCCD_UUID);
        if (cccd == null || !gatt.setCharacteristicNotification(mCharacteristic, mEnable)) {
            return false;
        }
        cccd.setValue(mEnable ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
                : BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
        return gatt.writeDescriptor(cccd);
    }

    @Override
    public String toString() {
        return "WriteCharConfig " + mCharacteristic.getUuid() + " notifications=" + mEnable;
    }
}
