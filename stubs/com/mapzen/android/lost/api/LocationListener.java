// Stands in for LOST's LocationListener (com.mapzen.android:lost): receives the fixes that
// FusedLocationProviderApi takes from Android's LocationManager.
package com.mapzen.android.lost.api;

import android.location.Location;

public interface LocationListener {
    void onLocationChanged(Location location);
}
