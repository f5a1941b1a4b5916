package ch.sysatec.biovotion.vsm.core;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.RequiresPermission;
import android.util.Log;

import ch.sysatec.biovotion.vsm.ble.utils.BiovotionUuid;
import ch.sysatec.biovotion.vsm.dfu.DfuController;
import ch.sysatec.biovotion.vsm.parameters.Parameter;
import ch.sysatec.biovotion.vsm.parameters.ParameterController;
import ch.sysatec.biovotion.vsm.protocol.codec.VsmCodec;
import ch.sysatec.biovotion.vsm.stream.StreamController;
import ch.sysatec.biovotion.vsm.utils.Observable;
import ch.sysatec.ble.lib.core.BleService;
import ch.sysatec.ble.lib.core.BleServiceObserver;
import ch.sysatec.ble.lib.events.commands.BleCommand;
import ch.sysatec.ble.lib.events.commands.CommandStatus;
import ch.sysatec.ble.lib.events.commands.WriteCharConfig;
import ch.sysatec.ble.lib.events.commands.WriteCharValue;
import ch.sysatec.ble.lib.events.responses.BleGattResponse;
import ch.sysatec.ble.lib.events.responses.CharDescWritten;
import ch.sysatec.ble.lib.events.responses.CharValueNotified;

import java.lang.reflect.Method;
import java.util.UUID;

/**
 * The VsmDevice object is used to send any commands to the connected device and receive feedback.
 * The device is used once a {@link BleService} has been set.
 * A connection request can then be dispatched and many feedbacks can be expected when position the observer
 * listener.
 */
