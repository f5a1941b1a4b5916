/*
 * Receives stream data in two forms: the raw payload of each message, then each value decoded from
 * it.
 */
package ch.sysatec.biovotion.vsm.stream;

import android.support.annotation.NonNull;

import ch.sysatec.biovotion.vsm.protocol.stream.StreamValue;

import java.nio.ByteBuffer;

public interface StreamListener {

    void onStreamValueReceived(@NonNull StreamValue streamVal);

    void onStreamMessageReceived(@NonNull ByteBuffer payload);

}
