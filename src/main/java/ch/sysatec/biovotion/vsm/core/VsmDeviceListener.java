package ch.sysatec.biovotion.vsm.core;

import android.support.annotation.BinderThread;
import android.support.annotation.NonNull;

public interface VsmDeviceListener {

    /**
     * Notify the {@link BleService} has been correctly assigned.
     * @param device the concerned {@link VsmDevice} object
     */
    @BinderThread
    void onVsmDeviceReady(@NonNull VsmDevice device);

    /**
     * Notify that the device is connecting
     * @param device the concerned {@link VsmDevice} object
     */
    @BinderThread
    void onVsmDeviceConnecting(@NonNull VsmDevice device);

    /**
     * Notify that the device is connected then is now in state  {@link VsmConnectionState#CONNECTED_NOT_READY} or {@link VsmConnectionState#CONNECTED_READY}.
     *
     * @param device the concerned {@link VsmDevice} object
     * @param ready if true then in state {@link VsmConnectionState#CONNECTED_READY} if false then in state
     *              {@link VsmConnectionState#CONNECTED_NOT_READY}
     */
    @BinderThread
    void onVsmDeviceConnected(@NonNull VsmDevice device, boolean ready);

    /**
     * Reports a connection to a device is in error and is therefore not expected to correctly work.
     *
     * @param device the concerned {@link VsmDevice} object
     * @param errorState the error {@link VsmConnectionState} defines why the connection is in error
     */
    @BinderThread
    void onVsmDeviceConnectionError(@NonNull VsmDevice device, VsmConnectionState errorState);

    /**
     * Reports that the device has been disconnected.
     *
     * @param device the concerned {@link VsmDevice} object
     * @param statusCode the status code of the disconnection, as from {@link BluetoothGatt#GATT_SUCCESS} if user-initiated
     */
    @BinderThread
    void onVsmDeviceDisconnected(@NonNull VsmDevice device, int statusCode);
}
