package app.data;

/**
 * Keeps the advertisement info for a uuId
 */
public class BleAdvData {
    // Holds the time of the scan
    private long                mTimestamp;

    // The rssi/snr signal
    private int                 mSignal;

    // The advertisement data for this scan
    private byte[]              mAdv;

    // The advFlags
    private int                 mAdvFlags;

    // Constant return values
    private final static byte[] mEmptyBytes = new byte[0];

    public long getTimestamp() {
        return mTimestamp;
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

    public byte[] getAdv() {
        // Never null: a shared zero-length array is returned when no data is set.
        return (mAdv == null) ? mEmptyBytes : mAdv;
    }

    public void setAdv(byte[] adv) {
        // The array is kept by reference, so later changes by the caller show through.
        this.mAdv = adv;
    }

    public int getAdvFlags() {
        return mAdvFlags;
    }

    public void setAdvFlags(int advFlags) {
        this.mAdvFlags = advFlags;
    }

    @Override
    public String toString() {
        // An array prints as its identity, not its bytes.
        return "BleAdvData {" +
               " mTimeStamp : " + mTimestamp +
               " / mSignal : " + mSignal +
               " / mAdv : " + mAdv +
               " / mAdvFlags : " + mAdvFlags;
    }
}
