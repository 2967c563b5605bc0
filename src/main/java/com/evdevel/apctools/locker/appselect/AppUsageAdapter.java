/*
 * Builds a list of apps ranked by foreground time for a chosen period. The data comes either from
 * this device's launcher apps and locally stored usage, or from a remote device's recorded apps,
 * whose usage arrives through a request and a preference cache. The constructor starts
 * LoaderClass, which fills mInitialItems off the UI thread, swaps a copy into mItems on the UI
 * thread and then selects the "today" period. Its onPostExecute sorts the list and reports
 * completion. updateUsageMap either applies local usage at once or issues or reuses a remote
 * request. UpdateListener's callbacks then read the cached JSON for mLastTimePeriod, write it into
 * each element and re-sort.
 */
package com.evdevel.apctools.locker.appselect;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.res.ResourcesCompat;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.evdevel.apctools.Constants;
import com.evdevel.apctools.MyApplication;
import com.evdevel.apctools.R;
import com.evdevel.apctools.Utils;
import com.evdevel.apctools.gcm.MessageWaitHandler;
import com.evdevel.apctools.gcm.NoOverrideHashmap;
import com.evdevel.apctools.locker.ui.MainLockActivity;
import com.evdevel.apctools.locker.ui.PlayStoreImageLoader;
import com.evdevel.apctools.locker.util.AsyncRequestListener;
import com.evdevel.apctools.locker.util.PrefUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

public class AppUsageAdapter extends BaseAdapter {
    private final PrefUtils prefUtils;
    private SwipeRefreshLayout mSwipeRefreshLayout;
    private MainLockActivity mContext;
    private LayoutInflater mInflater;
    private List<AppUsageListElement> mItems;
    /**
     * Collects elements while loading; it is filled on the loader thread and only copies of it are
     * ever shown.
     */
    private Set<AppUsageListElement> mInitialItems;

    private PackageManager mPm;
    private AppAdapterOnEventListener mListener;
    private boolean mLoadComplete;
    private boolean mDirtyState;
    private SharedPreferences.Editor mEditor;

    /**
     * Label of the period last applied. It starts empty so the first real period always passes the
     * check in updateUsageMap, and UpdateListener builds its cache key from it.
     */
    private String mLastTimePeriod = "";
    private UpdateListener mUpdateListaner;
    private PlayStoreImageLoader playStoreImageLoader;
    /**
     * Maps each row icon view to the element drawing into it. Weak keys let views the list
     * discards drop out without explicit cleanup.
     */
    WeakHashMap<ImageView, AppUsageListElement> iconViewMap = new WeakHashMap<>();

    /**
     * Loading starts at construction, so the listener should be set right after; onPostExecute
     * only reports completion to a listener that exists by then.
     */
    public AppUsageAdapter(MainLockActivity context, final PrefUtils prefUtils, SwipeRefreshLayout swipeRefreshLayout) {
        mContext = context;
        mSwipeRefreshLayout = swipeRefreshLayout;
        this.prefUtils = prefUtils;
        mInflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mPm = context.getPackageManager();
        mInitialItems = new HashSet<>();
        mItems = new ArrayList<>();

        mEditor = prefUtils.getAppsLockForPolicy().edit();
        mUpdateListaner = new UpdateListener(getMyApplication());

        Drawable defaultIcon = ResourcesCompat.getDrawable(mContext.getResources(), android.R.drawable.sym_def_app_icon, null);
        playStoreImageLoader = new PlayStoreImageLoader(context, prefUtils, defaultIcon);
        new LoaderClass(context).execute();
    }

    /**
     * Releases the image loader; call it when the hosting screen is destroyed.
     */
    public void onDestroy() {
        playStoreImageLoader.destroy();
    }

    public boolean isLoadComplete() {
        return mLoadComplete;
    }

    public void setOnEventListener(AppAdapterOnEventListener listener) {
        mListener = listener;
    }

    private final MyApplication getMyApplication() {
        return (MyApplication) mContext.getApplication();
    }

    /**
     * Runs on the loader's background thread. It always ends by selecting the "today" period on
     * the UI thread, which becomes mLastTimePeriod, so a later unforced call with the same label
     * is skipped.
     */
    public void loadAppsIntoList(Context context) {
        if (prefUtils.isRemoteClient()) {
            loadRemoteAppsIntoList(context);
        } else {
            loadLocalIntoList(context);
        }
        // The label is read from the same Resources that updateUsageMap later passes to
        // Utils.timePeriodToArray, so the label and its parsing stay consistent.
        Resources res = getResourcesForRemote(context, prefUtils);
        String todayLabel = res.getString(R.string.str_today);

        // Posted after the loader's own post that assigns mItems, so by the time this runs the
        // list is filled and the non-empty check in updateUsageMap passes.
        mContext.runOnUiThread(() -> updateUsageMap(context, todayLabel));
    }