public class VsmDevice extends Observable<VsmDeviceListener>
        implements BleServiceObserver {

    /**
     * Log tag
     */
    private static final String TAG = "VsmDevice";

    /**
     * The singleton instance
     */
    private static VsmDevice mInstance = null;
    /**
     * Created on the first call. Every later call returns the same object, so all callers share
     * one connection state.
     */
    public static VsmDevice sharedInstance() {
        if (mInstance == null)
            mInstance = new VsmDevice();

        return mInstance;
    }

    /**
     * The {@link BleService} instance to manage all the BLE communications
     */
    private BleService mBleLibrary = null;

    /**
     * The device descriptor instance to retrieve the basic device information
     */
    private @NonNull VsmDescriptor mDescriptor;

    /**
     * The device state. See the {@link VsmConnectionState} definitions.
     */
    private VsmConnectionState mState = VsmConnectionState.DISCONNECTED;

    /**
     * The reference for the VsmCodec.
     */
    private @NonNull VsmCodec mCodec = new VsmCodec(this);

    /**
     * Bonding issues
     */
    private final static int BLE_GATT_STATUS_ATTERR_INSUF_AUTHORIZATION = 8;
    /**
     * Written with a single zero byte in disconnect() before the link is closed.
     */
    private static final int VSM_PARAM_ID_DISCONNECT = 45;

    /**
     * Instantiate the VsmDevice singleton and set the basic information.
     */
    private VsmDevice() {

        // Stays empty until setDescriptor is called. connect() reads the address from it.
        mDescriptor = new VsmDescriptor();

        // The codec is registered as a listener here, so it receives every state change from the
        // start.
        addListener(mCodec);
        addListener(mDfuCtrl);
    }

    /**
     * Retrieve the {@link VsmDescriptor} of the VSM.
     */
    public @NonNull VsmDescriptor descriptor() {

        return mDescriptor;
    }

    /**
     * Set the {@link VsmDescriptor} of the VSM.
     */
    public void setDescriptor(@NonNull VsmDescriptor desc) {

        mDescriptor = desc;
    }

    /**
     * Retrieves the {@link VsmConnectionState} of the VSM.
     * It describes if the VSM is currently disconnected, connecting, connected or in error.
     */
    public VsmConnectionState state() {

        return mState;
    }

    /**
     * Return {@code true} if the VSM is connected, whether ready to communicate or not,
     * return {@code false} if the VSM is currently not connected or is in an error state.
     *
     * @return {@code true} if a VSM is connected
     */
    public boolean isConnected() {

        // Without a BleService nothing counts as connected, whatever mState holds.
        if (!isAvailable())
            return false;

        return (mState == VsmConnectionState.CONNECTED_NOT_READY ||
                mState == VsmConnectionState.CONNECTED_READY);
    }

    /**
     * Return {@code true} if the VSM is connected and ready to communicate.
     *
     * @return {@code true} if a VSM is connected
     */
    public boolean isReady() {

        return (isConnected() && mState == VsmConnectionState.CONNECTED_READY);
    }

    /**
     * Return {@code true} if the VSM is available to receive commands.
     *
     * @return {@code true} if a VSM is available
     */
    public boolean isAvailable() {

        // Means only that a BleService is set, not that a device is linked.
        return mBleLibrary != null;
    }

    /**
     * Return {@code true} if the VSM is disconnected.
     *
     * @return {@code true} if a VSM is disconnected
     */
    public boolean isDisconnected() {

        return !isConnected();
    }

    /**
     * Set the BleService interface.
     * Create a triple association: the DeviceObserver, the VsmDevice and the BleService.
     *
     * @param service the {@link BleService} received from the {@link BleService} interface.
     */
    public void setBleService(BleService service) {

        // Passing null makes the device unavailable and skips registration and the ready
        // notification.
        mBleLibrary = service;

        if (mBleLibrary == null)
            return;

        // Assign the device observer to report about the connection change.
        mBleLibrary.registerObserver(this);

        // onVsmDeviceReady signals that the service is set, not that a device is connected.
        for (VsmDeviceListener l : mListeners)
            l.onVsmDeviceReady(this);
    }

    /**
     * This is used if you have access to the interface and you need to set the connection
     * priority to {@link BluetoothGatt#CONNECTION_PRIORITY_HIGH}.
     *
     * @param highPriority whether to set the connection to high priority
     * @return {@code true} if the request is valid, else {@code false}
     */
    public boolean requestConnectionHighPriority(boolean highPriority) {

        // Connection priority requests exist only from API 21, so earlier versions always return
        // false.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
            return false;

        if (mBleLibrary == null) return false;

        if (highPriority) {
            return mBleLibrary.requestConnectionPriority(BluetoothGatt.CONNECTION_PRIORITY_HIGH);

        } else {
            return mBleLibrary.requestConnectionPriority(BluetoothGatt.CONNECTION_PRIORITY_BALANCED);
        }
    }

    /**
     * The internal reference to the stream control object.
     */
    private @NonNull StreamController mStreamCtrl =
            new StreamController(mCodec);

    /**
     * Retrieve the object for all stream-related commands.
     *
     * @return the {@link StreamController} object
     */
    public @NonNull StreamController streamController() {

        return mStreamCtrl;
    }

    /**
     * The internal reference to the parameter control object.
     */
    private @NonNull ParameterController mParamCtrl =
            new ParameterController(mCodec);

    /**
     * Retrieve the object for all parameter-related commands.
     *
     * @return the {@link ParameterController} object
     */
    public @NonNull ParameterController parameterController() {

        return mParamCtrl;
    }

    /**
     * The internal reference to the DFU control object.
     */
    private @NonNull DfuController mDfuCtrl =
            new DfuController(mCodec);

    /**
     * Retrieve the object for all DFU-related commands.
     *
     * @return the {@link DfuController} object
     */
    public @NonNull
    DfuController dfuController() {

        return mDfuCtrl;
    }

    // ///////////////////////////////////////////////////////////////////////
    // ///////////////////////// BLE specific commands
    // ///////////////////////////////////////////////////////////////////////

    /**
     * Request to connect the VSM from its descriptor.
     * <p/>
     * The VSM descriptor must be set with a valid Bluetooth address. The BLE communication
     * must be opened also in order to communicate with the VSM.
     *
     * @param timeoutMs the connection timeout, in milliseconds
     * @return {@code true} if connection to {@link VsmDescriptor} device is requested, else {@code false}
     */
    public boolean connect(int timeoutMs) {

        Log.d(TAG, "Connection request to " + mDescriptor);
        if (!isAvailable() || mDescriptor.address() == null) {

            Log.w(TAG, " - invalid descriptor");
            return false;
        }

        final String bleAddress = mDescriptor.address();
        // Returns whether the request was accepted. The outcome arrives later through
        // onConnectionStateChanged or onConnectionError.
        return mBleLibrary.connect(bleAddress, timeoutMs);
    }

    /**
     * Disconnect from the VSM.
     *
     * @return {@code true} if allowed to disconnect
     */
    public boolean disconnect() {

        // Clear any pending commands.
        clearPendingCommands();

        // Pending commands are cleared first so the disconnect parameter write is not stuck behind
        // them.
        if (isAvailable()) {
            // Write into the parameter disconnect
            Log.d(TAG, "Writing to disconnect parameter before disconnecting");
            // true is returned once the link close is requested, whether or not this write was
            // accepted.
            mParamCtrl.writeRequest(Parameter.fromBytes(VSM_PARAM_ID_DISCONNECT, new byte[] {0}));

            mBleLibrary.disconnect();
            return true;
        }

        return false;
    }

    /**
     * Set the notifications on the output VSM characteristic. Enable when {@code enable} is {@code true},
     * disable when {@code enable} is {@code false}.
     *
     * @param enable whether to enable the output notifications or not
     * @return {@code true} if the command is queued, else {@code false}
     */
    public boolean enableOutNotifications(boolean enable) {

        Log.d(TAG, "Set the output char notification to " + enable);

        if (!isAvailable() || isDisconnected()) {
            Log.w(TAG, " - device not connected");
            return false;
        }

        // Simply write on the CCC (client characteristic configuration) descriptor of the characteristic
        if (mBiovotionService == null) {

            Log.w(TAG, " - no Biovotion service found");
            return false;
        }

        // Notifications are switched through this characteristic's CCC descriptor. The result
        // comes back as GATT_CHAR_DESC_WRITTEN.
        final BluetoothGattCharacteristic c = mBiovotionService.getCharacteristic(BiovotionUuid.CHAR_SBS_OUT);
        if (c == null) {

            Log.w(TAG, " - no output characteristic found");
            return false;
        }

        // true only means queued. CONNECTED_READY is set later, when the descriptor write reports
        // notifications enabled.
        return mBleLibrary.queueCommand(WriteCharConfig.setNotification(c, enable));
    }

    // ///////////////////////////////////////////////////////////////////////
    // ////////////////////// BLE SERVICE OBSERVERS METHODS //////////////////
    // ///////////////////////////////////////////////////////////////////////

    @RequiresPermission(android.Manifest.permission.BLUETOOTH_ADMIN)
    @Override
    public void onConnectionStateChanged(BluetoothDevice device, @NonNull ConnectionState state) {

        switch (state) {
            case GATT_CONNECTED:
                // No state change here; connected states are announced only after services are
                // discovered.
                Log.d(TAG, "Connected to " + mDescriptor);
                break;

            case GATT_CONNECTING:
                notifyNewVsmState(VsmConnectionState.CONNECTING);
                break;

            case GATT_DISCONNECTED:
                // A nonzero status marks an error disconnect. Zero is logged as user-initiated and
                // reaches listeners as 0.
                if (state.statusCode() != 0)
                    Log.w(TAG, String.format("%s disconnected, status=%d", mDescriptor, state.statusCode()));
                else
                    Log.d(TAG, String.format("User disconnected from %s", mDescriptor));

                // Set new specific state change to explain the reason of the disconnection.
                final VsmConnectionState disconnectState =
                        VsmConnectionState.DISCONNECTED.setStatusCode(state.statusCode());
                notifyNewVsmState(disconnectState);
                break;

            case GATT_SERVICES_DISCOVERING:
                Log.d(TAG, "Discovering services for " + mDescriptor);
                break;

            // Order: validate services, announce CONNECTED_NOT_READY, request a bond, then enable
            // output notifications. READY follows only from onGattResponse.
            case GATT_SERVICES_DISCOVERED:
                Log.d(TAG, "Service discovered for " + mDescriptor);

                // A missing SBS service or input characteristic ends in DISCONNECTED through
                // notifyNewVsmState. No link close is requested here.
                if (!lookupForMandatoryServices()) {

                    notifyNewVsmState(VsmConnectionState.ERROR_DEVICE_NOT_VALID);
                    // return rather than break skips bonding and the notification request.
                    return;
                }

                // Services discovered, the VSM is now promoted "not ready" to be still communicated
                // with until the output characteristic is enabled.
                notifyNewVsmState(VsmConnectionState.CONNECTED_NOT_READY);

                // Start the default bonding
                pairDevice(device);

                // Once the services are discovered, the VSM description is set, the VSM is
                // ready to get the specific characteristics be activated and ready to be used
                enableOutNotifications(true);
                break;

            default:
                break;
        }
    }

    @Override
    public void onConnectionError(BluetoothDevice device, @NonNull ConnectionErrorState state) {

        switch (state) {
            case GATT_SERVICES_DISCOVERED_ERROR:
                Log.w(TAG, "Service discovered error for " + mDescriptor);
                notifyNewVsmState(VsmConnectionState.ERROR_DISCOVERING_SERVICES);
                break;

            // Every error other than service discovery is reported as a timeout.
            default:
                Log.w(TAG, "Connection timeout error for " + mDescriptor);
                notifyNewVsmState(VsmConnectionState.ERROR_TIMEOUT);
                break;
        }
    }

    @Override
    public void onGattResponse(@NonNull BluetoothDevice device, @NonNull BleGattResponse response) {

        final BleGattResponse.ResponseType type = response.type();
        if (type == BleGattResponse.ResponseType.GATT_CHAR_DESC_WRITTEN) {

            final CharDescWritten op = (CharDescWritten) response;
            // The only characteristic that is supposed to have notifications is the output one
            if (!op.descriptor().getCharacteristic().getUuid().equals(BiovotionUuid.CHAR_SBS_OUT))
                return;

            // Check if the notification state has been successfully enabled
            switch (op.checkNotifIndState()) {

                // As the output characteristic is enabled, the VSM can be considered ready to receive
                // commands.
                case NOTIFICATIONS_ENABLED:
                    Log.d(TAG, "Notification enabled on the output char");
                    // This is the only path to CONNECTED_READY, and queueWriteOp requires that
                    // state.
                    notifyNewVsmState(VsmConnectionState.CONNECTED_READY);
                    break;

                default:
                    Log.e(TAG, "Notification not enabled on the output char");
                    // Any other outcome, including indications or disabled, drops back to not
                    // ready, and writes are then refused.
                    notifyNewVsmState(VsmConnectionState.CONNECTED_NOT_READY);
                    break;
            }
        } else if (type == BleGattResponse.ResponseType.GATT_CHAR_VALUE_NOTIFIED) {

            final CharValueNotified op = (CharValueNotified) response;
            final BluetoothGattCharacteristic c = op.characteristic();
            // The only characteristic that is supposed to have notifications is the output one
            if (!c.getUuid().equals(BiovotionUuid.CHAR_SBS_OUT))
                return;

            // Permit the VSM codec to read data from the return message
            Log.d(TAG, String.format("Received values from the SBS out char, len=%02d", c.getValue().length));
            // Bytes go to the codec one at a time, in arrival order.
            for (byte b : c.getValue())
                mCodec.decodeBytes(this, b);
        }
    }

    @Override
    public void onCommandError(@NonNull BluetoothDevice device, @NonNull BleCommand command, @NonNull CommandStatus error) {

        // Command failures are only logged and leave the state unchanged.
        Log.e(TAG, String.format("onCommandError, cmd=%s, error=%s", command, error));
    }

    @RequiresPermission(android.Manifest.permission.BLUETOOTH_ADMIN)
    @Override
    public void onGattError(@NonNull BluetoothDevice device, @NonNull BleGattResponse response, int status) {

        // Any failure status on the output CCCD write triggers a bond request. Once BONDED,
        // onBondingStateChanged queues the notification write again.
        if (response.type() == BleGattResponse.ResponseType.GATT_CHAR_DESC_WRITTEN) {

            final CharDescWritten op = (CharDescWritten) response;
            final BluetoothGattDescriptor desc = op.descriptor();
            if (desc.getCharacteristic().getUuid().equals(BiovotionUuid.CHAR_SBS_OUT)) {

                Log.i(TAG, String.format("Output char CCCD write status %d", status));
                pairDevice(device);
                return;
            }
        }

        Log.e(TAG, String.format("onGattError, status=%d, error=%s", status, response));
    }

    @Override
    public void onBondingStateChanged(@NonNull BluetoothDevice device, @NonNull BleServiceObserver.BondingState state) {

        Log.d(TAG, "Bonding state changed: " + state.name());
        // Every BONDED event queues another CCCD write, even if notifications are already on.
        if (state == BondingState.BONDED)
            enableOutNotifications(true);
    }

    // ///////////////////////////////////////////////////////////////////////
    // //////////////////// PUBLIC BLE VSM SPECIFIC COMMANDS
    // ///////////////////////////////////////////////////////////////////////

    /**
     * Change the VSM state with a new one, notify its users since a new state is
     * assigned to the object.
     *
     * @param newState the new {@link VsmConnectionState} the VSM states changes to
     */
    private void notifyNewVsmState(VsmConnectionState newState) {

        Log.d(TAG, String.format("VSM connection state old=%s, new=%s", mState, newState));
        // Set before listeners run, so state() inside a callback returns the new state.
        mState = newState;

        // Iterate through all listeners to dispatch the changes
        switch (newState) {
            // Any state not listed is handled as an error and ends in DISCONNECTED.
            default:
            case ERROR_TIMEOUT:
            case ERROR_DISCOVERING_SERVICES:
            case ERROR_DEVICE_NOT_VALID:
                // Report about the error connection, new state is disconnected
                for (VsmDeviceListener l : mListeners)
                    l.onVsmDeviceConnectionError(this, newState);

                // Overwritten only after the error callbacks, so listeners see the error state
                // during the callback and no onVsmDeviceDisconnected follows.
                mState = VsmConnectionState.DISCONNECTED;
                break;

            case DISCONNECTED:
                for (VsmDeviceListener l : mListeners)
                    l.onVsmDeviceDisconnected(this, mState.statusCode());
                break;

            case CONNECTING:
                for (VsmDeviceListener l : mListeners)
                    l.onVsmDeviceConnecting(this);
                break;

            case CONNECTED_NOT_READY:
            case CONNECTED_READY:
                // Both connected states go through one callback, with the flag telling them apart.
                final boolean ready = (newState == VsmConnectionState.CONNECTED_READY);
                for (VsmDeviceListener l : mListeners)
                    l.onVsmDeviceConnected(this, ready);
                break;
        }
    }

    /**
     * The VSM characteristic that is used to transmit messages.
     */
    private BluetoothGattCharacteristic mInChar;

    /**
     * Queue a message to be written on the {@link BiovotionUuid#CHAR_SBS_IN} VSM characteristic.
     * All code messages and parameters shall be coded with the {@link ch.sysatec.biovotion.vsm.protocol.codec.VsmCodec}.
     * <p/>
     * <strong>Be aware: the Vsm message is sent as it is and must be lower or equals to 20 bytes in length.</strong>
     *
     * @param vsmBytes the message (size 1~20)
     * @return true if the write operation was initiated successfully
     */
    public boolean queueWriteOp(@Nullable byte[] vsmBytes) {

        // mInChar is set only by service lookup, so writes fail before services are discovered.
        if (!isAvailable() || mInChar == null) {

            Log.w(TAG, "Unable to write, no valid VSM device connected");
            return false;
        }

        // Writes are refused until notifications on the output characteristic are confirmed.
        if (state() != VsmConnectionState.CONNECTED_READY) {

            Log.w(TAG, String.format("Cannot send the VSM message, device state is '%s'", state().name()));
            return false;
        }

        // 20 bytes is the ATT payload at the default MTU of 23 (23 - 3). The message is queued
        // as a write without response.
        if (vsmBytes == null || vsmBytes.length < 1 || vsmBytes.length > 20) {

            Log.w(TAG, "Invalid data length");
            return false;
        }

        // Write the message to the input characteristics
        return mBleLibrary.queueCommand(new WriteCharValue(mInChar, vsmBytes, BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE));
    }

    public int pendingCommands() {

        // Returns 0 when no service is set.
        if (isAvailable())
            return mBleLibrary.pendingCommands();

        return 0;
    }

    public void clearPendingCommands() {

        if (isAvailable())
            mBleLibrary.clearPendingCommands();
    }

    // ///////////////////////////////////////////////////////////////////////
    // //////////////////// PRIVATE BLE VSM SPECIFIC COMMANDS
    // ///////////////////////////////////////////////////////////////////////

    /**
     * The VSM service that is used to get all characteristic needed to work with.
     */
    private @Nullable BluetoothGattService mBiovotionService;

    /**
     * Lookup for all the mandatory Biovotion services from the connected device.
     * The exclusive services {@link BiovotionUuid#SERVICE_SBS} must be always found
     * from the VSM.
     *
     * @return {@code true} if at least the mandatory services are found
     */
    private boolean lookupForMandatoryServices() {

        /* Retrieve the mandatory services */
        mBiovotionService = mBleLibrary.getSupportedGattService(BiovotionUuid.SERVICE_SBS);
        if (mBiovotionService == null) {

            Log.w(TAG, " - mandatory services not available");
            return false;
        }

        // The input characteristic is mandatory to be found
        mInChar = getBiovotionCharacteristic(BiovotionUuid.CHAR_SBS_IN);
        // The output characteristic is not checked here. enableOutNotifications returns false
        // later if it is missing.
        if (mInChar == null) {

            Log.w(TAG, " - mandatory characteristic not found");
            return false;
        }

        return true;
    }

    /**
     * Retrieve specific Biovotion characteristic from the list of the Biovotion services. In case the
     * characteristic is not fount, {@code null} is returned.
     *
     * @param id the Biovotion characteristic {@link UUID} to search
     * @return the Biovotion characteristic or {@code null} if not found
     */
    private @Nullable BluetoothGattCharacteristic getBiovotionCharacteristic(@NonNull UUID id) {

        if (mBiovotionService == null) {

            Log.e(TAG, "Mandatory service not available. Unable to find the characteristic");
            return null;
        }

        final BluetoothGattCharacteristic ret = mBiovotionService.getCharacteristic(id);
        if (ret == null) {

            Log.e(TAG, "Biovotion characteristic not found, UUID=" + id);
        }

        return ret;
    }

    /**
     * This method starts the pairing process with the connected device.
     * System notification will generate user notification information.
     */
    @RequiresPermission(android.Manifest.permission.BLUETOOTH_ADMIN)
    private void pairDevice(@NonNull BluetoothDevice device) {

        // Only the immediate result is logged. Completion arrives through onBondingStateChanged.
        final boolean bonded = device.createBond();
        Log.d(TAG, String.format("Create bond with %s, %s", mDescriptor, bonded));
    }

    /**
     * This method removes the bond with the given device.
     */
    private void unpairDevice(@NonNull BluetoothDevice device) {

        try {
            Log.d(TAG, String.format("Remove bond with %s", mDescriptor));
            // removeBond is a hidden BluetoothDevice method, so it is reached by reflection. Any
            // failure is only logged.
            Method m = device.getClass().getMethod("removeBond", (Class[]) null);
            m.invoke(device, (Object[]) null);

        } catch (Exception e) {

            Log.e(TAG, e.getMessage());
        }
    }
}
