/*
 * Holds the per-transfer settings (identifier byte, retry count and chunk payload length) that a
 * firmware transfer reads, built only through the two factory methods so that the identifier and
 * payload length are always normalised.
 */
package ch.sysatec.biovotion.vsm.dfu;

public class TransferSettings {
    // Binary specific
    public static final int MAX_BIN_PAYLOAD = 110;
    public static final int DEFAULT_BIN_PAYLOAD = 110;
    public static final int DEFAULT_DATA_RETRY_PACKETS = 3;

    // Members
    protected final int identifier;
    protected final int payloadLength;
    protected final int retryNumber;

    public static TransferSettings defaultSettings(int identifier) {
        return new TransferSettings(identifier, DEFAULT_DATA_RETRY_PACKETS, DEFAULT_BIN_PAYLOAD);
    }

    public static TransferSettings customSettings(int identifier, int dataRetryPackets, int binaryPayloadLength) {
        return new TransferSettings(identifier, dataRetryPackets, binaryPayloadLength);
    }

    private TransferSettings(int identifier, int dataRetryPackets, int binaryPayloadLength) {
        // Only the low 8 bits are kept, so an identifier of 0x1234 becomes 0x34.
        this.identifier = identifier & 0xff;
        retryNumber = dataRetryPackets;
        // Only lengths from 1 to 109 are taken as given; 0, negatives and anything from 110 up
        // fall back to the default of 110.
        if (binaryPayloadLength > 0 && binaryPayloadLength < TransferSettings.MAX_BIN_PAYLOAD) {
            payloadLength = binaryPayloadLength;
        }
        else {
            payloadLength = TransferSettings.DEFAULT_BIN_PAYLOAD;
        }
    }
}
