package com.evdevel.apctools.locker.appselect;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.core.content.res.ResourcesCompat;

import com.evdevel.apctools.Constants;
import com.evdevel.apctools.R;
import com.evdevel.apctools.Utils;
import com.evdevel.apctools.locker.lock.AppLockService;
import com.evdevel.apctools.locker.ui.PlayStoreImageLoader;
import com.evdevel.apctools.locker.util.DomainCollectorPrefUtils;
import com.evdevel.apctools.locker.util.PrefUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.WeakHashMap;

import org.json.JSONException;

public class SimpleAppSelectAdapter extends BaseAdapter {
    /**
     * The package manager is used to request icons.
     */
    private PackageManager mPm;
    /**
     * This is used to inflate the layouts.
     */
    private LayoutInflater mInflater;
    /**
     * This is the list of apps / groups. It will be filled async.
     */
    private List<AppListElement> mItems;
    /**
     * The list built by the last background load, handed to mItems on the UI thread.
     */
    private List<AppListElement> mLoadedItems;
    private Activity mContext;
    private SharedPreferences.Editor mEditor;
    private final PrefUtils prefUtils;
    private List<String>                              mFilter             = new ArrayList<>();
    private boolean                              mIncludeGroups;
    private boolean                              mIncludeSystem;

    private PlayStoreImageLoader playStoreImageLoader;

    private HashSet<String> selectedApps = new HashSet();
    private boolean mLoadComplete;
    private AppAdapterOnEventListener mListener;

    public SimpleAppSelectAdapter(Activity context, final PrefUtils prefUtils) {
        // Cache the LayoutInflate to avoid asking for a new one each time.
        mContext = context;
        this.prefUtils = prefUtils;
        mInflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Retrieve the package manager for later use.
        mPm = context.getPackageManager();

        // Since the items will change in real-time based on what the
        // AsyncLoader returns, then we need some way to create a new empty
        // list that can be populated, and sorted, and filtered, etc.
        this.mItems = new ArrayList<AppListElement>();

        // Get right here and now the shared preferences and the editor for them.

        mEditor = prefUtils.getAppsLockForPolicy().edit();

             // The icon that is used for apps without an icon (like the default icon)
             Drawable defaultIconDrawable = ResourcesCompat.getDrawable
                     (mContext.getResources(),
                     // It's the default drawable
                     android.R.drawable.sym_def_app_icon,
                     // It has no special theme
                     null);
        // Get the icon loading up right now for later use.
        playStoreImageLoader = new PlayStoreImageLoader(context,prefUtils,defaultIconDrawable);
        // Loading starts at once, before any setter can run, so the flags and filter take effect
        // only on a load that starts after they are set.
        runLoader();
    }


    /**
     * The names are copied, so later changes to the caller's list have no effect. They apply on
     * the next load, not to the list already shown.
     */
    public void setFilter(List<String> filter) {
        mFilter.clear();
        mFilter.addAll(filter);
    }

    public void setIncludeGroups(boolean includeGroups) {
        mIncludeGroups = includeGroups;
    }

    public void setIncludeSystem(boolean includeSystem) {
        mIncludeSystem = includeSystem;
    }

    /**
     * Starts loading the list of apps in the background.
     */
    public void runLoader() {
        new LoaderClass(mContext).execute((Void[]) null);
    }

    /**
     * Returns the adapter's own set, not a copy; changing it changes the selection shown by the
     * checkboxes.
     */
    public Set<String> getSelectedApps() {
        Set<String> tmp = new HashSet<>();
        return selectedApps;
     }

    /**
     * The contents are copied into the existing set, so the set returned earlier by
     * getSelectedApps stays current.
     */
    public void setSelectedApps(Set<String> selectedApps) {
        this.selectedApps.clear();
        this.selectedApps.addAll(selectedApps);
    }

