/*
 * Shows a selectable list of apps built from the app records kept in preferences, for choosing
 * apps to uninstall; packages gathered by addImportantAndSystemApps are left out. The constructor
 * starts a background task that runs loadRemoteAppsIntoList. That method reads and sorts the
 * records off the UI thread, then swaps the list and notifies the view on the UI thread. getView
 * inflates one of two row layouts per element, and iconViewMap ties each recycled icon view to the
 * element currently using it. toggle keeps the selected elements and their package names in step
 * and tells the listener whether any selection exists.
 */
package com.evdevel.apctools.locker.appselect;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;

import com.evdevel.apctools.Constants;
import com.evdevel.apctools.MyApplication;
import com.evdevel.apctools.R;
import com.evdevel.apctools.locker.ui.MainLockActivity;
import com.evdevel.apctools.locker.ui.PlayStoreImageLoader;
import com.evdevel.apctools.locker.util.PrefUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import org.json.JSONException;

public class EmmAppUninstallAdapter extends BaseAdapter {

    private LayoutInflater mInflater;
    private List<EmmAppListElement> mItems;
    private PackageManager mPm;

    /**
     * Receives the load-complete and dirty-state events; while it is null both events are dropped.
     */
    private AppAdapterOnEventListener mListener;

    /**
     * Last dirty value sent to the listener, so an event fires only when the value changes.
     */
    private boolean mDirtyState;
    /**
     * Set only at the moment a load finishes with a listener attached; if no listener is set by
     * then it stays false.
     */
    private boolean mLoadComplete;
    
    private MainLockActivity mContext;

    private PlayStoreImageLoader playStoreImageLoader;
    
    /**
     * Maps each row icon view to the element last attached to it, so a recycled view can be taken
     * back from its old element. Weak keys let views that are no longer referenced drop out of the
     * map.
     */
    WeakHashMap<ImageView, EmmAppListElement> iconViewMap = new WeakHashMap<>();
    
    private final PrefUtils prefUtils;

    /**
     * Used as a set keyed by element equality; mSelectedPackages holds the package names of the
     * same elements, and toggle changes both together.
     */
    private HashMap<EmmAppListElement, EmmAppListElement> mSelectedElements = new HashMap<>();
    private HashSet<String> mSelectedPackages = new HashSet<>();
    
    /**
     * Releases the icon loader created in the constructor.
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

    public EmmAppUninstallAdapter(MainLockActivity context, PrefUtils prefUtils) {
        mContext = context;
        this.prefUtils = prefUtils;
        mInflater = (LayoutInflater) context.getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);
        mPm = context.getPackageManager();
        mItems = new ArrayList<EmmAppListElement>();

        Resources res = mContext.getResources();
        Drawable tDr = ResourcesCompat.getDrawable(res, android.R.drawable.sym_def_app_icon, null);
        playStoreImageLoader = new PlayStoreImageLoader(mContext, prefUtils, tDr);
        // Loading starts at once on a background task. Rows appear when the loaded list is posted
        // to the UI thread with the change notification.
        new LoaderClass(context).execute();
    }

    private final MyApplication getMyApplication() {
        return (MyApplication)mContext.getApplication();
    }

    /////////////
    // Loading //
    /////////////

    public void loadAppsIntoList(MainLockActivity act) {
        // Runs on the loader's background thread; the adapter's list is only swapped later, on the
        // UI thread.
        loadRemoteAppsIntoList(act);
    }

    /**
     * Builds the list from the keys of the approved-apps preference instead of the recorded apps,
     * with no exclusions. The list is replaced on the calling thread, and sort posts the change
     * notification.
     */
    public void loadEmmApprovedIntoList(Context ctx) {
        Map<String, ?> prefStr = prefUtils.getEmmApprovedAppsPref().getAll();

        ArrayList<EmmAppListElement> newItems = new ArrayList<EmmAppListElement>();
        
        PackageManager pm = mContext.getPackageManager();
        ApplicationItemInfo pii;

        for (String packageName : prefStr.keySet()) {
            try {
                pii = prefUtils.getRemoteApplicationItemInfo(packageName);
            } catch (JSONException e) {
                e.printStackTrace();
                // A record that fails to parse is skipped and the rest still load.
                continue;
            }
            EmmAppListElement item = new EmmAppListElement(pii.loadLabel(pm), pii, 
                    Long.valueOf(0), ctx);
            item.updateExtraInformation(prefUtils, null);
            // contains compares by equals, so an element equal to one already added is dropped;
            // the check scans the whole list for each item.
            if (!newItems.contains(item))
                newItems.add(item);
        }
        mItems = newItems;
        sort();
        if (mListener != null) {
            mLoadComplete = true;
            mListener.onLoadComplete();
        }
    }

