// Stands in for LOST's GeofencingApi (com.mapzen.android:lost): watches the fences in this process
// with location updates from Android's LocationManager and, on each requested transition, sends the
// fence's PendingIntent with LocationManager.KEY_PROXIMITY_ENTERING, the fix
// (LocationManager.KEY_LOCATION_CHANGED) and the fence's request id ("request_id").
package com.mapzen.android.lost.api;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public class GeofencingApi {
    private static final long CHECK_INTERVAL = TimeUnit.MINUTES.toMillis(1);

    private static class Watched {
        final Geofence geofence;
        final PendingIntent intent;
        final long expiresAt;
        Boolean inside; // null until the first fix

        Watched(Geofence geofence, PendingIntent intent, long expiresAt) {
            this.geofence = geofence;
            this.intent = intent;
            this.expiresAt = expiresAt;
        }
    }

    private final Map<String, Watched> mFences = new LinkedHashMap<>();
    private Context mContext;
    private LocationManager mLocationManager;
    private android.location.LocationListener mUpdates;

    GeofencingApi() {
    }

    /**
     * A fence with a known request id replaces the old one. Throws SecurityException without
     * location permission, as LocationManager does. The fences are those of one process: a client
     * on another LocationManager (the app in a new process) starts with none.
     */
    public void addGeofences(LostApiClient client, List<Geofence> geofences, PendingIntent pendingIntent) {
        if (mLocationManager != null && mLocationManager != client.getLocationManager()) {
            mFences.clear();
            mUpdates = null;
        }
        long now = System.currentTimeMillis();
        for (Geofence geofence : geofences) {
            long duration = geofence.getDuration();
            mFences.put(geofence.getRequestId(), new Watched(geofence, pendingIntent, duration < 0 ? Long.MAX_VALUE : now + duration));
        }
        if (mUpdates == null && !mFences.isEmpty()) {
            mContext = client.mContext;
            mLocationManager = client.getLocationManager();
            mUpdates = new android.location.LocationListener() {
                @Override
                public void onLocationChanged(Location location) {
                    check(location);
                }
            };
            String provider = LocationRequest.create().setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY).getProvider(mLocationManager);
            mLocationManager.requestLocationUpdates(provider, CHECK_INTERVAL, 0, mUpdates, Looper.getMainLooper());
        }
    }

    public void removeGeofences(LostApiClient client, List<String> requestIds) {
        mFences.keySet().removeAll(requestIds);
        stopWhenIdle();
    }

    /**
     * The first fix reports the side the device is on (as an initial enter or exit); later fixes
     * report each crossing.
     */
    private void check(Location location) {
        long now = System.currentTimeMillis();
        for (Watched watched : new ArrayList<>(mFences.values())) {
            Geofence geofence = watched.geofence;
            if (watched.expiresAt < now) {
                mFences.remove(geofence.getRequestId());
                continue;
            }
            float[] distance = new float[1];
            Location.distanceBetween(location.getLatitude(), location.getLongitude(),
                    geofence.getLatitude(), geofence.getLongitude(), distance);
            boolean inside = distance[0] <= geofence.getRadius();
            if (watched.inside != null && watched.inside == inside) {
                continue;
            }
            watched.inside = inside;
            int transition = inside ? Geofence.GEOFENCE_TRANSITION_ENTER : Geofence.GEOFENCE_TRANSITION_EXIT;
            if ((geofence.getTransitionTypes() & transition) == 0) {
                continue;
            }
            Intent fillIn = new Intent()
                    .putExtra(LocationManager.KEY_PROXIMITY_ENTERING, inside)
                    .putExtra(LocationManager.KEY_LOCATION_CHANGED, location)
                    .putExtra("request_id", geofence.getRequestId());
            try {
                watched.intent.send(mContext, 0, fillIn);
            } catch (PendingIntent.CanceledException e) {
                mFences.remove(geofence.getRequestId());
            }
        }
        stopWhenIdle();
    }

    private void stopWhenIdle() {
        if (mFences.isEmpty() && mUpdates != null) {
            mLocationManager.removeUpdates(mUpdates);
            mUpdates = null;
        }
    }
}
