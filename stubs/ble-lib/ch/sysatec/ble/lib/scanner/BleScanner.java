/*
 * Stand-in for the BLE library that the VSM library is built on (that library can't be had):
 * only what the VSM library calls, written from its callers, over Android's Bluetooth API.
 */
package ch.sysatec.ble.lib.scanner;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelUuid;

import ch.sysatec.ble.lib.exceptions.BleScanException;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * A {@link Scanner} over Android's {@link BluetoothLeScanner}, filtering on the service UUIDs.
 */
public class BleScanner implements Scanner {

    private final BluetoothAdapter mAdapter;
    private final DiscoveryListener mListener;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final Runnable mStopRunnable = new Runnable() {
        @Override
        public void run() {
            stopScanning();
        }
    };
    private boolean mScanning = false;

    private final ScanCallback mCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            final byte[] record = (result.getScanRecord() != null) ? result.getScanRecord().getBytes() : null;
            mListener.entityFoundIndication(BleScanner.this, new BasicDiscoveredEntity(
                    result.getDevice().getName(), result.getDevice().getAddress(), result.getRssi(), record));
        }

        @Override
        public void onScanFailed(int errorCode) {
            mHandler.removeCallbacks(mStopRunnable);
            mScanning = false;
            mListener.onScanningError(BleScanner.this, new BleScanException(errorCode));
        }
    };

    public BleScanner(BluetoothAdapter adapter, DiscoveryListener listener) {
        mAdapter = adapter;
        mListener = listener;
    }

    @Override
    public boolean startScanning(UUID[] serviceUuids) {
        final BluetoothLeScanner scanner = mAdapter.getBluetoothLeScanner();
        if (scanner == null || mScanning) {
            return false;
        }

        final List<ScanFilter> filters = new ArrayList<>();
        for (UUID uuid : serviceUuids) {
            filters.add(new ScanFilter.Builder().setServiceUuid(new ParcelUuid(uuid)).build());
        }
        scanner.startScan(filters, new ScanSettings.Builder().build(), mCallback);
        mScanning = true;
        return true;
    }

    @Override
    public boolean startScanningFor(int durationMs, UUID[] serviceUuids) {
        if (!startScanning(serviceUuids)) {
            return false;
        }
        mHandler.postDelayed(mStopRunnable, durationMs);
        return true;
    }

    @Override
    public void stopScanning() {
        mHandler.removeCallbacks(mStopRunnable);
        if (!mScanning) {
            return;
        }
        mScanning = false;
        final BluetoothLeScanner scanner = mAdapter.getBluetoothLeScanner();
        if (scanner != null) {
            scanner.stopScan(mCallback);
        }
        mListener.scanningStoppedIndication(this);
    }

    @Override
    public boolean isScanning() {
        return mScanning;
    }
}
