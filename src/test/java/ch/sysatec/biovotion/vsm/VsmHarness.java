/*
 * Base for the device tests, sharing the VsmDevice singleton among them. Setup creates a module
 * and registers a fresh BLE service and listeners; teardown disconnects, idles and unregisters
 * them, so one test's callbacks don't land in the next test's events. Every device, parameter,
 * stream and DFU callback is logged into events as a short string that the tests compare against.
 * connect() returns and clears the events of one attempt, notifyOut injects bytes as if the output
 * characteristic had notified them, and frame() builds those bytes.
 */
package ch.sysatec.biovotion.vsm;

import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Context;

import ch.sysatec.biovotion.vsm.ble.utils.BiovotionUuid;
import ch.sysatec.biovotion.vsm.core.DefaultVsmDeviceObserver;
import ch.sysatec.biovotion.vsm.core.VsmConnectionState;
import ch.sysatec.biovotion.vsm.core.VsmDescriptor;
import ch.sysatec.biovotion.vsm.core.VsmDevice;
import ch.sysatec.biovotion.vsm.dfu.DfuController;
import ch.sysatec.biovotion.vsm.dfu.DfuTransferListener;
import ch.sysatec.biovotion.vsm.module.VsmModule;
import ch.sysatec.biovotion.vsm.parameters.Parameter;
import ch.sysatec.biovotion.vsm.parameters.ParameterController;
import ch.sysatec.biovotion.vsm.parameters.ParameterListener;
import ch.sysatec.biovotion.vsm.protocol.stream.StreamValue;
import ch.sysatec.biovotion.vsm.stream.StreamListener;
import ch.sysatec.ble.lib.core.BleService;
import ch.sysatec.ble.lib.events.responses.CharValueNotified;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertTrue;

/**
 * The VsmDevice singleton with a fresh BleService and listener for each test, and a module
 * stand-in to connect to. Each callback of the device and its controllers is written into
 * {@link #events}.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class VsmHarness implements ParameterListener, StreamListener, DfuTransferListener {

    protected static final String ADDRESS = "C0:FF:EE:00:00:01";

    protected final Context context = RuntimeEnvironment.getApplication();
    /**
     * A new harness instance is made per test, but this is always the same device object.
     */
    protected final VsmDevice device = VsmDevice.sharedInstance();
    protected final List<String> events = new ArrayList<>();
    protected VsmModule module;

    /**
     * Only these four device callbacks are logged; the others keep DefaultVsmDeviceObserver's
     * behaviour.
     */
    private final DefaultVsmDeviceObserver mListener = new DefaultVsmDeviceObserver() {
        @Override
        public void onVsmDeviceConnecting(VsmDevice device) {
            events.add("connecting");
        }

        @Override
        public void onVsmDeviceConnected(VsmDevice device, boolean ready) {
            events.add(ready ? "ready" : "not ready");
        }

        @Override
        public void onVsmDeviceConnectionError(VsmDevice device, VsmConnectionState errorState) {
            events.add(errorState.name());
        }

        @Override
        public void onVsmDeviceDisconnected(VsmDevice device, int statusCode) {
            events.add("disconnected " + statusCode);
        }
    };

    @Override
    public void onParameterWritten(ParameterController controller, int parameterId) {
        events.add("written " + parameterId);
    }

    @Override
    public void onParameterWriteError(ParameterController controller, int parameterId, int status) {
        events.add("write error " + parameterId + ": " + status);
    }

    @Override
    public void onParameterRead(ParameterController controller, Parameter param) {
        // Logs the raw value bytes, for example "read 12 [60, 0, 0, 0]".
        events.add("read " + param.id() + " " + Arrays.toString(param.value()));
    }

    @Override
    public void onParameterReadError(ParameterController controller, int parameterId) {
        events.add("read error " + parameterId);
    }

    @Override
    public void onStreamMessageReceived(ByteBuffer payload) {
        // Logs the capacity, the size of the whole payload, not what remains unread.
        events.add("payload " + payload.capacity());
    }

    @Override
    public void onStreamValueReceived(StreamValue value) {
        // Logged as stream id, '#', sample counter and unit bytes, for example "3#0 [71, 0, 0,
        // 0]".
        events.add(value.streamId + "#" + value.sampleCounter + " " + Arrays.toString(value.unit));
    }

    @Override
    public void onTransferStateChanged(DfuController controller, DfuController.TransferState state) {
        events.add(state.toString());
    }

    @Override
    public void onTransferProgress(DfuController controller, int byteSent, int totalCount) {
        events.add(byteSent + "/" + totalCount);
    }

    @Before
    public void setUpDevice() {
        // Created here as well as in connect(), so tests that only call notifyOut still have
        // module.device to pass to onGattResponse.
        module = new VsmModule("VSM", ADDRESS, VsmModule.GENERAL_DISCOVERY_FLAGS, VsmModule.Variant.NORMAL);
        device.addListener(mListener);
        device.parameterController().addListener(this);
        device.streamController().addListener(this);
        device.dfuController().addListener(this);
        device.setBleService(new BleService(context));
    }

    @After
    public void tearDownDevice() {
        // Disconnect and idle while the listeners are still attached, then detach them so the
        // shared device doesn't log into the next test's events.
        device.disconnect();
        idle();
        device.removeListener(mListener);
        device.parameterController().removeListener(this);
        device.streamController().removeListener(this);
        device.dfuController().removeListener(this);
    }

    /** Connect to a module of that variant; returns the connection's events and clears them. */
    protected List<String> connect(VsmModule.Variant variant) {
        // Clearing first makes the return value hold only this attempt's events, and clearing
        // again afterwards starts the test's own events empty.
        events.clear();
        module = new VsmModule("VSM", ADDRESS, VsmModule.GENERAL_DISCOVERY_FLAGS, variant);
        device.setDescriptor(new VsmDescriptor("VSM", ADDRESS, -60, null));
        // The attempt must be accepted; its outcome is known only after the idle below.
        assertTrue(device.connect(1000));
        idle();
        final List<String> ret = new ArrayList<>(events);
        events.clear();
        return ret;
    }

    protected static void idle() {
        // Runs what is due on the main looper without moving the clock; delayed work such as the
        // connect timeout needs idleMainLooper with a duration.
        ShadowLooper.idleMainLooper();
    }

    /** Bytes notified on the output characteristic, as the BLE library hands them on. */
    protected void notifyOut(byte[] value) {
        // A new characteristic with the output UUID is wrapped as a notification and handed
        // straight to onGattResponse, so this works without a connection.
        final BluetoothGattCharacteristic out = new BluetoothGattCharacteristic(BiovotionUuid.CHAR_SBS_OUT,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
        out.setValue(value);
        device.onGattResponse(module.device, new CharValueNotified(out));
    }

    /** A VSM frame: frame number 1, the endpoint, the type, the 2-byte length and the payload. */
    protected static byte[] frame(int endpoint, int type, int... payload) {
        // A 5-byte header: the length goes into index 3 as one byte and index 4 stays 0, so
        // payloads must be shorter than 256 bytes; frame(1, 3) gives {1, 1, 3, 0, 0}.
        final byte[] ret = new byte[5 + payload.length];
        ret[0] = 1;
        ret[1] = (byte) endpoint;
        ret[2] = (byte) type;
        ret[3] = (byte) payload.length;
        for (int i = 0; i < payload.length; i++)
            ret[5 + i] = (byte) payload[i];
        return ret;
    }
}
