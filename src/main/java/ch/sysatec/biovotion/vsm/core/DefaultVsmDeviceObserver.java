package ch.sysatec.biovotion.vsm.core;

import android.support.annotation.NonNull;

/**
 * A default implementation of the VsmDeviceListener, can be used as it is or extended
 * to use only a subset of the callbacks. See {@link VsmDeviceListener} for
 * more information about the methods.
 */
public class DefaultVsmDeviceObserver implements VsmDeviceListener {
    /**
     * Bodies are empty on purpose, so an override does not need to call super.
     */
    @Override
    public void onVsmDeviceReady(@NonNull VsmDevice device) {

    }

    @Override
    public void onVsmDeviceConnecting(@NonNull VsmDevice device) {

    }

    @Override
    public void onVsmDeviceConnected(@NonNull VsmDevice device, boolean ready) {

    }

    @Override
    public void onVsmDeviceConnectionError(@NonNull VsmDevice device, VsmConnectionState errorState) {

    }

    /**
     * statusCode is 0 when the disconnection was user-initiated.
     */
    @Override
    public void onVsmDeviceDisconnected(@NonNull VsmDevice device, int statusCode) {

    }
}
