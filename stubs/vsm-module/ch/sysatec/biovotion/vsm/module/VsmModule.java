/*
 * Stand-in for the vital-signs module (VSM) itself, which is not rebuilt here. It plays the
 * module toward the library over Robolectric's Bluetooth shadows, for the tests and the example:
 * it advertises, accepts the GATT connection, offers the SBS service and answers the VSM messages
 * written to it with notifications, the way the module's protocol describes them.
 */
package ch.sysatec.biovotion.vsm.module;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import ch.sysatec.biovotion.vsm.ble.utils.BiovotionUuid;
import ch.sysatec.biovotion.vsm.protocol.VsmHeader;
import ch.sysatec.biovotion.vsm.protocol.VsmMsg;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothGatt;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import static org.robolectric.Shadows.shadowOf;

public class VsmModule implements ShadowBluetoothDevice.BluetoothGattConnectionInterceptor {

    public enum Variant {
        /** Offers the SBS service and answers. */
        NORMAL,
        /** Offers another service only. */
        WITHOUT_SBS_SERVICE,
        /** Never answers the connection. */
        SILENT,
        /** Refuses the CCCD write until bonded, and bonds when asked. */
        NEEDS_BOND
    }

    public static final int LIMITED_DISCOVERY_FLAGS = 5;
    public static final int GENERAL_DISCOVERY_FLAGS = 6;

    private static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    private static final UUID BATTERY_SERVICE = UUID.fromString("0000180f-0000-1000-8000-00805f9b34fb");
    private static final int GATT_INSUFFICIENT_AUTHENTICATION = 5;

    /** The parameter table, id to value. A read of an id it lacks answers a length of 0. */
    public final Map<Integer, byte[]> parameters = new HashMap<>();
    /** Parameter ids whose writes are refused, with the error code answered. */
    public final Map<Integer, Integer> refusedParameters = new HashMap<>();
    /** The status answered to a DFU start, 0 to accept it. */
    public int dfuStartStatus = 0;
    /** How many of the next data chunks are acknowledged with an error. */
    public int failingChunkAcks = 0;
    /** The firmware bytes received, each chunk at its offset. */
    public byte[] firmware = new byte[0];
    /** How many DFU stop requests were received. */
    public int dfuStops = 0;

