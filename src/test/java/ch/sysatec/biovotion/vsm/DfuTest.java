/*
 * Tests DfuController's firmware transfer to the module: a whole file, a content-provider stream
 * with short reads, a rejected start and a missing file, chunk retries, resuming at an offset, and
 * reset on a new ready connection. Each test starts connected with a 300-byte file in the cache
 * dir. transfer() starts and then idles, so assertions see the finished transfer. Progress events
 * read "sent/total" and state events give the state's name.
 */
package ch.sysatec.biovotion.vsm;

import android.net.Uri;

import ch.sysatec.biovotion.vsm.dfu.DfuController;
import ch.sysatec.biovotion.vsm.dfu.DfuController.TransferState;
import ch.sysatec.biovotion.vsm.dfu.TransferSettings;
import ch.sysatec.biovotion.vsm.module.VsmModule.Variant;

import org.junit.Before;
import org.junit.Test;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class DfuTest extends VsmHarness {

    /**
     * Superclass fields are initialised first, so device is already set when this initializer
     * runs.
     */
    private final DfuController dfu = device.dfuController();
    private final byte[] firmware = new byte[300];
    private Uri file;

    @Before
    public void writeFirmware() throws IOException {
        // The bytes run 1..255, 0, 1..44; starting non-zero lets a chunk that never arrived show
        // up as zeros in the module's copy.
        for (int i = 0; i < firmware.length; i++)
            firmware[i] = (byte) (i + 1);
        final File f = new File(context.getCacheDir(), "firmware.bin");
        try (FileOutputStream out = new FileOutputStream(f)) {
            out.write(firmware);
        }
        file = Uri.fromFile(f);
        // JUnit runs the superclass's @Before first, so the device has its listeners and BLE
        // service before this connect.
        connect(Variant.NORMAL);
    }

    private boolean transfer(int offset) {
        final boolean ret = dfu.startTransferReq(context, file, TransferSettings.defaultSettings(1), offset);
        idle();
        return ret;
    }

    /**
     * lastEvent(0) is the newest event, lastEvent(1) the one before it.
     */
    private String lastEvent(int fromEnd) {
        return events.get(events.size() - 1 - fromEnd);
    }

    @Test
    public void aFileReachesTheModuleWhole() {
        assertTrue(transfer(0));
        assertArrayEquals(firmware, module.firmware);
        // The final progress, 300 of 300, comes just before "Ended", and the module sees exactly
        // one stop.
        assertEquals("300/300", lastEvent(1));
        assertEquals("Ended", lastEvent(0));
        assertEquals(1, module.dfuStops);
    }

    @Test
    public void aProviderStreamHandingOutAFewBytesAtATimeReachesTheModuleWholeAndIsClosed() {
        final boolean[] closed = {false};
        file = Uri.parse("content://firmware/image.bin");
        // The stream hands out at most 50 bytes per available and per read, so the 300 bytes take
        // at least six reads; close only records that it was called.
        shadowOf(context.getContentResolver()).registerInputStream(file, new ByteArrayInputStream(firmware) {
            @Override
            public synchronized int available() {
                return Math.min(super.available(), 50);
            }

            @Override
            public synchronized int read(byte[] b, int off, int len) {
                return super.read(b, off, Math.min(len, 50));
            }

            @Override
            public void close() {
                closed[0] = true;
            }
        });
        assertTrue(transfer(0));
        assertArrayEquals(firmware, module.firmware);
        assertEquals("Ended", lastEvent(0));
        assertTrue(closed[0]);
    }

    @Test
    public void aRejectedStartOrAMissingFileSendsNothing() {
        // The module answers the start with status 2, which becomes Rejected carrying that code.
        module.dfuStartStatus = 2;
        transfer(0);
        assertEquals(TransferState.Rejected, dfu.state());
        assertEquals(2, dfu.state().statusCode());

        // A missing file makes startTransferReq return false, leaving Idle with status 1, and
        // neither case sends a stop to the module.
        file = Uri.fromFile(new File(context.getCacheDir(), "missing.bin"));
        assertFalse(transfer(0));
        assertEquals(TransferState.Idle, dfu.state());
        assertEquals(1, dfu.state().statusCode());
        assertEquals(0, module.dfuStops);
    }

    @Test
    public void aChunkAcknowledgedWithErrorsIsResentThenSkippedAfterTheRetries() {
        // Two failed acknowledgements of a chunk are recovered by resending; with three, the first
        // 110 bytes stay zero while the remaining 190 still arrive and the transfer still ends.
        module.failingChunkAcks = 2;
        transfer(0);
        assertArrayEquals(firmware, module.firmware);

        module.failingChunkAcks = 3;
        transfer(0);
        assertArrayEquals(new byte[110], Arrays.copyOf(module.firmware, 110));
        assertArrayEquals(Arrays.copyOfRange(firmware, 110, 300), Arrays.copyOfRange(module.firmware, 110, 300));
        assertEquals("Ended", lastEvent(0));
    }

    @Test
    public void aTransferResumesAtAnOffset() {
        // From offset 110 only bytes 110..299 are sent, yet the module's array is 300 long,
        // matching the file from 110 on.
        assertTrue(transfer(110));
        assertEquals(300, module.firmware.length);
        assertArrayEquals(Arrays.copyOfRange(firmware, 110, 300), Arrays.copyOfRange(module.firmware, 110, 300));
        assertEquals("Ended", lastEvent(0));
    }

    @Test
    public void aNewReadyConnectionResetsTheTransfer() {
        // No idle here, so the transfer is still in progress when the link is dropped; the
        // following ready connection puts it back to Idle.
        dfu.startTransferReq(context, file, TransferSettings.defaultSettings(1), 110);
        assertTrue(dfu.transferInProgress());
        device.disconnect();
        idle();
        connect(Variant.NORMAL);
        assertEquals(TransferState.Idle, dfu.state());
        assertFalse(dfu.transferInProgress());
    }
}
