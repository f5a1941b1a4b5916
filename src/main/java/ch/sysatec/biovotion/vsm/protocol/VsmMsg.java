/*
 * Holds one message as a header plus a little-endian payload buffer. The buffer's capacity is
 * fixed at creation and clamped to 0..115 bytes, the 120-byte MTU minus the 5-byte header. bytes()
 * serializes the frame number, endpoint id, type id and a two-byte little-endian length, followed
 * by the payload.
 */
package ch.sysatec.biovotion.vsm.protocol;

import android.support.annotation.NonNull;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Locale;

public class VsmMsg {

    public final static int VSM_MTU = 120;
    public final static int VSM_HEADER_LEN = 5; // 4 fields
    public final static int VSM_PAYLOAD_MTU = VSM_MTU - VSM_HEADER_LEN;
    public final static int VSM_STATUS_SUCCESS = 0;
    public final static int VSM_STATUS_ERROR = 1;

    public static VsmMsg allocate(@NonNull VsmHeader header,
                                                 int payloadLen) {
        return new VsmMsg(header, payloadLen);
    }

    @NonNull
    public final VsmHeader header;
    @NonNull
    public final ByteBuffer payload;

    protected VsmMsg(@NonNull VsmHeader header,
                     int payloadLen) {
        this.header = header;

        // A request of 200 yields 115 and -3 yields 0; writing past the resulting capacity throws
        // BufferOverflowException.
        if(payloadLen < 0) {
            payloadLen = 0;
        } else if(payloadLen > VsmMsg.VSM_PAYLOAD_MTU) {
            payloadLen = VsmMsg.VSM_PAYLOAD_MTU;
        }
        this.payload = ByteBuffer.allocate(payloadLen);
        this.payload.order(ByteOrder.LITTLE_ENDIAN).position(0);
    }

    @NonNull
    public byte[] bytes() {
        // Capacity is at most 115, so the cast to short never changes the value.
        short payloadLen = (short)(payload.capacity() & 0xFFFF);
        ByteBuffer ret = ByteBuffer.allocate(VSM_HEADER_LEN + payloadLen);

        ret.order(ByteOrder.LITTLE_ENDIAN).position(0);
        ret.put((byte)(header.frameNumber & 0xFF));
        ret.put(header.endpoint.id());
        ret.put(header.type.id());
        ret.putShort(payloadLen);

        // The whole backing array goes out regardless of the buffer's position, so bytes never
        // written are sent as zeros.
        ret.put(this.payload.array());

        return ret.array();
    }

    public int length() {
        return VsmMsg.VSM_HEADER_LEN + payloadLength();
    }

    public int payloadLength() {
        return this.payload.capacity();
    }

    @Override
    public String toString() {
        return this.header.toString() + String.format(Locale.US, ", payloadLen=%d", this.payload.capacity());
    }
}
