/*
 * Stand-in for the BLE library that the VSM library is built on (that library can't be had):
 * only what the VSM library calls, written from its callers, over Android's Bluetooth API.
 */
package ch.sysatec.ble.lib.events.responses;

import android.bluetooth.BluetoothGattDescriptor;

import java.util.Arrays;

/**
 * A descriptor write that has completed.
 */
public class CharDescWritten extends BleGattResponse {

    /**
     * What a written CCCD value turns on.
     */
    public enum NotifIndState {
        DISABLED,
        NOTIFICATIONS_ENABLED,
        INDICATIONS_ENABLED
    }

    private final BluetoothGattDescriptor mDescriptor;

    public CharDescWritten(BluetoothGattDescriptor descriptor) {
        mDescriptor = descriptor;
    }

    public BluetoothGattDescriptor descriptor() {
        return mDescriptor;
    }

    /**
     * Read the notification / indication state from the written CCCD value.
     */
    @SuppressWarnings("deprecation")
    public NotifIndState checkNotifIndState() {
        final byte[] value = mDescriptor.getValue();
        if (Arrays.equals(value, BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)) {
            return NotifIndState.NOTIFICATIONS_ENABLED;
        }
        if (Arrays.equals(value, BluetoothGattDescriptor.ENABLE_INDICATION_VALUE)) {
            return NotifIndState.INDICATIONS_ENABLED;
        }
        return NotifIndState.DISABLED;
    }

    @Override
    public ResponseType type() {
        return ResponseType.GATT_CHAR_DESC_WRITTEN;
    }

    @Override
    public String toString() {
        return "CharDescWritten " + mDescriptor.getUuid() + " " + Arrays.toString(mDescriptor.getValue());
    }
}
