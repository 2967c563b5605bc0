package com.evdevel.apctools.locker.appselect;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.PopupMenu;
import androidx.core.content.res.ResourcesCompat;

import com.evdevel.apctools.R;
import com.evdevel.apctools.Utils;
import com.evdevel.apctools.locker.ui.AppsFragment;
import com.evdevel.apctools.locker.ui.Dialogs;
import com.evdevel.apctools.locker.ui.MainLockActivity;
import com.evdevel.apctools.locker.ui.PlayStoreImageLoader;
import com.evdevel.apctools.locker.util.PrefUtils;

import org.json.JSONException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.TimeUnit;

/**
 * The adapter of MainLockActivity's apps list (screen 1): the apps of the client (this device's
 * launchable apps, or the apps a remote client reported) with their groups and policies. A header
 * per group (priority id + 1) is followed by its members (priority id), then the "other" header and
 * the apps in no group. App rows use view type 0, header rows type 1.
 */
public class AppAdapter extends BaseAdapter {
    private static final long PRIORITY_NORMAL_APPS = 10000;

    private final Object loaderClassSync = new Object();
    private long lastLoaderRun = 0;
    private final LayoutInflater mInflater;
    private List<AppListElement> mItems = new ArrayList<>();
    private final MainLockActivity mContext;
    private final AppsFragment mParentFragment;
    private final PrefUtils prefUtils;
    private final PackageManager mPm;
    private final PlayStoreImageLoader playStoreImageLoader;
    private final WeakHashMap<ImageView, AppListElement> iconViewMap = new WeakHashMap<>();
    private Set<String> mGroupsWithMembers = new HashSet<>();

    public AppAdapter(MainLockActivity context, AppsFragment f, PrefUtils prefUtils) {
        mContext = context;
        mParentFragment = f;
        this.prefUtils = prefUtils;
        mInflater = LayoutInflater.from(context);
        mPm = context.getPackageManager();
        Drawable defaultIcon = ResourcesCompat.getDrawable(context.getResources(), android.R.drawable.sym_def_app_icon, null);
        playStoreImageLoader = new PlayStoreImageLoader(context, prefUtils, defaultIcon);
        runLoader();
    }

    /**
     * Reloads the list in the background. Calls within 15 seconds of the start of a load that is
     * still running are dropped.
     */
    public void runLoader() {
        synchronized (loaderClassSync) {
            if (System.currentTimeMillis() - lastLoaderRun < TimeUnit.SECONDS.toMillis(15)) {
                return;
            }
            lastLoaderRun = System.currentTimeMillis();
            new LoaderClass(mContext).execute();
        }
    }

