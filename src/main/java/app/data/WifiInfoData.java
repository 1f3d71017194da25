package app.data;

/**
 * Keeps the wifi info for a bssId
 */
public class WifiInfoData {
    // Holds the SSID from the access point
    private String  mSsId;

    // Holds the BSSID from the access point
    private String  mBssId;

    // The rssi signal
    private int     mSignal;

    // The time of the detection
    private long    mTimestamp;

    // The frequency of the wifi network
    private int     mFrequency;

    // The access point capabilities
    private String  mCapabilities;

    // Is it remembered on the device
    private boolean mRemembered;

    // The snr ratio
    private int     mSnr;

    public String getSsId() {
        return mSsId;
    }

    public int getSignal() {
        return mSignal;
    }

    public void setSignal(int signal) {
        // The rssi is kept as given, with no range check.
        this.mSignal = signal;
    }

    public void setTimestamp(long timestamp) {
        this.mTimestamp = timestamp;
    }

    public void setSsId(String ssId) {
        this.mSsId = ssId;
    }

    public void setRemembered(boolean remember) {
        // Set when the network is remembered on the device; false when not set.
        this.mRemembered = remember;
    }

    public String getBssId() {
        return mBssId;
    }

    public void setFrequency(int frequency) {
        this.mFrequency = frequency;
    }

    public void setBssId(String bssId) {
        this.mBssId = bssId;
    }

    public void setCapabilities(String capabilities) {
        // The capabilities string is stored as given, with no parsing.
        this.mCapabilities = capabilities;
    }

    public long getTimestamp() {
        // 0 until set, which callers can take as no detection time.
        return mTimestamp;
    }

    public int getFrequency() {
        return mFrequency;
    }

    public String getCapabilities() {
        return mCapabilities;
    }

    public boolean isRemembered() {
        return mRemembered;
    }

    @Override
    public String toString() {
        // Ints print as 0 and strings as "null" when never set.
        return "WifiInfoData {" +
               " mSsId : " + mSsId +
               " / mBssId : " + mBssId +
               " / mSignal : " + mSignal +
               " / mTimeStamp : " + mTimestamp +
               " / mFrequency : " + mFrequency +
               " / mCapabilities : " + mCapabilities +
               " / mRemembered : " + mRemembered +
               " / mSnr : " + mSnr;
    }
}
