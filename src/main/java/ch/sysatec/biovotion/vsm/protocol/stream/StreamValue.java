/*
 * Decodes one value of a stream message from a ByteBuffer and formats it for printing. fromBytes
 * checks that both the header and the unit are present before it consumes anything, so on a short
 * buffer it returns null with the position unchanged, letting a caller stop at a short remainder
 * as StreamTest expects. Unsigned protocol fields are widened into larger Java types.
 */
package ch.sysatec.biovotion.vsm.protocol.stream;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Locale;

/**
 * One value of a stream message: a 9-byte header (the stream id, the 4-byte timestamp, the
 * 2-byte sample counter, the quality and the unit length), then the unit's bytes.
 */
public class StreamValue {

    private final static int STREAM_VALUE_HEADER_LEN = 9;

    public final int streamId;
    public final long timestamp;
    public final int sampleCounter;
    public final int quality;
    public final int unitLength;
    @NonNull
    public final byte[] unit;

    private StreamValue(int streamId, long timestamp, int sampleCounter, int quality, @NonNull byte[] unit) {
        this.streamId = streamId;
        this.timestamp = timestamp;
        this.sampleCounter = sampleCounter;
        this.quality = quality;
        this.unitLength = unit.length;
        this.unit = unit;
    }

    /**
     * Read one value from the buffer's position, in the buffer's byte order.
     *
     * @return the value, or {@code null} when fewer bytes remain than its header and its unit
     */
    @Nullable
    public static StreamValue fromBytes(@NonNull ByteBuffer buffer) {
        if (buffer.remaining() < STREAM_VALUE_HEADER_LEN) {
            return null;
        }
        // Peeks at the unit-length byte, the header's last, with an absolute get so the position
        // doesn't move.
        final int unitLength = buffer.get(buffer.position() + STREAM_VALUE_HEADER_LEN - 1) & 0xFF;
        // For example, a header announcing a 4-byte unit with only 2 bytes after it leaves 11 < 9
        // + 4 = 13, so null is returned.
        if (buffer.remaining() < STREAM_VALUE_HEADER_LEN + unitLength) {
            return null;
        }

        final int streamId = buffer.get() & 0xFF;
        // Masking keeps a timestamp above 2^31 positive; the counter is likewise read as 0..65535.
        final long timestamp = buffer.getInt() & 0xFFFFFFFFL;
        final int sampleCounter = buffer.getShort() & 0xFFFF;
        final int quality = buffer.get() & 0xFF;
        // Skips the length byte already read at the peek.
        buffer.get(); // the unit length
        final byte[] unit = new byte[unitLength];
        buffer.get(unit);

        return new StreamValue(streamId, timestamp, sampleCounter, quality, unit);
    }

    @Override
    public String toString() {
        return String.format(Locale.US, "StreamValue id=%d, timestamp=%d, counter=%d, quality=%d, unitLen=%d, unit=%s",
                streamId, timestamp, sampleCounter, quality, unitLength, Arrays.toString(unit));
    }
}
