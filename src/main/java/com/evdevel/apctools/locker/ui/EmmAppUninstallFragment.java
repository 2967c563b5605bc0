/*
 * Shows a selectable list of apps and sends the chosen ones to a remote policy as uninstall
 * requests. Clicking an app row toggles it in the adapter's selection, and the options menu shows
 * Delete only while something is selected. Delete opens a warning dialog. On confirmation, the
 * selected package names are joined and sent through Utils.sendAppsPolicy with status "BLOCKED".
 * When the response arrives, two preference flags are reset and a warning or success dialog is
 * shown; dismissing the success dialog navigates to fragment 1.
 */
package com.evdevel.apctools.locker.ui;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.evdevel.apctools.MyApplication;
import com.evdevel.apctools.R;
import com.evdevel.apctools.Utils;
import com.evdevel.apctools.gcm.ResponseProgressListener;
import com.evdevel.apctools.locker.appselect.AppAdapterOnEventListener;
import com.evdevel.apctools.locker.appselect.EmmAppListElement;
import com.evdevel.apctools.locker.appselect.EmmAppUninstallAdapter;
import com.evdevel.apctools.locker.util.PrefUtils;

import java.util.HashMap;

/**
 * Acts as its own menu-click, adapter-event and list-click listener, so all user input and load
 * notifications come back to the methods below.
 */
