// Stands in for LOST's LocationServices (com.mapzen.android:lost): the entry points of the
// replacement, which works on Android's LocationManager.
package com.mapzen.android.lost.api;

public class LocationServices {
    public static final FusedLocationProviderApi FusedLocationApi = new FusedLocationProviderApi();
    public static final GeofencingApi GeofencingApi = new GeofencingApi();
    public static final SettingsApi SettingsApi = new SettingsApi();
}
