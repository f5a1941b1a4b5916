/*
 * Checks that BleUtils.parseUUIDs returns the 16-bit service UUIDs expanded to full UUIDs and a
 * 128-bit UUID, in record order, and stops at a 128-bit list that runs past the record's end.
 */
package ch.sysatec.biovotion.vsm;

import ch.sysatec.biovotion.vsm.ble.utils.BiovotionUuid;
import ch.sysatec.biovotion.vsm.ble.utils.BleUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.UUID;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class BleUtilsTest {

    @Test
    public void parseUUIDsReadsTheSixteenAndHundredTwentyEightBitListsUpToATruncatedOne() {
        // 38 bytes = 11 + 16 + 11. Little-endian order puts the UUID's least-significant long
        // first, as the 128-bit list carries it.
        final ByteBuffer record = ByteBuffer.allocate(38).order(ByteOrder.LITTLE_ENDIAN);
        // A flags structure {2, 0x01, 6}, a 16-bit list of length 5 holding two UUIDs read low
        // byte first (0x60,0x17 gives 0x1760), then the header of a 128-bit list whose 16 bytes
        // follow.
        record.put(new byte[] {2, 0x01, 6, 5, 0x03, 0x60, 0x17, 0x0F, 0x18, 17, 0x07});
        record.putLong(BiovotionUuid.SERVICE_SBS.getLeastSignificantBits());
        record.putLong(BiovotionUuid.SERVICE_SBS.getMostSignificantBits());
        // A second 128-bit list of which 9 bytes are left.
        record.put(new byte[] {17, 0x07, 1, 2, 3, 4, 5, 6, 7, 8, 9});

        // The truncated second 128-bit list adds nothing; the three earlier UUIDs still come back.
        assertEquals(asList(UUID.fromString("00001760-0000-1000-8000-00805f9b34fb"),
                UUID.fromString("0000180f-0000-1000-8000-00805f9b34fb"), BiovotionUuid.SERVICE_SBS),
                BleUtils.parseUUIDs(record.array()));
    }
}
