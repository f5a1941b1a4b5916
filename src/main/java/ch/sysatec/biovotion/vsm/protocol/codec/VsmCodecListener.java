package ch.sysatec.biovotion.vsm.protocol.codec;

import android.support.annotation.NonNull;

import ch.sysatec.biovotion.vsm.core.VsmDevice;
import ch.sysatec.biovotion.vsm.protocol.VsmMsg;

/**
 * Called from VsmCodec.decodeBytes, on that method's thread, once a full message to MONITOR_APP
 * has been decoded.
 */
interface VsmCodecListener {

    /**
     * On message decoded this method is called.
     * @param device device the message was received from
     * @param msg decoded message
     */
    void onVsmMsgReceived(@NonNull VsmDevice device, @NonNull VsmMsg msg);

}
