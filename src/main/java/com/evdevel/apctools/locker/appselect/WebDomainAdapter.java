/*
 * Backs the websites list: it builds rows for recorded and recently visited domains plus group
 * headers on a background task, swaps the finished list in on the UI thread, then sorts it and
 * reports load completion. Rows come in two view types, domain rows and separator or group
 * headers; headers carry popup menus and buttons that add sites, rename or delete groups, or open
 * a new-group dialog, and each such change calls runLoader() again. Lock choices are buffered in a
 * preferences editor by setLocked() and only written when save() runs. toggle() and sort() keep a
 * dirty flag that tells the listener whether the shown order differs from the sorted order.
 */
package com.evdevel.apctools.locker.appselect;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.PopupMenu;
import androidx.fragment.app.Fragment;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.evdevel.apctools.R;
import com.evdevel.apctools.Utils;
import com.evdevel.apctools.locker.lock.AppLockService;
import com.evdevel.apctools.locker.ui.Dialogs;
import com.evdevel.apctools.locker.ui.MainLockActivity;
import com.evdevel.apctools.locker.ui.PlayStoreImageLoader;
import com.evdevel.apctools.locker.ui.WebFragmentDialogs;
import com.evdevel.apctools.locker.ui.WebsitesFragment;
import com.evdevel.apctools.locker.util.DomainCollectorPrefUtils;
import com.evdevel.apctools.locker.util.PrefUtils;
import com.evdevel.apctools.locker.util.StatsCollector;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.TimeUnit;

public class WebDomainAdapter extends BaseAdapter {
    /**
     * Lock object guarding the check-and-set of lastLoaderRun in runLoader(), so two callers
     * cannot both start a load inside the same window.
     */
    private Object loaderClassSync=new Object();
    /**
     * Start time of the running load in milliseconds; onPostExecute resets it to 0, so the 15
     * second throttle only applies while an earlier load has not finished.
     */
    private long lastLoaderRun=0;
    private LayoutInflater mInflater;
    /**
     * Replaced as a whole on the UI thread when a load ends, so code holding the old reference
     * from getAllItems() keeps the previous list.
     */
    private List<DomainListElement> mItems;
    private MainLockActivity mContext;
    /**
     * True when the shown order differs from the order Collections.sort would give; changes are
     * reported through notifyDirtyStateChanged().
     */
    private boolean mDirtyState;
    /**
     * Editor on the policy preferences; setLocked() writes into it and the values only persist
     * when save() applies it.
     */
    private SharedPreferences.Editor mEditor;
    private AppAdapterOnEventListener mListener;
    private boolean mLoadComplete;
    private ArrayList<DomainListElement> mUndoItems;
    private PlayStoreImageLoader playStoreImageLoader;
    /**
     * Maps each recycled icon view to the element last bound to it; weak keys let views that are
     * dropped be collected without manual cleanup.
     */
    WeakHashMap<ImageView, DomainListElement> iconViewMap=new WeakHashMap<>();
    private final DomainCollectorPrefUtils prefUtils;
    private Fragment mParentFragment;

    /**
     * Starts the first load right away, so getCount() is 0 until the background task finishes and
     * the list arrives.
     */
    public WebDomainAdapter(MainLockActivity context, Fragment f, DomainCollectorPrefUtils prefUtils) {
        mContext = context;
        this.mParentFragment=f;
        this.prefUtils = prefUtils;
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.mItems = new ArrayList<>();
        this.mEditor = this.prefUtils.getAppsLockForPolicy().edit();

        runLoader();
    }

    /**
     * Force reload of apps data into list
     */
    public void runLoader() {
        // Example: a call 5 s after a load started that has not finished returns early; once
        // onPostExecute has reset lastLoaderRun to 0, the next call always starts a new
        // LoaderClass.
        synchronized (loaderClassSync) {
            if (System.currentTimeMillis() - lastLoaderRun < TimeUnit.SECONDS.toMillis(15)) {
            /* Should not spam apps loader too often */
                return;
            }
            lastLoaderRun = System.currentTimeMillis();

            new LoaderClass(mContext).execute();
        }
    }

