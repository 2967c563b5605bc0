/*
 * Registers geofences with the Google Play services geofencing client. It falls back to the LOST
 * library's geofencing API when Play services are not functioning, when the Google call throws
 * SecurityException, or when its task fails. A static cache shared by all instances maps each
 * PendingIntent to the fences registered for it, keyed by request id and stamped with the time
 * they were scheduled. addGeofences drops fences that are still fresh and caps durations, then
 * addGeofences0 tries Google first, and updateCache records fences only after a successful Google
 * task or a LOST add. The LOST client is created and connected lazily, and fallback registrations
 * wait for its connection.
 */
package com.evdevel.apctools;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.google.android.gms.location.GeofencingClient;
import com.google.android.gms.location.GeofencingRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.mapzen.android.lost.api.Geofence;
import com.mapzen.android.lost.api.GeofencingApi;
import com.mapzen.android.lost.api.LostApiClient;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class GeofencingClientWrapper {
    static final String TAG = "GeofencingClientWrapper";
    /**
     * How long a cached fence counts as fresh: 10 minutes on debug builds, 2 hours otherwise. A
     * fresh fence with the same request id is not registered again.
     */
    private static final long MAX_IN_CACHE_BEFORE_UPDATE =
            Utils.isDebugBuild() ? TimeUnit.MINUTES.toMillis(10) : TimeUnit.HOURS.toMillis(2);
    /**
     * Upper bound on the expiration duration given to fences being registered, and the age after
     * which updateCache drops a cache entry.
     */
    public static final long MAX_DURATION = TimeUnit.DAYS.toMillis(1);
    /**
     * Set only by getFallbackApi, which also makes sure the LOST client exists.
     */
    private GeofencingApi mLostezenGeofencingApi;
    private Context mContext;
    private LostApiClient lostApiClient;
    private GeofencingClient mGoogleClient;
    /**
     * Static, so every wrapper instance shares it; it maps PendingIntent to request id to the
     * fence last registered under that id. It is not synchronized, and the Google completion
     * listener writes to it through updateCache.
     */
    static final HashMap<PendingIntent, HashMap<String, Geofence>> cache = new HashMap<>();

    public GeofencingClientWrapper(Context mContext) {
        Log.d(TAG, "new GeofencingClientWrapper");
        this.mContext = mContext;

        // The Google client is created in every case; LOST is started here only when Play services
        // are not usable, otherwise on the first fallback.
        mGoogleClient = LocationServices.getGeofencingClient(mContext);
        if (!Utils.hasFunctioningGooglePlayServices(this.mContext)) {
            getFallbackApi();
        }
    }

    private void spamGoogleClient() {
        try {
            Thread.sleep(5000);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        Intent ixs = new Intent(mContext, NotifGeofenceTransitionsIntentService.class);
        PendingIntent pi = PendingIntent.getService(mContext, 0, ixs, PendingIntent.FLAG_UPDATE_CURRENT);
        List<Geofence> fs = new ArrayList<>();
        for (int i = 1; i < 102; ++i) {

            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            Geofence.Builder gb = new Geofence.Builder().setRequestId(i + "");
            fs.add(gb.setCircularRegion(i * 0.1, i * 0.1, i)
                    .setExpirationDuration(-1).setTransitionTypes(Geofence.GEOFENCE_TRANSITION_ENTER)
                    .build());
        }
        addGeofences(fs, pi);
        System.out.println("geofence spam complete");
    }

    private GeofencingApi getFallbackApi() {
        if (mLostezenGeofencingApi == null) {
            mLostezenGeofencingApi = com.mapzen.android.lost.api.LocationServices.GeofencingApi;
            getLostApiClient();
        }
        return mLostezenGeofencingApi;
    }

    /**
     * Creates and stores an empty map on the first lookup, so even isInCache or removeGeofences
     * leave an entry for the intent.
     */
    private HashMap<String, Geofence> getCacheForIntent(PendingIntent pendingIntent) {
        HashMap<String, Geofence> map = cache.get(pendingIntent);
        if (map == null) {
            map = new HashMap<>();
            cache.put(pendingIntent, map);
        }
        return map;
    }

    /**
     * Matches by request id only, without checking how old the cached entry is.
     */
    public boolean isInCache(com.mapzen.android.lost.api.Geofence fence, PendingIntent pendingIntent) {
        return getCacheForIntent(pendingIntent).containsKey(fence.getRequestId());
    }

    /**
     * Any exception from addGeofences is recorded and swallowed, so callers get no signal of
     * failure.
     */
    public void addGeofencesNoException(List<Geofence> geofences, PendingIntent geofencePendingIntent) {
        try {
            addGeofences(geofences, geofencePendingIntent);
        } catch (Exception e) {
            Utils.recordException(e);
        }
    }

    /**
     * The caller's list is modified: fresh fences are removed from it, and the remaining ones get
     * their duration capped before registration.
     */
    public void addGeofences(List<Geofence> geofences, PendingIntent geofencePendingIntent) {
        if (geofences.size() == 0) {
            return;
        }
        HashMap<String, Geofence> geofCache = getCacheForIntent(geofencePendingIntent);
        // Iterates a copy because fences are removed from the original list inside the loop.
        for (Geofence geofence : new ArrayList<>(geofences)) {
            Geofence inCache = geofCache.get(geofence.getRequestId());
            // Example on a release build: a fence scheduled 90 minutes ago is dropped as still
            // fresh, while one scheduled 3 hours ago is registered again with a duration of at
            // most one day, so 3 days becomes 1.
            if (inCache != null && inCache.getScheduledWhenMillis() + MAX_IN_CACHE_BEFORE_UPDATE > System.currentTimeMillis()) {
                geofences.remove(geofence);
            } else {
                // registered for only one day
                geofence.setDuration(Math.min(geofence.getDuration(), MAX_DURATION));
            }
        }
        addGeofences0(geofences, geofencePendingIntent, geofCache);
    }

    /**
     * Copies request id, circle, duration and transition types one to one into Play services
     * fences; the transition constants are passed through unchanged.
     */
    private List<com.google.android.gms.location.Geofence> convertToGoogleGeofences(List<Geofence> geofences) {
        List<com.google.android.gms.location.Geofence> fences = new ArrayList<>();
        for (Geofence geofence : geofences) {
            fences.add(new com.google.android.gms.location.Geofence.Builder().setRequestId(geofence.getRequestId())
                    .setCircularRegion(geofence.getLatitude(), geofence.getLongitude(), geofence.getRadius())
                    .setExpirationDuration(geofence.getDuration()).setTransitionTypes(geofence.getTransitionTypes()).build());
        }
        return fences;
    }

    private void addGeofences0(final List<Geofence> geofences, final PendingIntent geofencePendingIntent, final HashMap<String, Geofence> geofCache) {
        GeofencingRequest.Builder builder = new GeofencingRequest.Builder();
        // Asks for an initial trigger on both enter and exit, so a device already inside or
        // outside a new fence is notified when it is added.
        builder.setInitialTrigger(GeofencingRequest.INITIAL_TRIGGER_ENTER | GeofencingRequest.INITIAL_TRIGGER_EXIT);
        builder.addGeofences(convertToGoogleGeofences(geofences));

        // Reached with an empty list when addGeofences filtered out every fence as fresh; nothing
        // is sent to either backend.
        if (geofences.size() == 0) {
            return;
        }

        if (Utils.hasFunctioningGooglePlayServices(mContext)) {
            try {
                // The listener runs later. The cache is updated only on success, so fences from a
                // failed Google task stay unstamped until the fallback records them.
                mGoogleClient.addGeofences(builder.build(), geofencePendingIntent).addOnCompleteListener(new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(Task<Void> task) {
                        try {
                            Exception ex = task.getException();
                            if (ex == null) {
                                updateCache(geofences, geofencePendingIntent);
                            } else {
                                // On failure the same fences go to LOST before the Google error is
                                // recorded.
                                addGeofences0Fallback(geofences, geofencePendingIntent, geofCache);
                                Utils.recordException(ex);
                            }
                        } catch (Exception e) {
                            // Exceptions from the Google result or the fallback are only
                            // recorded here.
                            Utils.recordException(e);
                        }
                    }
                });
            } catch (SecurityException e) {
                // A SecurityException thrown synchronously by the Google call is recorded, and the
                // fences are sent to LOST instead.
                Utils.recordException(e);
                addGeofences0Fallback(geofences, geofencePendingIntent, geofCache);
            }
        } else {
            addGeofences0Fallback(geofences, geofencePendingIntent, geofCache);
        }
    }

    /**
     * First prunes this intent's entries that are older than MAX_DURATION. Then it stamps each
     * given fence with the current time and stores it by request id, replacing any older entry
     * with that id.
     */
    private void updateCache(List<Geofence> geofences, PendingIntent geofencePendingIntent) {
        HashMap<String, Geofence> geofCache = getCacheForIntent(geofencePendingIntent);
        // maintain cache
        for (Geofence g : new ArrayList<>(geofCache.values())) {
            // Example: for an entry scheduled 25 hours ago, scheduled time plus 24 hours lies one
            // hour in the past, so the entry is removed.
            if (g.getScheduledWhenMillis() + MAX_DURATION < System.currentTimeMillis()) {
                // scheduled more than a day ago, does not exist anymore
                geofCache.remove(g.getRequestId());
                // LOST removal is attempted only once a LOST client exists.
                if (lostApiClient != null) {
                    ArrayList<String> ids = new ArrayList<>();
                    ids.add(g.getRequestId());
                    mLostezenGeofencingApi.removeGeofences(getLostApiClient(), ids);
                }
            }
        }
        for (Geofence geofence : geofences) {
            geofence.setScheduledWhenMillis(System.currentTimeMillis());
            geofCache.put(geofence.getRequestId(), geofence);
            Log.d(TAG, "registered new geofence " + geofence);

        }
    }

    /**
     * Defers the registration until LOST connects when it is not connected yet.
     */
    private void addGeofences0Fallback(List<Geofence> geofences, final PendingIntent geofencePendingIntent, final HashMap<String, Geofence> geofCache) {
        // getLostApiClient creates the client and starts connecting it on first use, so an early
        // fallback may take this branch.
        if (!getLostApiClient().isConnected()) {
            // Copied so that later changes to the caller's list do not alter what is registered
            // after connecting.
            final List<Geofence> pending = new ArrayList<>(geofences);
            getLostApiClient().registerConnectionCallbacks(new LostApiClient.ConnectionCallbacks() {
                @Override
                public void onConnected() {
                    // Unregisters itself first, so the retry runs once and the recursive call can
                    // register a fresh callback if the client is still disconnected.
                    getLostApiClient().unregisterConnectionCallbacks(this);
                    addGeofences0Fallback(pending, geofencePendingIntent, geofCache);
                }

                @Override
                public void onConnectionSuspended() {
                }
            });
            return;
        }

        getFallbackApi().addGeofences(getLostApiClient(), geofences, geofencePendingIntent);
        // The LOST add is not checked for a result; the fences are stamped as registered right
        // away.
        updateCache(geofences, geofencePendingIntent);
        System.out.println("added fallback geofence");
    }


    /**
     * Every cached fence of this intent is cleared, whatever ids are passed. The ids go to Google,
     * and to LOST only once the fallback API has been set up.
     */
    public void removeGeofences(List<String> geoIDs, PendingIntent pendingIntent) {
        HashMap<String, Geofence> geofCache = getCacheForIntent(pendingIntent);
        // clear the cache for this intent
        for (Geofence g : new ArrayList<>(geofCache.values())) {
            geofCache.remove(g.getRequestId());
        }
        mGoogleClient.removeGeofences(geoIDs);
        if (mLostezenGeofencingApi != null) {
            mLostezenGeofencingApi.removeGeofences(getLostApiClient(), geoIDs);
        }
    }

    /**
     * Lazily builds one LOST client per wrapper and registers a logging callback that also binds
     * the fallback API on connect. It then starts connecting and records a marker exception, so
     * use of the fallback is reported once per instance.
     */
    private LostApiClient getLostApiClient() {
        if (lostApiClient == null) {
            lostApiClient = new LostApiClient.Builder(mContext).build();
            lostApiClient.registerConnectionCallbacks(new LostApiClient.ConnectionCallbacks() {
                @Override
                public void onConnected() {
                    Log.d(TAG, "ApiClient onConnected");
                    getFallbackApi();
                }

                @Override
                public void onConnectionSuspended() {
                    Log.d(TAG, "ApiClient ConnectionSuspended");
                }
            });
            lostApiClient.connect();
            Utils.recordException(new RuntimeException("fallback geofencing"));
        }
        return lostApiClient;
    }
}
