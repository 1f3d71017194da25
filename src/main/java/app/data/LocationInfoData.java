package app.data;

import android.location.Location;

/**
 * Holds the location info
 */
public class LocationInfoData {
    // The last location
    private volatile                Location mLocation;

    // True if the results was retrieved by getLastKnownLocation (and not by requestLocationUpdates)
    private volatile                boolean  mLastKnown;

    // True if the results was retrieved by requestLocationUpdates in PASSIVE_PROVIDER
    private volatile                boolean  mPassiveUpdate;

    // The loctionTime
    private volatile                long     mLocationTime;

    // Getters and setters

    public long getLocationTime() {
        return mLocationTime;
    }

    public void setLocationTime(final long locationTime) {
        // Kept apart from the Location, so it can differ from the fix's own time.
        this.mLocationTime = locationTime;
    }

    public void setLocation(final Location location) {
        // Only the reference is volatile; the Location object's own fields get no such guarantee.
        this.mLocation = location;
    }

    // The provider is not kept
    public void setProvider(String provider) {}

    public void setLastKnown(boolean isLastKnown) {
        // The lastKnown and passive flags are set separately; nothing here keeps them exclusive.
        this.mLastKnown = isLastKnown;
    }

    public void setPassiveUpdate(boolean isPassiveUpdate) {
        this.mPassiveUpdate = isPassiveUpdate;
    }

    public boolean isLastKnown() {
        return this.mLastKnown;
    }

    public boolean isPassiveUpdate() {
        return this.mPassiveUpdate;
    }

    public Location getLocation() {
        return this.mLocation;
    }

    @Override
    public String toString() {
        return "LocationInfoData {" +
               " mLocationTime : " + mLocationTime +
               " / mLastKnown : " + mLastKnown +
               " / mPassiveUpdate : " + mPassiveUpdate +
               " / mLocation : " + mLocation;
    }
}