    public final BluetoothDevice device;
    private final int mFlags;
    private final Variant mVariant;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final ByteArrayOutputStream mReceived = new ByteArrayOutputStream();
    private final BluetoothGattCharacteristic mIn = new BluetoothGattCharacteristic(BiovotionUuid.CHAR_SBS_IN,
            BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE, BluetoothGattCharacteristic.PERMISSION_WRITE);
    private final BluetoothGattCharacteristic mOut = new BluetoothGattCharacteristic(BiovotionUuid.CHAR_SBS_OUT,
            BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
    private BluetoothGatt mGatt;
    private BluetoothGattCallback mLibrary;
    private int mTxFrameNumber = 0;

    public VsmModule(String name, String address, int advertiseFlags, Variant variant) {
        mFlags = advertiseFlags;
        mVariant = variant;
        // The phone's Bluetooth is on.
        shadowOf(adapter()).setEnabled(true);
        device = adapter().getRemoteDevice(address);
        shadowOf(device).setName(name);
        shadowOf(device).setCreatedBond(variant == Variant.NEEDS_BOND);
        shadowOf(device).setGattConnectionInterceptor(this);
        mOut.addDescriptor(new BluetoothGattDescriptor(CCCD,
                BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
    }

    private static BluetoothAdapter adapter() {
        return ((BluetoothManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
    }

    /**
     * Hand each running scan an advertisement: the flags, then the 128-bit SBS service UUID.
     */
    public void advertise() {
        final ByteBuffer record = ByteBuffer.allocate(21).order(ByteOrder.LITTLE_ENDIAN);
        record.put((byte) 2).put((byte) 0x01).put((byte) mFlags);
        record.put((byte) 17).put((byte) 0x07);
        record.putLong(BiovotionUuid.SERVICE_SBS.getLeastSignificantBits());
        record.putLong(BiovotionUuid.SERVICE_SBS.getMostSignificantBits());
        final ScanResult result = new ScanResult(device, ScanRecord.parseFromBytes(record.array()), -60, 0);
        for (ScanCallback callback : shadowOf(adapter().getBluetoothLeScanner()).getScanCallbacks())
            callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
    }

    /** The GATT connection the library opened last. */
    public ShadowBluetoothGatt gatt() {
        return shadowOf(mGatt);
    }

    @Override
    public void onNewGattConnection(BluetoothGatt gatt) {
        mGatt = gatt;
        mLibrary = gatt().getGattCallback();
        gatt().setGattCallback(mCallback);
        if (mVariant == Variant.SILENT)
            return;

        final BluetoothGattService service;
        if (mVariant == Variant.WITHOUT_SBS_SERVICE) {
            service = new BluetoothGattService(BATTERY_SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        } else {
            service = new BluetoothGattService(BiovotionUuid.SERVICE_SBS, BluetoothGattService.SERVICE_TYPE_PRIMARY);
            service.addCharacteristic(mIn);
            service.addCharacteristic(mOut);
        }
        gatt().addDiscoverableService(service);
        gatt().allowCharacteristicNotification(mOut);
        mHandler.post(() -> gatt().notifyConnection(device.getAddress()));
    }

    /** The link drops with the given status. */
    public void dropLink(int status) {
        mHandler.post(() -> mCallback.onConnectionStateChange(mGatt, status, BluetoothProfile.STATE_DISCONNECTED));
    }

    /**
     * Send one stream message, a value per sample: the stream id, a timestamp, the sample counter,
     * a quality of 100 and the sample as a 4-byte unit.
     */
    public void sendStream(int streamId, int... samples) {
        final ByteBuffer payload = ByteBuffer.allocate(13 * samples.length).order(ByteOrder.LITTLE_ENDIAN);
        for (int i = 0; i < samples.length; i++) {
            payload.put((byte) streamId).putInt(1000 + i).putShort((short) i).put((byte) 100).put((byte) 4);
            payload.putInt(samples[i]);
        }
        send(VsmHeader.MessageType.STREAM, payload.array());
    }

    private final BluetoothGattCallback mCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            mLibrary.onConnectionStateChange(gatt, status, newState);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            mLibrary.onServicesDiscovered(gatt, status);
        }

        @Override
        @SuppressWarnings("deprecation")
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic c, int status) {
            if (c.getUuid().equals(BiovotionUuid.CHAR_SBS_IN))
                received(c.getValue());
            mLibrary.onCharacteristicWrite(gatt, c, status);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            if (mVariant == Variant.NEEDS_BOND && device.getBondState() != BluetoothDevice.BOND_BONDED) {
                mHandler.post(VsmModule.this::completeBond);
                status = GATT_INSUFFICIENT_AUTHENTICATION;
            }
            mLibrary.onDescriptorWrite(gatt, descriptor, status);
        }
    };

    /** Once the library asked to bond, the bond is made and Android's broadcast sent. */
    private void completeBond() {
        if (device.getBondState() != BluetoothDevice.BOND_BONDING)
            return;
        shadowOf(device).setBondState(BluetoothDevice.BOND_BONDED);
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED)
                .putExtra(BluetoothDevice.EXTRA_DEVICE, device)
                .putExtra(BluetoothDevice.EXTRA_PREVIOUS_BOND_STATE, BluetoothDevice.BOND_BONDING)
                .putExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.BOND_BONDED));
    }

    /** Gather the written bytes into frames: a 5-byte header with the payload length, then the payload. */
    private void received(byte[] bytes) {
        mReceived.write(bytes, 0, bytes.length);
        byte[] data = mReceived.toByteArray();
        while (data.length >= VsmMsg.VSM_HEADER_LEN) {
            final int end = VsmMsg.VSM_HEADER_LEN + ((data[3] & 0xFF) | (data[4] & 0xFF) << 8);
            if (data.length < end)
                break;
            if (VsmHeader.Endpoint.fromByte(data[1]) == VsmHeader.Endpoint.MAIN_MCU)
                handle(VsmHeader.MessageType.fromByte(data[2]),
                        ByteBuffer.wrap(Arrays.copyOfRange(data, VsmMsg.VSM_HEADER_LEN, end)).order(ByteOrder.LITTLE_ENDIAN));
            data = Arrays.copyOfRange(data, end, data.length);
        }
        mReceived.reset();
        mReceived.write(data, 0, data.length);
    }