    /**
     * Releases the icon loader.
     */
    public void onDestroy() {
        playStoreImageLoader.destroy();
    }
    @Override
         public void notifyDataSetChanged() {
        mContext.runOnUiThread(new Runnable() {
             @Override
             public void run() {
                 SimpleAppSelectAdapter.super.notifyDataSetChanged();
             }
         });
     }



    /**
     * Becomes true only when a load finished while a listener was set.
     */
    public boolean isLoadComplete() {
        return mLoadComplete;
    }




    public void setOnEventListener(AppAdapterOnEventListener listener) {
        mListener = listener;
    }




    /**
     * This will be called on a background thread!! (So it must be exception safe)
     */
    public void loadAppsIntoList(final Context context) {
        if(prefUtils.isRemoteClient()) {
            loadRemoteAppsIntoList(context);
        } else {
            loadLocalIntoList(context);
        }


        // Now the list is filled. Remove the packages that are in the filter.
        filterItems(mLoadedItems);

        final List<AppListElement> loadedItems = mLoadedItems;
        mContext.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mItems = loadedItems;

                // Now we've got the whole list. However the selection may contain entries of apps
                // that are no longer in the list. Drop those from the selection.
                HashSet<String> invalidPackageNames = new HashSet<String>(selectedApps);


                for (AppListElement appListElement : mItems) {
                    invalidPackageNames.remove(appListElement.getPackageName());
                }
                // The hash set now contains only apps we will remove
                for (String cur : invalidPackageNames) {
                    // Remove will only remove if there is a mapping
                    selectedApps.remove(cur);
                }
                notifyDataSetChanged();
            }
        });
    }
    /**
     * Matches are collected first and removed in a second pass, because removing while iterating
     * the same list throws ConcurrentModificationException. The same list is returned, changed in
     * place.
     */
    private List<AppListElement> filterItems(List<AppListElement> items){
        List<AppListElement> toRemove = new ArrayList<AppListElement>();
        for (AppListElement li : items) {
            if(mFilter.indexOf(li.packageName) != -1){
                // Remember this one for removing
                toRemove.add(li);
            }
        }
        for (AppListElement li : toRemove) {
            items.remove(li);
        }
        return items;
    }




    public void loadLocalIntoList(final Context context){


        // This list contains the list of entries that will be added to the
        // view adapter. Use a set to prevent duplicates (is this really an issue?)
        Set<AppListElement> entries = new HashSet<AppListElement>();

        // Get a list of all apps with a main entry point.
        List<ResolveInfo> mainList = Utils.getAppsWithMain(context);

        // Add some essential apps to list, for example recent apps button
        addImportantAndSystemApps(entries,mContext,null,prefUtils);

        String packageName = mContext.getPackageName();

        // Add every app except this one
        for (ResolveInfo info : mainList) {

            // The app's own package is never listed.
            if (packageName.equals(info.activityInfo.packageName))
                continue;

            AppListElement elementFromActivityInfo = new AppListElement(info.loadLabel(mPm).toString(),
                    info.activityInfo, 1L, context);
            entries.add(elementFromActivityInfo);
        }

        List<AppListElement> items = new ArrayList<AppListElement>(entries);

        addGroups(items,context,prefUtils);
        mLoadedItems = items;

    }

    public void loadRemoteAppsIntoList(final Context context) {
        // This list contains the list of entries that will be added to the
        // view adapter. Use a set to prevent duplicates (is this really an issue?)
        Set<AppListElement> entries = new HashSet<AppListElement>();

        PackageManager pm = mContext.getPackageManager();

        // Get a list of all recorded apps.
        Set<String> mainList = prefUtils.getAllRecordedApps();

        // Add some essential apps to list, for example recent apps button
        addImportantAndSystemApps(entries,mContext,mainList,prefUtils);

        for (String cur: mainList){

            // Empty names and names starting with '.' are not treated as recorded apps.
            if("".equals(cur) || ( cur.length() > 0  &&  cur.charAt( 0 ) == '.' ) )
                continue;

            ApplicationItemInfo approvedApp = null;
            try {
                approvedApp = prefUtils.getRemoteApplicationItemInfo(cur);
            } catch (JSONException e) {
                e.printStackTrace();
                continue;
            }

            AppListElement elementFromActivityInfo = new AppListElement(approvedApp.loadLabel(pm),
                    approvedApp, 1L, context);

            elementFromActivityInfo.updateExtraInformation(prefUtils, null);
            if(!entries.contains(elementFromActivityInfo)) {
                entries.add(elementFromActivityInfo);
            }
        }

        List<AppListElement> items = new ArrayList<AppListElement>(entries);

        addGroups(items,context,prefUtils);
        mLoadedItems = items;
    }


    public void addGroups(Collection<AppListElement> entries, Context context , PrefUtils prefUtils) {

        // One entry is added per group key, and only when groups are included.
        if (!mIncludeGroups) {
            return;
        }
        for (PrefUtils.GroupContainer groupName : prefUtils.getAllGroups().keySet()) {
            AppListElement elementForGroup = new AppListElement(groupName, context);
            entries.add(elementForGroup);
        }

    }

    /**
     * Adds the system UI, the package installers, the important apps and the first
     * installed phone app to the list.
     */
    public void addImportantAndSystemApps(Collection<AppListElement> appList,
                                          Context c, Set<String> allowedApps, PrefUtils prefUtils) {

        // System and important entries appear only when system apps are included.
        if(!mIncludeSystem) return;

        List<String> imporantApps = Constants.IMPORTANT_APPS;




        PackageManager pm = c.getPackageManager();
        List<String> filteredSystemApps = new ArrayList<String>();
        // Only the first installed candidate, in list order, is added; the break ends the search.
        // Missing packages throw NameNotFoundException and are skipped.
        for (String packageName : Constants.PHONE_CNDIDATES_PCKG) {
            try {
                pm.getPackageInfo(packageName, 0);
                filteredSystemApps.add(packageName);
                break;
            } catch (PackageManager.NameNotFoundException e) {
            }
        }
        if(Utils.isDebugBuild()){
            try {
                pm.getPackageInfo("com.zte.powersavemode", 0);
                filteredSystemApps.add("com.zte.powersavemode");
            } catch (Exception e) {
                // This exception will be thrown if the requested application does not exist
            }
        }


        // Load all installed applications
        List<ApplicationInfo> allApps = pm
                .getInstalledApplications(0);
        for(ApplicationInfo cur : allApps){

            // In remote mode check if app is approved
            if((allowedApps != null) && (!allowedApps.contains(cur.packageName))){
                continue;
            }

            // A package can match several of these checks and then yields one element per match;
            // the caller's set drops repeats only where AppListElement considers them equal.
            if("com.android.systemui".equals(cur.packageName)){
                AppListElement groupElement = new AppListElement(c.getString(R.string.applist_app_sysui)
                        , cur,
                        // Filter for important
                        Long.MAX_VALUE - 4, c);
                appList.add(groupElement);
            } else if(Constants.INSTALLER_APP_IDS.contains(cur.packageName)) {
                AppListElement groupElement = new AppListElement(c.getString(R.string.applist_app_pkginstaller)
                        , cur,
                        // Filter for important
                        Long.MAX_VALUE - 2, c);
                appList.add(groupElement);
            }

            if(imporantApps.contains(cur.packageName)){
                AppListElement groupElement = new AppListElement(cur.loadLabel(pm).toString()
                        , cur,
                        // Filter for important
                        Long.MAX_VALUE - 2, c);
                appList.add(groupElement);
            }
            if(filteredSystemApps.contains(cur.packageName)){
                AppListElement groupElement = new AppListElement(cur.loadLabel(pm).toString()
                        , cur,
                        // Filter for system
                        Long.MAX_VALUE - 4, c);
                appList.add(groupElement);
            }
        }





    }

    public void sort() {

        Collections.sort(mItems);
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return mItems.size();
    }

    @Override
    public Object getItem(int position) {
        return mItems.get(position);
    }

    public List<AppListElement> getAllItems() {
        return mItems;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
         public View getView(int position, View convertView, ViewGroup parent) {
        return createAppViewFromResource(position, convertView, parent);
    }

    @Override
         public int getViewTypeCount() {
        // Make sure that whenever a non-app is actually used, there exist two view types
        // for divider.
        return 2;
     }

    /**
     * The returned type must stay below getViewTypeCount: 0 for apps, 1 for everything else.
     */
    @Override
         public int getItemViewType(int position) {

        return mItems.get(position).isApp() ? 0 : 1;
     }

    /**
     * Rows are recycled: a convertView that showed another item is rebound here, so every listener
     * and icon binding from its old item must be replaced.
     */
    private View createAppViewFromResource(int position, View convertView,
                                                         ViewGroup parent) {


        View view;

        final AppListElement item = mItems.get(position);


        // If the view is null just create an app from the xml
        if (convertView == null)
            view = mInflater.inflate(
                    R.layout.simple_checkbo_applist_item_app, parent, false);
        else
            view = convertView;

        item.getLabel(mPm);
        TextView text; // The application name
        text = view.findViewById(R.id.app_list_Name);
        text.setText(item.title);

        AppCompatCheckBox checkBox = view.findViewById(R.id.simple_applist_item_checkbox);
        // Remove the listener. Otherwise calling set checked might cause trouble
        checkBox.setOnCheckedChangeListener(null);
        // Check the box if the app is selected
        checkBox.setChecked(selectedApps.contains(item.packageName));

        // The listener captures this row's final item, so toggling only ever changes the selection
        // for this package.
        checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Now update the selection
                if(isChecked) {
                    // Add the package to the selection
                    selectedApps.add(item.packageName);
                } else {
                    // Remove the package from the selection
                    selectedApps.remove(item.packageName);
                }
            }
        });



        // get the image view for loading the image later on
        ImageView imgView = view
                .findViewById(R.id.listIcon);
        // Get the already assigned listItem if it exists
        final AppListElement previousItem = iconViewMap.get(imgView);

        // A recycled ImageView may still be attached to an earlier item; detaching stops that
        // item's icon load from drawing into this row.
        if( previousItem != null && previousItem != item){
            // The ImageView is already attached to another Item in list.
            // Detach it so that item stops loading its icon into this view.
            previousItem.deatchIconView();
        }


        item.attachIconView(mPm,imgView,playStoreImageLoader);

        // Remember which item this icon view now belongs to
        iconViewMap.put(imgView, item);

        return view;
    }


    /**
     * Weak keys let ImageViews dropped by the list be collected without clearing the map by hand.
     */
    WeakHashMap<ImageView ,AppListElement> iconViewMap = new WeakHashMap<>();


    private class LoaderClass extends AsyncTask<Void, Void, Void> {
        Context context;

        LoaderClass(Context context) {
            super();
            this.context = context;
        }

        /**
         * Runs off the UI thread; onPostExecute below then sorts and reports completion on the UI
         * thread.
         */
        @Override
             protected Void doInBackground(Void... params) {
            loadAppsIntoList(context);
            // Notify the view that it has changed its data
            mContext.runOnUiThread(new Runnable() {
                 @Override
                 public void run() {
                     notifyDataSetChanged();
                 }
             });
            return null;
        }

        @Override
             protected void onPostExecute(Void result) {
            sort();
            // After updating the content notify that the load is complete
            if(mListener!=null) {
                mLoadComplete = true;
                mListener.onLoadComplete();
            }
        }
    }

    /**
     * Writes the pending edits of the editor taken in the constructor. Only the local lock service
     * is told of the change.
     */
    public void save() {
        DomainCollectorPrefUtils.apply(mEditor);
        // Only notify the local lock service
        if(!prefUtils.isRemoteClient()){
            AppLockService.notifyLockedAppsUpdated(mContext);
        }
     }

}
