// Stands in for LOST's LocationSettingsResult (com.mapzen.android:lost): the outcome of a SettingsApi
// check.
package com.mapzen.android.lost.api;

public class LocationSettingsResult {
    private final Status mStatus;

    LocationSettingsResult(Status status) {
        mStatus = status;
    }

    public Status getStatus() {
        return mStatus;
    }
}
