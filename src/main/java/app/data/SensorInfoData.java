/*
 * Holds the latest pressure, ambient temperature and humidity readings, each paired with the time
 * it was taken, written and read through plain accessors with no checks or conversion.
 */
package app.data;

/**
 * Holds all the sensor info
 */
public class SensorInfoData {
    // The current pressure
    private float mPressure;

    // The time the pressure was retrieved
    private long  mPressureTime;

    // The current ambientTemperature
    private float mAmbientTemperature;

    // The time the temperature was retrieved
    private long  mAmbientTemperatureTime;

    // The current relative humidity
    private float mHumidity;

    // The time the humidity was retrieved
    private long  mHumidityTime;

    // Constructor
    public SensorInfoData() {
        // Until a setter runs, each reading stays at -999f with a time of 0, so the pair together
        // shows that no reading has been stored yet.
        mPressure = -999f;
        mPressureTime = 0;

        mAmbientTemperature = -999f;
        mAmbientTemperatureTime = 0;

        mHumidity = -999f;
        mHumidityTime = 0;
    }

    @SuppressWarnings("unused")
    public float getPressure() {
        return mPressure;
    }

    public void setPressure(float pressure) {
        this.mPressure = pressure;
    }

    /**
     * Value and time are set by separate calls, so a caller must set both; setting only the
     * pressure leaves the older time beside the new value.
     */
    public void setPressureTime(long pressureTime) {
        this.mPressureTime = pressureTime;
    }

    public long getPressureTime() {
        return mPressureTime;
    }

    public void setAmbientTemperature(float ambientTemperature) {
        this.mAmbientTemperature = ambientTemperature;
    }

    public void setAmbientTemperatureTime(long ambientTemperatureTime) {
        this.mAmbientTemperatureTime = ambientTemperatureTime;
    }

    public float getAmbientTemperature() {
        return mAmbientTemperature;
    }

    public long getAmbientTemperatureTime() {
        return mAmbientTemperatureTime;
    }

    @Override
    public String toString() {
        // Prints all six fields, humidity included.
        return "SensorInfoData {" +
               " mPressure : " + mPressure +
               " / mPressureTime : " + mPressureTime +
               " / mAmbientTemperature : " + mAmbientTemperature +
               " / mAmbientTemperatureTime : " + mAmbientTemperatureTime +
               " / mHumidity : " + mHumidity +
               " / mHumidityTime : " + mHumidityTime;
    }
}
