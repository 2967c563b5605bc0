/*
 * Backs a selectable list of approved apps, read from the approved-app preferences. The
 * constructor runs a first load off the UI thread that builds rows from stored data and then
 * requests a fresh approved list. When that request completes the rows are reloaded, unless
 * something is already selected. Each load builds and sorts a new list, then swaps it into mItems
 * and notifies on the UI thread. Selection is kept in each element's flag and in
 * mSelectedElements, and getView draws rows with icons from a shared PlayStoreImageLoader, which
 * onDestroy releases.
 */
package com.evdevel.apctools.locker.appselect;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;

import com.evdevel.apctools.MyApplication;
import com.evdevel.apctools.R;
import com.evdevel.apctools.Utils;
import com.evdevel.apctools.gcm.ResponseProgressListener;
import com.evdevel.apctools.locker.ui.Dialogs;
import com.evdevel.apctools.locker.ui.MainLockActivity;
import com.evdevel.apctools.locker.ui.PlayStoreImageLoader;
import com.evdevel.apctools.locker.util.PrefUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import org.json.JSONException;

public class EmmAppInstallAdapter extends BaseAdapter {

    private PackageManager mPm;
    private LayoutInflater mInflater;
    private List<EmmAppListElement> mItems;
    private MainLockActivity mContext;
    private AppAdapterOnEventListener mListener;
    private boolean mLoadComplete;
    private boolean mDirtyState;
    /**
     * Tracks which element last drew into each recycled icon view, so that element can be detached
     * first; weak keys let discarded views drop out.
     */
    WeakHashMap<ImageView, EmmAppListElement> iconViewMap = new WeakHashMap<>();

    /**
     * Used as a set of selected rows, with each element as both key and value; membership follows
     * the element's equals and hashCode.
     */
    private HashMap<EmmAppListElement, EmmAppListElement> mSelectedElements = new HashMap<>();
    private final PrefUtils prefUtils;
    private PlayStoreImageLoader playStoreImageLoader;

