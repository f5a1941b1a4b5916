/*
 * Builds outgoing parameter messages and re-wraps incoming ones to read their type. The static
 * factories take a header from prepareHeader, with the given endpoint and type PARAMETER, and a
 * payload sized up front through the VsmMsg constructor, then fill it in order, so the bytes put
 * must add up to that size. fromVsmMsg turns a generic received message into a ParamMsg so type()
 * can read its first payload byte.
 */
package ch.sysatec.biovotion.vsm.protocol.parameters;

import android.support.annotation.NonNull;

import ch.sysatec.biovotion.vsm.parameters.Parameter;
import ch.sysatec.biovotion.vsm.protocol.VsmHeader;
import ch.sysatec.biovotion.vsm.protocol.VsmMsg;

/**
 * A parameter message. The payload starts with the 1-byte type and the 2-byte number of
 * parameters, then holds, for each parameter:
 * a ReadRequest the id; a WriteRequest and a ReadResponse the id, the length and the value (the
 * parameter's ILV); a WriteResponse the status, the id and, when the status isn't 0, the error
 * code.
 */
public class ParamMsg extends VsmMsg {

    /**
     * The type byte, the number of parameters, and the id and length of one parameter.
     */
    private final static int PARAM_HEADER_LEN = 5;

    public enum ParamType {
        ReadRequest(0x01),
        WriteRequest(0x02),
        ReadResponse(0x03),
        WriteResponse(0x04),
        Unknown(0x0);

        private final byte flags;
        ParamType(int flag) { flags = (byte)flag; }
        public byte value() { return flags; }

        /**
         * Linear search over the constants: any byte other than 1 to 4 returns Unknown, and 0
         * matches Unknown directly.
         */
        public static ParamType fromByte(byte flag) {
            for (ParamType t : values()) {
                if (t.value() == flag)
                    return t;
            }
            return ParamType.Unknown;
        }
    }

    protected ParamMsg(VsmHeader header, int payloadLength) {
        super(header, payloadLength);
    }

    /**
     * Copies the payload bytes; the header object is the one the source message holds.
     */
    public static ParamMsg fromVsmMsg(VsmMsg msg) {
        ParamMsg ret = new ParamMsg(msg.header, msg.payloadLength());
        // Copies the source's entire backing array, which must fit in the new payload of
        // payloadLength bytes, or put throws BufferOverflowException.
        ret.payload.put(msg.payload.array());
        return ret;
    }

    /**
     * The first payload byte is the parameter message type.
     */
    public ParamType type() {
        // The absolute get(0) leaves the payload's position where it was.
        return ParamType.fromByte(this.payload.get(0));
    }

    public static ParamMsg readRequest(VsmHeader.Endpoint ep, int id) {
        // Four bytes: the type, the 2-byte count and the 1-byte id. Only the id's low byte is
        // kept, so id 300 is sent as 44.
        ParamMsg readReq = new ParamMsg(prepareHeader(ep), 4);
        readReq.payload.put(ParamType.ReadRequest.value());
        // The count is written in the payload buffer's byte order; received frames in the tests
        // carry it as 1, 0.
        readReq.payload.putShort((short)1);
        readReq.payload.put((byte)(id & 0xFF));

        return readReq;
    }

    public static ParamMsg writeRequest(VsmHeader.Endpoint ep, @NonNull Parameter param) {
        // The size is PARAM_HEADER_LEN plus the value's length, for example 5 + 4 = 9 for
        // fromInteger(12, 90).
        ParamMsg writeReq = new ParamMsg(prepareHeader(ep), PARAM_HEADER_LEN + param.valueLength());
        writeReq.payload.put(ParamType.WriteRequest.value());
        writeReq.payload.putShort((short)1);
        // The id and the length are each narrowed to one byte.
        writeReq.payload.put((byte)param.id());
        writeReq.payload.put((byte)param.valueLength());
        // With a null value nothing follows the length byte, so the payload is filled only if
        // valueLength counted no bytes for it.
        if (param.value() != null) {
            writeReq.payload.put(param.value());
        }

        return writeReq;
    }

    private static VsmHeader prepareHeader(VsmHeader.Endpoint ep) {
        VsmHeader header = new VsmHeader();
        header.endpoint = ep;
        header.type = VsmHeader.MessageType.PARAMETER;

        return header;
    }
}
