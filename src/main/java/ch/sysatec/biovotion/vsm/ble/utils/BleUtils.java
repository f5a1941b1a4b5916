package ch.sysatec.biovotion.vsm.ble.utils;

import android.util.Log;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * General BLE utility functions not provided in the Android framework.
 */
public class BleUtils {

    private static final String TAG = "BleUtils";

    /**
     * Parse and return a list of UUIDs that are advertised in the {@code advertisedData}.
     *
     * @param advertisedData The raw advertising data in bytes.
     * @return A list of UUIDs that is advertised in {@code advertisedData}.
     */
    public static List<UUID> parseUUIDs(final byte[] advertisedData) {

        List<UUID> uuids = new ArrayList<UUID>();
        int offset = 0;
        // Each AD structure is a length byte, then a type byte, then len-1 data bytes.
        while (offset < advertisedData.length - 2) {
            int len = advertisedData[offset++] & 0xFF;
            // A zero length ends the significant part of the record; the remaining bytes are
            // padding.
            if (len == 0) break;
            // Stop when a structure claims more bytes than remain, rather than reading past the
            // array.
            if (len > advertisedData.length - offset) break;

            int type = advertisedData[offset++];
            switch (type) {
                case 0x02: // UUID16, Partial Service Class
                case 0x03:
                    // len still counts the type byte, so each pass consumes two data bytes while
                    // more than one byte is left.
                    while (len > 1) {
                        // 16-bit UUIDs are little-endian: bytes 0x60, 0x17 give 0x1760, which
                        // expands to "00001760-0000-1000-8000-00805f9b34fb".
                        int uuid16 = advertisedData[offset++] & 0xFF;
                        uuid16 += ((advertisedData[offset++] & 0xFF) << 8);
                        len -= 2;
                        uuids.add(UUID.fromString(String.format(
                                "%08x-0000-1000-8000-00805f9b34fb", uuid16)));
                    }
                    break;
                case 0x06: // UUID128
                case 0x07:
                    while (len >= 16) {
                        try {
                            // offset++ here plus offset += 15 in finally advances exactly 16 bytes
                            // per UUID, even when the read fails.
                            ByteBuffer buffer = ByteBuffer.wrap(advertisedData, offset++, 16).order(ByteOrder.LITTLE_ENDIAN);
                            long mostSignificantBit = buffer.getLong();
                            long leastSignificantBit = buffer.getLong();
                            // The bytes are little-endian, so the first long read holds the low
                            // half; that is why the halves are swapped.
                            uuids.add(new UUID(leastSignificantBit,
                                    mostSignificantBit));
                        } catch (IndexOutOfBoundsException e) {
                            Log.e(TAG, e.toString());
                        } finally {
                            // Move the offset to read the next uuid.
                            offset += 15;
                            len -= 16;
                        }
                    }
                    break;
                default:
                    // The type byte is already consumed, so only len-1 data bytes are skipped.
                    offset += (len - 1);
                    break;
            }
        }

        return uuids;
    }
}