    /**
     * Runs loadAppsIntoList once off the UI thread. onPostExecute is left empty because the result
     * reaches the UI through runOnUiThread inside the load.
     */
    private class LoaderClass extends AsyncTask<Void, Void, Void> {
        MainLockActivity context;

        LoaderClass(MainLockActivity context) {
            super();
            this.context = context;
        }
        
		@Override
		protected Void doInBackground(Void... params) {
              loadAppsIntoList(context);
			return null;
		}
        
		@Override
		protected void onPostExecute(Void result) {
		}
    }
    
    /**
     * Sorts on the calling thread. The change notification is always posted to the UI thread.
     */
    public void sort() {
        Collections.sort(mItems);

        mContext.runOnUiThread(
            new Runnable() {
                public void run() {
                    notifyDataSetChanged();
                }
        });
    }

    @Override
    public int getCount() {
        return mItems.size();
    }

    @Override
    public Object getItem(int position) {
        return mItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public int getViewTypeCount() {
        // Must match the two values returned by getItemViewType. The list then only hands back a
        // recycled view of the same kind, so each create method can reuse convertView without
        // checking its layout.
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        return mItems.get(position).isApp() ? 0 : 1;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return mItems.get(position).isApp() ?
            createAppViewFromResource(position, convertView, parent) :
            createSeparatorViewFromResource(position, convertView, parent);
    }

    private View createSeparatorViewFromResource(int position, View convertView, ViewGroup parent) {
        EmmAppListElement item = mItems.get(position);

        // A recycled view is reused as it is; only the title text is rewritten.
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.applist_item_category, parent, false);
        }

