package app.data;

import java.util.Collections;
import java.util.List;

/**
 * Keeps the ble info
 */
public class BleInfoData {
    // The uuId of the ble device
    private              String        mUuId;

    // The address of the ble device
    private              String        mBssId;

    // The rssi of the BLE signal
    private              int           mSignal;

    // The time of the detection
    private              long          mTimestamp;

    // The txLevel of the ble advertisement
    private              int           mTxLevel;

    // A list of ble advertisement data during a scan
    private List<BleAdvData> mBleAdvList;

    public String getUuId() {
        return mUuId;
    }

    public int getSignal() {
        return mSignal;
    }

    public void setSignal(int signal) {
        this.mSignal = signal;
    }

    public void setTimestamp(long timestamp) {
        this.mTimestamp = timestamp;
    }

    public long getTimestamp() {
        return mTimestamp;
    }

    public void setBssId(String bssId) {
        this.mBssId = bssId;
    }

    public String getBssId() {
        return mBssId;
    }

    public void setTxLevel(int txLevel) {
        this.mTxLevel = txLevel;
    }

    public long getTxLevel() {
        // The level is stored as an int and widened to long on read.
        return mTxLevel;
    }

    public void setBleAdvList(List<BleAdvData> bleAdv) {
        // The list is kept by reference, so later changes by the caller show through.
        this.mBleAdvList = bleAdv;
    }

    public List<BleAdvData> getBleAdvList() {
        // Never null: an empty immutable list is returned when unset, and adding to it throws.
        return (mBleAdvList == null) ? Collections.emptyList() : mBleAdvList;
    }

    @Override
    public String toString() {
        // Each advertisement entry prints through its own toString.
        return "BleInfoData {" +
               " mUuId : " + mUuId +
               " / mBssId : " + mBssId +
               " / mSignal : " + mSignal +
               " / mTimeStamp : " + mTimestamp +
               " / mTxLevel : " + mTxLevel +
               " / mBleAdv : " + mBleAdvList;
    }
}
