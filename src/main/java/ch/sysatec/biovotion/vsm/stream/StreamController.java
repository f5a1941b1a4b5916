/*
 * Observes a codec for STREAM-type VSM messages and passes each one to the registered listeners in
 * two forms: first the raw payload buffer, then every value decoded from it in order. Listeners
 * get the whole buffer before any decoding starts, so the buffer position is rewound between the
 * two passes.
 */
package ch.sysatec.biovotion.vsm.stream;

import android.support.annotation.NonNull;
import android.util.Log;

import ch.sysatec.biovotion.vsm.core.VsmDevice;
import ch.sysatec.biovotion.vsm.protocol.VsmHeader;
import ch.sysatec.biovotion.vsm.protocol.VsmMsg;
import ch.sysatec.biovotion.vsm.protocol.codec.VsmCodec;
import ch.sysatec.biovotion.vsm.protocol.codec.VsmCodecObserver;
import ch.sysatec.biovotion.vsm.protocol.stream.StreamValue;

/**
 * {@link StreamController} is an abstraction layer over the VSM streaming protocol
 * It handles the observer part of the communication pipeline.
 */
public class StreamController extends VsmCodecObserver<StreamListener> {
    private static final String TAG = StreamController.class.getSimpleName();

    public StreamController(@NonNull VsmCodec codec) {
        super(codec, VsmHeader.MessageType.STREAM);
    }

    @Override
    public void onVsmMsgReceived(@NonNull VsmDevice device, @NonNull VsmMsg message) {
        Log.d(TAG, "Decoding VSM stream message");

        for (StreamListener l : mListeners) {
            l.onStreamMessageReceived(message.payload);
        }

        // A listener may have moved the buffer position, and the decode loop never passes an
        // offset, so decoding depends on the buffer starting at zero.
        message.payload.position(0); // reset position for further usage

        StreamValue streamVal;
        // Each value takes 9 header bytes plus its unitLength bytes, so a unitLength of 4 advances
        // payloadIdx by 13.
        for (int payloadIdx = 0; payloadIdx < message.payloadLength(); payloadIdx += 9 + streamVal.unitLength) {
            streamVal = StreamValue.fromBytes(message.payload);

            // A value that cannot be decoded stops the whole message, but values already passed to
            // listeners stay delivered.
            if (streamVal == null) {
                Log.e(TAG, "Invalid payload length, unable to decode the stream value");
                return;
            }

            Log.d(TAG, "Stream value decoded: " + streamVal);

            for (StreamListener l : mListeners) {
                l.onStreamValueReceived(streamVal);
            }
        }
    }
}
