/*
 * Wraps the Google Play services fused location client behind ILocationProvider. The constructor
 * builds a high-accuracy LocationRequest and an unconnected client; start and stop connect and
 * disconnect it. startLocationUpdates registers this object as the listener on the main looper.
 * Each fix is stored in mLastLocation and passed to the ILocationDataCallback, and so is the
 * connect event. ensureGpsEnabled checks device location settings against the same request and
 * then runs the success or error Runnable. Static helpers convert a Location to and from
 * GenericDbData string fields.
 */
package com.evdevel.apctools.gcm;

import android.app.Activity;
import android.content.Context;
import android.location.Location;
import android.os.Bundle;
import android.os.Looper;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResult;
import com.google.android.gms.location.LocationSettingsStatusCodes;
import com.evdevel.apctools.Utils;
import com.evdevel.apctools.db.GenericDbData;

public class GoogleLocationProvider implements LocationListener,      GoogleApiClient.ConnectionCallbacks,       GoogleApiClient.OnConnectionFailedListener, ILocationProvider {

	private static final String TAG = "LocationProvider";

	// Milliseconds per second
	private static final long MILLISECONDS_PER_SECOND = 1000;
	// A fast ceiling of update intervals
	private static final long UPDATE_INTERVAL = MILLISECONDS_PER_SECOND * 10;
	// A fast frequency ceiling in milliseconds
	private static final long FASTEST_INTERVAL = MILLISECONDS_PER_SECOND * 5;
	/**
	 * May be null; each use checks it before calling.
	 */
	private final ILocationDataCallback mLocationDataCallback;
	protected Utils.GCMSessionContainer gcmSessionContainer = new Utils.GCMSessionContainer();
	protected Location mLastLocation;
	private float mCurrentDisplacement;
	/**
	 * Main entry point for all Google Play services integration.
	 */
	GoogleApiClient mGoogleApiClient;
	LocationRequest mLocationRequest;
	private Context mContext;

	/**
	 * The request is built first so mLocationRequest is ready for startLocationUpdates and
	 * ensureGpsEnabled; nothing connects until start is called.
	 */
	public GoogleLocationProvider(Context context,
			long interval,
			long fastestInterval, float smallestDisplacement, ILocationDataCallback l) {
		mContext = context;
		mLocationDataCallback = l;

		createLocationRequest(interval, fastestInterval, smallestDisplacement);

		// Create a GoogleApiClient instance
		// TODO: remove deprecated
		mGoogleApiClient = new GoogleApiClient.Builder(mContext).addApi(LocationServices.API).addConnectionCallbacks(this).addOnConnectionFailedListener(this).build();
	}

	/**
	 * Intervals are milliseconds and smallest displacement is meters, so 0 asks for updates
	 * whatever the movement.
	 */
	protected void createLocationRequest(long interval, long fastestInterval, float smallestDisplacement) {
		mLocationRequest = new LocationRequest();
		mLocationRequest.setInterval(interval);
		mLocationRequest.setFastestInterval(fastestInterval);
		mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
		mLocationRequest.setSmallestDisplacement(smallestDisplacement);
		mCurrentDisplacement = smallestDisplacement;
	}

	public Utils.GCMSessionContainer getGcmSessionContainer() {
		return gcmSessionContainer;
	}

	@Override
	public void start() {
		// connect() is asynchronous, so the logged isConnected may still be false; the outcome
		// arrives through onConnected or onConnectionFailed.
		mGoogleApiClient.connect();
		Log.d(TAG, "start isConnected ...............: " + mGoogleApiClient.isConnected());
	}

	@Override
	public void stop() {
		mGoogleApiClient.disconnect();
		Log.d(TAG, "stop isConnected ...............: " + mGoogleApiClient.isConnected());
		// Reset so that after a later start the guard in startLocationUpdates does not skip
		// registering again.
		requestedLocationUpdates = false;
	}

	/**
	 * Runs when a GoogleApiClient object successfully connects.
	 */
	@Override
	public void onConnected(Bundle connectionHint) {
		// Only forwards the event and requests no updates itself; the callback decides when to
		// call startLocationUpdates.
		if (mLocationDataCallback != null) {
			mLocationDataCallback.onConnected(connectionHint);
		}
	}