    public Resources getResourcesForRemote(Context context, PrefUtils prefUtils) {
        int version = prefUtils.getVersion();
        // Versions of 113 or above, and exactly 562, use Utils.getResourcesForGcm; every other
        // version uses this app's own resources.
        if (version >= 113 || version == 562) {
            return Utils.getResourcesForGcm(context);
        } else {
            return context.getResources();
        }
    }

    public void updateUsageMap(Context context, String timePeriod) {
        updateUsageMap(context, timePeriod, false);
    }

    /**
     * Returns early on a null context or an empty list, and for a period equal to mLastTimePeriod
     * unless force is set. For remote clients, the cache is bypassed when forced or invalid. With
     * a valid cache, a new request is still sent if the last remote update is over five minutes
     * old; otherwise onRequestFinished(null) repaints straight from the cache. Local clients read
     * usage synchronously.
     */
    public void updateUsageMap(Context context, final String timePeriod, boolean force) {
        if (context == null || mItems.size() == 0) {
            return;
        }


        if ((!timePeriod.equals(mLastTimePeriod) || force)) {
            // Set before any request, because UpdateListener reads mLastTimePeriod to find the
            // cache entry for this period.
            mLastTimePeriod = timePeriod;
            Log.v("Usage", "time period selected " + timePeriod);
            long[] periodBounds = Utils.timePeriodToArray(timePeriod, getResourcesForRemote(context, prefUtils));
            if (prefUtils.isRemoteClient()) {
                NoOverrideHashmap data = new NoOverrideHashmap<>();
                data.put(context.getString(R.string.push_data_usage_time_range_start), ""
                        + periodBounds[0]);
                data.put(context.getString(R.string.push_data_usage_time_range_end), ""
                        + periodBounds[1]);
                data.put(getResourcesForRemote(context, prefUtils).getString(R.string.push_data_usage_time_range), timePeriod);

                Utils.RequestToRemoteContext contextCopy = new Utils.RequestToRemoteContext(context, getMyApplication().getDbUser());

                if (force || !Utils.checkRemoteStatsCacheValid(context, prefUtils
                        , timePeriod, data)) {
                    Utils.requestRemoteUsage(contextCopy, data, timePeriod, getMyApplication(), new PrefUtils(
                                    context, "default"), prefUtils,
                            mUpdateListaner);
                } else {
                    long updtTime = prefUtils.getLong(R.string.pref_local_key_last_update_from_remote, 0);
                    // Math.abs also treats a stored time in the future as stale. With the last
                    // update 3 minutes ago the cache is reused; at 6 minutes a request is sent.
                    if (Math.abs(System.currentTimeMillis() - updtTime) > TimeUnit.MINUTES.toMillis(5)) {
                        Utils.requestRemoteUsage(contextCopy, data, timePeriod, getMyApplication(), new PrefUtils(
                                        context, "default"), prefUtils,
                                mUpdateListaner);
                    } else {
                        mUpdateListaner.onRequestFinished(null);
                    }

                }
            } else {
                final Map<String, Long> usage;
                // Local usage is read synchronously, so any pull-to-refresh spinner is stopped at
                // once.
                mSwipeRefreshLayout.setRefreshing(false);

                usage = prefUtils.getUsage(periodBounds[0], periodBounds[1], new PrefUtils.UsageStatsResultCacheContainer());


                for (AppUsageListElement uItem : mItems) {
                    Long usageStats = usage.get(uItem.packageName);

                    // Every item is reset first, so apps without an entry for this period show
                    // zero instead of the previous period's values.
                    uItem.setUsageStats(0);
                    uItem.setLastUsed(0);
                    uItem.setStatisticsSince(0);
                    if (usageStats != null) {
                        uItem.setUsageStats(usageStats);
                    }
                }
                // Orders by foreground time, highest first, through AppUsageListElement.compareTo.
                sort();
            }
        }
    }


