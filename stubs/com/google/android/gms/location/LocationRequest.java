// Stand-in for Play services' LocationRequest (location service, not rebuilt): the request's settings.
package com.google.android.gms.location;

public final class LocationRequest {

    public static final int PRIORITY_HIGH_ACCURACY = 100;
    public static final int PRIORITY_BALANCED_POWER_ACCURACY = 102;
    public static final int PRIORITY_LOW_POWER = 104;
    public static final int PRIORITY_NO_POWER = 105;

    private long mInterval = 3600000L;
    private long mFastestInterval = 600000L;
    private int mPriority = PRIORITY_BALANCED_POWER_ACCURACY;

    /** create(). */
    public static LocationRequest a() {
        return new LocationRequest();
    }

    /** setInterval(ms). */
    public LocationRequest a(long millis) {
        if (millis < 0) {
            throw new IllegalArgumentException("invalid interval: " + millis);
        }
        mInterval = millis;
        if (mFastestInterval > millis) {
            mFastestInterval = millis;
        }
        return this;
    }

    /** setFastestInterval(ms). */
    public LocationRequest b(long millis) {
        if (millis < 0) {
            throw new IllegalArgumentException("invalid interval: " + millis);
        }
        mFastestInterval = millis;
        return this;
    }

    /** setPriority. */
    public LocationRequest a(int priority) {
        if (priority != PRIORITY_HIGH_ACCURACY && priority != PRIORITY_BALANCED_POWER_ACCURACY
                && priority != PRIORITY_LOW_POWER && priority != PRIORITY_NO_POWER) {
            throw new IllegalArgumentException("invalid quality: " + priority);
        }
        mPriority = priority;
        return this;
    }

    public long getInterval() {
        return mInterval;
    }

    public long getFastestInterval() {
        return mFastestInterval;
    }

    public int getPriority() {
        return mPriority;
    }
}