    public EmmAppInstallAdapter(MainLockActivity context, PrefUtils prefUtils) {

        mContext = context;
        this.prefUtils = prefUtils;
        mInflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        mPm = mContext.getPackageManager();

        mItems = new ArrayList<>();

        Drawable defaultIcon = ResourcesCompat.getDrawable(mContext.getResources(), android.R.drawable.sym_def_app_icon, null);
        playStoreImageLoader = new PlayStoreImageLoader(context, prefUtils, defaultIcon);

        // The first load runs off the UI thread. That is why the loaded list is handed to the UI
        // thread with the change notification.
        class LoaderClass extends AsyncTask<Void, Void, Void> {
            MainLockActivity context;

            LoaderClass(MainLockActivity context) {

                this.context = context;
            }

            @Override
            protected Void doInBackground(Void... params) {
                // Both the stored-data load and the server request are started from this
                // background thread.
                loadAppsIntoList(context);
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {}
        }

        LoaderClass loaderClass = new LoaderClass(context);
        // mItems stays the empty list above until the first load's runnable runs on the UI thread.
        loaderClass.execute();
    }

    public void onDestroy() {
        playStoreImageLoader.destroy();
    }

    /**
     * Set on the loading thread once a load has queued its list, which can be before the UI thread
     * has swapped that list in.
     */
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
     * Builds rows from stored data, then starts the request whose completion may rebuild them.
     */
    public void loadAppsIntoList(MainLockActivity context) {
        loadEmmApprovedIntoList(context, null);
        updateContent(context, false);
    }

    /**
     * With optimize set, the approved keys stored before the request become the snapshot the
     * reload compares against; a null context requests nothing.
     */
    public void updateContent(final MainLockActivity context, boolean optimize) {

        if (context == null) {
            return;
        }

        ArrayList<String> oldItems;
        if(optimize) {
            Map<String, ?> approvedPackages = prefUtils.getEmmApprovedAppsPref().getAll();
            oldItems = new ArrayList<>();
            oldItems.addAll(approvedPackages.keySet());
        } else {
            oldItems = null;
        }

        String policyName = null;

        Utils.requestEmmApprovedAppsList(context, getMyApplication(), policyName, new ResponseProgressListener() {
            @Override
            public void onComplete() {
                super.onComplete();
                // A non-empty selection blocks the reload, so a rebuilt list cannot drop rows the
                // user has picked. Once toggling empties the selection again, later completions
                // reload as normal.
                if (mSelectedElements.size() != 0) {
                    return;
                }
                // Reload the list with the approved apps
                loadEmmApprovedIntoList(context, oldItems);
            }
        });
    }

    /**
     * Builds rows for each approved package except this app, skipping packages whose stored JSON
     * fails to parse and rows equal to one already added. When optimizer is given, each package
     * found in it is removed until the first package missing from it is met. If no package is
     * missing and optimizer ends empty, the lists matched and the account dialog is shown.
     * Example: snapshot [a, b] with approved [b, a] empties it; approved [a] leaves [b] and shows
     * nothing.
     */
    public void loadEmmApprovedIntoList(Context context, ArrayList<String> optimizer) {

        // Get list of packages
        SharedPreferences emmAppPrefs = prefUtils.getEmmApprovedAppsPref();
        Map<String, ?> approvedPackages = emmAppPrefs.getAll();

        ArrayList<EmmAppListElement> items = new ArrayList<>();

        PackageManager pm = mContext.getPackageManager();

        String myPackageName = context.getPackageName();
        boolean gotAddition = false;

        // The walk follows the preference map's key order; the row order comes from the sort
        // below.
        for (String packageName : approvedPackages.keySet()) {
            // Add Element to items

            if(myPackageName.equals(packageName)) {
                // Struck from the snapshot even though it gets no row, so it cannot block the
                // dialog.
                if(optimizer != null) {
                    optimizer.remove(packageName);
                }
                continue;
            }

            if(optimizer != null) {
                if(!gotAddition) {
                    if(optimizer.indexOf(packageName) == -1) {
                        gotAddition = true;
                    } else {
                        optimizer.remove(packageName);
                    }
                }
            }

            ApplicationItemInfo applicationItemInfo;
            try {
                // Rows come from stored remote data for each package, not from the list of
                // installed packages.
                applicationItemInfo = prefUtils.getRemoteApplicationItemInfo(packageName);
            } catch (JSONException e) {
                e.printStackTrace();
                continue;
            }

            EmmAppListElement emmAppListElement = new EmmAppListElement(
                    applicationItemInfo.loadLabel(pm),
                    applicationItemInfo,
                    0,
                    context);

            emmAppListElement.updateExtraInformation(prefUtils, null);

            if (!items.contains(emmAppListElement)) {
                items.add(emmAppListElement);
            }
        }

        // The local list is sorted before it is handed over, so the view never sees mItems
        // half-built or unsorted.
        Collections.sort(items);
        mContext.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                // The swap happens on the UI thread together with the notification, so getCount
                // and getView always read the list the view was last told about.
                mItems = items;
                notifyDataSetChanged();
            }
        });

        // Notify that the list is loaded.
        mLoadComplete = true;
        if (mListener != null) {
            mListener.onLoadComplete();
        }

        if(optimizer != null) {
            if(!gotAddition && optimizer.size() == 0) {
                Dialogs.showEmmGoogleAccountDialog(mContext, "");
            }
        }
    }

    public void sort() {
        // Sorting runs on the calling thread. Adapter change
        // notifications must come from the UI thread.
        Collections.sort(mItems);
        mContext.runOnUiThread(new Runnable() {

            @Override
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
    public int getItemViewType(int position) {
        // Separators are type 1 and apps type 0, matching the two view types, so each create
        // method only receives convertViews of its own layout.
        return !mItems.get(position).isApp() ? 1 : 0;
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        EmmAppListElement entry = mItems.get(position);
        View view;

        if (entry.isApp()) {
            view = createAppViewFromResource(position, convertView, parent);
        } else {
            view = createSeparatorViewFromResource(position, convertView, parent);
        }

        return view;
    }

    private View createSeparatorViewFromResource(int position, View convertView, ViewGroup parent) {
        EmmAppListElement entry = mItems.get(position);
        View view;

        if (convertView == null) {
            view = mInflater.inflate(R.layout.applist_item_category, parent, false);
        } else {
            view = convertView;
        }

        TextView appNameView = (TextView) view.findViewById(R.id.app_list_Name);
        appNameView.setText(entry.title);

        return view;
    }

    private View createAppViewFromResource(int position, View convertView, ViewGroup parent) {
        EmmAppListElement entry = mItems.get(position);
        View view;

        if (convertView == null) {
            view = mInflater.inflate(R.layout.applist_item_app, parent, false);
        } else {
            view = convertView;
        }

        entry.title = null; // Trick for making sure that displayed name is a updated
        entry.getLabel(mPm);
        entry.updateExtraInformation(prefUtils, view);

        ImageView iconView = (ImageView) view.findViewById(R.id.listIcon);

        // Recycle any icon views coming from the same view
        EmmAppListElement existingElement = iconViewMap.get(iconView);

        // A reused row's ImageView may still be held by another element; detaching that element
        // first keeps it from drawing into the row now showing entry.
        if (existingElement != null && existingElement != entry) {
            existingElement.deatchIconView();
        }

        entry.attachIconView(mPm, iconView, playStoreImageLoader);
        iconViewMap.put(iconView, entry);

        return view;
    }

    /**
     * Fires the listener only when the value changes, for example on the first selection (0 to 1)
     * and when the last one is cleared (1 to 0).
     */
    public void notifyDirtyStateChanged(boolean dirtyState) {
        if (mDirtyState != dirtyState) {
            mDirtyState = dirtyState;
            if (mListener != null) {
                mListener.onDirtyStateChanged(dirtyState);
            }
        }
    }

    /**
     * Flips one app row's selection in the element and in mSelectedElements, then redraws that row
     * through view instead of refreshing the whole list; separators are ignored.
     */
    public void toggle(EmmAppListElement item, View view) {
        if (!item.isApp()) {
            return;
        }

        // Check if the emmAppListElement is already present in mSelectedElements
        // If present -> mark item as not selected, remove the emmAppListElement, mark dirty changed
        // If not present -> mark item as selected, add the emmAppListElement, mark dirty changed

        if (mSelectedElements.containsKey(item)) {
            item.setSelected(false);
            mSelectedElements.remove(item);
        } else {
            item.setSelected(true);
            mSelectedElements.put(item, item);
        }

        item.updateExtraInformation(prefUtils, view);
        // Dirty here means something is selected, which is the same test that holds back reloads
        // in onComplete.
        notifyDirtyStateChanged(mSelectedElements.size() != 0);
    }

    public HashMap<EmmAppListElement,EmmAppListElement> getSelectedElements() {
        return mSelectedElements;
    }
}
