/*
 * Stand-in for the BLE library that the VSM library is built on (that library can't be had):
 * only what the VSM library calls, written from its callers, over Android's Bluetooth API.
 */
package ch.sysatec.ble.lib.scanner;

public class BasicDiscoveredEntity implements DiscoveredEntity {

    private String mName;
    private String mAddress;
    private int mRssi;
    private byte[] mScanRecord;

    public BasicDiscoveredEntity(String name, String address, int rssi, byte[] scanRecord) {
        setInfo(name, address);
        setAdvertisementInfo(rssi, scanRecord);
    }

    public void setInfo(String name, String address) {
        mName = name;
        mAddress = address;
    }

    public void setAdvertisementInfo(int rssi, byte[] scanRecord) {
        mRssi = rssi;
        mScanRecord = scanRecord;
    }

    @Override
    public String name() {
        return mName;
    }

    @Override
    public String address() {
        return mAddress;
    }

    @Override
    public int rssi() {
        return mRssi;
    }

    @Override
    public byte[] scanRecord() {
        return mScanRecord;
    }
}
