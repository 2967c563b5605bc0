/*
 * Backs a selectable list of apps that may be self-installed, built from three preference sources:
 * approved packages, self-install approved packages and recorded extra apps. The constructor
 * schedules a first load that builds rows from stored data and then asks Utils for a fresh list.
 * When that request completes, the rows are reloaded unless the user has already changed the
 * selection. Selection is kept in step in three places: each element's own flag, mSelectedElements
 * and mSelectedPackages, which callers read as the result. getView draws app rows with icons from
 * a shared PlayStoreImageLoader, which onDestroy releases.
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

import com.evdevel.apctools.Constants;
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
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import org.json.JSONException;

public class EmmAppForSelfInstallAdapter extends BaseAdapter {

    private PackageManager mPm;
    private LayoutInflater mInflater;
    private List<EmmAppListElement> mItems;
    private MainLockActivity mContext;
    private AppAdapterOnEventListener mListener;
    private boolean mLoadComplete;
    private boolean mDirtyState;
    /**
     * Maps each recycled icon view to the element currently drawing into it, so a reused row can
     * detach the previous element first; weak keys let views that are gone drop out.
     */
    WeakHashMap<ImageView, EmmAppListElement> iconViewMap = new WeakHashMap<>();

    /**
     * Used as a set of selected rows: key and value are the same element, and lookups go through
     * the element's equals and hashCode.
     */
    private HashMap<EmmAppListElement, EmmAppListElement> mSelectedElements = new HashMap<>();
    /**
     * Package names of the selected rows, kept in step with mSelectedElements by every method here
     * that changes selection; getSelectedPackages hands out this live set itself.
     */
    private HashSet<String> mSelectedPackages = new HashSet<>();
    /**
     * Set by toggle, selectAll and clearAll and cleared only by resetSelection; while true, a
     * finished server request leaves the list and the selection untouched.
     */
    boolean mHasSelectionChanges = false;
    private final PrefUtils prefUtils;
    private PlayStoreImageLoader playStoreImageLoader;

    public EmmAppForSelfInstallAdapter(MainLockActivity context, PrefUtils prefUtils) {

        mContext = context;
        this.prefUtils = prefUtils;
        mInflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        mPm = mContext.getPackageManager();

        mItems = new ArrayList<>();

        // The platform's generic app icon, passed to the image loader as its default drawable.
        Drawable defaultIcon = ResourcesCompat.getDrawable(mContext.getResources(), android.R.drawable.sym_def_app_icon, null);
        playStoreImageLoader = new PlayStoreImageLoader(context, prefUtils, defaultIcon);

        // The first load runs in onPostExecute, on the UI thread, so the list and the selection
        // collections are only touched from the UI thread.
        class LoaderClass extends AsyncTask<Void, Void, Void> {
            MainLockActivity context;

            LoaderClass(MainLockActivity context) {

                this.context = context;
            }

            @Override
            protected Void doInBackground(Void... params) {
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                loadAppsIntoList(context);
            }
        }

        LoaderClass loaderClass = new LoaderClass(context);
        // Returns at once, and the load happens when the empty background step posts back, so
        // until then mItems is the empty list above and getCount reports 0.
        loaderClass.execute();
    }

    public HashSet<String> getSelectedPackages() {
        return mSelectedPackages;
    }

    /**
     * Marks every current row selected. Putting an element that is already present only replaces
     * it, and adding a name twice does nothing, so rows already selected are unaffected. Only a
     * data-set change is reported here, not dirty state.
     */
    public void selectAll() {
        for(EmmAppListElement e : mItems) {
            e.setSelected(true);
            mSelectedElements.put(e, e);
            mSelectedPackages.add(e.getPackageName());
        }
        mHasSelectionChanges = true;
        notifyDataSetChanged();
    }

    /**
     * Unselects every current row; removing entries that are absent does nothing. Selected
     * elements that are no longer in mItems stay in the selection collections.
     */
    public void clearAll() {
        for(EmmAppListElement e: mItems) {
            e.setSelected(false);
            mSelectedElements.remove(e);
            mSelectedPackages.remove(e.getPackageName());
        }
        mHasSelectionChanges = true;
        notifyDataSetChanged();
    }

    public void onDestroy() {
        playStoreImageLoader.destroy();
    }

    /**
     * True only after a load that finished while a listener was registered, since the flag is set
     * inside the listener check.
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
     * Builds rows from what is already stored, then starts the server request whose completion may
     * rebuild them.
     */
    public void loadAppsIntoList(MainLockActivity context) {
        loadEmmApprovedIntoList(context, null);
        updateContent(context, false);
    }

    /**
     * With optimize set, the approved keys stored before the request are copied as a snapshot for
     * the reload in onComplete to compare against; with a null context nothing is requested.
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

        // Get the policy name from preference
        String policyName = prefUtils.getString(R.string.pref_key_emm_policy_name);

        // Requests the self-install approved list for the policy name read from preferences.
        Utils.requestEmmSelfInstallApprovedAppsList(context, getMyApplication(), policyName, new ResponseProgressListener() {
            @Override
            public void onComplete() {
                super.onComplete();
                // Any selection change by the user blocks the reload, so the user's picks are not
                // replaced by a fresh list.
                if (mHasSelectionChanges) {
                    return;
                }
                // The selection is emptied before the reload because loading only adds
                // self-installed packages; without this clear, packages dropped from the new list
                // would stay selected.
                mSelectedElements.clear();
                mSelectedPackages.clear();
                // Reload the list with the approved apps
                loadEmmApprovedIntoList(context, oldItems);
            }
        });
    }

    /**
     * Removed from the recorded extra apps before they join the list; packages from the approved
     * preferences are not checked against it.
     */
    public static final String[] FILTERED_APP_IDS = {
            "com.android.contacts",
            "com.google.android.googlequicksearchbox",
            "com.android.systemui",
            "com.android.documentsui",
            "com.google.android.apps.work.clouddpc", // EMM App
            "com.android.vending",
            "com.android.settings",
            "com.android.dialer"
    };

    /**
     * Rebuilds mItems from preferences. The recorded extra apps are appended to both the approved
     * keys and the self-install keys, so every extra app that passes the filters gets a row and
     * starts selected. When optimizer is given, it is the earlier approved snapshot and is used up
     * during the walk: each package found in it is removed, until the first package not in it is
     * met. Example: earlier [a, b] and now [a, b] leaves it empty with no addition, so the account
     * dialog is shown; now [a, b, c] or [a] shows nothing.
     */
    public void loadEmmApprovedIntoList(Context context, ArrayList<String> optimizer) {

        // Get list of packages
        SharedPreferences emmAppPrefs = prefUtils.getEmmApprovedAppsPref();
        SharedPreferences emmSelfInstalAppPrefs = prefUtils.getEmmSelfInstallApprovedAppsPref();
        Set<String> installedExtraApps = prefUtils.getAllRecordedApps();

        // Packages to filter from the list of Extra installed apps
        String[] filter = FILTERED_APP_IDS;
        for(String p: filter) {
            installedExtraApps.remove(p);
        }

        ArrayList<EmmAppListElement> items = new ArrayList<>();

        ArrayList<String> approvedPackages = new ArrayList<>();
        approvedPackages.addAll(emmAppPrefs.getAll().keySet());

        ArrayList<String> selfInstalledPackages = new ArrayList<>();
        selfInstalledPackages.addAll(emmSelfInstalAppPrefs.getAll().keySet());

        for(String p: installedExtraApps) {
            // Empty names, names beginning with .g and packages listed in
            // Constants.INSTALLER_APP_IDS are skipped.
            if(p.length() == 0) continue;
            if(p.startsWith(".g")) continue;
            if(Constants.INSTALLER_APP_IDS.indexOf(p) != -1) {
                continue;
            }
            // A package that is both approved and recorded appears twice here, and the contains
            // check below keeps a single row for it. Extra apps that are not also approved are
            // missing from the optimizer snapshot, so when optimizing, any of them counts as an
            // addition.
            approvedPackages.add(p);  // Adding to approved packages list;
            selfInstalledPackages.add(p);  // Adding to self installed packages list;
        }

        PackageManager pm = mContext.getPackageManager();

        String myPackageName = context.getPackageName();
        boolean gotAddition = false;

        for (String packageName : approvedPackages) {
            // Create valid ApplicationItemInfo from PackageName
            // Add Element to items

            if(myPackageName.equals(packageName)) {
                if(optimizer != null) {
                    optimizer.remove(packageName);
                }
                continue;
            }

            // After the first addition the snapshot is no longer trimmed, because the dialog is
            // already ruled out.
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
            // Rows are built from stored remote data, not from the installed packages; a package
            // whose stored JSON fails to parse is skipped and gets no row.
            try {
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

            // With a null view the element's override returns at once, so this leaves the row
            // display alone.
            emmAppListElement.updateExtraInformation(prefUtils, null);

            // Preselection writes straight into the shared collections, which resetSelection and
            // onComplete empty before they call this.
            if (selfInstalledPackages.contains(packageName)) {
                mSelectedPackages.add(packageName);
                emmAppListElement.setSelected(true);
                mSelectedElements.put(emmAppListElement, emmAppListElement);
            }

            // Duplicates are judged by the element's equals, and the first occurrence is kept.
            if (!items.contains(emmAppListElement)) {
                items.add(emmAppListElement);
            }
        }

        // mItems is replaced in one assignment on the calling thread, before sort tells the view.
        mItems = items;

        sort();

        // Notify that the list is loaded.
        if (mListener != null) {
            mLoadComplete = true;
            mListener.onLoadComplete();
        }

        // The account dialog is shown only when optimizing and the new list matched the snapshot:
        // no package outside it was found and none of it is left over.
        if(optimizer != null) {
            if(!gotAddition && optimizer.size() == 0) {
                Dialogs.showEmmGoogleAccountDialog(mContext, "");
            }
        }
    }

    public void sort() {
        // Sorting runs on the calling thread. Adapter change notifications must come from the
        // UI thread.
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
        // Separators are type 1 and apps type 0. With getViewTypeCount at 2, each create method
        // only receives a convertView from a row of its own layout.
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

        // Separator rows show only the element's title.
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
        // Redraws the name, check icon and delete icon from the element's current flags onto a
        // view that may be recycled.
        entry.updateExtraInformation(prefUtils, view);

        ImageView iconView = (ImageView) view.findViewById(R.id.listIcon);

        // Recycle any icon views coming from the same view
        EmmAppListElement existingElement = iconViewMap.get(iconView);

        // A recycled row's ImageView may still belong to another element; detaching that element
        // first keeps it from drawing into the row that now shows entry.
        if (existingElement != null && existingElement != entry) {
            existingElement.deatchIconView();
        }

        entry.attachIconView(mPm, iconView, playStoreImageLoader);
        iconViewMap.put(iconView, entry);

        return view;
    }

    /**
     * Reports only changes, so repeated calls with the same value fire the listener once. Example:
     * selecting a first app moves the count from 0 to 1 and fires true; selecting a second moves
     * it to 2 and fires nothing.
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
     * Empties the selection collections and reloads from preferences. Elements from the new
     * load that are self-installed are added to them.
     */
    public void resetSelection() {
        // Clearing the flag lets the next completed request reload the list again.
        mHasSelectionChanges = false;
        mSelectedElements.clear();
        mSelectedPackages.clear();
        loadEmmApprovedIntoList(mContext, null);
    }

    /**
     * Flips one app row between selected and unselected in all three places, then redraws that row
     * through view instead of refreshing the whole list. Separator rows are ignored. The changes
     * flag is set even when the toggle brings the row back to its loaded state.
     */
    public void toggle(EmmAppListElement item, View view) {
        if (!item.isApp()) {
            return;
        }

        // Check if the emmAppListElement is already present in mSelectedElements
        // If present -> mark item as not selected, remove the emmAppListElement, mark dirty changed
        // If not present -> mark item as selected, add the emmAppListElement, mark dirty changed

        mHasSelectionChanges = true;

        if (mSelectedElements.containsKey(item)) {
            item.setSelected(false);
            mSelectedElements.remove(item);
            // Cache the selected Package name
            mSelectedPackages.remove(item.getPackageName());
        } else {
            item.setSelected(true);
            mSelectedElements.put(item, item);
            // Cache the selected Package name
            mSelectedPackages.add(item.getPackageName());
        }

        item.updateExtraInformation(prefUtils, view);
        // Dirty means at least one element is selected, not that the selection differs from what
        // was loaded. A load can preselect rows here without reporting dirty state.
        notifyDirtyStateChanged(mSelectedElements.size() != 0);
    }

    public HashMap<EmmAppListElement, EmmAppListElement> getSelectedElements() {
        return mSelectedElements;
    }

    public boolean hasSelectionChanges() {
        return mHasSelectionChanges;
    }
}
