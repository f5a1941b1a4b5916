/*
 * Base for observers of one message type on a VsmCodec. The constructor registers the observer, so
 * each decoded message of that type reaches its onVsmMsgReceived.
 */
package ch.sysatec.biovotion.vsm.protocol.codec;

import android.support.annotation.NonNull;

import ch.sysatec.biovotion.vsm.protocol.VsmHeader;
import ch.sysatec.biovotion.vsm.utils.Observable;

public abstract class VsmCodecObserver<T> extends Observable<T> implements VsmCodecListener {

    @NonNull
    protected final VsmCodec mCodec;

    protected VsmCodecObserver(@NonNull VsmCodec codec, @NonNull VsmHeader.MessageType type){
        mCodec = codec;
        mCodec.registerListener(this, type);
    }
}