    /**
     * Runs on the loader thread. It adds the important and dialer apps first, then one element per
     * launcher activity, except those belonging to this app.
     */
    public void loadLocalIntoList(Context context) {
        addImportantAndSystemApps(mInitialItems, mContext, null);
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        List<ResolveInfo> launchables = mPm.queryIntentActivities(intent, 0);

        for (ResolveInfo launchable : launchables) {
            if (mContext.getPackageName().equals(launchable.activityInfo.packageName)) {
                continue;
            }
            AppUsageListElement ai = new AppUsageListElement(launchable.loadLabel(mPm).toString(),
                    launchable.activityInfo,
                    0, context);

            mInitialItems.add(ai);
        }

        for (AppUsageListElement item : mInitialItems) {
            item.updateExtraInformation(prefUtils, null);
        }
        // The list is copied on this thread and assigned on the UI thread, so the adapter never
        // exposes a list that is still being filled.
        final List<AppUsageListElement> localItems = new ArrayList<>(mInitialItems);
        mContext.runOnUiThread(() -> {
            mItems = localItems;
            notifyDataSetChanged();
        });
    }


    /**
     * Lists only packages the remote device has recorded. Empty package names are skipped, as are
     * those whose stored info fails to parse as JSON.
     */
    public void loadRemoteAppsIntoList(Context context) {
        PackageManager pm = mContext.getPackageManager();

        Set<String> allRecordedApps = prefUtils.getAllRecordedApps();

        // Uses this device's package manager, so a recorded package is added here only if it is
        // also installed locally.
        addImportantAndSystemApps(mInitialItems, mContext, allRecordedApps);

        for (String packageName : allRecordedApps) {
            if (packageName.equals("")) {
                continue;
            }
            ApplicationItemInfo info;
            try {
                info = prefUtils.getRemoteApplicationItemInfo(packageName);
            } catch (JSONException e) {
                e.printStackTrace();
                continue;
            }
            AppUsageListElement ai = new AppUsageListElement(info.loadLabel(pm),
                    info,
                    0, context);
            ai.updateExtraInformation(prefUtils, null);
            if (!mInitialItems.contains(ai)) {
                mInitialItems.add(ai);
            }
        }

        for (AppUsageListElement item : mInitialItems) {
            item.updateExtraInformation(prefUtils, null);
        }
        final List<AppUsageListElement> remoteItems = new ArrayList<>(mInitialItems);
        mContext.runOnUiThread(() -> {
            mItems = remoteItems;
            notifyDataSetChanged();
        });
    }


    /**
     * Only the first installed package from Constants.PHONE_CNDIDATES_PCKG counts as a dialer,
     * because the loop breaks on the first hit. With a null allRecordedApps every installed app is
     * checked; otherwise only recorded ones are. An app that is both important and the dialer is
     * offered to the collection twice.
     */
    public static void addImportantAndSystemApps(Collection<AppUsageListElement> initialItems, Context context, Set<String> allRecordedApps) {
        PackageManager pm = context.getPackageManager();
        List<String> availablePhoneDialers = new ArrayList<>();
        for (String packageName : Constants.PHONE_CNDIDATES_PCKG) {
            try {
                pm.getPackageInfo(packageName, 0);
                 availablePhoneDialers.add(packageName);
                 break;
            } catch (PackageManager.NameNotFoundException e) {
                continue;
            }
        }
        List<ApplicationInfo> installedApps =
                pm.getInstalledApplications(0);
        for (ApplicationInfo info : installedApps) {
            if (allRecordedApps != null) {
                if (!allRecordedApps.contains(info.packageName)) {
                    continue;
                }
            }
            if (Constants.IMPORTANT_APPS.contains(info.packageName)) {
                initialItems.add(new AppUsageListElement(info.loadLabel(pm).toString(),
                        info, 0, context));
            }
            if (availablePhoneDialers.contains(info.packageName)) {
                initialItems.add(new AppUsageListElement(info.loadLabel(pm).toString(),
                        info, 0, context));
            }
        }

    }


    /**
     * Loads the list off the UI thread. Any exception is recorded and swallowed, so onPostExecute
     * still sorts and reports completion after a failure.
     */
    private class LoaderClass extends AsyncTask<Void, Void, Void> {
        Context context;

        LoaderClass(Context context) {
            this.context = context;
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                loadAppsIntoList(context);
            } catch (Exception e) {
                Utils.recordException(e);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {

            sort();

            if (mListener != null) {
                // Set only when a listener is registered at this moment.
                mLoadComplete = true;
                mListener.onLoadComplete();
            }
        }

    }


