// Stands in for LOST's LostApiClient (com.mapzen.android:lost, in the modified form this app calls, with
// registerConnectionCallbacks). The location work is done in this process on Android's LocationManager.
package com.mapzen.android.lost.api;

import android.content.Context;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LostApiClient {

    public interface ConnectionCallbacks {
        void onConnected();

        void onConnectionSuspended();
    }

    public static class Builder {
        private final Context mContext;
        private final List<ConnectionCallbacks> mCallbacks = new ArrayList<>();

        public Builder(Context context) {
            mContext = context;
        }

        public Builder addConnectionCallbacks(ConnectionCallbacks callbacks) {
            mCallbacks.add(callbacks);
            return this;
        }

        public LostApiClient build() {
            LostApiClient client = new LostApiClient(mContext);
            client.mCallbacks.addAll(mCallbacks);
            return client;
        }
    }

    final Context mContext;
    private final List<ConnectionCallbacks> mCallbacks = new ArrayList<>();
    /**
     * This client's location update registrations; they end with the connection.
     */
    final Map<LocationListener, android.location.LocationListener> mRegistrations = new HashMap<>();
    private boolean mConnected;

    private LostApiClient(Context context) {
        mContext = context.getApplicationContext();
    }

    public void registerConnectionCallbacks(ConnectionCallbacks callbacks) {
        mCallbacks.add(callbacks);
    }

    public void unregisterConnectionCallbacks(ConnectionCallbacks callbacks) {
        mCallbacks.remove(callbacks);
    }

    /**
     * The location service lives in this process, so the client is connected at once; the callbacks
     * arrive afterwards on the main thread.
     */
    public void connect() {
        if (mConnected) {
            return;
        }
        mConnected = true;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                for (ConnectionCallbacks callbacks : new ArrayList<>(mCallbacks)) {
                    if (mConnected) {
                        callbacks.onConnected();
                    }
                }
            }
        });
    }

    public void disconnect() {
        for (LocationListener listener : new ArrayList<>(mRegistrations.keySet())) {
            LocationServices.FusedLocationApi.removeLocationUpdates(this, listener);
        }
        mConnected = false;
    }

    public boolean isConnected() {
        return mConnected;
    }

    LocationManager getLocationManager() {
        return (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
    }
}
