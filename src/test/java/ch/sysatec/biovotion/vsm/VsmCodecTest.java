/*
 * Feeds raw output-characteristic bytes to the device to check its framing: rejected headers and
 * empty messages don't swallow the frame that follows, and only endpoint-3 frames reach the
 * listeners.
 */
package ch.sysatec.biovotion.vsm;

import org.junit.Test;

import java.util.Collections;

import static org.junit.Assert.assertEquals;

public class VsmCodecTest extends VsmHarness {

    /**
     * Frame number 1, endpoint 3, type 3, then a ReadResponse payload: type 0x03, count 1, 0, id
     * 12, length 1 and value 60, which the listener logs as "read 12 [60]".
     */
    private static final byte[] READ_RESPONSE = frame(3, 3, 0x03, 1, 0, 12, 1, 60);

    private static byte[] then(byte[] prefix, byte[] next) {
        final byte[] ret = new byte[prefix.length + next.length];
        System.arraycopy(prefix, 0, ret, 0, prefix.length);
        System.arraycopy(next, 0, ret, prefix.length, next.length);
        return ret;
    }

    @Test
    public void aRejectedHeaderOrAnEmptyMessageLeavesTheNextFrameWhole() {
        notifyOut(then(new byte[] {1, 0}, READ_RESPONSE));             // unknown endpoint
        notifyOut(then(new byte[] {1, 3, 0}, READ_RESPONSE));          // invalid type
        notifyOut(then(new byte[] {1, 3, 3, 116, 0}, READ_RESPONSE));  // length over 115
        notifyOut(then(frame(1, 3), READ_RESPONSE));                   // empty payload
        // Four copies show that each bad prefix was dropped and the valid frame after it decoded
        // in full.
        assertEquals(Collections.nCopies(4, "read 12 [60]"), events);
    }

    @Test
    public void onlyMessagesForTheAppAreDispatched() {
        // Endpoints 1 and 255 are dropped without any event.
        notifyOut(frame(1, 3, 0x03, 1, 0, 12, 1, 61));
        notifyOut(frame(255, 3, 0x03, 1, 0, 12, 1, 62));
        notifyOut(READ_RESPONSE);
        assertEquals(Collections.singletonList("read 12 [60]"), events);
    }
}
