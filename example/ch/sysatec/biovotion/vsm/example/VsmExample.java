/*
 * Runs the library's whole app-side flow in a single Robolectric test against a simulated
 * VsmModule, printing every callback it gets. The class registers itself as the listener for
 * discovery, device, parameter, stream and DFU events. The scan callback stores the found
 * descriptor in mFound, which run() later hands to the device, so the module must advertise
 * between startScanningFor and stopScanning. Each request only queues work, so it is followed by
 * ShadowLooper.idleMainLooper() to let the resulting callbacks run before the next step. VsmDevice
 * is a shared singleton, so the listeners and the BLE service are set on that one instance.
 */
package ch.sysatec.biovotion.vsm.example;

import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.net.Uri;
import android.support.annotation.NonNull;

import ch.sysatec.biovotion.vsm.ble.scanner.VsmDiscoveryListener;
import ch.sysatec.biovotion.vsm.ble.scanner.VsmScanner;
import ch.sysatec.biovotion.vsm.core.VsmConnectionState;
import ch.sysatec.biovotion.vsm.core.VsmDescriptor;
import ch.sysatec.biovotion.vsm.core.VsmDevice;
import ch.sysatec.biovotion.vsm.core.VsmDeviceListener;
import ch.sysatec.biovotion.vsm.dfu.DfuController;
import ch.sysatec.biovotion.vsm.dfu.DfuTransferListener;
import ch.sysatec.biovotion.vsm.dfu.TransferSettings;
import ch.sysatec.biovotion.vsm.module.VsmModule;
import ch.sysatec.biovotion.vsm.parameters.Parameter;
import ch.sysatec.biovotion.vsm.parameters.ParameterController;
import ch.sysatec.biovotion.vsm.parameters.ParameterListener;
import ch.sysatec.biovotion.vsm.protocol.stream.StreamValue;
import ch.sysatec.biovotion.vsm.stream.StreamListener;
import ch.sysatec.ble.lib.core.BleService;
import ch.sysatec.ble.lib.exceptions.BleScanException;
import ch.sysatec.ble.lib.scanner.Scanner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;

/**
 * What an app does with the library, against the module stand-in, printing each callback:
 * scan, connect, read and write a parameter, receive a stream message, update the firmware and
 * disconnect. Robolectric hosts it: mvn -q test -Dtest=VsmExample
 */
