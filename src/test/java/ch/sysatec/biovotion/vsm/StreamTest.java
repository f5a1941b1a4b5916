/*
 * Checks stream decoding: the payload callback comes before its values, which follow in order, and
 * decoding stops at a remainder too short for a header or a unit.
 */
package ch.sysatec.biovotion.vsm;

import ch.sysatec.biovotion.vsm.module.VsmModule.Variant;

import org.junit.Test;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;

public class StreamTest extends VsmHarness {

    @Test
    public void aMessagesValuesFollowItsPayloadInOrder() {
        connect(Variant.NORMAL);
        module.sendStream(3, 71, 72, 74);
        idle();
        // 39 = 3 × (9-byte header + 4-byte unit).
        assertEquals(asList("payload 39", "3#0 [71, 0, 0, 0]", "3#1 [72, 0, 0, 0]", "3#2 [74, 0, 0, 0]"), events);
    }

    @Test
    public void decodingStopsAtAShortRemainder() {
        // A value with a 2-byte unit, then 5 bytes: less than a header.
        notifyOut(frame(3, 5, 3, 0, 0, 0, 0, 0, 0, 100, 2, 7, 0, 1, 2, 3, 4, 5));
        // A value, then a header whose 4-byte unit has 2 bytes only.
        notifyOut(frame(3, 5, 3, 0, 0, 0, 0, 0, 0, 100, 1, 8, 3, 0, 0, 0, 0, 1, 0, 100, 4, 1, 2));
        // The first payload is 16 = 11 for the value + 5 left over; the second is 21 = 10 for the
        // value + 11 (a 9-byte header and 2 of the unit's 4 bytes), so each frame yields exactly
        // one value.
        assertEquals(asList("payload 16", "3#0 [7, 0]", "payload 21", "3#0 [8]"), events);
    }
}
