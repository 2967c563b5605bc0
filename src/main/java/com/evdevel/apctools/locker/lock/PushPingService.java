/*
 * A background service that keeps Google push alive by broadcasting heartbeat intents on a
 * repeating timer. Static helpers send start, restart or stop intents, and onStartCommand0 routes
 * each to init or doStopSelf. init and startAlarm read an EMM service name and operating mode from
 * preferences, go foreground when a name is stored, and schedule the ping task on the shared
 * Timer. onDestroy starts the service again unless doStopSelf allowed the destroy.
 */
package com.evdevel.apctools.locker.lock;

import android.app.Notification;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.evdevel.apctools.Constants;
import com.evdevel.apctools.R;
import com.evdevel.apctools.Utils;
import com.evdevel.apctools.locker.util.PrefUtils;
import com.evdevel.apctools.util.Analytics;

import java.util.Timer;
import java.util.TimerTask;

public class PushPingService extends Service {
	private static final String TAG = "PushLockService";
	/**
	 * Set only by doStopSelf; onDestroy reads it to decide whether to restart the service, then
	 * clears it.
	 */
	private boolean mAllowDestroy;
	private static final String ACTION_START = "com.evdevel.apctools.intent.action.start_push_ping";
	private static final String ACTION_RESTART = "com.evdevel.apctools.intent.action.restart_push_ping";
	private static final String ACTION_STOP = "com.evdevel.apctools.intent.action.stop_push_ping";
	public static final int NOTIFICATION_ID = 180146977;
	/**
	 * The single Timer for this instance, also the lock guarding _timerTask.
	 */
	Timer _timer = new Timer();
	TimerTask _timerTask;

	@Override
	public IBinder onBind(Intent intent) {
		return new LocalBinder();
	}

	@Override
	public void onCreate() {
		super.onCreate();

		Log.d(TAG, "onCreate");
	}

	/**
	 * Returns false without scheduling anything when no EMM service name is stored and the mode is
	 * remote. A true restart flag replaces any running ping task.
	 */
	private boolean init(boolean restart) {
		Log.d(TAG, "init");
		String serviceName = getPrefUtils().getString(R.string.pref_local_key_emm_service_name, null);
		int mode = mPrefUtils.getInt(R.string.pref_local_key_operating_mode, 0);
		if (serviceName == null && mode == Constants.OPERATING_MODE_REMOTE) {
			return false;
		}

		if (serviceName != null) {
			startNotification();
		}

		startAlarm(this, restart);
		return true;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startMode) {
		return onStartCommand0(intent, flags, startMode);
	}

	public int onStartCommand0(Intent intent, int flags, int startMode) {
		// A null intent and ACTION_START both run init(false), ACTION_STOP stops the service,
		// ACTION_RESTART runs init(true), and any other action is ignored.
		if (intent != null && !ACTION_START.equals(intent.getAction())) {
			if (ACTION_STOP.equals(intent.getAction())) {
				Log.d(TAG, "ACTION_STOP");
				doStopSelf();
			} else {
				if (ACTION_RESTART.equals(intent.getAction())) {
					Log.d(TAG, "ACTION_STOP");
					init(true);
				}
			}
		} else {
			if (intent == null) {
				Log.d(TAG, "onStartCommand intent==null");
			}
			init(false);
		}
		// 1 is START_STICKY, so the system recreates a killed service with a null intent, which
		// reaches init(false).
		return 1;
	}

	private void startNotification() {
		startForegroundWithNotification();
		HelperService.removeNotification(this);
	}

	private void startForegroundWithNotification() {
		Log.d(TAG, "showNotification");
		Notification notification = Utils.buildForegroundMessageNotification(this, getPrefUtils())
				.build();
		startForeground(NOTIFICATION_ID, notification);
	}

