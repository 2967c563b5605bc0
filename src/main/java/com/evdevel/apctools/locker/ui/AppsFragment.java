package com.evdevel.apctools.locker.ui;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.appcompat.widget.PopupMenu;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.evdevel.apctools.Constants;
import com.evdevel.apctools.MyApplication;
import com.evdevel.apctools.R;
import com.evdevel.apctools.Utils;
import com.evdevel.apctools.gcm.MessageWaitHandler;
import com.evdevel.apctools.locker.appselect.AppAdapter;
import com.evdevel.apctools.locker.appselect.AppListElement;
import com.evdevel.apctools.locker.lock.AppLockService;
import com.evdevel.apctools.locker.util.AppPolicy;
import com.evdevel.apctools.locker.util.AsyncRequestListener;
import com.evdevel.apctools.locker.util.PrefUtils;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Screen 1 of MainLockActivity: the apps of the current client with their groups and policies
 * (the twin of WebsitesFragment). A tap on an app offers its policies and its group; a tap on a
 * group its policies, its apps and deleting it.
 */
public class AppsFragment extends AbstractMainLockActivityFragment implements AdapterView.OnItemClickListener {
    private LayoutInflater mInflater;
    private AppAdapter mAdapter;
    private SwipeRefreshLayout mSwipeRefreshLayout;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        mInflater = inflater;
        View v = inflater.inflate(R.layout.fragment_applist, parent, false);
        ListView listView = (ListView) v.findViewById(R.id.lvAppList);
        mSwipeRefreshLayout = (SwipeRefreshLayout) v.findViewById(R.id.swiperefresh);
        MainLockActivity activity = getMainLockActivity();
        PrefUtils prefUtils = activity.getPrefUtils();
        // A parent device with no client chosen has no apps to show.
        boolean noClient = activity.getOperatingMode() == Constants.OPERATING_MODE_REMOTE && !prefUtils.isRemoteClient();
        mSwipeRefreshLayout.setVisibility(noClient ? View.GONE : View.VISIBLE);
        v.findViewById(R.id.emptyListMessageTextViewRL).setVisibility(noClient ? View.VISIBLE : View.GONE);
        mAdapter = new AppAdapter(activity, this, prefUtils);
        listView.setAdapter(mAdapter);
        listView.setOnItemClickListener(this);
        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refreshData();
            }
        });
        setHasOptionsMenu(true);
        getActivity().setTitle(R.string.fragment_title_apps);
        return v;
    }

    /**
     * A remote client is asked for its apps first.
     */
    private void refreshData() {
        final MyApplication app = getMainLockActivity().getMyApplication();
        PrefUtils prefUtils = app.getPrefUtils();
        if (!prefUtils.isRemoteClient()) {
            finishListRefresh();
            return;
        }
        Utils.executeGcmGetAppsRequest(new Utils.RequestToRemoteContext(getContext(), app.getDbUser()), app,
                prefUtils.getCurrentClientName(), prefUtils.getGcmToken(), app.getLocalPrefUtils(), new AsyncRequestListener() {
                    @Override
                    public void onRequestFinished(MessageWaitHandler waitHandler) {
                        super.onRequestFinished(waitHandler);
                        finishListRefresh();
                    }

                    @Override
                    public void onWaitExpired() {
                        finishListRefresh();
                    }
                });
    }

    private void finishListRefresh() {
        MainLockActivity activity = getMainLockActivity();
        if (activity == null) {
            return;
        }
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mSwipeRefreshLayout.setRefreshing(false);
                mAdapter.runLoader();
            }
        });
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        AppListElement elem = (AppListElement) mAdapter.getItem(position);
        if (elem.groupContainer != null) {
            mAdapter.showPopup(view, elem);
        } else if (elem.isApp()) {
            showAppElementPopup(view, elem);
        }
    }

    private void showAppElementPopup(final View targetView, final AppListElement elem) {
        PopupMenu popup = new PopupMenu(getContext(), targetView);
        popup.getMenuInflater().inflate(R.menu.web_element_popup, popup.getMenu());
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                switch (item.getItemId()) {
                    case R.id.menu_app_element_policy:
                        showPolicySelectionDialog(targetView, elem);
                        return true;
                    case R.id.menu_app_element_group:
                        showGroupSelectionDialog(elem);
                        return true;
                    default:
                        return false;
                }
            }
        });
        popup.show();
    }

    /**
     * Joining a group or leaving all of them drops the app's own policies: it then follows its group's.
     */
    private void showGroupSelectionDialog(final AppListElement elem) {
        final PrefUtils prefUtils = getMainLockActivity().getPrefUtils();
        Dialogs.showGroupSelectionDialog(getContext(), mInflater, prefUtils, new Dialogs.AbstarctDialogDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                String grpName = getDismissResult();
                if (grpName == null) {
                    return;
                }
                for (PrefUtils.GroupContainer group : prefUtils.getAllGroups().keySet()) {
                    if (group.name.equals(grpName)) {
                        prefUtils.addAppToGroup(group.fileName, elem.packageName);
                    } else if (!".g0".equals(group.fileName)) {
                        prefUtils.getGroupContent(group.fileName).edit().remove(elem.packageName).commit();
                    }
                }
                prefUtils.removeAllPolicyForPackage(elem.packageName);
                AppLockService.notifyApplicationPolicyChanged(getContext());
                mAdapter.runLoader();
            }
        });
    }

    /**
     * The policies (but the system ones and those of no type) that lock the app or group.
     */
    public void showPolicySelectionDialog(final View targetView, final AppListElement elem) {
        final PrefUtils prefUtils = getMainLockActivity().getPrefUtils();
        String[] allPolicies = prefUtils.getAppPolicyNames(false);
        String[] allPoliciesUI = prefUtils.getAppPolicyNames(true);
        final ArrayList<String> shownPolicies = new ArrayList<>();
        ArrayList<String> shownNiceNamePolicies = new ArrayList<>();
        for (int i = 0; i < allPolicies.length; i++) {
            AppPolicy policy = prefUtils.getAppPolicy(allPolicies[i]);
            if (allPolicies[i].startsWith("_") || policy == null || policy.get(AppPolicy.KEY_TYPE, null) == null) {
                continue;
            }
            shownNiceNamePolicies.add(allPoliciesUI[i]);
            shownPolicies.add(allPolicies[i]);
        }
        final boolean[] checked = new boolean[shownPolicies.size()];
        for (int i = 0; i < checked.length; i++) {
            checked[i] = elem.policies.contains(shownPolicies.get(i));
        }
        Dialogs.showPolicySelectionDialog(R.string.available_policies_title, (ViewGroup) getView().getRootView(),
                shownNiceNamePolicies.toArray(new String[0]), Arrays.copyOf(checked, checked.length), getMainLockActivity(),
                new Dialogs.MultipleItemSelectionDialogListener() {
                    @Override
                    public void itemsSelected(ArrayList<Integer> selection) {
                        for (int i = 0; i < checked.length; i++) {
                            boolean locked = selection.contains(i);
                            if (locked == checked[i]) {
                                continue;
                            }
                            SharedPreferences.Editor editor = prefUtils.getAppsLockForPolicy(shownPolicies.get(i)).edit();
                            // the master file keeps the app recorded, unlocked
                            if (locked || shownPolicies.get(i).length() == 0) {
                                editor.putBoolean(elem.packageName, locked);
                            } else {
                                editor.remove(elem.packageName);
                            }
                            editor.commit();
                        }
                        elem.updateExtraInformation(prefUtils, targetView);
                        AppLockService.notifyApplicationPolicyChanged(getContext());
                    }
                });
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.apps, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        MainLockActivity activity = getMainLockActivity();
        switch (item.getItemId()) {
            case R.id.apps_menu_add_group:
                showGroupAddDialog(activity.getPrefUtils());
                break;
            case R.id.apps_menu_sort:
                mAdapter.sort();
                break;
            case R.id.apps_menu_exclusions:
                Dialogs.showAppExclusionSelectionDialog(activity, activity.getPrefUtils());
                break;
            case R.id.apps_menu_emm_install_app:
                activity.navigateToFragment(18);
                break;
            case R.id.apps_menu_emm_self_install_app:
                activity.navigateToFragment(22);
                break;
            case R.id.apps_menu_emm_uninstall_app:
                activity.navigateToFragment(19);
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    private void showGroupAddDialog(final PrefUtils prefUtils) {
        Dialogs.getNewGroupDialog(getContext(), (ViewGroup) getView().getRootView(), null, new Dialogs.AbstarctDialogDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                String text = getDismissResult();
                if (text == null || text.length() == 0) {
                    return;
                }
                if (prefUtils.getAllGroups().size() >= 9 + 2) {
                    Dialogs.getGroupMaxDialog(getContext()).show();
                } else {
                    prefUtils.addGroup(text);
                    mAdapter.runLoader();
                }
            }
        });
    }

    @Override
    public void onDestroy() {
        if (mAdapter != null) {
            mAdapter.onDestroy();
        }
        super.onDestroy();
    }
}
