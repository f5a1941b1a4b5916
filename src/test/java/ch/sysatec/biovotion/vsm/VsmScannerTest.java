/*
 * Exercises VsmScanner under Robolectric, with the test class itself as its discovery listener, so
 * every found module, stop and error lands in the fields the assertions read. Two VsmModule
 * instances advertise with the limited and the general flag values. The main looper is advanced by
 * hand to reach the timed stop. One test hands a malformed record straight to
 * entityFoundIndication, and one injects a scan failure through Robolectric's shadow LE scanner.
 */
package ch.sysatec.biovotion.vsm;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanCallback;
import android.content.Context;

import ch.sysatec.biovotion.vsm.ble.scanner.VsmDiscoveryListener;
import ch.sysatec.biovotion.vsm.ble.scanner.VsmScanner;
import ch.sysatec.biovotion.vsm.core.VsmDescriptor;
import ch.sysatec.biovotion.vsm.core.VsmDescriptor.AdvertisingMode;
import ch.sysatec.biovotion.vsm.module.VsmModule;
import ch.sysatec.ble.lib.exceptions.BleScanException;
import ch.sysatec.ble.lib.scanner.BasicDiscoveredEntity;
import ch.sysatec.ble.lib.scanner.Scanner;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class VsmScannerTest implements VsmDiscoveryListener {

    private final List<VsmDescriptor> mFound = new ArrayList<>();
    private int mStops = 0;
    private final List<BleScanException> mErrors = new ArrayList<>();
    private BluetoothAdapter mAdapter;
    private VsmModule mLimited;
    private VsmModule mGeneral;
    private VsmScanner mScanner;

    @Before
    public void setUp() {
        // Creating the modules also switches the shadow adapter on, because VsmModule's
        // constructor does so, before the scanner receives that adapter.
        mLimited = new VsmModule("VSM L", "C0:FF:EE:00:00:05", VsmModule.LIMITED_DISCOVERY_FLAGS, VsmModule.Variant.NORMAL);
        mGeneral = new VsmModule("VSM G", "C0:FF:EE:00:00:06", VsmModule.GENERAL_DISCOVERY_FLAGS, VsmModule.Variant.NORMAL);
        final Context context = RuntimeEnvironment.getApplication();
        mAdapter = ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        mScanner = new VsmScanner(mAdapter, this);
    }

    @Test
    public void aScanReportsEachModuleWithItsModeAndStopsAfterItsDuration() {
        assertTrue(mScanner.startScanningFor(5000));
        mLimited.advertise();
        mGeneral.advertise();
        // These run without idling the looper, so both reports must reach the listener within the
        // advertise calls, in the order the modules advertised.
        assertEquals("VSM 'VSM L' [C0:FF:EE:00:00:05] - LimitedDiscoveryMode", mFound.get(0).toString());
        assertEquals("VSM 'VSM G' [C0:FF:EE:00:00:06] - GeneralDiscoveryMode", mFound.get(1).toString());

        // 4999 + 1 ms adds up to the 5000 ms passed above: one millisecond short, the scan still
        // runs, and at exactly 5000 ms it stops and is reported once.
        ShadowLooper.idleMainLooper(4999, TimeUnit.MILLISECONDS);
        assertTrue(mScanner.isScanning());
        ShadowLooper.idleMainLooper(1, TimeUnit.MILLISECONDS);
        assertFalse(mScanner.isScanning());
        assertEquals(1, mStops);
    }

    @Test
    public void aRecordThatCannotBeParsedGivesGeneralMode() {
        // Flags 5, then a structure that runs past the record.
        mScanner.entityFoundIndication(null, new BasicDiscoveredEntity("VSM", "C0:FF:EE:00:00:05", -60,
                new byte[] {2, 0x01, 5, 9, 0x07, 1}));
        // The call passes a null scanner and no scan runs, so only the record decides the mode.
        // Flags 5 alone equal LIMITED_DISCOVERY_FLAGS, yet the broken structure after them must
        // give general mode.
        assertEquals(AdvertisingMode.GeneralDiscoveryMode, mFound.get(0).advertisingMode());
    }

    @Test
    public void aScanFailureReachesTheListener() {
        // No duration is given here, so no timed stop is posted. The failure is then injected by
        // calling onScanFailed on each callback registered with the shadow scanner.
        assertTrue(mScanner.startScanning());
        for (ScanCallback callback : shadowOf(mAdapter.getBluetoothLeScanner()).getScanCallbacks())
            callback.onScanFailed(ScanCallback.SCAN_FAILED_INTERNAL_ERROR);
        assertEquals(1, mErrors.size());
        assertFalse(mScanner.isScanning());
    }

    @Override
    public void onVsmDeviceFound(Scanner scanner, VsmDescriptor desc) {
        mFound.add(desc);
    }

    @Override
    public void onScanStopped(Scanner scanner) {
        mStops++;
    }

    @Override
    public void onScanError(Scanner scanner, BleScanException exception) {
        mErrors.add(exception);
    }
}