	/**
	 * Any exception from startService is swallowed, so callers never see a failed start.
	 */
	public static final void start(Context context) {
		try {
			Intent i = new Intent(context, PushPingService.class);
			i.setAction(ACTION_START);
			context.startService(i);
		} catch (Exception ex) {
		}
	}

	private PrefUtils mPrefUtils;

	private PrefUtils getPrefUtils() {
		if (mPrefUtils == null) {
			mPrefUtils = new PrefUtils(this, "default");
		}

		return mPrefUtils;
	}

	public class LocalBinder extends Binder {

		public PushPingService getInstance() {
			return PushPingService.this;
		}
	}

	private void pingGCM() {
		if (Utils.isDebugBuild()) {
			Log.d(TAG, "ping push");
		}
		// Exceptions are caught and recorded because an uncaught exception in a TimerTask ends the
		// Timer thread and stops all later pings.
		try {
			sendBroadcast(new Intent("com.google.android.intent.action.GTALK_HEARTBEAT"));
			sendBroadcast(new Intent("com.google.android.intent.action.MCS_HEARTBEAT"));
		} catch (Exception ex) {
			FirebaseCrashlytics.getInstance().recordException(ex);
		}
	}

	private final void startAlarm(Context context, boolean force) {
		PrefUtils prefs = getPrefUtils();
		// Same guard as in init, so a direct call also skips scheduling in remote mode without a
		// service name.
		String serviceName = prefs.getString(R.string.pref_local_key_emm_service_name, null);
		int mode = mPrefUtils.getInt(R.string.pref_local_key_operating_mode, 0);
		if (serviceName == null && mode == Constants.OPERATING_MODE_REMOTE) {
			return;
		}

		String performance = context.getString(R.string.pref_val_ping_perf_normal);

		// The preference holds minutes. For example, "5" gives 1000 * 60 * 5 = 300000 ms, and a
		// value that fails to parse leaves the one-minute default.
		long frequency = 1000 * 60; // 1 min
		try {
			frequency = 1000 * 60
					* Long.parseLong(prefs.getString(R.string.pref_key_ping_performance, performance));
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		Log.d(TAG, "Scheduling push heartbeat (interval=" + frequency + ")");
		synchronized (_timer) {
			// Without force, an existing task is kept, so repeated start intents don't add more
			// timers.
			if (_timerTask != null && !force) {
				return;
			}

			if (_timerTask != null) {
				try {
					_timerTask.cancel();
				} catch (Exception ex) {
					Log.d(TAG, "", ex);
				}
			}
			final TimerTask timerTask = new TimerTask() {
				@Override
				public void run() {
					pingGCM();
				}
			};

			// A delay of 0 sends the first heartbeat at once, then one every frequency
			// milliseconds.
			_timer.schedule(timerTask, 0, frequency);

			_timerTask = timerTask;
		}
	}

	private final void stopAlarm(Context context) {
		Log.d(TAG, "Stop alarm");
		synchronized (_timer) {
			if (_timerTask != null) {
				_timerTask.cancel();
			}
		}
	}

	public static final void restart(Context context) {
		Log.d(TAG, "restarting push ping service");
		Intent i = new Intent(context, PushPingService.class);
		i.setAction(ACTION_RESTART);
		context.startService(i);
	}

	public static final void stop(Context context) {
		new Analytics(context).increment("service_stop");
		Intent i = new Intent(context, PushPingService.class);
		i.setAction(ACTION_STOP);
		context.startService(i);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Cancels the whole Timer and its thread. A cancelled Timer accepts no further tasks.
		_timer.cancel();
		// Any destroy not requested through doStopSelf sends a fresh start intent.
		if (!mAllowDestroy) {
			Log.d(TAG, "Destroy not allowed, restarting service");
			start(this);
		}
		mAllowDestroy = false;
	}

	private void doStopSelf() {
		stopAlarm(this);
		// Set before stopSelf so that onDestroy sees the flag and does not restart the service.
		mAllowDestroy = true;
		stopForeground(true);
		stopSelf();
	}
}
