/*
 * Implements ILocationProvider on the LOST location client in the same way as
 * GoogleLocationProvider. The constructor builds the request and client, start connects,
 * startLocationUpdates registers this object once, and each fix and the connect event go to the
 * ILocationDataCallback. LocationProvider switches to this class when Google Play services fail to
 * connect. The settings check compares raw LOST status codes and then runs the same success or
 * error Runnables.
 */
package com.evdevel.apctools.gcm;

import android.app.Activity;
import android.content.Context;
import android.location.Location;
import android.os.Bundle;
import android.util.Log;

import com.mapzen.android.lost.api.LocationListener;
import com.mapzen.android.lost.api.LocationRequest;
import com.mapzen.android.lost.api.LocationServices;
import com.mapzen.android.lost.api.LocationSettingsRequest;
import com.mapzen.android.lost.api.LocationSettingsResult;
import com.mapzen.android.lost.api.LostApiClient;
import com.mapzen.android.lost.api.ResultCallback;
import com.mapzen.android.lost.api.Status;
import com.evdevel.apctools.Utils;
import com.evdevel.apctools.db.GenericDbData;

public class LostzenLocationProvider implements LocationListener, LostApiClient.ConnectionCallbacks,
		ILocationProvider {

	private static final String TAG = "SimpleLocationProvider";
	/**
	 * May be null; each use checks it before calling.
	 */
	private final ILocationDataCallback mLocationDataCallback;
	protected Utils.GCMSessionContainer gcmSessionContainer = new Utils.GCMSessionContainer();
	protected Location mLastLocation;
	LostApiClient mGoogleApiClient;
	LocationRequest mLocationRequest;
	private Context mContext;

	public LostzenLocationProvider(Context context,
			long interval,
			long fastestInterval, float smallestDisplacement, ILocationDataCallback l) {
		mContext = context;
		mLocationDataCallback = l;

		createLocationRequest(interval, fastestInterval, smallestDisplacement);

		// Built here, but it connects only when start is called.
		mGoogleApiClient = new LostApiClient.Builder(mContext).addConnectionCallbacks(this).build();
	}

	protected void createLocationRequest(long interval, long fastestInterval, float smallestDisplacement) {
		// Read later by startLocationUpdates and ensureGpsEnabled; intervals are milliseconds and
		// displacement is meters.
		mLocationRequest = LocationRequest.create();
		mLocationRequest.setInterval(interval);
		mLocationRequest.setFastestInterval(fastestInterval);
		// high accuracy priority
		mLocationRequest.setPriority(100);
		mLocationRequest.setSmallestDisplacement(smallestDisplacement);
		mCurrentDisplacement = smallestDisplacement;
	}

	public Utils.GCMSessionContainer getGcmSessionContainer() {
		return gcmSessionContainer;
	}

	@Override
	public void start() {
		mGoogleApiClient.connect();
		Log.d(TAG, "start isConnected ...............: " + mGoogleApiClient.isConnected());
	}

	@Override
	public void stop() {
		mGoogleApiClient.disconnect();
		Log.d(TAG, "stop isConnected ...............: " + mGoogleApiClient.isConnected());
		// Reset so a later startLocationUpdates after start is not skipped by the guard.
		requestedLocationUpdates = false;
	}

	/**
	 * True from a successful request until stop or stopLocationUpdates; it blocks double
	 * registration.
	 */
	private boolean requestedLocationUpdates;

	@Override
	public void startLocationUpdates() throws SecurityException {
		// A repeated call returns here without applying a changed request.
		if (requestedLocationUpdates) {
			// TODO update priority/interval
			return;
		}

		// Unlike GoogleLocationProvider, no Looper is passed. If this throws SecurityException,
		// the flag stays false.
		LocationServices.FusedLocationApi.requestLocationUpdates(mGoogleApiClient,
				mLocationRequest, this);
		requestedLocationUpdates = true;
	}

	private float mCurrentDisplacement;

	@Override
	public void onLocationChanged(Location location) {
		// Stored before forwarding, so the field keeps the newest fix even with no callback.
		mLastLocation = location;
		if (mLocationDataCallback != null) {
			mLocationDataCallback.onLocationChanged(location);
		}
	}

	protected void onPause() {
		// Stop location updates to save battery, but don't disconnect the LostApiClient object.
		stopLocationUpdates();
	}

	/**
	 * Removes location updates from the FusedLocationApi.
	 */
	@Override
	public void stopLocationUpdates() {
		// It is a good practice to remove location requests when the activity is in a paused or
		// stopped state. Doing so helps battery performance and is especially
		// recommended in applications that request frequent location updates.
		LocationServices.FusedLocationApi.removeLocationUpdates(mGoogleApiClient, this);
		// Cleared whether or not a listener was registered.
		requestedLocationUpdates = false;
	}

	@Override
	public void ensureGpsEnabled(boolean promptUser, final Runnable callback, final Runnable callbackError) {
		LocationSettingsRequest.Builder lsrb = new LocationSettingsRequest.Builder();
		lsrb.addLocationRequest(mLocationRequest);

		LocationServices.SettingsApi.checkLocationSettings(
						mGoogleApiClient, lsrb.build())
				.setResultCallback(new ResultCallback<LocationSettingsResult>() {
			@Override
			public void onResult(LocationSettingsResult settingsResult) {
				// Exceptions from handling the result are recorded instead of escaping the
				// callback.
				try {
					onResult0(settingsResult);
				} catch (Exception e) {
					Utils.recordException(e);
				}
			}

			public void onResult0(LocationSettingsResult settingsResult) throws Exception {

				// Codes are compared as raw ints; any code other than the three below runs neither
				// Runnable.
				final Status status = settingsResult.getStatus();
				// TODO: create constants at own disposal
				switch (status.getStatusCode()) {
				case 0: { // success
					if (callback != null) {
						callback.run();
					}
				}
					break;
				case 6: { // resolution required
					// Resolution is tried only when promptUser is true and the context is an
					// Activity, with request code 0.
					if (promptUser && mContext instanceof Activity) {
						status.startResolutionForResult((Activity)mContext, 0);
					}
				}
				// falls through: the error callback runs after a resolution attempt too
				case 8502: { // settings change unavailable
					if (callbackError != null) {
						callbackError.run();
					}
				}
					break;
				}
			}
		});

	}

	/**
	 * Same string conversion as the other providers.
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
		// Restored locations carry this class's name as provider and no fix time.
		final Location location = new Location(LostzenLocationProvider.class.getName());
		location.setLatitude(Double.valueOf(genericData.stringVal0));
		location.setLongitude(Double.valueOf(genericData.stringVal1));
		location.setAccuracy(Float.valueOf(genericData.stringVal2));
		return location;
	}

	/**
	 * LOST's onConnected carries no hint, so an empty Bundle fills the shared callback signature.
	 */
	@Override
	public void onConnected() {
		if (mLocationDataCallback != null) {
			mLocationDataCallback.onConnected(new Bundle());
		}
	}

	/**
	 * Suspension is ignored: no reconnect or fallback is attempted.
	 */
	@Override
	public void onConnectionSuspended() {

	}

}