public class EmmAppUninstallFragment extends Fragment implements MenuItem.OnMenuItemClickListener,
        AppAdapterOnEventListener, AdapterView.OnItemClickListener {

    /**
     * Root view inflated once in onCreateView and returned by createOrUpdateView.
     */
    private View aViewRoot;
    private ListView mListView;
    private EmmAppUninstallAdapter mAdapter;
    /**
     * Set in onCreateOptionsMenu; updateMenuLayout dereferences it, so it must not run before the
     * menu exists.
     */
    private Menu mMenu;
    /**
     * Cached from the activity in createOrUpdateView; save passes this instance on to processSave.
     */
    private PrefUtils prefUtils;
    private SwipeRefreshLayout mSwipeRefreshLayout;
    private View emptyListView;

    public EmmAppUninstallFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void setArguments(Bundle args) {
        super.setArguments(args);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // attachToRoot is false because the fragment framework adds the returned view to the
        // container itself.
        aViewRoot = inflater.inflate(R.layout.fragment_applist, container, false);
        mListView = aViewRoot.findViewById(R.id.lvAppList);

        MyApplication application = getMyApplication();
        emptyListView = aViewRoot.findViewById(R.id.emptyListMessageTextViewRL);
        // Registering this fragment as the event listener is what lets onLoadComplete switch
        // between the list and the empty message.
        this.mAdapter = new EmmAppUninstallAdapter(getMainLockActivity(),
                application.getPrefUtils());
        this.mAdapter.setOnEventListener(this);

        mListView.setAdapter(this.mAdapter);
        mListView.setOnItemClickListener(this);

        mSwipeRefreshLayout = (SwipeRefreshLayout) aViewRoot.findViewById(R.id.swiperefresh);
        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // A pull-to-refresh only clears the spinner immediately; the list is not reloaded
                // here.
                mSwipeRefreshLayout.setRefreshing(false);
            }
        });
        // Returns null instead of the root view when no activity is attached.
        return createOrUpdateView();
    }

    public View createOrUpdateView() {

        MainLockActivity activity = getMainLockActivity();
        if (activity == null)
            return null;

        // Must run before the user can press Delete, because save reads this field.
        this.prefUtils = activity.getPrefUtils();

        getActivity().setTitle(getString(R.string.apps_uninstall_fragment_title));
        // Enables onCreateOptionsMenu, which installs the Delete and Cancel items.
        setHasOptionsMenu(true);
        return aViewRoot;

    }

    public void onCreateOptionsMenu(final Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.emm_apr_apps_menu_del, menu);
        mMenu = menu;
        // Called after mMenu is assigned and the items are inflated, so the initial state hides
        // Delete while nothing is selected.
        updateMenuLayout();

        mMenu.findItem(R.id.emm_menu_id_delete).setOnMenuItemClickListener(this);
        mMenu.findItem(R.id.emm_menu_id_cancel).setOnMenuItemClickListener(this);



    }

    private void updateMenuLayout() {
        // Selecting one app gives size 1, so Delete becomes visible; clearing the last selection
        // gives size 0 and hides it again. Cancel stays visible in both cases.
        boolean emptySelection = mAdapter.getSelectedElements().size() == 0;

        mMenu.findItem(R.id.emm_menu_id_delete).setVisible(!emptySelection);
        mMenu.findItem(R.id.emm_menu_id_cancel).setVisible(true);
    }

    public void onResume() {
        super.onResume();
        Utils.hideProgressDialog();
    }

    public void onPause() {
        super.onPause();
        Utils.hideProgressDialog();
    }

    private void processSave(PrefUtils prefUtils) {

        String deviceName = prefUtils.getString(R.string.pref_key_emm_device_name);
        String policyName = prefUtils.getString(R.string.pref_key_emm_policy_name);

        saveUninstalledResult(prefUtils);
    }

    /**
     * Reads device and policy names from preferences and sends the selected packages as one joined
     * string.
     */
    private void saveUninstalledResult(final PrefUtils prefUtils) {
        String deviceName = prefUtils.getString(R.string.pref_key_emm_device_name);
        String policyName = prefUtils.getString(R.string.pref_key_emm_policy_name);
        HashMap<EmmAppListElement, EmmAppListElement> selectedAppSet = mAdapter.getSelectedElements();

        StringBuffer dataSet = new StringBuffer();
        // Iterates the HashMap keys, so the package order follows the map and not the list. For
        // example, two selected packages a.b and c.d give "a.b;c.d" or "c.d;a.b".
        for (EmmAppListElement set : selectedAppSet.keySet()) {
            // Puts a separator before every element except the first, so the string has no leading
            // or trailing ";".
            if (dataSet.length() > 0) {
                dataSet.append(";");
            }

            dataSet.append(set.getPackageName());
        }




        final MyApplication application = getMyApplication();
        Utils.sendAppsPolicy(getMainLockActivity(), application,
                policyName, deviceName, dataSet.toString(), "BLOCKED",
                new ResponseProgressListener() {

                    @Override
                    public void onComplete(){
                        super.onComplete();
                        PrefUtils prefUtils = application.getPrefUtils();
                        // These flags are reset and applied before the context check, so they
                        // persist even if the fragment has been detached when the response
                        // arrives.
                        prefUtils.put(R.string.pref_key_installUnknownSourcesAllowed, false);
                        prefUtils.put(R.string.pref_local_key_emm_changed, false);
                        prefUtils.apply();
                        String responceErr = this.getResponceErr();
                        // The response can arrive after the fragment has left its activity; no
                        // dialog is shown then.
                        if (EmmAppUninstallFragment.this.getContext() == null)
                            return;
                        // A non-null error text is shown in a warning dialog; otherwise a success
                        // dialog appears, and dismissing it navigates away.
                        if (responceErr != null){
                            Dialogs.openGenericDialogDialog(EmmAppUninstallFragment.this.getContext(), R.string.warning, responceErr,  android.R.drawable.ic_dialog_alert, new Dialogs.AbstarctDialogDismissListener() {
                                @Override
                                public void onDismiss(DialogInterface dialog) {

                                }
                            });
                        } else {
                            Dialogs.openGenericDialogDialog(EmmAppUninstallFragment.this.getContext(), R.string.success, R.string.emm_command_sent_warning, android.R.drawable.ic_dialog_info, new Dialogs.AbstarctDialogDismissListener() {
                                @Override
                                public void onDismiss(DialogInterface dialog) {
                                    // Checked again because the dialog can be dismissed after the
                                    // activity is gone.
                                    MainLockActivity activity = getMainLockActivity();
                                    if (activity == null)
                                        return;
                                    activity.navigateToFragment(1);
                                }
                            });
                        }
                    }
                });

    }

    public void save() {
        Dialogs.openEmmAppUninstallWarningDialog(getContext(), new Dialogs.AbstarctDialogDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // The send only happens when the warning dialog reports a non-null dismiss result.
                if (getDismissResult() == null)
                    return;
                processSave(prefUtils);
            }
        });
    }

    private final MyApplication getMyApplication() {
        // Requires an attached activity; getActivity() returning null would throw here.
        return (MyApplication) getActivity().getApplication();
    }

    private MainLockActivity getMainLockActivity() {
        MainLockActivity activity = (MainLockActivity) getActivity();
        return activity;
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.emm_menu_id_delete:
                save();
                break;
            case R.id.emm_menu_id_cancel:
                getMainLockActivity().navigateToFragment(1);
                break;
            default:
                break;
        }
        // Returning false does not consume the click, so the menu's normal item handling can still
        // run after this listener.
        return false;
    }

    @Override
    public void onLoadComplete() {
        Activity activity = getMainLockActivity();
        if (activity == null)
            return;

        // The visibility changes run on the UI thread, whichever thread reports the load.
        activity.runOnUiThread(new Runnable() {
            public void run() {
                // An adapter with zero rows hides the list and shows the empty message; any rows
                // reverse this.
                if (mAdapter.getCount() == 0) {
                    mListView.setVisibility(View.GONE);
                    emptyListView.setVisibility(View.VISIBLE);
                } else {
                    mListView.setVisibility(View.VISIBLE);
                    emptyListView.setVisibility(View.GONE);
                }
            }
        });
    }



    public void onDirtyStateChanged(boolean dirty) {
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        EmmAppListElement localViewHolder = (EmmAppListElement) mAdapter.getItem(position);
        // Only rows whose element reports isApp() toggle selection; other rows ignore clicks. The
        // menu is refreshed right after, so Delete tracks the new selection size.
        if (localViewHolder.isApp()) {
            mAdapter.toggle(localViewHolder, view);
            updateMenuLayout();
        }

    }
}