@RunWith(RobolectricTestRunner.class)
public class VsmExample implements VsmDiscoveryListener, VsmDeviceListener, ParameterListener,
        StreamListener, DfuTransferListener {

    /**
     * Set by onVsmDeviceFound while scanning and read once by run() when it sets the device's
     * descriptor; it stays null if no advertisement was reported.
     */
    private VsmDescriptor mFound;

    @Test
    public void run() throws Exception {
        final Context context = RuntimeEnvironment.getApplication();
        // The module advertises with limited-discovery flags, the advertise-flags value that
        // ScanRecord.parseFromBytes extracts from a raw record.
        final VsmModule module = new VsmModule("VSM 0042", "C0:FF:EE:00:00:42",
                VsmModule.LIMITED_DISCOVERY_FLAGS, VsmModule.Variant.NORMAL);
        // Preloads parameter 12 with the value bytes 60,0,0,0 so the read below has something to
        // return; fromInteger(12, 90) later writes the same 4-byte layout, {90,0,0,0}, as
        // ParameterTest asserts.
        module.parameters.put(12, new byte[] {60, 0, 0, 0});

        // Find the module.
        final VsmScanner scanner = new VsmScanner(
                ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter(), this);
        // The scan must already be running when advertise() is called, and stopping right after it
        // means only that one advertisement can set mFound.
        scanner.startScanningFor(10000);
        module.advertise();
        scanner.stopScanning();

        // Connect to it.
        final VsmDevice device = VsmDevice.sharedInstance();
        // All listeners are added before setBleService and connect so the callbacks those calls
        // trigger are printed.
        device.addListener(this);
        device.parameterController().addListener(this);
        device.streamController().addListener(this);
        device.dfuController().addListener(this);
        device.setBleService(new BleService(context));
        device.setDescriptor(mFound);
        // Prints the boolean connect returns; the connection callbacks themselves only arrive when
        // the looper is idled on the next line.
        System.out.println("connect: " + device.connect(5000));
        ShadowLooper.idleMainLooper();

        // Read a parameter, write one, receive a stream message.
        device.parameterController().readRequest(12);
        // The read reply comes back through onParameterRead only once the queued work has run.
        ShadowLooper.idleMainLooper();
        device.parameterController().writeRequest(Parameter.fromInteger(12, 90));
        ShadowLooper.idleMainLooper();
        // Per StreamTest this yields one 39-byte payload and three values of stream 3 with sample
        // counters 0, 1 and 2, each with a 4-byte unit.
        module.sendStream(3, 71, 72, 74);
        ShadowLooper.idleMainLooper();

        // Send a firmware file.
        final File firmware = File.createTempFile("firmware", ".bin");
        try (FileOutputStream out = new FileOutputStream(firmware)) {
            // write(int) keeps only the low byte, so the file holds 0..255 and then 0..43 again: i
            // = 256 writes 0, for 300 bytes in all.
            for (int i = 0; i < 300; i++)
                out.write(i);
        }
        // Starts the transfer at offset 0 from a file Uri; progress and state changes arrive
        // through onTransferProgress and onTransferStateChanged after idling.
        device.dfuController().startTransferReq(context, Uri.fromFile(firmware),
                TransferSettings.defaultSettings(1), 0);
        ShadowLooper.idleMainLooper();
        // After a finished transfer the module's array holds the whole file, 300 bytes here.
        System.out.println("the module received " + module.firmware.length + " firmware bytes");

        // Per ConnectionTest, disconnect writes parameter 45 as {0} to the module and then reports
        // status 0 through onVsmDeviceDisconnected.
        device.disconnect();
        ShadowLooper.idleMainLooper();
    }

    @Override
    public void onVsmDeviceFound(@NonNull Scanner scanner, @NonNull VsmDescriptor desc) {
        System.out.println("found " + desc);
        mFound = desc;
    }

    @Override
    public void onScanStopped(@NonNull Scanner scanner) {
        System.out.println("scan stopped");
    }

    @Override
    public void onScanError(@NonNull Scanner scanner, @NonNull BleScanException exception) {
        System.out.println("scan error " + exception);
    }

    @Override
    public void onVsmDeviceReady(@NonNull VsmDevice device) {
        System.out.println("BLE service set");
    }

    @Override
    public void onVsmDeviceConnecting(@NonNull VsmDevice device) {
        System.out.println("connecting");
    }

    @Override
    public void onVsmDeviceConnected(@NonNull VsmDevice device, boolean ready) {
        System.out.println("connected, ready=" + ready);
    }

    @Override
    public void onVsmDeviceConnectionError(@NonNull VsmDevice device, VsmConnectionState errorState) {
        System.out.println("connection error " + errorState);
    }

    @Override
    public void onVsmDeviceDisconnected(@NonNull VsmDevice device, int statusCode) {
        System.out.println("disconnected, status=" + statusCode);
    }

    @Override
    public void onParameterWritten(@NonNull ParameterController controller, int parameterId) {
        System.out.println("parameter " + parameterId + " written");
    }

    @Override
    public void onParameterWriteError(@NonNull ParameterController controller, int parameterId, int status) {
        System.out.println("parameter " + parameterId + " write error " + status);
    }

    @Override
    public void onParameterRead(@NonNull ParameterController controller, @NonNull Parameter param) {
        System.out.println("read " + param + " = " + param.valueAsInteger());
    }

    @Override
    public void onParameterReadError(@NonNull ParameterController controller, int parameterId) {
        System.out.println("parameter " + parameterId + " read error");
    }

    @Override
    public void onStreamMessageReceived(@NonNull ByteBuffer payload) {
        // Prints the payload buffer's capacity, the whole message size: three values of a 9-byte
        // header plus a 4-byte unit give 3 × 13 = 39.
        System.out.println("stream message of " + payload.capacity() + " bytes");
    }

    @Override
    public void onStreamValueReceived(@NonNull StreamValue streamVal) {
        System.out.println(streamVal);
    }

    @Override
    public void onTransferStateChanged(@NonNull DfuController controller, @NonNull DfuController.TransferState state) {
        // Only the state name is printed; a state's status code is read separately with
        // statusCode(), as DfuTest does.
        System.out.println("firmware transfer " + state);
    }

    @Override
    public void onTransferProgress(@NonNull DfuController controller, int byteSent, int totalCount) {
        System.out.println("firmware transfer " + byteSent + " of " + totalCount + " bytes");
    }
}