    /**
     * Lets background code call this safely. runOnUiThread runs the call at once when already on
     * the UI thread and posts it otherwise.
     */
    @Override
    public void notifyDataSetChanged() {
        Runnable notifyDataSetChanged = new Runnable() {
            @Override
            public void run() {
                AppUsageAdapter.super.notifyDataSetChanged();
            }
        };
        mContext.runOnUiThread(notifyDataSetChanged);

    }

    /**
     * Sorts mItems in place on the calling thread, then clears the dirty state.
     */
    public void sort() {
        Collections.sort(mItems);
        notifyDataSetChanged();
        notifyDirtyStateChanged(false);
    }


    @Override
    public int getCount() {
        return mItems.size();
    }

    @Override
    public Object getItem(int position) {
        return mItems.get(position);
    }


    public List<AppUsageListElement> getAllItems() {
        return mItems;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public int getViewTypeCount() {
        // Type 0 is an app row and type 1 a separator row, matching getItemViewType. Because
        // ListView only recycles a convertView of the same type, each create method can assume its
        // own layout.
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        return mItems.get(position).isApp() ? 0 : 1;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View ret;
        if (mItems.get(position).isApp()) {
            ret = createAppViewFromResource(position, convertView, parent);
        } else {
            ret = createSeparatorViewFromResource(position, convertView, parent);
        }
        return ret;

    }

    private View createSeparatorViewFromResource(int position, View convertView, ViewGroup parent) {
        AppListElement item = mItems.get(position);

        View listElem;
        if (convertView == null) {
            listElem = mInflater.inflate(R.layout.applist_item_category, parent, false);
        } else {
            listElem = convertView;
        }

        TextView titleView = (TextView) listElem.findViewById(R.id.app_list_Name);
        titleView.setText(item.title);

        return listElem;
    }

    /**
     * The recycled view is reused as-is, and updateExtraInformation rewrites its texts and
     * visibilities from this element.
     */
    private View createAppViewFromResource(int position, View convertView, ViewGroup parent) {
        AppUsageListElement item = mItems.get(position);
        View listElem;
        if (convertView == null) {
            listElem = mInflater.inflate(R.layout.applist_item_app, parent, false);
        } else {
            listElem = convertView;
        }
        item.title = null;
        item.getLabel(mPm);
        item.updateExtraInformation(prefUtils, listElem);
        ImageView iconView = (ImageView) listElem.findViewById(R.id.listIcon);
        AppUsageListElement oldApp = iconViewMap.get(iconView);
        // A recycled icon view may still belong to another element. Detaching that one first
        // leaves one element per view before the new element attaches.
        if (oldApp != null && oldApp != item) {
            oldApp.deatchIconView();
        }
        item.attachIconView(mPm, iconView, playStoreImageLoader);
        iconViewMap.put(iconView, item);
        return listElem;
    }

    /**
     * Notifies the listener only on a real change, so repeated calls such as sort's false are
     * silent.
     */
    public void notifyDirtyStateChanged(boolean newState) {
        if (mDirtyState == newState) {
            return;
        }
        mDirtyState = newState;
        if (mListener != null) {
            mListener.onDirtyStateChanged(newState);
        }
    }

    public void cancelOngoingRequest() {
        mUpdateListaner.cancelOngoingRequest();
    }


    /**
     * Receives the lifecycle of one remote usage request and turns its result into list updates,
     * the refresh spinner and hints.
     */
    private class UpdateListener extends AsyncRequestListener {
        MyApplication mMyApplication;


        public UpdateListener(MyApplication myApplication) {
            mMyApplication = myApplication;
        }

        @Override
        public void setMessageId(long messageId) {
            Activity activity = mContext;
            if (activity == null) {
                super.setMessageId(messageId);
                return;
            }
            // A positive id means a new request has started. Its -1 is sent by onRequestFinished
            // and onWaitExpired and only clears the stored id.
            if (messageId > 0) {
                // Runs before super.setMessageId, so getMessageId still returns the previous
                // request's id and that handler is removed rather than the new one.
                cancelOngoingRequest();
                Runnable notifyDataSetChanged = new Runnable() {
                    @Override
                    public void run() {
                        mSwipeRefreshLayout.setRefreshing(true);
                        mRequestUpdateToast = Toast.makeText(activity,
                                activity.getString(R.string.request_update_titl),
                                Toast.LENGTH_SHORT);
                        mRequestUpdateToast.show();
                    }
                };
                activity.runOnUiThread(notifyDataSetChanged);
            }
            super.setMessageId(messageId);
        }

        Toast mRequestUpdateToast;

        /**
         * With a pending request its wait handler is removed; with none the update toast is
         * cancelled instead.
         */
        public void cancelOngoingRequest() {
            long oldId;
            if ((oldId = getMessageId()) > 0) {
                Log.d("AppsUsageFragment", "cancel request " + oldId);
                mMyApplication.removeMessageWaitHandler(oldId);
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

        /**
         * The cache holds a JSON object mapping each package to "<usage>_<lastUsed>". For example,
         * "5400000_0" sets usage to 5400000 ms, while lastUsed 0 is not applied and stays at the
         * reset value. An empty string becomes an empty object, so every item ends at zero.
         */
        private void updateViewFromRemoteCache(String usageResultJson) {
            Map<String, String> mUsageStatMap = new HashMap<>();
            try {
                JSONObject object = usageResultJson.isEmpty() ? new JSONObject()
                        : new JSONObject(usageResultJson);
                long packageTime;
                mUsageStatMap.clear();
                for (Iterator iterator = object.keys(); iterator.hasNext(); ) {
                    String key = (String) iterator.next();
                    String timeUsed = object.getString(key);
                    mUsageStatMap.put(key, timeUsed);
                }
                for (AppUsageListElement uItem : mItems) {
                    uItem.setUsageStats(0);
                    uItem.setLastUsed(0);
                    uItem.setStatisticsSince(0);
                    String usageStats = mUsageStatMap.get(uItem.packageName);
                    if (usageStats == null) {
                        continue;
                    }
                    // Cached value format: "<usage>_<lastUsed>"
                    String[] splitedVals = usageStats.split("_");
                    packageTime = splitedVals.length > 0 ? Long.parseLong(splitedVals[0]) : 0;
                    long lastUsed = -1;
                    if (splitedVals.length > 1) {
                        lastUsed = Long.parseLong(splitedVals[1]);
                    }
                    if (splitedVals != null) {
                        uItem.setUsageStats(packageTime);
                        if (lastUsed > 0) {
                            uItem.setLastUsed(lastUsed);
                        }
                    } else {
                        uItem.setUsageStats(0);
                    }
                }
            } catch (Exception e) {
                FirebaseCrashlytics.getInstance().recordException(e);
                e.printStackTrace();
            }

            sort();
            notifyDataSetChanged();
        }

        /**
         * Both a finished request and onRequestFinished(null) from updateUsageMap end here. In
         * either case the cache entry "<usage cache key>_<mLastTimePeriod>" is applied.
         */
        @Override
        public void onRequestFinished(MessageWaitHandler handler) {
            super.onRequestFinished(handler);
            setMessageId(-1);

            String usageCacheKeyPattern = mContext.getString(
                    R.string.pref_local_key_usage_cache) + "_" + mLastTimePeriod;
            String usageResultJson = prefUtils.getString(
                    usageCacheKeyPattern, "");
            updateViewFromRemoteCache(usageResultJson);
            Utils.runAsyncInUiHandleException(mContext, () -> mSwipeRefreshLayout.setRefreshing(false));

            showLastUpdateHint(mContext, prefUtils);
        }

        @Override
        public void onWaitExpired() {
            super.onWaitExpired();
            setMessageId(-1);

            Utils.runAsyncInUiHandleException(mContext, () -> mSwipeRefreshLayout.setRefreshing(false));
            String usageCacheKeyPattern = mContext.getString(
                    R.string.pref_local_key_usage_cache) + "_" + mLastTimePeriod;
            String usageResultJson = prefUtils.getString(
                    usageCacheKeyPattern, "");
            updateViewFromRemoteCache(usageResultJson);

            showLastUpdateHint(mContext, prefUtils);
        }

        private void showLastUpdateHint(Activity context, PrefUtils prefUtils) {
            // Versions of 325 and above read the last-update time from
            // pref_local_key_last_update_from_remote; older ones read
            // pref_local_key_last_usage_upd_from_remt.
            if (prefUtils.getVersion() >= 325) {
                Utils.showLastUpdateHint(mContext, prefUtils, R.string.pref_local_key_last_update_from_remote);
            } else {
                Utils.showLastUpdateHint(mContext, prefUtils,
                        R.string.pref_local_key_last_usage_upd_from_remt);
            }
        }
    }


}
