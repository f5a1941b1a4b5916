/*
 * Checks parameter reads and writes going through the controller to the module and back, including
 * refused writes and unknown ids, and that a read response whose value is shorter than its
 * declared length becomes a read error.
 */
package ch.sysatec.biovotion.vsm;

import ch.sysatec.biovotion.vsm.module.VsmModule.Variant;
import ch.sysatec.biovotion.vsm.parameters.Parameter;

import org.junit.Test;

import static java.util.Arrays.asList;
import static java.util.Collections.singletonList;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

public class ParameterTest extends VsmHarness {

    @Test
    public void readsAndWritesComeBackThroughTheListener() {
        connect(Variant.NORMAL);
        module.parameters.put(12, new byte[] {60, 0, 0, 0});
        // The module refuses writes to parameter 200 with status 7.
        module.refusedParameters.put(200, 7);

        // All four requests are queued before a single idle, and the events come back in request
        // order.
        device.parameterController().readRequest(12);
        device.parameterController().readRequest(199);
        device.parameterController().writeRequest(Parameter.fromInteger(12, 90));
        device.parameterController().writeRequest(Parameter.fromInteger(200, 1));
        idle();

        assertEquals(asList("read 12 [60, 0, 0, 0]", "read error 199", "written 12", "write error 200: 7"), events);
        assertArrayEquals(new byte[] {90, 0, 0, 0}, module.parameters.get(12));
    }

    @Test
    public void aReadResponseShorterThanItsLengthIsAReadError() {
        // Payload: type 0x03, count 1, 0, id 12 and length 4, but only the two value bytes 60, 0
        // follow.
        notifyOut(frame(3, 3, 0x03, 1, 0, 12, 4, 60, 0));
        assertEquals(singletonList("read error 12"), events);
    }
}
