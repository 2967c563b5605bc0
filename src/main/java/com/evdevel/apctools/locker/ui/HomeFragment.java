/*
 * Builds the home screen for the selected remote client and fills it from values cached in
 * PrefUtils: client name, one warning line, last update time, screen and browser time, most used
 * app and site, battery, Wi-Fi and a permission rating. Every redraw goes through updateView,
 * which posts updateView0 to the UI thread and records any exception instead of throwing.
 * Refreshes come from the swipe gesture, the refresh button and a one-time automatic request in
 * onResume, guarded by the application's updated-after-login flag. Each request reports to the
 * shared UpdateListener, which redraws and stops the spinner when a reply arrives or the wait
 * expires.
 */
package com.evdevel.apctools.locker.ui;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;
import com.evdevel.apctools.Constants;
import com.evdevel.apctools.MyApplication;
import com.evdevel.apctools.R;
import com.evdevel.apctools.Utils;
import com.evdevel.apctools.gcm.MessageWaitHandler;
import com.evdevel.apctools.locker.lock.BrowserTracker;
import com.evdevel.apctools.locker.util.AppInfo;
import com.evdevel.apctools.locker.util.AsyncRequestListener;
import com.evdevel.apctools.locker.util.PrefUtils;
import com.evdevel.apctools.locker.util.StatsCollector;

import java.util.Calendar;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This fragment is for welcome screen
 */
public class HomeFragment extends AbstractMainLockActivityFragment implements IConfigDataChangeListener {

	/**
	 * Spinner for pending remote requests; every request path turns it on, and UpdateListener or
	 * the local branch turns it off.
	 */
	private SwipeRefreshLayout mSwipeRefreshLayout;
	/**
	 * One listener shared by all requests from this fragment, so a new message id drops the wait
	 * for the previous one.
	 */
	private UpdateListener mUpdateListener;
	private Menu mMenu;
	/**
	 * Root view inflated in onCreateView; updateView0 finds every child through it, so it must be
	 * set before any redraw.
	 */
	private LinearLayout mainLayout;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// onCreateView runs on the UI thread, so the updateView call below draws at once, before
		// the root is returned.
		mainLayout = (LinearLayout) inflater.inflate(R.layout.home_screen, container, false);
		mSwipeRefreshLayout = (SwipeRefreshLayout) mainLayout.findViewById(R.id.swiperefresh);

		final PrefUtils prefUtils = getMainLockActivity().getPrefUtils();
		// Created before the first draw so the swipe handler and the refresh button share the same
		// instance.
		mUpdateListener = new UpdateListener(getMyApplication());

		updateView(prefUtils);

		setHasOptionsMenu(true);
		getActivity().setTitle(R.string.fragment_title_home);

