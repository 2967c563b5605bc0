// Stands in for LOST's LocationRequest (com.mapzen.android:lost): the settings of a location update
// registration, mapped onto Android's LocationManager providers.
package com.mapzen.android.lost.api;

import android.location.LocationManager;

public class LocationRequest {
    static final int PRIORITY_HIGH_ACCURACY = 100;

    long mInterval;
    float mSmallestDisplacement;
    int mPriority;

    public static LocationRequest create() {
        return new LocationRequest();
    }

    public LocationRequest setInterval(long millis) {
        mInterval = millis;
        return this;
    }

    /**
     * LocationManager takes a single interval, so the fastest rate is not passed on.
     */
    public LocationRequest setFastestInterval(long millis) {
        return this;
    }

    public LocationRequest setPriority(int priority) {
        mPriority = priority;
        return this;
    }

    public LocationRequest setSmallestDisplacement(float meters) {
        mSmallestDisplacement = meters;
        return this;
    }

    /**
     * High accuracy asks for GPS; the other priorities are served by the network provider.
     */
    String getWantedProvider() {
        return mPriority == PRIORITY_HIGH_ACCURACY ? LocationManager.GPS_PROVIDER : LocationManager.NETWORK_PROVIDER;
    }

    /**
     * The wanted provider, or the passive one when the device has no such provider.
     */
    String getProvider(LocationManager locationManager) {
        String provider = getWantedProvider();
        return locationManager.getAllProviders().contains(provider) ? provider : LocationManager.PASSIVE_PROVIDER;
    }
}
