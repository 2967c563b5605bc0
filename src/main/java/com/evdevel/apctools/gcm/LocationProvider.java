/*
 * Front for location services that lazily creates a GoogleLocationProvider and forwards start,
 * stop, update and settings calls to whichever provider is current. If the Google Play services
 * connection fails, the anonymous subclass replaces it with a LostzenLocationProvider and starts
 * that one if start was the last lifecycle call. mStarted records whether start or stop came last.
 * The class passes itself as the data callback, but its own onConnected and onLocationChanged do
 * nothing here.
 */
package com.evdevel.apctools.gcm;

import android.content.Context;
import android.location.Location;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.evdevel.apctools.Utils;
import com.evdevel.apctools.db.GenericDbData;

public class LocationProvider implements ILocationDataCallback {

	private static final String TAG = "LocationProvider";

	// Milliseconds per second
	private static final long MILLISECONDS_PER_SECOND = 1000;
	// A fast ceiling of update intervals
	private static final long UPDATE_INTERVAL = MILLISECONDS_PER_SECOND * 10;
	// A fast frequency ceiling in milliseconds
	private static final long FASTEST_INTERVAL = MILLISECONDS_PER_SECOND * 5;
	private final float smallestDisplacement;
	private final long fastestInterval;
	private final long interval;
	protected Utils.GCMSessionContainer gcmSessionContainer = new Utils.GCMSessionContainer();
	protected Location mLastLocation;
	/**
	 * Provider currently in use; falls back from Google Play services to LOST on connection failure.
	 */
	private ILocationProvider mGoogleApiClient;
	private Context mContext;
	private boolean mStarted;

	/**
	 * Defaults: 10 s interval, 5 s fastest interval, 0 m displacement.
	 */
	public LocationProvider(Context context) {
		this(context, UPDATE_INTERVAL, FASTEST_INTERVAL, 0);
	}

	public LocationProvider(Context context, long interval, long fastestInterval, float smallestDisplacement) {
		mContext = context;
		this.fastestInterval = fastestInterval;
		this.interval = interval;
		this.smallestDisplacement = smallestDisplacement;
	}

	public Utils.GCMSessionContainer getGcmSessionContainer() {
		return gcmSessionContainer;
	}

	public void start() {
		getLocationProvider().start();
		mStarted = true;
	}

	public void stop() {
		getLocationProvider().stop();
		mStarted = false;
	}

	/**
	 * The first call builds the Google-based provider. After a failed connection, the field
	 * already holds the fallback, which is returned instead.
	 */
	private ILocationProvider getLocationProvider() {
		if (mGoogleApiClient != null) {
			return mGoogleApiClient;
		}
		return mGoogleApiClient = new GoogleLocationProvider(mContext, interval, fastestInterval, smallestDisplacement, this) {
			@Override
			public void onConnectionFailed(ConnectionResult connectionResult) {
				super.onConnectionFailed(connectionResult);
				Log.d(TAG, "Fallback to simple provider: " + connectionResult.toString());
				// The new provider has its own update flag, so any earlier request is not carried
				// over; startLocationUpdates must be called on it again.
				LocationProvider.this.mGoogleApiClient = new LostzenLocationProvider(mContext, interval, fastestInterval, smallestDisplacement, LocationProvider.this);
				// Connect the fallback only if start was called and not followed by stop.
				if (mStarted) {
					Log.d(TAG, "Fallback to simple provider start: ");
					LocationProvider.this.mGoogleApiClient.start();
				}
			}
		};
	}

	public void startLocationUpdates() throws SecurityException {
		getLocationProvider().startLocationUpdates();
	}

	protected void onPause() {
		// Stop location updates to save battery, but don't disconnect the client.
		stopLocationUpdates();
	}

	/**
	 * Removes location updates from the current provider.
	 */
	protected void stopLocationUpdates() {
		getLocationProvider().stopLocationUpdates();
	}

	@Override
	public void onConnected(Bundle connectionHint) {
	}

	@Override
	public void onLocationChanged(Location location) {
	}

	/**
	 * Same string conversion as GoogleLocationProvider.locationDoGenericData.
	 */
	public static GenericDbData locationDoGenericData(Location l) {
		GenericDbData d = new GenericDbData();
		d.timestamp = System.currentTimeMillis();
		d.stringVal0 = "" + l.getLatitude();
		d.stringVal1 = "" + l.getLongitude();
		d.stringVal2 = "" + l.getAccuracy();
		return d;
	}

	public static Location genericDataToLocation(GenericDbData genericData) {
		// The provider name is this class's name, so getProvider tells restored locations apart
		// from live fixes.
		final Location location = new Location(LocationProvider.class.getName());
		location.setLatitude(Double.valueOf(genericData.stringVal0));
		location.setLongitude(Double.valueOf(genericData.stringVal1));
		location.setAccuracy(Float.valueOf(genericData.stringVal2));
		return location;
	}

	public void ensureGpsEnabled(boolean promptUser, final Runnable callback, final Runnable callbackError) {
		getLocationProvider().ensureGpsEnabled(promptUser, callback, callbackError);
	}
}
