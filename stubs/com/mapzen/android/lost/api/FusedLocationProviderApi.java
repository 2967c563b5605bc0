// Stands in for LOST's FusedLocationProviderApi (com.mapzen.android:lost): location updates taken
// from Android's LocationManager and delivered on the main thread.
package com.mapzen.android.lost.api;

import android.location.Location;
import android.os.Looper;

public class FusedLocationProviderApi {

    FusedLocationProviderApi() {
    }

    /**
     * Throws SecurityException without location permission, as LocationManager does.
     */
    public void requestLocationUpdates(LostApiClient client, LocationRequest request, final LocationListener listener) {
        removeLocationUpdates(client, listener);
        android.location.LocationListener registration = new android.location.LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                listener.onLocationChanged(location);
            }
        };
        client.getLocationManager().requestLocationUpdates(request.getProvider(client.getLocationManager()),
                request.mInterval, request.mSmallestDisplacement, registration, Looper.getMainLooper());
        client.mRegistrations.put(listener, registration);
    }

    public void removeLocationUpdates(LostApiClient client, LocationListener listener) {
        android.location.LocationListener registration = client.mRegistrations.remove(listener);
        if (registration != null) {
            client.getLocationManager().removeUpdates(registration);
        }
    }
}
