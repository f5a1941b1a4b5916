/*
 * Stand-in for the BLE library that the VSM library is built on (that library can't be had):
 * only what the VSM library calls, written from its callers, over Android's Bluetooth API.
 */
package ch.sysatec.ble.lib.core;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;

import ch.sysatec.ble.lib.core.BleServiceObserver.BondingState;
import ch.sysatec.ble.lib.core.BleServiceObserver.ConnectionErrorState;
import ch.sysatec.ble.lib.core.BleServiceObserver.ConnectionState;
import ch.sysatec.ble.lib.events.commands.BleCommand;
import ch.sysatec.ble.lib.events.commands.CommandStatus;
import ch.sysatec.ble.lib.events.responses.CharDescWritten;
import ch.sysatec.ble.lib.events.responses.CharValueNotified;

import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.UUID;

/**
 * Holds one GATT connection: connects, discovers the services, runs the queued commands one at
 * a time and reports every event to the registered observers.
 */
public class BleService {

    private final Context mContext;
    private final BluetoothAdapter mAdapter;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final List<BleServiceObserver> mObservers = new LinkedList<>();
    private final Queue<BleCommand> mCommands = new LinkedList<>();

    private BluetoothGatt mGatt;
    private boolean mConnected = false;
    /** The command whose GATT operation runs, or null. */
    private BleCommand mRunning;

    private final Runnable mConnectionTimeout = new Runnable() {
        @Override
        public void run() {
            final BluetoothDevice device = mGatt.getDevice();
            closeGatt();
            notifyConnectionError(device, ConnectionErrorState.GATT_CONNECTION_TIMEOUT);
        }
    };

    public BleService(Context context) {
        mContext = context.getApplicationContext();
        mAdapter = ((BluetoothManager) mContext.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        mContext.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                onBondStateChanged(intent);
            }
        }, new IntentFilter(BluetoothDevice.ACTION_BOND_STATE_CHANGED));
    }

    public void registerObserver(BleServiceObserver observer) {
        if (!mObservers.contains(observer))
            mObservers.add(observer);
    }

    /**
     * Request a connection. The outcome is reported to the observers.
     *
     * @return {@code true} if the request was accepted
     */
    public boolean connect(String address, int timeoutMs) {
        if (mAdapter == null || mGatt != null || !BluetoothAdapter.checkBluetoothAddress(address))
            return false;

        final BluetoothDevice device = mAdapter.getRemoteDevice(address);
        mGatt = device.connectGatt(mContext, false, mGattCallback, BluetoothDevice.TRANSPORT_LE);
        if (mGatt == null)
            return false;

        notifyConnectionState(device, ConnectionState.GATT_CONNECTING);
        mHandler.postDelayed(mConnectionTimeout, timeoutMs);
        return true;
    }

    public void disconnect() {
        mHandler.removeCallbacks(mConnectionTimeout);
        if (mGatt == null)
            return;

        if (mConnected) {
            mGatt.disconnect();
            return;
        }
        // A GATT that never connected reports nothing on disconnect: close the attempt here.
        final BluetoothDevice device = mGatt.getDevice();
        closeGatt();
        notifyConnectionState(device, ConnectionState.GATT_DISCONNECTED.setStatusCode(0));
    }

    /**
     * Queue a command. It starts once the commands before it have completed.
     *
     * @return {@code false} when no device is connected
     */
    public boolean queueCommand(BleCommand command) {
        if (!mConnected)
            return false;

        mCommands.add(command);
        runNextCommand();
        return true;
    }

    public int pendingCommands() {
        return mCommands.size();
    }

    public void clearPendingCommands() {
        mCommands.clear();
    }

    public BluetoothGattService getSupportedGattService(UUID uuid) {
        return (mGatt != null) ? mGatt.getService(uuid) : null;
    }

    public boolean requestConnectionPriority(int priority) {
        return mConnected && mGatt.requestConnectionPriority(priority);
    }

    private void runNextCommand() {
        while (mRunning == null && !mCommands.isEmpty()) {
            final BleCommand command = mCommands.poll();
            mRunning = command;
            // A GATT operation may complete within execute, and the next command then already
            // runs.
            if (!command.execute(mGatt)) {
                if (mRunning == command)
                    mRunning = null;
                for (BleServiceObserver o : mObservers)
                    o.onCommandError(mGatt.getDevice(), command, CommandStatus.NOT_STARTED);
            }
        }
    }

    private BleCommand completeCommand() {
        final BleCommand command = mRunning;
        mRunning = null;
        return command;
    }

    private void closeGatt() {
        mConnected = false;
        mCommands.clear();
        mRunning = null;
        mGatt.close();
        mGatt = null;
    }

    private void notifyConnectionState(BluetoothDevice device, ConnectionState state) {
        for (BleServiceObserver o : mObservers)
            o.onConnectionStateChanged(device, state);
    }

    private void notifyConnectionError(BluetoothDevice device, ConnectionErrorState state) {
        for (BleServiceObserver o : mObservers)
            o.onConnectionError(device, state);
    }

    private void onBondStateChanged(Intent intent) {
        final BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
        if (mGatt == null || device == null || !device.equals(mGatt.getDevice()))
            return;

        final BondingState state;
        switch (intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.BOND_NONE)) {
            case BluetoothDevice.BOND_BONDED:
                state = BondingState.BONDED;
                break;
            case BluetoothDevice.BOND_BONDING:
                state = BondingState.BONDING;
                break;
            default:
                state = BondingState.NOT_BONDED;
                break;
        }
        for (BleServiceObserver o : mObservers)
            o.onBondingStateChanged(device, state);
    }

    private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            if (gatt != mGatt)
                return;

            if (newState == BluetoothProfile.STATE_CONNECTED) {
                mHandler.removeCallbacks(mConnectionTimeout);
                mConnected = true;
                notifyConnectionState(gatt.getDevice(), ConnectionState.GATT_CONNECTED);
                notifyConnectionState(gatt.getDevice(), ConnectionState.GATT_SERVICES_DISCOVERING);
                if (!gatt.discoverServices())
                    notifyConnectionError(gatt.getDevice(), ConnectionErrorState.GATT_SERVICES_DISCOVERED_ERROR);
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                mHandler.removeCallbacks(mConnectionTimeout);
                closeGatt();
                notifyConnectionState(gatt.getDevice(), ConnectionState.GATT_DISCONNECTED.setStatusCode(status));
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                notifyConnectionState(gatt.getDevice(), ConnectionState.GATT_SERVICES_DISCOVERED);
            } else {
                notifyConnectionError(gatt.getDevice(), ConnectionErrorState.GATT_SERVICES_DISCOVERED_ERROR);
            }
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            final BleCommand command = completeCommand();
            if (status != BluetoothGatt.GATT_SUCCESS && command != null) {
                for (BleServiceObserver o : mObservers)
                    o.onCommandError(gatt.getDevice(), command, CommandStatus.GATT_ERROR);
            }
            runNextCommand();
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            completeCommand();
            final CharDescWritten response = new CharDescWritten(descriptor);
            for (BleServiceObserver o : mObservers) {
                if (status == BluetoothGatt.GATT_SUCCESS)
                    o.onGattResponse(gatt.getDevice(), response);
                else
                    o.onGattError(gatt.getDevice(), response, status);
            }
            runNextCommand();
        }

        @Override
        @SuppressWarnings("deprecation")
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            final CharValueNotified response = new CharValueNotified(characteristic);
            for (BleServiceObserver o : mObservers)
                o.onGattResponse(gatt.getDevice(), response);
        }
    };
}
