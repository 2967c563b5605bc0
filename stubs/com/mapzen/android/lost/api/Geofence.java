// Stands in for LOST's Geofence (com.mapzen.android:lost), in the modified form this app calls: a
// circular region with its readable settings and the time it was last scheduled.
package com.mapzen.android.lost.api;

public class Geofence {
    // Same values as Play services' geofence transitions, which these are handed to.
    public static final int GEOFENCE_TRANSITION_ENTER = 1;
    public static final int GEOFENCE_TRANSITION_EXIT = 2;

    private String mRequestId;
    private double mLatitude;
    private double mLongitude;
    private float mRadius;
    private long mDuration;
    private int mTransitionTypes;
    private long mScheduledWhenMillis;

    public static class Builder {
        private final Geofence mGeofence = new Geofence();

        public Builder setRequestId(String requestId) {
            mGeofence.mRequestId = requestId;
            return this;
        }

        public Builder setCircularRegion(double latitude, double longitude, float radius) {
            mGeofence.mLatitude = latitude;
            mGeofence.mLongitude = longitude;
            mGeofence.mRadius = radius;
            return this;
        }

        /**
         * Milliseconds from registration; -1 never expires.
         */
        public Builder setExpirationDuration(long durationMillis) {
            mGeofence.mDuration = durationMillis;
            return this;
        }

        public Builder setTransitionTypes(int transitionTypes) {
            mGeofence.mTransitionTypes = transitionTypes;
            return this;
        }

        public Geofence build() {
            return mGeofence;
        }
    }

    public String getRequestId() {
        return mRequestId;
    }

    public double getLatitude() {
        return mLatitude;
    }

    public double getLongitude() {
        return mLongitude;
    }

    public float getRadius() {
        return mRadius;
    }

    public long getDuration() {
        return mDuration;
    }

    public void setDuration(long durationMillis) {
        mDuration = durationMillis;
    }

    public int getTransitionTypes() {
        return mTransitionTypes;
    }

    public long getScheduledWhenMillis() {
        return mScheduledWhenMillis;
    }

    public void setScheduledWhenMillis(long millis) {
        mScheduledWhenMillis = millis;
    }
}
