/*
 * Exercises VsmDevice's connect and disconnect life cycle against module variants through the
 * harness's connect(), which returns the events of one attempt. The tests cover becoming ready
 * once notifications are enabled, the timeout and invalid-device errors, bonding after a refused
 * notification write, disconnect status reporting, the limits of the write queue and connection
 * priority.
 */
package ch.sysatec.biovotion.vsm;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattDescriptor;

import ch.sysatec.biovotion.vsm.core.DefaultVsmDeviceObserver;
import ch.sysatec.biovotion.vsm.core.VsmConnectionState;
import ch.sysatec.biovotion.vsm.core.VsmDevice;
import ch.sysatec.biovotion.vsm.module.VsmModule.Variant;

import org.junit.Test;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;
import java.util.ArrayList;
import java.util.List;

import static java.util.Arrays.asList;
import static java.util.Collections.singletonList;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class ConnectionTest extends VsmHarness {

    @Test
    public void connectGetsReadyOnceTheOutputNotificationsAreOn() {
        // "not ready" comes first: the device reports connected, then ready once the notification
        // descriptor write has gone through, which the next lines check.
        assertEquals(asList("connecting", "not ready", "ready"), connect(Variant.NORMAL));
        assertTrue(device.isReady());
        assertArrayEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, module.gatt().getLatestWrittenBytes());
    }

    @Test
    public void aModuleThatDoesNotAnswerOrLacksTheServiceEndsDisconnected() {
        // A silent module yields only "connecting" during connect's idle; the 1000 ms timeout
        // given to connect fires only when the looper clock is advanced by that much.
        assertEquals(singletonList("connecting"), connect(Variant.SILENT));
        ShadowLooper.idleMainLooper(1000, TimeUnit.MILLISECONDS);
        assertEquals(singletonList("ERROR_TIMEOUT"), events);
        assertEquals(VsmConnectionState.DISCONNECTED, device.state());

        // Each error is followed directly by the DISCONNECTED state, with no "disconnected" event
        // in the returned list.
        assertEquals(asList("connecting", "ERROR_DEVICE_NOT_VALID"), connect(Variant.WITHOUT_SBS_SERVICE));
        assertEquals(VsmConnectionState.DISCONNECTED, device.state());
    }

    @Test
    public void aRefusedNotificationWriteBondsThenGetsReady() {
        assertEquals(asList("connecting", "not ready", "ready"), connect(Variant.NEEDS_BOND));
        assertEquals(BluetoothDevice.BOND_BONDED, module.device.getBondState());
    }

    @Test
    public void disconnectWritesTheDisconnectParameterAndReportsTheStatus() {
        connect(Variant.NORMAL);
        assertTrue(device.disconnect());
        idle();
        // Disconnect writes {0} to parameter 45 on the module before reporting status 0.
        assertArrayEquals(new byte[] {0}, module.parameters.get(45));
        assertEquals(singletonList("disconnected 0"), events);

        connect(Variant.NORMAL);
        // A link dropped by the module reports its status, 8, unchanged.
        module.dropLink(8);
        idle();
        assertEquals(singletonList("disconnected 8"), events);
        assertTrue(device.isDisconnected());
    }

    @Test
    public void writesWaitForReadyAndFitOneAttPayload() {
        final List<Boolean> whileNotReady = new ArrayList<>();
        final DefaultVsmDeviceObserver writer = new DefaultVsmDeviceObserver() {
            @Override
            public void onVsmDeviceConnected(VsmDevice device, boolean ready) {
                // Writes attempted while connected but not ready are refused.
                if (!ready)
                    whileNotReady.add(device.queueWriteOp(new byte[] {1}));
            }
        };
        device.addListener(writer);
        connect(Variant.NORMAL);
        // Removed right away so the writer doesn't fire on later connects or in later tests, the
        // device being shared.
        device.removeListener(writer);

        assertEquals(singletonList(false), whileNotReady);
        // Empty and 21-byte writes are refused, while 20 bytes are accepted once ready.
        assertFalse(device.queueWriteOp(new byte[0]));
        assertFalse(device.queueWriteOp(new byte[21]));
        assertTrue(device.queueWriteOp(new byte[20]));
    }

    @Test
    public void highPriorityReachesTheGatt() {
        connect(Variant.NORMAL);
        // true maps to CONNECTION_PRIORITY_HIGH and false back to CONNECTION_PRIORITY_BALANCED on
        // the module's GATT.
        assertTrue(device.requestConnectionHighPriority(true));
        assertEquals(BluetoothGatt.CONNECTION_PRIORITY_HIGH, module.gatt().getConnectionPriority());
        assertTrue(device.requestConnectionHighPriority(false));
        assertEquals(BluetoothGatt.CONNECTION_PRIORITY_BALANCED, module.gatt().getConnectionPriority());
    }
}
