package app.data;

import java.util.Collections;
import java.util.List;

/**
 * Holds all the network info
 */
public class NetInfoData {
    // Holds the connection type : WIFI / 2g / 3g / 4g etc
    private String           mConType;

    // The connected accessPoint bssId
    private String           mConBssId;

    // The connected accessPoint ssId
    private String           mConSsId;

    // The frequency of the wifi network
    private int              mConFreq;

    // The signal strength
    private int              mConSignal;

    // The time of the scanResults
    private long             mInfoTime;

    // The lastWifiResultTime (if any)
    private long             mLastWifiResultTime;

    // A list of visible wifi access points
    private List<WifiInfoData> mWifiInfoList;

    // A list of visible cellular access points
    private List<CellInfoData> mCellInfoList;

    // A list of visible ble devices (if any)
    private List<BleInfoData> mBleInfoList;

    // Getters and setters

    public long getInfoTime() {
        return mInfoTime;
    }

    public void setConFreq(int conFreq) {
        this.mConFreq = conFreq;
    }

    public void setInfoTime(long infoTime) {
        // This is the time of the scan results; the last wifi result time is kept separately and
        // is 0 when never set.
        this.mInfoTime = infoTime;
    }

    public void setConType(String conType) {
        this.mConType = conType;
    }

    public void setWifiInfoList(List<WifiInfoData> wifiInfoList) {
        // The lists are kept by reference, so later changes by the caller show through.
        this.mWifiInfoList = wifiInfoList;
    }

    public String getConType() {
        return mConType;
    }

    public void setConSignal(int conSignal) {
        this.mConSignal = conSignal;
    }

    public void setLastWifiResultTime(long wifiResultTime) {
        this.mLastWifiResultTime = wifiResultTime;
    }

    public void setConBssId(String conBssId) {
        this.mConBssId = conBssId;
    }

    public void setCellInfoList(List<CellInfoData> cellInfoList) {
        this.mCellInfoList = cellInfoList;
    }

    public String getConBssId() {
        return mConBssId;
    }

    public void setConSsId(String conSsId) {
        this.mConSsId = conSsId;
    }

    public void setBleInfoList(List<BleInfoData> bleInfoList) {
        this.mBleInfoList = bleInfoList;
    }

    public String getConSsId() {
        return mConSsId;
    }

    public int getConFreq() {
        return mConFreq;
    }

    public int getConSignal() {
        return mConSignal;
    }

    public long getLastWifiResultTime() {
        return mLastWifiResultTime;
    }

    public List<WifiInfoData> getWifiInfoList() {
        // Never null: an empty immutable list is returned when unset, and adding to it throws.
        return (mWifiInfoList == null) ? Collections.emptyList() : mWifiInfoList;
    }

    public List<CellInfoData> getCellInfoList() {
        // Same rule as the wifi list: unset gives an empty immutable list.
        return (mCellInfoList == null) ? Collections.emptyList() : mCellInfoList;
    }

    public List<BleInfoData> getBleInfoList() {
        // Same rule as the wifi list: unset gives an empty immutable list.
        return (mBleInfoList == null) ? Collections.emptyList() : mBleInfoList;
    }

    @Override
    public String toString() {
        // toString reads the raw fields, so unset lists print as "null" while the getters return
        // empty lists.
        return "NetInfoData {" +
               " mInfoTime : " + mInfoTime +
               " / mConType : " + mConType +
               " / mConBssId : " + mConBssId +
               " / mConSsId : " + mConSsId +
               " / mConFreq : " + mConFreq +
               " / mConSignal : " + mConSignal +
               " / mLastWifiResultTime : " + mLastWifiResultTime +
               " / mWifiInfoList : " + mWifiInfoList +
               " / mCellInfoList : " + mCellInfoList +
               " / mBleInfoList : " + mBleInfoList;
    }
}