    /**
     * Posts the base notification to the UI thread so background code, such as the loader, can
     * call it; runOnUiThread runs it at once when already on that thread.
     */
    @Override
    public void notifyDataSetChanged() {
        System.out.println("web notifyDataSetChanged");
        mContext.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                WebDomainAdapter.super.notifyDataSetChanged();

            }
        });

    }

    public void onDestroy() {
    }

    public long getItemId(int position) {
        return 0;
    }

    public boolean isLoadComplete() {
        return mLoadComplete;
    }

    public void setOnEventListener(AppAdapterOnEventListener l) {
        this.mListener = l;
    }

    public void loadLocalIntoList(Context context) {


    }

    public void loadAppsIntoList(Context context) {
            loadRemoteAppsIntoList(context);

    }

    public static void addImportantAndSystemApps(Collection<DomainListElement> els, Context context, Set<String> launchables, DomainCollectorPrefUtils prefUtils) {


    }

    /**
     * For each group it adds a header and one row per stored site key, then gives each domain row
     * the id and name of the first group storing it. Afterwards custom group headers, and the
     * whitelist and blacklist headers matched by their titles, get hasChildren set from whether
     * any site belongs to them.
     */
    private void applyGroups(Set<DomainListElement> els) {
        Map<DomainCollectorPrefUtils.GroupContainer, SharedPreferences> allGroups = prefUtils.getAllGroups();
        for (DomainCollectorPrefUtils.GroupContainer gc : allGroups.keySet()) {
            els.add(new DomainListElement(gc, mContext));
            SharedPreferences groupStorage = prefUtils.getGroupStorageForName(gc.fileName);
            for (String apack : groupStorage.getAll().keySet()) {
                DomainListElement newAppListElement = new DomainListElement(apack, apack, 10000, mContext);
                newAppListElement.updateExtraInformation(prefUtils, null);
                if (!els.contains(newAppListElement)) {
                    els.add(newAppListElement);
                }
            }
        }
        String whitelist = mContext.getString(R.string.website_whitelist_tit);
        String blacklist = mContext.getString(R.string.website_blacklist_tit);

        boolean whitelistChildren = false;
        boolean blacklistChildren = false;
        for (DomainListElement el : els) {
            if (!el.isApp()) {
                continue;
            }
            for (DomainCollectorPrefUtils.GroupContainer gc : allGroups.keySet()) {
                SharedPreferences groupStorage = allGroups.get(gc);
                // The break stops at the first matching group in map order, so a domain stored in
                // two groups is tagged with only one of them.
                if (groupStorage.contains(el.getPackageName())) {
                    el.priority = gc.id;
                    // whitelist group id is Long.MAX_VALUE - 20000, blacklist group id is Long.MAX_VALUE - 10000
                    whitelistChildren |= gc.id == 9223372036854755807L;
                    blacklistChildren |= gc.id == 9223372036854765807L;
                    el.mBelongsToGroup = gc.name;

                    break;
                }
            }
        }
        for (DomainListElement el : els) {
            if (el.isCustomGroup()) {
                // Custom groups count as having children when their own storage has any key; the
                // whitelist and blacklist headers instead use the flags gathered in the loop
                // above.
                el.hasChildren = !allGroups.get(el.groupContainer).getAll().isEmpty();
            }
            if (whitelist.equals(el.title)) {
                el.hasChildren = whitelistChildren;
            }
            if (blacklist.equals(el.title)) {
                el.hasChildren = blacklistChildren;
            }
        }

    }


    /**
     * Two types to match getItemViewType(), so ListView only hands a recycled view back to rows of
     * the same layout.
     */
    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public int getCount() {
        return mItems.size();
    }

    @Override
    public Object getItem(int position) {
        return mItems.get(position);
    }

    public List<DomainListElement> getAllItems() {
        return mItems;
    }

    @Override
    public int getItemViewType(int pos) {
        DomainListElement domainListElement = mItems.get(pos);
        // Domain rows use type 0 and every other element (headers and special entries) uses type
        // 1.
        return domainListElement.isApp() ? 0 : 1;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        System.err.println("web getView");
        DomainListElement appListElement = mItems.get(position);
        // Domain elements get the domain layout; everything else goes to the separator layout.
        if (appListElement.isApp()) {
            return createDomainViewFromResource(position, convertView, parent);
        } else {
            return createSeparatorViewFromResource(position, convertView, parent);
        }
    }

    /* Views handling. Keeps inflating to minimum. */
    private View createSeparatorViewFromResource(int position, View convertView, final ViewGroup parent) {
        View view;
        final DomainListElement el = mItems.get(position);
        if (convertView == null)
            view = mInflater.inflate(R.layout.weblist_item_category, parent, false);
        else
            view = convertView;
        final TextView textView = (TextView) view.findViewById(R.id.app_list_Name);
        final ImageView menuButton = (ImageView) view.findViewById(R.id.app_list_menu_button);
        final Button addNewGroupButton = (Button) view.findViewById(R.id.add_group_button);
        ImageView listIcon = (ImageView) view.findViewById(R.id.listIcon);

        final TextView empty = (TextView) view.findViewById(R.id.emptyNoteListField);
        // Every optional control is hidden first because a recycled view may still show controls
        // from the header it displayed before.
        empty.setVisibility(View.GONE);
        menuButton.setVisibility(View.GONE);
        addNewGroupButton.setVisibility(View.GONE);
        try {
            // Only custom groups get the add menu and the icon; its click opens showPopup for this
            // element.
            if (el.isCustomGroup()) {
                menuButton.setVisibility(View.VISIBLE);
                listIcon.setVisibility(View.VISIBLE);

                menuButton.setImageDrawable(mContext.getDrawable(android.R.drawable.ic_menu_add));
                menuButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showPopup(menuButton, el);
                    }
                });

                // The empty note appears for a custom group with no stored sites, as set in
                // applyGroups().
                if (!el.hasChildren) {
                    empty.setVisibility(View.VISIBLE);
                }
            } else {
                menuButton.setVisibility(View.GONE);
                listIcon.setVisibility(View.GONE);
            }
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }
        try {
            el.updateExtraInformation(prefUtils, view);

            textView.setText(el.title);
            // The trailing entry added last in loadRemoteAppsIntoList carries this title and shows
            // the add-group button, which requires the parent fragment to be a WebsitesFragment.
            if (el.title.equals(mContext.getString(R.string.new_website_other_tit))) {
                menuButton.setVisibility(View.GONE);
                addNewGroupButton.setVisibility(View.VISIBLE);
                addNewGroupButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        WebsitesFragment fragment = (WebsitesFragment) mParentFragment;
                        fragment.showGroupAddDialog(prefUtils);
                    }
                });
            } else {
                addNewGroupButton.setVisibility(View.GONE);
                // The listener is cleared so a recycled view no longer opens the group dialog once
                // it shows a different header.
                addNewGroupButton.setOnClickListener(null);
            }
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }
        return view;
    }

    public void showPopup(View v, DomainListElement element) {
        PopupMenu popup = new PopupMenu(mContext, v);
        MenuInflater inflater = popup.getMenuInflater();
        // System groups and regular groups inflate different menu resources, so the available
        // actions depend on the group kind.
        if (element.isSystemGroup()) {
            inflater.inflate(R.menu.web_groups_popup_system, popup.getMenu());
        } else {
            inflater.inflate(R.menu.web_groups_popup_regular, popup.getMenu());
        }
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            public boolean onMenuItemClick(MenuItem item) {
                switch (item.getItemId()) {
                    case R.id.groups_menu_add_site:
                        WebFragmentDialogs.showAddSiteDialog(mContext, mInflater, prefUtils, new Dialogs.AbstarctDialogDismissListener() {
                            @Override
                            public void onDismiss(DialogInterface dialog) {
                                String s = getDismissResult();
                                // A null result means the dialog closed without a site, so nothing
                                // is stored and no reload runs.
                                if (s == null) {
                                    return;
                                }
                                // Only the host part of what the user typed is kept; it is stored
                                // only for custom groups, in the group file derived from the
                                // element's package name key.
                                s = Utils.extractHost(s);
                                if (element.isCustomGroup()) {
                                    String groupFileName = DomainCollectorPrefUtils.extractGroupFileNameFromKey(element.packageName);
                                    prefUtils.addAppToGroup(groupFileName, s);
                                }
                                runLoader();
                            }
                        });

                        break;
                    case R.id.apps_menu_group_rename:
                        renameGroup(v, element);
                        break;
                    case R.id.apps_menu_group_delete:
                        // Groups are deleted by their shown title, then the list is reloaded to
                        // drop the header and its sites.
                        prefUtils.deleteGroup(element.title);
                        runLoader();

                        break;
                    default:
                        return false;
                }
                return true;
            }
        });
        popup.show();

    }

    private void renameGroup(View v, final DomainListElement element) {
        Dialogs.getNewGroupDialog(mContext, (ViewGroup) v.getRootView(), null, new Dialogs.AbstarctDialogDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                String newName = getDismissResult();
                // A null or empty name leaves the group unchanged; otherwise it is renamed by its
                // current title and the list reloads.
                if (newName == null || newName.length() == 0) {
                    return;
                }
                prefUtils.renameGroup(element.title, newName);
                runLoader();
            }
        });
    }

    private View createDomainViewFromResource(int position, View convertView, ViewGroup parent) {
        View view;
        DomainListElement el = mItems.get(position);

        if (convertView == null) {
            view = mInflater.inflate(R.layout.weblist_item_domain, parent, false);
        } else {
            view = convertView;
        }

        el.getLabel();
        el.updateExtraInformation(prefUtils, view);

        ImageView listIcon = (ImageView) view.findViewById(R.id.listIcon);
        // If the view was recycled from another element, that element is detached first, so a late
        // icon load cannot draw into a row that now shows a different domain.
        DomainListElement ble = iconViewMap.get(listIcon);
        if (ble != null && ble != el) {
            ble.deatchIconView();
        }
        el.attachIconView(listIcon, playStoreImageLoader);
        iconViewMap.put(listIcon, el);

        return view;
    }

    /* Snapshots the current items so they can be restored by undo(). */
    public void prepareUndo() {
        // Copies the list so later sorting or replacement of mItems does not change the snapshot.
        this.mUndoItems = new ArrayList<>(this.mItems);
    }

    public void undo() {
        // Must follow prepareUndo(); with no snapshot the ArrayList copy constructor throws a
        // NullPointerException.
        this.mItems = new ArrayList<>(this.mUndoItems);
        this.notifyDataSetChanged();
    }

    public void notifyDirtyStateChanged(boolean state) {
        // The listener is called only when the flag actually flips, so repeated calls with the
        // same state are silent.
        if (this.mDirtyState != state) {
            this.mDirtyState = state;
            if (this.mListener != null)
                this.mListener.onDirtyStateChanged(this.mDirtyState);
        }
    }

    /* Saves pending changes for the element and reports whether the list order is out of date. */
    public void toggle(DomainListElement el, View view) {
        // Only domain rows and custom groups flush pending editor changes and refresh the row's
        // extra information.
        if (el.isApp() || el.isCustomGroup()) {
            save();

            el.updateExtraInformation(prefUtils, view);
        }

        // Sorts a copy instead of mItems so the visible order stays put; example: if the refreshed
        // element now sorts before its neighbour, the copy differs and the dirty flag turns true.
        List<DomainListElement> newOrder = new ArrayList<>(mItems);
        Collections.sort(newOrder);
        notifyDirtyStateChanged(!newOrder.equals(mItems));

    }

    public void save() {
        DomainCollectorPrefUtils.apply(mEditor);
        // The lock service is only notified for a local client; a remote client just applies the
        // editor.
        if (!prefUtils.isRemoteClient()) {
            AppLockService.notifyLockedAppsUpdated(mContext);
        }
    }

    /**
     * It will not save/flush anything
     */
    public void setLocked(boolean state, String... pakages) {
        Log.d("", "setLocked");
        // Each name gets an explicit true or false, so unlocking writes false instead of removing
        // the key; call save() afterwards to persist.
        for (String s : pakages) {
            if (state) {
                mEditor.putBoolean(s, true);
            } else {
                mEditor.putBoolean(s, false);

            }
        }
    }


    /**
     * Runs loadAppsIntoList() off the UI thread and finishes on the UI thread by sorting and
     * reporting completion.
     */
    private class LoaderClass extends AsyncTask<Void, Void, Void> {
        Context context;

        LoaderClass(Context context2) {
            this.context = context2;
        }

        @Override
        protected Void doInBackground(Void... params) {
            // Runs off the UI thread; the new list is handed to the UI thread to replace mItems
            // rather than changing the one the adapter shows.
            loadAppsIntoList(this.context);
            System.out.println("runLoader1");

            return null;
        }

        /**
         * The runnable that swaps in the new list is queued on the main thread during
         * doInBackground, before this callback is posted, so sort() works on the freshly loaded
         * list.
         */
        protected void onPostExecute(Void result) {
            sort();
            if (mListener != null) {
                // The load is marked complete only when a listener is registered.
                mLoadComplete = true;
                mListener.onLoadComplete();
            }
            lastLoaderRun = 0;

        }
    }

    public void sort() {
        // Uses DomainListElement's natural ordering, then clears the dirty flag because the shown
        // order now matches the sorted order.
        Collections.sort(mItems);
        System.out.println("runLoader3");
        notifyDataSetChanged();
        notifyDirtyStateChanged(false);
    }

    public static void setBackgroundCompat(ImageView view, Drawable drawable) {
        view.setImageDrawable(drawable);
    }

    /**
     * Whether the last load found a custom group.
     */
    private boolean isHasCustomGroup;

    /**
     * Written by the background load and read afterwards, so it reflects the last finished load.
     */
    public boolean isHasCustomGroup() {
        return isHasCustomGroup;
    }

    /**
     * Rebuilds the list from recorded domains, today's browser usage and groups.
     */
    public void loadRemoteAppsIntoList(Context context) {
        System.out.println("Web loadRemoteAppsIntoList");
        // A set, so rows found in several sources collapse into one; this relies on
        // DomainListElement's equals and hashCode.
        Set<DomainListElement> newAppsList = new HashSet<>();

        //add some special entries
        DomainListElement newWebsiteRule = new DomainListElement(mContext.getString(R.string.new_website_tit), "", 10000, mContext);
        newAppsList.add(newWebsiteRule);


        // Empty names and names starting with a dot are skipped; example: ".example.com" is
        // dropped while "example.com" becomes a row.
        for (String dom : prefUtils.getAllRecordedApps()) {
            if (dom.equals("") || (dom.length() > 0 && dom.charAt(0) == '.')) {
                continue;
            }
            DomainListElement newAppListElement = new DomainListElement(dom, dom, 10000, context);
            newAppListElement.updateExtraInformation(prefUtils, null);
            newAppsList.add(newAppListElement);
        }

        // Adds domains with browser usage today that were not already recorded, using the same
        // skip rule as above.
        StatsCollector browserStatsCollector = prefUtils.getBrowserStatsCollector();
        StatsCollector.UsageStatsResultCacheContainer c = new StatsCollector.UsageStatsResultCacheContainer();
        browserStatsCollector.getTodayUsage(c);
        for (String dom : c.getMap().keySet()) {
            if (dom.equals("") || (dom.length() > 0 && dom.charAt(0) == '.')) {
                continue;
            }
            DomainListElement newAppListElement = new DomainListElement(dom, dom, 10000, context);
            newAppListElement.updateExtraInformation(prefUtils, null);
            if (!newAppsList.contains(newAppListElement)) {
                newAppsList.add(newAppListElement);
            }
        }

        // Each element is refreshed from preferences before the group check, since isCustomGroup()
        // may depend on that refresh.
        isHasCustomGroup = false;
        for (DomainListElement el : newAppsList) {
            el.updateExtraInformation(prefUtils, null);
            if (el.isCustomGroup()) {
                isHasCustomGroup = true;
            }
        }
        // Adds group headers and their stored sites and tags each domain with the first group that
        // contains it; the flag is checked again because those headers are new.
        applyGroups(newAppsList);
        for (DomainListElement el : newAppsList) {
            if (el.isCustomGroup()) {
                isHasCustomGroup = true;
            }
        }

        // Added last so the add-group entry is present after every load, with its own priority of
        // 10001.
        newAppsList.add(new DomainListElement(mContext.getString(R.string.new_website_other_tit), 10001, mContext));

        // Copied into a new list here, so the set is never shared with the UI thread.
        final List<DomainListElement> loadedItems = new ArrayList<>(newAppsList);
        mContext.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mItems = loadedItems;
                notifyDataSetChanged();
            }
        });
    }


}