    @Override
    public void notifyDataSetChanged() {
        mContext.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AppAdapter.super.notifyDataSetChanged();
            }
        });
    }

    public void onDestroy() {
        playStoreImageLoader.destroy();
    }

    /**
     * Runs off the UI thread.
     */
    public void loadAppsIntoList(Context context) {
        Set<AppListElement> newAppsList = new HashSet<>();
        if (prefUtils.isRemoteClient()) {
            loadRemoteAppsIntoList(context, newAppsList);
        } else {
            loadLocalIntoList(context, newAppsList);
        }
        applyGroups(newAppsList);
        newAppsList.add(new AppListElement(context.getString(R.string.apps_other_tit), PRIORITY_NORMAL_APPS + 1, context));
        for (AppListElement el : newAppsList) {
            el.updateExtraInformation(prefUtils, null);
        }
        final List<AppListElement> items = new ArrayList<>(newAppsList);
        Collections.sort(items);
        mContext.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mItems = items;
                AppAdapter.super.notifyDataSetChanged();
            }
        });
    }

    private void loadLocalIntoList(Context context, Set<AppListElement> els) {
        String ownPackage = context.getPackageName();
        for (ResolveInfo info : Utils.getAppsWithMain(context)) {
            if (!ownPackage.equals(info.activityInfo.packageName)) {
                els.add(new AppListElement(info.loadLabel(mPm).toString(), info.activityInfo, PRIORITY_NORMAL_APPS, context));
            }
        }
    }

    private void loadRemoteAppsIntoList(Context context, Set<AppListElement> els) {
        for (String app : prefUtils.getAllRecordedApps()) {
            // empty names and group keys are no apps
            if (app.length() == 0 || app.charAt(0) == '.') {
                continue;
            }
            try {
                ApplicationItemInfo info = prefUtils.getRemoteApplicationItemInfo(app);
                els.add(new AppListElement(info.loadLabel(mPm), info, PRIORITY_NORMAL_APPS, context));
            } catch (JSONException e) {
                Utils.recordException(e);
            }
        }
    }

    /**
     * Adds a header per group (but the excluded apps, ".g0") and moves each member under its
     * group's header; a member that is no app of the list is added by its package name.
     */
    private void applyGroups(Set<AppListElement> els) {
        Set<String> groupsWithMembers = new HashSet<>();
        for (Map.Entry<PrefUtils.GroupContainer, SharedPreferences> group : prefUtils.getAllGroups().entrySet()) {
            PrefUtils.GroupContainer gc = group.getKey();
            if (".g0".equals(gc.fileName)) {
                continue;
            }
            els.add(new AppListElement(gc, mContext));
            for (String member : group.getValue().getAll().keySet()) {
                AppListElement memberElement = null;
                for (AppListElement el : els) {
                    if (el.isApp() && el.packageName.equals(member)) {
                        memberElement = el;
                    }
                }
                if (memberElement == null) {
                    memberElement = new AppListElement(null, member, gc.id, mContext);
                    els.add(memberElement);
                }
                memberElement.priority = gc.id;
                groupsWithMembers.add(gc.key);
            }
        }
        mGroupsWithMembers = groupsWithMembers;
    }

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

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public int getItemViewType(int pos) {
        return mItems.get(pos).isApp() ? 0 : 1;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final AppListElement el = mItems.get(position);
        View view = convertView != null ? convertView
                : mInflater.inflate(el.isApp() ? R.layout.applist_item_app : R.layout.weblist_item_category, parent, false);
        el.getLabel(mPm);
        el.updateExtraInformation(prefUtils, view);
        ImageView listIcon = (ImageView) view.findViewById(R.id.listIcon);
        if (el.isApp()) {
            // a recycled icon view may still belong to the element it showed before
            AppListElement previous = iconViewMap.get(listIcon);
            if (previous != null && previous != el) {
                previous.deatchIconView();
            }
            el.attachIconView(mPm, listIcon, playStoreImageLoader);
            iconViewMap.put(listIcon, el);
            return view;
        }
        final ImageView menuButton = (ImageView) view.findViewById(R.id.app_list_menu_button);
        view.findViewById(R.id.add_group_button).setVisibility(View.GONE);
        boolean isGroup = el.groupContainer != null;
        listIcon.setVisibility(isGroup ? View.VISIBLE : View.GONE);
        menuButton.setVisibility(isGroup ? View.VISIBLE : View.GONE);
        view.findViewById(R.id.emptyNoteListField).setVisibility(
                isGroup && !mGroupsWithMembers.contains(el.packageName) ? View.VISIBLE : View.GONE);
        if (isGroup) {
            menuButton.setImageDrawable(mContext.getDrawable(android.R.drawable.ic_menu_add));
            menuButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showPopup(view, el);
                }
            });
        }
        return view;
    }

    /**
     * The menu of a group: its policies, the apps in it, deleting it.
     */
    public void showPopup(final View v, final AppListElement element) {
        PopupMenu popup = new PopupMenu(mContext, v);
        popup.getMenuInflater().inflate(R.menu.apps_groups_popup, popup.getMenu());
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            public boolean onMenuItemClick(MenuItem item) {
                switch (item.getItemId()) {
                    case R.id.menu_app_element_policy:
                        mParentFragment.showPolicySelectionDialog(v, element);
                        break;
                    case R.id.apps_menu_group_add_apps:
                        Dialogs.showAddAppToGroupDialog(mContext, prefUtils, element.groupContainer.fileName, new Runnable() {
                            @Override
                            public void run() {
                                runLoader();
                            }
                        });
                        break;
                    case R.id.apps_menu_group_delete:
                        Dialogs.showGroupDeleteDialog(mContext, AppAdapter.this, element.title, prefUtils);
                        break;
                    default:
                        return false;
                }
                return true;
            }
        });
        popup.show();
    }

    private class LoaderClass extends AsyncTask<Void, Void, Void> {
        Context context;

        LoaderClass(Context context) {
            this.context = context;
        }

        @Override
        protected Void doInBackground(Void... params) {
            loadAppsIntoList(this.context);
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            sort();
            lastLoaderRun = 0;
        }
    }

    public void sort() {
        Collections.sort(mItems);
        notifyDataSetChanged();
    }

    static void setBackgroundCompat(ImageView view, Drawable drawable) {
        view.setImageDrawable(drawable);
    }
}
