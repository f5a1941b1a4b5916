/*
 * Pulls the advertise-flags value out of a raw BLE advertisement by walking its length-type-data
 * structures. parseFromBytes is the only way to get an instance, and a null record or a structure
 * that runs past the end yields null rather than a partial result.
 */
package ch.sysatec.biovotion.vsm.ble.scanner;

import android.support.annotation.Nullable;

/**
 * The parts of a raw BLE advertisement (scan record) that the scanner needs.
 * The record is a list of length-type-data structures.
 */
class ScanRecord {

    private static final int DATA_TYPE_FLAGS = 0x01;

    /**
     * The advertise flags, or -1 when the record holds none.
     */
    private final int mAdvertiseFlags;

    private ScanRecord(int advertiseFlags) {
        mAdvertiseFlags = advertiseFlags;
    }

    /**
     * @return the advertise flags byte (type 0x01), or -1 when there is none
     */
    public int getAdvertiseFlags() {
        return mAdvertiseFlags;
    }

    /**
     * Parse the raw advertisement bytes.
     *
     * @param scanRecord the raw bytes
     * @return the parsed record, or {@code null} when the bytes can't be parsed
     */
    @Nullable
    public static ScanRecord parseFromBytes(@Nullable byte[] scanRecord) {
        if (scanRecord == null) {
            return null;
        }

        int flags = -1;
        int offset = 0;
        // Each structure is one length byte counting the type byte plus the data; after reading
        // it, offset points at the type. For {2, 0x01, 6, ...}, len is 2, the type is 0x01, the
        // flags are 6, and offset moves on to 3.
        while (offset < scanRecord.length) {
            final int len = scanRecord[offset++] & 0xFF;
            // A zero length ends the significant part, the rest is padding.
            if (len == 0) {
                break;
            }
            // A structure running past the record makes the whole record invalid.
            if (offset + len > scanRecord.length) {
                // For example, with 4 bytes, a first length of 5 gives 1 + 5 = 6 > 4, so the
                // record is rejected.
                return null;
            }
            // len > 1 makes sure a data byte follows the type; if several flags structures appear,
            // the last one wins.
            if ((scanRecord[offset] & 0xFF) == DATA_TYPE_FLAGS && len > 1) {
                flags = scanRecord[offset + 1] & 0xFF;
            }
            offset += len;
        }

        return new ScanRecord(flags);
    }
}