        TextView itemName = (TextView) convertView.findViewById(R.id.app_list_Name);
        itemName.setText(item.title);
        return convertView;
    }

    /**
     * Create a new view for a list item.
     */
    private View createAppViewFromResource(int position, View convertView, ViewGroup parent) {
        EmmAppListElement item = mItems.get(position);

        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.applist_item_app, parent, false);
        }
        item.title = null;
        item.getLabel(mPm);
        // Given the row view here, whereas the loading code passes null because no view exists
        // yet.
        item.updateExtraInformation(prefUtils, convertView);
        
        ImageView iv = (ImageView)convertView.findViewById(R.id.listIcon);
        EmmAppListElement prevItem = iconViewMap.get(iv);
        
        // A recycled ImageView may still be attached to another element. That element is detached
        // before the new one is attached and recorded, so the map and the attached element agree.
        if (prevItem != null && prevItem != item) {
        	prevItem.deatchIconView();
        }
        item.attachIconView(mPm, iv, playStoreImageLoader);
        iconViewMap.put(iv, item);
        return convertView;
    }

    /**
     * Reads every recorded package and drops the excluded ones and those whose info fails to
     * parse. It builds elements with their extra information filled in, all on the caller's
     * thread; only the final swap is posted to the UI thread.
     */
    public void loadRemoteAppsIntoList(Context context) {
        Set<String> notAllowedApps = new HashSet<>();
    	// The set drops elements that are equal by their equals method. The order lost here is
    	// restored by the sort below.
    	Set<EmmAppListElement> result = new HashSet<EmmAppListElement>();
    	
        PackageManager pm = mContext.getPackageManager();
        ApplicationItemInfo pii;

        Set<String> recordedApps = prefUtils.getAllRecordedApps();

        addImportantAndSystemApps(notAllowedApps, mContext);

        for (String packageName : recordedApps) {
    	        try {
    	    		// Skips an empty name, a name starting with '.' such as ".hidden", and any
    	    		// package in the excluded set.
    	    		if (!"".equals(packageName) && 
    	    				!(packageName.length() > 0 && packageName.charAt(0) == '.') 
    	    				&& !notAllowedApps.contains(packageName)){
	                    pii = prefUtils.getRemoteApplicationItemInfo(packageName);
		    	        EmmAppListElement item2 = new EmmAppListElement(pii.loadLabel(pm), pii, 
		    	                Long.valueOf(1), context);
		                item2.updateExtraInformation(prefUtils, null);
		    	        result.add(item2);
    	    		}
    	        } catch (JSONException e) {
                    e.printStackTrace();
                    continue;
                }
        }

    	// The sorted list is a new object, so the list the adapter is showing is not touched until
    	// the UI-thread swap below.
    	final List<EmmAppListElement> sorted = new ArrayList<>(result);
        Collections.sort(sorted);

        mContext.runOnUiThread(
            new Runnable() {
                public void run() {
                    mItems = sorted;
                    notifyDataSetChanged();
                    // The one place in this load path where isLoadComplete becomes true, and only
                    // when a listener is attached.
                    if (mListener != null) {
                        mLoadComplete = true;
                        mListener.onLoadComplete();
                    }
                }
        });
    }

    /**
     * Adds to dest the installed packages that must not be offered: the system UI, known installer
     * ids, the important apps and the first installed phone candidate. Only packages returned by
     * getInstalledApplications are added, so a listed package that is not installed is left out. A
     * name that is in more than one of these lists is added once per list it matches.
     */
    public static void addImportantAndSystemApps(Collection<String> dest, Context context) {
        List<String> importantApps = Constants.IMPORTANT_APPS;

        PackageManager pm = context.getPackageManager();
        List<String> phoneApps = new ArrayList<>();
        for (String possiblePhonePackage : Constants.PHONE_CNDIDATES_PCKG) {
            try {
                // getPackageInfo throws NameNotFoundException for a missing package, so reaching
                // the add means the candidate is installed; the break keeps only the first one in
                // list order.
                pm.getPackageInfo(possiblePhonePackage, 0);
                phoneApps.add(possiblePhonePackage);
                break;
            } catch (PackageManager.NameNotFoundException e) {
                // Ignore
            }
        }

        List<ApplicationInfo> list = pm.getInstalledApplications(0);
        for (ApplicationInfo ai : list) {
            if ("com.android.systemui".equals(ai.packageName)) {
                dest.add(ai.packageName);
            } else if (Constants.INSTALLER_APP_IDS.contains(ai.packageName)) {
                dest.add(ai.packageName);
            }
            if (importantApps.contains(ai.packageName)) {
                dest.add(ai.packageName);
            }
            if (phoneApps.contains(ai.packageName)) {
                dest.add(ai.packageName);
            }
        }
    }

    /**
     * Fires the listener only on a real change, so further toggles that keep some selection send
     * no event.
     */
    public void notifyDirtyStateChanged(boolean dirty) {
        if (mDirtyState != dirty) {
            mDirtyState = dirty;
            if (mListener != null) {
                mListener.onDirtyStateChanged(dirty);
            }
        }
    }

    /**
     * Either select or unselect an item.
     */
    public void toggle(EmmAppListElement element, View v) {
    	// Separator rows cannot be selected.
    	if (!element.isApp()) {
    		return;
    	}

    	// The element's delete flag mirrors its membership in both selection collections.
    	if (mSelectedElements.containsKey(element)) {
    		element.setDelete(false);
    		mSelectedElements.remove(element);
    		mSelectedPackages.remove(element.getPackageName());
    	} else {
    		element.setDelete(true);
    		mSelectedElements.put(element, element);
    		mSelectedPackages.add(element.getPackageName());
    	}
		element.updateExtraInformation(prefUtils, v);
        // Dirty means at least one app is selected. For example, selecting one app and then
        // deselecting it sends true and then false.
        notifyDirtyStateChanged(mSelectedElements.size() != 0);
    }

    /**
     * Returns the live map, not a copy, so changes made by the caller change the adapter's
     * selection.
     */
    public HashMap<EmmAppListElement, EmmAppListElement> getSelectedElements() {
    	return mSelectedElements;
    }

    public HashSet<String> getSelectedPackages() {
    	return mSelectedPackages;
    }
}