	/**
	 * True from a successful request until the next stop or stopLocationUpdates; it keeps the
	 * listener from being registered twice.
	 */
	private boolean requestedLocationUpdates;

	@Override
	public void startLocationUpdates() throws SecurityException {
		// A repeated call returns here, so a changed request is not applied while registered.
		if (requestedLocationUpdates) {
			// TODO update priority/interval
			return;
		}

		// Delivering on the main looper makes onLocationChanged run on the UI thread. If a
		// SecurityException is thrown, the flag below stays false.
		LocationServices.FusedLocationApi.requestLocationUpdates(mGoogleApiClient, // TODO: migrate out of deprecated
				mLocationRequest, this, Looper.getMainLooper());
		requestedLocationUpdates = true;
	}

	@Override
	public void onConnectionSuspended(int cause) {
		// The connection to Google Play services was lost; nothing is done here.
	}

	@Override
	public void onConnectionFailed(ConnectionResult connectionResult) {
		// Only logs here; LocationProvider's subclass overrides this to switch to the LOST-based
		// provider.
		Log.d(TAG, "Connection failed: " + connectionResult.toString());
	}

	@Override
	public void onLocationChanged(Location location) {
		// Stored before forwarding, so the field holds the newest fix even when no callback is
		// set.
		mLastLocation = location;
		if (mLocationDataCallback != null) {
			mLocationDataCallback.onLocationChanged(location);
		}
	}

	protected void onPause() {
		// Stop location updates to save battery, but don't disconnect the GoogleApiClient object.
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
		// Cleared whether or not a listener had been registered.
		requestedLocationUpdates = false;
	}

	@Override
	public void ensureGpsEnabled(boolean promptUser, final Runnable callback, final Runnable callbackError) {
		LocationSettingsRequest.Builder lsrb = new LocationSettingsRequest.Builder();
		// Settings are judged against the same high-accuracy request that updates use.
		lsrb.addLocationRequest(mLocationRequest);

		PendingResult<LocationSettingsResult> result = LocationServices.SettingsApi.checkLocationSettings(// TODO: migrate out of deprecated
			mGoogleApiClient, lsrb.build());
		result.setResultCallback(new ResultCallback<LocationSettingsResult>() {

			@Override
			public void onResult(LocationSettingsResult settingsResult) {
				// Any exception, such as a failed startResolutionForResult, is recorded instead of
				// escaping the result callback.
				try {
					onResult0(settingsResult);
				} catch (Exception e) {
					Utils.recordException(e);
				}
			}

			public void onResult0(LocationSettingsResult settingsResult) throws Exception {
				final Status status = settingsResult.getStatus();
				// Status codes not listed below run neither Runnable.
				switch (status.getStatusCode()) {
				case LocationSettingsStatusCodes.SUCCESS: {
					if (callback != null) {
						callback.run();
					}
				}
					break;
				case LocationSettingsStatusCodes.RESOLUTION_REQUIRED: {
					// Resolution is tried only when promptUser is true and the context is an
					// Activity; request code 0 reports back to that Activity's onActivityResult.
					if (promptUser && mContext instanceof Activity) {
						status.startResolutionForResult((Activity)mContext, 0);
					}
				}
				// falls through: the error callback runs after a resolution attempt too
				case LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE: {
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
	 * Each value is stored as a decimal string. timestamp is the time of saving, not the fix time.
	 */
	public static GenericDbData locationDoGenericData(Location l) {
		GenericDbData d = new GenericDbData();
		d.timestamp = System.currentTimeMillis();
		d.stringVal0 = "" + l.getLatitude();
		d.stringVal1 = "" + l.getLongitude();
		d.stringVal2 = "" + l.getAccuracy();
		return d;
	}

	/**
	 * Inverse of locationDoGenericData; text that is not a number makes valueOf throw
	 * NumberFormatException. The fix time is not restored, and the provider name is this class's
	 * name.
	 */
	public static Location genericDataToLocation(GenericDbData genericData) {
		final Location location = new Location(GoogleLocationProvider.class.getName());
		location.setLatitude(Double.valueOf(genericData.stringVal0));
		location.setLongitude(Double.valueOf(genericData.stringVal1));
		location.setAccuracy(Float.valueOf(genericData.stringVal2));
		return location;
	}
}
