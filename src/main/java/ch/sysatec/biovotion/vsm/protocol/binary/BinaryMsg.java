/*
 * Builds and reads binary-transfer messages sent as VSM BINARY messages, with a BinType in the
 * first payload byte. A start request adds a 4-byte little-endian transfer length and a one-byte
 * identifier. A data message adds a 4-byte offset and up to 110 data bytes. A stop request carries
 * only the type byte. fromVsmMsg copies a received message so that type() and status() can read
 * it.
 */
package ch.sysatec.biovotion.vsm.protocol.binary;

import android.support.annotation.NonNull;

import ch.sysatec.biovotion.vsm.protocol.VsmHeader;
import ch.sysatec.biovotion.vsm.protocol.VsmMsg;

public class BinaryMsg extends VsmMsg {

    /**
     * 115 minus 5 leaves 110 data bytes after the type byte and the 4-byte offset.
     */
    public final static int MAX_BINARY_PAYLOAD = VsmMsg.VSM_PAYLOAD_MTU - 5;

    public enum BinType {
        StartRequest(0x01),
        BinaryData(0x02),
        StopRequest(0x03),
        Acknowledge(0x04),
        Unknown(0x0);

        private final byte flags;
        BinType(int flag) { flags = (byte)flag; }
        public byte value() { return flags; }

        public static BinType fromByte(byte flag) {
            for (BinType t : values()) {
                if (t.value() == flag)
                    return t;
            }
            return BinType.Unknown;
        }
    }

    protected BinaryMsg(VsmHeader header, int payloadLength ) {
        super(header, payloadLength);
    }

    public static BinaryMsg fromVsmMsg(VsmMsg msg) {
        BinaryMsg ret = new BinaryMsg(msg.header, msg.payloadLength());
        // This leaves the position at capacity; type() and status() use absolute gets, so reads
        // still start at byte 0.
        ret.payload.put(msg.payload.array());
        return ret;
    }

    public BinType type() {
        // On an empty payload get(0) throws IndexOutOfBoundsException.
        return BinType.fromByte(this.payload.get(0));
    }

    /**
     * For an Acknowledge, returns the second payload byte sign-extended, e.g. VSM_STATUS_SUCCESS
     * for 0; any other type reports VSM_STATUS_ERROR.
     */
    public int status() {
        if (this.type() == BinType.Acknowledge)
            return this.payload.get(1);
        else
            return VsmMsg.VSM_STATUS_ERROR;
    }

    public static BinaryMsg startRequest(VsmHeader.Endpoint ep, int transferLen, int identifier) {
        // 6 bytes are one type byte, a 4-byte length and one identifier byte; only the
        // identifier's low 8 bits are kept.
        BinaryMsg startReq = new BinaryMsg(prepareHeader(ep), 6);
        startReq.payload.put(BinType.StartRequest.value());
        startReq.payload.putInt(transferLen);
        startReq.payload.put((byte)(identifier & 0xFF));

        return startReq;
    }

    public static BinaryMsg endRequest(VsmHeader.Endpoint ep) {

        BinaryMsg endReq = new BinaryMsg(prepareHeader(ep), 1);
        endReq.payload.put(BinType.StopRequest.value());

        return endReq;
    }


    public static BinaryMsg dataRequest(VsmHeader.Endpoint ep, @NonNull byte[] data, int offsetByte) {
        // With 300 bytes of data, only the first 110 are copied, giving a 115-byte payload.
        int payloadLen = data.length > BinaryMsg.MAX_BINARY_PAYLOAD ? BinaryMsg.MAX_BINARY_PAYLOAD : data.length;
        BinaryMsg dataMsg = new BinaryMsg(prepareHeader(ep), 5 + payloadLen);

        dataMsg.payload.put(BinType.BinaryData.value());
        dataMsg.payload.putInt(offsetByte);
        dataMsg.payload.put(data, 0, payloadLen);

        return dataMsg;
    }

    private static VsmHeader prepareHeader(VsmHeader.Endpoint ep) {
        // The frame number stays 0 here; VsmCodec.sendVsmMsg assigns it when sending.
        VsmHeader header = new VsmHeader();
        header.endpoint = ep;
        header.type = VsmHeader.MessageType.BINARY;

        return header;
    }
}
