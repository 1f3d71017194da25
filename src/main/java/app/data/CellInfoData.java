package app.data;

/**
 * Keeps the CellInfo for a cellId
 */
public class CellInfoData {

    // Tech connected (or null)
    private              String  mTech;

    // The time of the detection of this cellId
    private volatile     long    mTimestamp;

    // Is this cell currently registered (+/-)
    private              boolean mIsRegistered;

    // Mobile country code
    private              int     mMcc;

    // Mobile network code
    private              int     mMnc;

    // Tracking area code
    private              int     mTaclac;

    // The cellId for this operator
    private              int     mCellId;

    // The signal (rssi / asu etc)
    private              int     mSignal;

    // The physical cellId
    private              int     mPcId;

    // The earFcn (if any)
    private              int     mEarFcn;

    // Getters And setters
    public String getTech() {
        return mTech;
    }

    public void setMcc(int mcc) {
        // Mcc, mnc and the other ints read as 0 until they are set.
        this.mMcc = mcc;
    }

    public void setTimestamp(final long timestamp) {
        // Only mTimestamp is volatile, so only its writes are guaranteed visible to readers on
        // other threads.
        this.mTimestamp = timestamp;
    }

    public void setTech(String tech) {
        this.mTech = tech;
    }

    public void setRegistered(boolean isRegistered) {
        // A registered cell and a merely visible cell share this type; this flag tells them apart.
        this.mIsRegistered = isRegistered;
    }

    public long getTimestamp() {
        return mTimestamp;
    }

    public void setMnc(int mnc) {
        this.mMnc = mnc;
    }

    public void setTac(int taclac) {
        // One field serves for either a tac or a lac.
        this.mTaclac = taclac;
    }

    public boolean isRegistered() {
        return mIsRegistered;
    }

    public int getMcc() {
        return mMcc;
    }

    public void setCellId(int cellId) {
        this.mCellId = cellId;
    }

    public int getMnc() {
        return mMnc;
    }

    public void setSignal(int signal) {
        // Units depend on the source (rssi or asu), so values from different techs are not
        // comparable.
        this.mSignal = signal;
    }

    public int getTac() {
        return mTaclac;
    }

    public void setPcId(int pcId) {
        this.mPcId = pcId;
    }

    public int getCellId() {
        return mCellId;
    }

    public int getSignal() {
        return mSignal;
    }

    public int getPcId() {
        return mPcId;
    }

    @Override
    public String toString() {
        return "CellInfoData {" +
               " mTech : " + mTech +
               " / mTimeStamp : " + mTimestamp +
               " / mIsRegistered : " + mIsRegistered +
               " / mMcc : " + mMcc +
               " / mMnc : " + mMnc +
               " / mTaclac : " + mTaclac +
               " / mCellId : " + mCellId +
               " / mSignal : " + mSignal +
               " / mPcId : " + mPcId +
               " / mEarFcn : " + mEarFcn;
    }
}
