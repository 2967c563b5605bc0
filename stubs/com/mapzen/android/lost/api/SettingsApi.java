// Stands in for LOST's SettingsApi (com.mapzen.android:lost): checks on Android's LocationManager
// that the providers the requests need exist and are switched on.
package com.mapzen.android.lost.api;

import android.location.LocationManager;

public class SettingsApi {

    SettingsApi() {
    }

    public PendingResult<LocationSettingsResult> checkLocationSettings(LostApiClient client, LocationSettingsRequest request) {
        LocationManager locationManager = client.getLocationManager();
        int code = Status.SUCCESS;
        for (LocationRequest locationRequest : request.mRequests) {
            String provider = locationRequest.getWantedProvider();
            if (!locationManager.getAllProviders().contains(provider)) {
                code = Status.SETTINGS_CHANGE_UNAVAILABLE;
                break;
            }
            if (!locationManager.isProviderEnabled(provider)) {
                code = Status.RESOLUTION_REQUIRED;
            }
        }
        return new PendingResult<>(new LocationSettingsResult(new Status(code)));
    }
}
