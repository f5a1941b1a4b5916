/*
 * Describes a message header as a frame number, a destination endpoint and a message type. Each
 * endpoint and type maps to a one-byte wire id, and fromByte maps a byte back. A byte with no
 * match decodes to UNKNOWN or INVALID rather than failing. A new header starts as frame 0,
 * UNKNOWN, INVALID until its fields are set.
 */
package ch.sysatec.biovotion.vsm.protocol;

import java.util.Locale;

public class VsmHeader {

    public enum Endpoint {
        UNKNOWN     (0),
        MAIN_MCU    (1),
        BLE_TRANSCEIVER (2),
        MONITOR_APP (3),
        BROADCAST   (255)
        ;

        private int mId;
        Endpoint(int id) {
            mId = id;
        }

        public byte id() {
            // BROADCAST's 255 becomes byte -1 here; fromByte compares byte to byte, so a received
            // 0xFF still matches BROADCAST.
            return (byte)(mId & 0xFF);
        }

        public static Endpoint fromByte(byte b) {
            for(Endpoint ep : Endpoint.values()) {
                if(ep.id() == b) {
                    return ep;
                }
            }
            return UNKNOWN;
        }
    }
    public enum MessageType {
        INVALID(0),
        STATUS(1),
        NOTIFICATION(2),
        PARAMETER(3),
        COMMAND(4),
        STREAM(5),
        BINARY(6);

        private int mId;
        MessageType(int id) {
            mId =id;
        }
        public byte id() {
            return (byte)(mId & 0xFF);
        }

        public static MessageType fromByte(byte b) {
            for(MessageType mt : MessageType.values()) {
                if(mt.id() == b)
                    return mt;
            }
            return INVALID;
        }
    }

    public int frameNumber = 0;
    public VsmHeader.Endpoint endpoint = Endpoint.UNKNOWN;
    public VsmHeader.MessageType type = MessageType.INVALID;

    @Override
    public String toString() {
        return String.format(Locale.US,
                "VsmMsg frame=%d, ep=%s, type=%s",
                this.frameNumber,
                this.endpoint,
                this.type
        );
    }
}