    private void handle(VsmHeader.MessageType type, ByteBuffer in) {
        if (type == VsmHeader.MessageType.PARAMETER)
            handleParameter(in);
        else if (type == VsmHeader.MessageType.BINARY)
            handleBinary(in);
    }

    /** Parameter messages: the type, the count of 1, then the parameter. */
    private void handleParameter(ByteBuffer in) {
        final byte msgType = in.get();
        in.getShort();
        final int id = in.get() & 0xFF;
        final ByteBuffer out = ByteBuffer.allocate(VsmMsg.VSM_PAYLOAD_MTU).order(ByteOrder.LITTLE_ENDIAN);
        if (msgType == 0x01) {
            // ReadRequest: answer a ReadResponse with the id, the length and the value.
            final byte[] value = parameters.containsKey(id) ? parameters.get(id) : new byte[0];
            out.put((byte) 0x03).putShort((short) 1).put((byte) id).put((byte) value.length).put(value);
        } else if (msgType == 0x02) {
            // WriteRequest: store the value, or refuse it, and answer a WriteResponse.
            final byte[] value = new byte[in.get() & 0xFF];
            in.get(value);
            out.put((byte) 0x04).putShort((short) 1);
            if (refusedParameters.containsKey(id)) {
                out.put((byte) 1).put((byte) id).put(refusedParameters.get(id).byteValue());
            } else {
                parameters.put(id, value);
                out.put((byte) 0).put((byte) id);
            }
        } else {
            return;
        }
        send(VsmHeader.MessageType.PARAMETER, Arrays.copyOf(out.array(), out.position()));
    }

    /** DFU messages: a start is acknowledged with dfuStartStatus, each data chunk kept at its offset. */
    private void handleBinary(ByteBuffer in) {
        final byte binType = in.get();
        int status = 0;
        if (binType == 0x01) {
            firmware = new byte[in.getInt()];
            status = dfuStartStatus;
        } else if (binType == 0x02) {
            final int offset = in.getInt();
            if (failingChunkAcks > 0) {
                failingChunkAcks--;
                status = 1;
            } else {
                final byte[] chunk = new byte[in.remaining()];
                in.get(chunk);
                if (firmware.length < offset + chunk.length)
                    firmware = Arrays.copyOf(firmware, offset + chunk.length);
                System.arraycopy(chunk, 0, firmware, offset, chunk.length);
            }
        } else {
            dfuStops++;
            return;
        }
        send(VsmHeader.MessageType.BINARY, new byte[] {0x04, (byte) status});
    }

    /** Frame a message to MONITOR_APP and notify it in 20-byte pieces, from the main looper. */
    private void send(VsmHeader.MessageType type, byte[] payload) {
        final VsmHeader header = new VsmHeader();
        header.frameNumber = (++mTxFrameNumber) & 0xFF;
        header.endpoint = VsmHeader.Endpoint.MONITOR_APP;
        header.type = type;
        final VsmMsg msg = VsmMsg.allocate(header, payload.length);
        msg.payload.put(payload);
        final byte[] bytes = msg.bytes();
        final BluetoothGatt gatt = mGatt;
        mHandler.post(() -> {
            // Nothing reaches a link that has closed meanwhile.
            for (int i = 0; i < bytes.length && shadowOf(gatt).isConnected(); i += 20)
                notifyOut(gatt, Arrays.copyOfRange(bytes, i, Math.min(bytes.length, i + 20)));
        });
    }

    @SuppressWarnings("deprecation")
    private void notifyOut(BluetoothGatt gatt, byte[] value) {
        mOut.setValue(value);
        mLibrary.onCharacteristicChanged(gatt, mOut, value);
    }
}