		//show refresh animation
		mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				mSwipeRefreshLayout.setRefreshing(true);
				// A remote client fetches fresh data and the spinner stays on until UpdateListener
				// reports a reply or timeout; a local device has nothing to fetch, so it just
				// redraws and stops the spinner.
				if (prefUtils.isRemoteClient()) {
					Utils.executeGcmGetAppsRequest(new Utils.RequestToRemoteContext(getMainLockActivity(), getMyApplication().getDbUser()),
							getMyApplication(), prefUtils.getCurrentClientName(), prefUtils.getGcmToken(), getMyApplication().getLocalPrefUtils(), mUpdateListener
					);
				} else {
					updateView(prefUtils);
					mSwipeRefreshLayout.setRefreshing(false);
				}
			}
		});
		loadAds(mainLayout.findViewById(R.id.adView));

		return mainLayout;
	}

	@Override
	public void onConfigDataChanged(Context context) {
		updateView(getMyApplication().getPrefUtils());
	}

	/**
	 * A null activity after detaching makes getActivity() fail here; the exception is recorded
	 * rather than propagated.
	 */
	private void updateView(final PrefUtils prefUtils) {
		// the view is updated in UI thread.
		try {
			getActivity().runOnUiThread(() -> {
				HomeFragment.this.updateViewNoException(prefUtils);
			});
		} catch (Exception e) {
			Utils.recordException(e);
		}
	}

	/**
	 * Runs on the UI thread; drawing errors are recorded so they never escape into the UI loop.
	 */
	private void updateViewNoException(final PrefUtils prefUtils) {
		try {
			updateView0(prefUtils);
		} catch (Exception e) {
			Utils.recordException(e);
		}
	}

	/**
	 * Resets every field to the unavailable text and clears the click listeners first, so nothing
	 * from a previous client stays when a branch returns early or a cache entry is missing.
	 */
	private void updateView0(final PrefUtils prefUtils) {

		final String currentClient = prefUtils.getCurrentClientName();
		TextView clientNameView = (TextView) mainLayout.findViewById(R.id.home_clientNameView);
		clientNameView.setText(getString(R.string.info_unavailable));
		TextView warningText = (TextView) mainLayout.findViewById(R.id.warningView);
		warningText.setText(getString(R.string.info_unavailable));
		warningText.setOnClickListener(null);
		TextView lastUpdateView = (TextView) mainLayout.findViewById(R.id.home_lastUpdateView);
		lastUpdateView.setText(getString(R.string.info_unavailable));
		TextView screentimeView = (TextView) mainLayout.findViewById(R.id.home_totalScreenTimeView);
		screentimeView.setText(getString(R.string.info_unavailable));
		TextView browserTimeView = (TextView) mainLayout.findViewById(R.id.home_totalBrowserTimeView);
		browserTimeView.setText(getString(R.string.info_unavailable));
		TextView mostUsedAppView = (TextView) mainLayout.findViewById(R.id.home_mostUsedAppView);
		mostUsedAppView.setText(getString(R.string.info_unavailable));
		TextView batteryLevelView = (TextView) mainLayout.findViewById(R.id.home_BatteryLevelView);
		batteryLevelView.setText(getString(R.string.info_unavailable));
		TextView wifiConnectionView = (TextView) mainLayout.findViewById(R.id.home_wifiConnectionView);
		wifiConnectionView.setText(getString(R.string.info_unavailable));
		TextView permissionView = (TextView) mainLayout.findViewById(R.id.home_permisionsView);
		permissionView.setText(getString(R.string.info_unavailable));
		TextView mostUsedWebView = (TextView) mainLayout.findViewById(R.id.home_mostUsedWebView);
		mostUsedWebView.setText(getString(R.string.info_unavailable));

		ImageButton changeClientButtonImg = (ImageButton) mainLayout.findViewById(R.id.home_changeClientButtonImg);
		changeClientButtonImg.setOnClickListener(null);
		ImageButton deleteClientButtonImg = (ImageButton) mainLayout.findViewById(R.id.home_deleteClientButtonImg);
		deleteClientButtonImg.setOnClickListener(null);
		ImageButton refreshButtonImg = (ImageButton) mainLayout.findViewById(R.id.home_refreshButtonImg);
		refreshButtonImg.setOnClickListener(null);

		// With no recorded ping the time defaults to now, so the client counts as active; the
		// later of ping and last data reply is used, e.g. a ping at 10:00 and a reply at 10:30
		// give 10:30.
		final long lastAppcountGot = prefUtils.getLong(R.string.pref_local_key_last_update_from_remote, 0);
		final long lastPingReceived = Math.max(prefUtils.getLong(R.string.pref_local_key_last_ping_received, System.currentTimeMillis()),
				lastAppcountGot);

		// Without a remote client only the prompt to pick one is shown; the rest of the screen
		// keeps the unavailable text.
		if (!prefUtils.isRemoteClient()) {
			warningText.setVisibility(View.VISIBLE);
			warningText.setText(getString(R.string.empty_list_message));
			warningText.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					MainLockActivity.selectRemoteClient(getMainLockActivity(), getMyApplication(), false);
				}
			});
			return;
		}

		// At most one warning is shown, chosen in this order of priority; with no cached remote
		// data none is shown.
		if (!prefUtils.hasRemoteDataCache()) {
			warningText.setVisibility(View.GONE);
		} else if (prefUtils.getVersion() < 325) {
			warningText.setVisibility(View.VISIBLE);
			warningText.setText(getString(R.string.data_v2_client_version_warn, currentClient, currentClient));
		} else if (System.currentTimeMillis() > lastPingReceived + Constants.MAX_TIME_BEFORE_REMOTE_NO_ACTIVITY) {
			warningText.setVisibility(View.VISIBLE);
			warningText.setText(getString(R.string.client_not_active_warn, currentClient));
		} else if (prefUtils.hasLocalChangesForRemote()) {
			warningText.setVisibility(View.VISIBLE);
			warningText.setText(getString(R.string.changes_not_yet_applied, currentClient));
		} else if (prefUtils.getBoolean(R.string.pref_local_key_remote_pushid_error, false)) {
			warningText.setVisibility(View.VISIBLE);
			warningText.setText(getString(R.string.no_push_for_remote_msg));
		} else {
			warningText.setVisibility(View.GONE);
		}

		String clientName = prefUtils.getCurrentClientName();
		String pimName = prefUtils.getString(R.string.pref_key_pim_name);

		// A non-empty pim name is appended in brackets, so client A with pim name B shows "A(B)".
		if (pimName != null && pimName.length() > 0) {
			clientName += "(" + pimName + ")";
		}

		clientNameView.setText(clientName);

		changeClientButtonImg.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				MainLockActivity.selectRemoteClient(getMainLockActivity(), getMyApplication(), false);
			}
		});

		deleteClientButtonImg.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// currentClient was captured when this view was drawn, so the dialog targets the
				// client shown at that time.
				Dialogs.getUserDeleteDialog(getContext(), getMyApplication(), currentClient, prefUtils.getUserId());
			}
		});

		// Unlike lastAppcountGot above, a missing key keeps the unavailable text instead of
		// defaulting to 0.
		Long lastUpdate = prefUtils.getLongOrNull(R.string.pref_local_key_last_update_from_remote);
		if (lastUpdate != null) {
			lastUpdateView.setText(Utils.timeMillisToReadableDateString(lastUpdate));
		}

		refreshButtonImg.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mSwipeRefreshLayout.setRefreshing(true);
				// Rereads PrefUtils from the application at click time instead of using the one
				// passed to this draw, so a client switched in the meantime is used.
				final PrefUtils prefUtils = getMyApplication().getPrefUtils();
				if (prefUtils.isRemoteClient()) {
					Utils.executeGcmGetAppsRequest(new Utils.RequestToRemoteContext(getMainLockActivity(), getMyApplication().getDbUser()),
							getMyApplication(), prefUtils.getCurrentClientName(), prefUtils.getGcmToken(), getMyApplication().getLocalPrefUtils(), mUpdateListener
					);
				} else {
					updateView(prefUtils);
					mSwipeRefreshLayout.setRefreshing(false);
				}
			}
		});

		Long totalscreenTime = prefUtils.getLongOrNull(R.string.pref_local_key_screen_time_cache);

		if(totalscreenTime != null) {
			screentimeView.setText(Utils.timeMillisToReadableHMSString(getContext(),totalscreenTime));
		}else {
			screentimeView.setText(getString(R.string.info_unavailable));
		}

		StatsCollector browserStats = prefUtils.getBrowserStatsCollector();

		// Picks the site with the longest time today, skipping empty names and names starting with
		// ".g"; the comparison is strict, so ties keep the first name met and zero durations leave
		// mostUsedApp null.
		StatsCollector.UsageStatsResultCacheContainer todayUsages = new StatsCollector.UsageStatsResultCacheContainer();
		browserStats.getTodayUsage(todayUsages);
		long mostUsedDuration = 0;
		String mostUsedApp = null;
		for (String name : todayUsages.getMap().keySet()) {
			if ("".equals(name) || name.startsWith(".g")) {
				continue;
			}
			long duration = todayUsages.getMap().get(name);
			if (mostUsedDuration < duration) {
				mostUsedDuration = duration;
				mostUsedApp = name;
			}
		}

		try {

			browserTimeView.setText(getString(R.string.info_unavailable));
			Resources res = Utils.getResourcesForGcm(getContext());
			// The key is the usage cache key, an underscore, then the today label from the
			// resources returned by Utils.getResourcesForGcm.
			String browserUsageStatsJson = prefUtils.getString(getString(R.string.pref_local_key_usage_cache) + "_" + res.getString(R.string.str_today), "");
			if (!browserUsageStatsJson.isEmpty()) {

				JSONObject browserUsageStats;
				if (browserUsageStatsJson.isEmpty()) {
					browserUsageStats = new JSONObject();
				} else {
					browserUsageStats = new JSONObject(browserUsageStatsJson);
				}

				// Each value is an underscore-separated string whose first part is a duration in
				// milliseconds; only keys matching a supported browser are summed, e.g. values
				// "5000_x" and "3000_y" give 8000.
				Iterator<String> it = browserUsageStats.keys();
				int totalTime = 0;
				while (it.hasNext()) {

					String browserName = it.next();
					boolean supportedBrowser = false;
					// Substring match: a key containing any supported browser name counts, and the
					// loop stops at the first hit.
					for(String supportedBrowsers: BrowserTracker.SUPPORTED_BROWSERS) {
						supportedBrowser = (browserName.indexOf(supportedBrowsers) >= 0);
						if(supportedBrowser) break;
					}
					if(supportedBrowser) {
					String value = browserUsageStats.getString(browserName);
					String[] items = value.split("_");
					if (items.length == 0) continue;

					totalTime += Long.valueOf(items[0]);
				}
				}
				browserTimeView.setText(Utils.timeMillisToReadableHMSString(getContext(), totalTime));
			}
		} catch (Exception exp) {
			Utils.recordException(exp);
		}


		// The cached value is a package name; the label from its stored AppInfo is shown when
		// available, otherwise the package name itself.
		String appPkgName = prefUtils.getString(R.string.pref_local_key_app_time_cache,null);
		if(appPkgName == null) {
			mostUsedAppView.setText(getString(R.string.info_unavailable));
		}else {
			String label = appPkgName;
			AppInfo app = prefUtils.getAppInfo(appPkgName);
			if(app != null){
				try {
					label = app.getLabel();
				} catch (JSONException e) {
					FirebaseCrashlytics.getInstance().recordException(e);
					e.printStackTrace();
				}
			}
			mostUsedAppView.setText(label);
		}

		if (mostUsedApp != null) {
			mostUsedWebView.setText(mostUsedApp);

		}else {
			mostUsedWebView.setText(getString(R.string.info_unavailable));
		}

		batteryLevelView.setText(R.string.info_unavailable);
		wifiConnectionView.setText(R.string.info_unavailable);
		// Permissions default to no problems found; they are rated only when the device status
		// carries a non-empty mprm_inf array.
		permissionView.setText(R.string.no_problems_found);

		String deviceStatusJson = prefUtils.getString(R.string.pref_local_key_device_status);
		if(deviceStatusJson != null) {
			try {
				// Parsed both as a map for battery and Wi-Fi and as a JsonObject so mprm_inf can
				// be read as an int array. A missing btry_inf makes the intValue call throw; the
				// catch then leaves Wi-Fi and permissions at their defaults.
				JsonObject json = new JsonParser().parse(deviceStatusJson).getAsJsonObject();
				Map<String,Object> map = Utils.getGson().fromJson(json, new TypeToken<Map<String, Object>>() {}.getType());
				batteryLevelView.setText(((Number)map.get("btry_inf")).intValue() + "%");
				String wifiSSID = (String) map.get("wifi_nt");
				if(wifiSSID != null) wifiConnectionView.setText(wifiSSID);
				JsonElement permissionsTag = json.get("mprm_inf");
				if(permissionsTag != null) {
					int[] grantedPermissions = Utils.getGson().fromJson(permissionsTag, int[].class);
					if(grantedPermissions != null && grantedPermissions.length > 0) {
						// The lowest value decides the rating: 2 or less is critical, 3 to 5
						// important, above 5 secondary; e.g. [7, 4, 9] gives 4, so important.
						int level = Integer.MAX_VALUE;
						for(int lvl: grantedPermissions) {
							if(lvl < level) {
								level = lvl;
							}
						}

						String result = getString(R.string.unknown);
						if(level <= 2) {
								result = getString(R.string.permission_critical);
						}else if(level <= 5) {
							result = getString(R.string.permission_important);
						}else {
							result = getString(R.string.permission_secondary);
						}
						permissionView.setText(result);

					}
				}
			} catch (Exception e) {
				e.printStackTrace();
				FirebaseCrashlytics.getInstance().recordException(e);
			}

		}
	}

	/**
	 * Runs at most once while the application's updated-after-login flag stays set; the flag is
	 * set before any check, so a skipped or failed attempt also counts. It reads a PrefUtils built
	 * for the remote client named in the local prefs, not the activity's PrefUtils.
	 */
	private void autoupdateIfNeeded() {
		if(getMyApplication().isUpdatedAfterLogin()) return;
		getMyApplication().setUpdatedAfterLogin(true);

		PrefUtils localPrefs = getMyApplication().getLocalPrefUtils();
		String remoteClientName = localPrefs.getString(R.string.pref_local_key_remote_client, "");
		if(!remoteClientName.isEmpty()) {
			PrefUtils prefUtils = new PrefUtils(getContext(), remoteClientName);
			try {
				// Only the day of year is compared; with no stored update time, the day of time 0
				// is used.
				long lastUpdateTime = prefUtils.getLong(R.string.pref_local_key_last_update_from_remote, 0);
				Calendar cal = Calendar.getInstance();
				int currentDay = cal.get(Calendar.DAY_OF_YEAR);
				cal.setTimeInMillis(lastUpdateTime);
				int updatedDay = cal.get(Calendar.DAY_OF_YEAR);
				// Skip auto update if already updated today and the client is outdated or has pending changes
				if(currentDay == updatedDay
						&&
						(
								prefUtils.getVersion() < 325
								||
								prefUtils.hasLocalChangesForRemote()
						)) {
					System.out.println("No more auto update for today");
					getMyApplication().setUpdatedAfterLogin(true);
					return;
				}
			} catch (Exception e) {
				FirebaseCrashlytics.getInstance().recordException(e);
			}


			String gcmToken = prefUtils.getGcmToken();
			// Nothing is sent while the GCM token is empty or the prefs are not for a remote
			// client.
			if(prefUtils.isRemoteClient() && !gcmToken.isEmpty()) {
				mSwipeRefreshLayout.setRefreshing(true);
				Utils.executeGcmGetAppsRequest(new Utils.RequestToRemoteContext(getContext(), getMyApplication().getDbUser()),
						getMyApplication(),
						remoteClientName,
						gcmToken,
						localPrefs,
						mUpdateListener
				);
			}
		}
	}

	@Override
	public void onAttach(Context activity) {
		super.onAttach(activity);
	}

	private final MyApplication getMyApplication() {
		return (MyApplication) getMainLockActivity().getApplication();
	}

	@Override
	public void onResume() {
		// Redraws on every resume; for a remote client it then may start the one-time automatic
		// fetch.
		super.onResume();

		final PrefUtils prefUtils = getMainLockActivity().getPrefUtils();
		updateView(prefUtils);
		if(prefUtils.isRemoteClient()) {
			autoupdateIfNeeded();
		}
	}

	private void updateMenuLayout() {
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		mMenu = menu;
		updateMenuLayout();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Tracks this fragment's request: a positive message id starts the spinner and a toast, and a
	 * finished or expired wait resets the id to -1, redraws, stops the spinner and shows a
	 * last-update hint. The activity is read once, at construction, from getLastActivity; if it
	 * was null, setMessageId only stores the id, with no UI work.
	 */
	private class UpdateListener extends AsyncRequestListener {

		MyApplication myApplication;
		Activity context;
		Toast mRequestUpdateToast;

		public UpdateListener(MyApplication myApplication) {
			this.myApplication = myApplication;
			this.context = myApplication.getLastActivity();
		}
		@Override
		public void setMessageId(final long id) {
			if(context == null) {
				super.setMessageId(id);
				return;
			}

			// A new positive id first drops the wait for the previous id, so only the latest
			// request stays registered; an id of zero or less, such as the -1 set after a reply,
			// is only stored.
			if(id > 0) {
				cancelOngoingRequest();
				context.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						mSwipeRefreshLayout.setRefreshing(true);
						mRequestUpdateToast = Toast.makeText(context, context.getString(R.string.request_update_titl), Toast.LENGTH_SHORT);
						mRequestUpdateToast.show();
					}
				});
			}
			super.setMessageId(id);
		}

		/**
		 * With a pending id it removes the application's wait handler for that id; with none it
		 * only hides the toast.
		 */
		public void cancelOngoingRequest() {
			long msgId = getMessageId();
			if(msgId > 0) {
				Log.d("AppsUsageFragment", "cancel request " + msgId);
				myApplication.removeMessageWaitHandler(msgId);
			} else {
				cancelUpdatingToast();
			}
		}

		private void cancelUpdatingToast() {
			try {
				if (mRequestUpdateToast != null) {
					mRequestUpdateToast.cancel();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		@Override
		public void onRequestFinished(MessageWaitHandler handle) {
			super.onRequestFinished(handle);
			// -1 marks that no request is pending, so a later cancelOngoingRequest finds no
			// handler to remove.
			setMessageId(-1);
			try {
				updateView(myApplication.getPrefUtils());
			} catch (Exception exp) {
				exp.printStackTrace();
				FirebaseCrashlytics.getInstance().recordException(exp);
			}

			mSwipeRefreshLayout.setRefreshing(false);
			showLastUpdateHint(context, myApplication.getPrefUtils());
		}

		@Override
		public void onWaitExpired() {
			super.onWaitExpired();
			setMessageId(-1);
			updateView(myApplication.getPrefUtils());

			mSwipeRefreshLayout.setRefreshing(false);
			showLastUpdateHint(context, myApplication.getPrefUtils());
		}

		/**
		 * The client's version picks the timestamp key for the hint: 325 and above reads the last
		 * remote update, lower versions read the last usage update. The hint is shown on the field
		 * context, not on the parameter.
		 */
		private void showLastUpdateHint(Activity context, PrefUtils prefUtils) {
			if (prefUtils.getVersion() >= 325) {
				Utils.showLastUpdateHint(this.context, prefUtils, R.string.pref_local_key_last_update_from_remote);
			} else {
				Utils.showLastUpdateHint(this.context, prefUtils, R.string.pref_local_key_last_usage_upd_from_remt);
			}
		}
	}

}
