package com.evdevel.apctools.locker.ui;

import android.app.Activity;
import android.app.SearchManager;
import android.app.SearchableInfo;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.PopupMenu;
import androidx.appcompat.widget.SearchView;
import androidx.core.view.MenuItemCompat;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.evdevel.apctools.Constants;
import com.evdevel.apctools.MyApplication;
import com.evdevel.apctools.R;
import com.evdevel.apctools.Utils;
import com.evdevel.apctools.WebdataCommandRequestUtil;
import com.evdevel.apctools.gcm.MessageWaitHandler;
import com.evdevel.apctools.gcm.NoOverrideHashmap;
import com.evdevel.apctools.locker.appselect.AppAdapterOnEventListener;
import com.evdevel.apctools.locker.appselect.DomainListElement;
import com.evdevel.apctools.locker.appselect.WebDomainAdapter;
import com.evdevel.apctools.locker.lock.AccessibilityLockService;
import com.evdevel.apctools.locker.lock.AppLockService;
import com.evdevel.apctools.locker.util.AppPolicy;
import com.evdevel.apctools.locker.util.AsyncRequestListener;
import com.evdevel.apctools.locker.util.DomainCollectorPrefUtils;
import com.evdevel.apctools.locker.util.PrefUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Vector;
import java.util.concurrent.TimeUnit;

public class WebsitesFragment extends AbstractMainLockActivityFragment implements
        AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener, AppAdapterOnEventListener{
    private ListView mListView;
    private LayoutInflater mInflater;
    private WebDomainAdapter mAdapter;
    private Toast mLockedToast;
    private TextView mSupportedBrowsersListMsgTextView;
    private String mLastSupportedBrowsers = "";
    private long mLastBrowserDataUpdate;
    private Menu mMenu;
    private UpdateListener mUpdateListener;
    private SwipeRefreshLayout mSwipeRefreshLayout;

    public WebsitesFragment() {
        super();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle injectved) {
        mInflater = inflater;
        View v = inflater.inflate(R.layout.fragment_websites_list, parent, false);
        mListView = (ListView) v.findViewById(R.id.lvAppList);
        mSwipeRefreshLayout = (SwipeRefreshLayout) v.findViewById(R.id.swiperefresh);
        mSupportedBrowsersListMsgTextView = (TextView) v.findViewById(R.id.supportedBrowsersListMsgTextView);
        mSupportedBrowsersListMsgTextView.setVisibility(View.GONE);
        MyApplication app = getMyApplication();
        DomainCollectorPrefUtils dl = app.getPrefUtils().getmDomainCollector();
        MainLockActivity activity = getMainLockActivity();
        View emptyTextView = v.findViewById(R.id.emptyListMessageTextViewRL);
        // In operating mode 2, when the domain collector is not a remote client, the list and
        // pull-to-refresh are hidden and only the empty-list message is shown.
        if(activity.getOperatingMode() == Constants.OPERATING_MODE_REMOTE && !dl.isRemoteClient()){
            mSwipeRefreshLayout.setVisibility(View.GONE);
            emptyTextView.setVisibility(View.VISIBLE);
        }else{
            mSwipeRefreshLayout.setVisibility(View.VISIBLE);
            emptyTextView.setVisibility(View.GONE);
        }
        this.mAdapter = new WebDomainAdapter(activity, this, dl);
        mAdapter.setOnEventListener(this);
        mListView.setAdapter(mAdapter);
        mListView.setOnItemClickListener(this);
        mListView.setOnItemLongClickListener(this);

        // Needed for hiding a hint message
        AbsListView.OnScrollListener scrollListener = new AbsListView.OnScrollListener() {
            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // onScroll also fires when the list lays out new data, not only on user scrolls.
                // The 3-second grace keeps a freshly set hint visible through that.
                if (mSupportedBrowsersListMsgTextView.getVisibility() == View.VISIBLE && visibleItemCount > 0){
                    if(System.currentTimeMillis() - mLastBrowserDataUpdate > 3000){
                        // If first 3 seconds the user scrolls over the list, the message is displayed.-
                        mSupportedBrowsersListMsgTextView.setVisibility(View.GONE);
                    }
                }
            }

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }
        };
        mListView.setOnScrollListener(scrollListener);

        setHasOptionsMenu(false);
        getActivity().setTitle(R.string.fragment_title_websites);
        TextView emptyListMsgTextView = (TextView) v.findViewById(R.id.emptyListMsgTextView);
        emptyListMsgTextView.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v){
                MainLockActivity activity = getMainLockActivity();
                activity.navigateToFragment(10);
            }
        });

        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refreshData();
            }
       });
        loadAds(v.findViewById(R.id.adView));
        return v;
    }

    private void refreshData() {
        final MyApplication mApp;
        // getActivity() is null after detach, which makes getMyApplication throw. The refresh is
        // then dropped.
        try{
            mApp = getMyApplication();
        }catch( Exception e ){
            e.printStackTrace();
            return;
        }
        final PrefUtils remotePrefUtils = mApp.getPrefUtils();
        int remoteAppVersionCode = remotePrefUtils.getVersion();
        // A local locker needs no request. The only check is whether the accessibility lock
        // service is running.
        if( ! remotePrefUtils.isRemoteClient() ){
            if(!Utils.isMyServiceRunning(getContext(), AccessibilityLockService.class)){
                Dialogs.showAccessibilityWarningDialog(getActivity(), remotePrefUtils.getCurrentClientName(), true);
            }
            // Local locker
            finishListRefresh( remotePrefUtils );
            return;
        }
        // Remote clients below version 264 cannot supply website data. After the warning, the list
        // still reloads from what is stored.
        if( remoteAppVersionCode < 264 ){
            Dialogs.openGenericDialogDialog(getContext(), R.string.warning,
                    getString(R.string.remote_ver_low_for_feature),
                    android.R.drawable.ic_dialog_alert,
                    new Dialogs.AbstarctDialogDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {}
                    });
            finishListRefresh( remotePrefUtils );
            return;
        }

        // Versions 264 to 324 use the webdata request, and 325 and later use the apps request.
        if( remoteAppVersionCode < 325 ){
            // Read the Domains from Remote server
            WebdataCommandRequestUtil.requestWebdata(getActivity(), new NoOverrideHashmap<>(), "",
                    getMyApplication(), mApp.getLocalPrefUtils(), remotePrefUtils, new AsyncRequestListener(){
                        @Override
                        public void onRequestFinished(MessageWaitHandler waitHandler) {
                            super.onRequestFinished(waitHandler);
                            finishListRefresh( remotePrefUtils );
                        }
                    });
        }else{
            Utils.executeGcmGetAppsRequest(new Utils.RequestToRemoteContext(getContext(), getMyApplication().getDbUser()), getMyApplication(),
                    remotePrefUtils.getCurrentClientName(), remotePrefUtils.getGcmToken(), mApp.getLocalPrefUtils(), new AsyncRequestListener() {
                @Override
                public void onRequestFinished(MessageWaitHandler waitHandler) {
                    super.onRequestFinished(waitHandler);
                    finishListRefresh( remotePrefUtils );
                    // The remote reports its accessibility status. A missing value counts as on,
                    // so no warning is shown.
                    if(!remotePrefUtils.getBoolean(R.string.pref_local_key_accessibility_status_on,true)){
                        Dialogs.showAccessibilityWarningDialog(getContext(), remotePrefUtils.getCurrentClientName(), false);
                    }
                }

                // A timeout still stops the spinner and shows the stored data.
                @Override
                public void onWaitExpired() {
                    finishListRefresh( remotePrefUtils );
                }
            });
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mUpdateListener = this.new UpdateListener(getMyApplication());
    }

    @Override
    public void onResume() {
        Log.d("AppsFragment", "onResume )");
        super.onResume();
        autoupdateIfNeeded();
    }

    private MyApplication getMyApplication(){
        return (MyApplication)getActivity().getApplication();
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
    }

    private void finishListRefresh( final PrefUtils remotePrefUtils ){
        MainLockActivity activity = getMainLockActivity();
        // The fragment may already be detached when a request answers. In that case nothing is
        // refreshed.
        if( activity == null ){
            return;
        }
        // Request callbacks may arrive off the main thread, so all view updates are moved onto it.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    mSwipeRefreshLayout.setRefreshing(false);
                    String supportedBrowsersStr;
                    if( remotePrefUtils == null || ! remotePrefUtils.isRemoteClient() ){
                        supportedBrowsersStr = Utils.getSupportedBrowsersString(getContext(), remotePrefUtils).toString();
                    }else{
                        supportedBrowsersStr = remotePrefUtils.getString(R.string.pref_local_key_supported_browsers, "");
                        // Clients at version 325 or later are refreshed by the apps request, older
                        // ones by the webdata request. Each path stores its update time under its
                        // own key.
                        if( remotePrefUtils.getVersion() >= 325 ){
                            Utils.showLastUpdateHint(getMainLockActivity(), remotePrefUtils, R.string.pref_local_key_last_update_from_remote);
                        }else{
                            Utils.showLastUpdateHint(getMainLockActivity(), remotePrefUtils, R.string.pref_local_key_last_webdt_upd_from_remt);
                        }
                    }

                    // mLastSupportedBrowsers starts empty. The hint therefore appears on the first
                    // refresh that yields a browser list, and afterwards only when that list
                    // changes.
                    if( ! mLastSupportedBrowsers.equals(supportedBrowsersStr) ){
                        mSupportedBrowsersListMsgTextView.setVisibility(View.VISIBLE);
                        mSupportedBrowsersListMsgTextView.setText(getString(R.string.supported_browsers_msg) + supportedBrowsersStr);
                        mLastSupportedBrowsers = supportedBrowsersStr;
                        mLastBrowserDataUpdate = System.currentTimeMillis();
                    }
                    mAdapter.runLoader();
                }catch(Exception e){
                    FirebaseCrashlytics.getInstance().recordException(e);
                }
            }
        });
    }

    private long lastTimeUpdated = 0;
    private void autoupdateIfNeeded(){
        // lastTimeUpdated starts at 0, so the first resume always refreshes. Later resumes refresh
        // only after 10 minutes. The time is stored before the request, so a failed refresh also
        // waits out the interval.
        if(System.currentTimeMillis() - lastTimeUpdated > TimeUnit.MINUTES.toMillis(10)) {
            lastTimeUpdated = System.currentTimeMillis();
            // Posted to the view so the spinner is set once it is attached. refreshData then runs
            // on the main thread.
            mSwipeRefreshLayout.post(new Runnable() {
                @Override
                public void run() {
                    mSwipeRefreshLayout.setRefreshing(true);
                    refreshData();
                }
            });
        }
    }



    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View targetView, int position, long id) {
        final DomainListElement elem = (DomainListElement) mAdapter.getItem(position);
        if ( elem.isApp() || elem.isCustomGroup()) {
            final boolean[] checked;
            DomainCollectorPrefUtils dl = getMyApplication().getPrefUtils().getmDomainCollector();
            // The plain and display name arrays are read by the same index, so both must list
            // policies in the same order.
            final String[] allPolicies = dl.getAppPolicyNames(false);
            final String[] allPoliciesUI = dl.getAppPolicyNames(true);
            final ArrayList<String> shownPolicies = new ArrayList<String>();
            final ArrayList<String> shownNiceNamePolicies = new ArrayList<String>();
            for(int i=0; i < allPolicies.length; i++){
                // Names starting with an underscore, such as "_browser" used in the group dialog,
                // are not offered here. Policies with no "t" value are skipped as well.
                if( allPolicies[i].startsWith("_") ){
                    continue;
                }
                AppPolicy policy = dl.getAppPolicy(allPolicies[i]);
                String lockType = policy.get("t", null);
                if( lockType == null ){
                    continue;
                }
                shownNiceNamePolicies.add(allPoliciesUI[i]);
                shownPolicies.add(allPolicies[i]);
            }

            // checked, shownPoliciesArray and shownNiceNameArray share indexes.
            checked = new boolean[shownNiceNamePolicies.size()];
            // Check the policies already set in the apps lock settings
            final String[] shownPoliciesArray = shownPolicies.toArray(new String[shownPolicies.size()]);
            final String[] shownNiceNameArray = shownNiceNamePolicies.toArray(new String[shownNiceNamePolicies.size()]);
            for(int i=0; i < shownPoliciesArray.length; i++){
                SharedPreferences p = dl.getAppsLockForPolicy(shownPoliciesArray[i]);
                if( p != null && p.getBoolean(elem.packageName, false) ){
                    checked[i] = true;
                }
            }
            // Group members get the group dialog, because the element's own policies are removed
            // whenever its group changes.
            if( ! elem.isCustomGroup() ){
                // Check if it belongs to a group
                if( elem.belongsToGroup() ) {
                    showGroupSelectionDialog(getMyApplication().getPrefUtils(), elem);
                }else{
                    // Show app element
                    showAppElementPopup(targetView, elem, checked, shownPoliciesArray, shownNiceNameArray, getMyApplication().getPrefUtils());
                }
            }
        }
        // Returning true consumes the long click, so a plain click is not delivered too.
        return true;
    }

    public void showAppElementPopup(final View targetView, final DomainListElement elem,
	final boolean[] checked, final String[] shownPoliciesArray, final String[] shownNiceNameArray, final PrefUtils prefUtils) {
        final DomainCollectorPrefUtils dl = prefUtils.getmDomainCollector();
        //Creating the instance of PopupMenu
        PopupMenu popup = new PopupMenu(getContext(), targetView);
        //Inflating the Popup using xml file
        popup.getMenuInflater().inflate(R.menu.web_element_popup, popup.getMenu());
        //registering popup with OnMenuItemClickListener
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                switch (item.getItemId()) {
                    case R.id.menu_app_element_policy:
                        showPolicySelectionDialog(targetView, checked, shownPoliciesArray, shownNiceNameArray, dl, elem);
                        return true;
                    case R.id.menu_app_element_group:
                        showGroupSelectionDialog(prefUtils, elem);
                        return true;
                    default:
                        return false;
                }
            }
        });

        popup.show();
    }

    private void showGroupSelectionDialog(final PrefUtils prefUtils, final DomainListElement elem) {
        final DomainCollectorPrefUtils dl = prefUtils.getmDomainCollector();
        WebFragmentDialogs.showGroupSelectionDialog(getContext(), mInflater, dl, new Dialogs.AbstarctDialogDismissListener(){
            @Override
            public void onDismiss(DialogInterface dialog) {
                String grpName = this.getDismissResult();
                // A null result means the dialog was closed without a choice.
                if ( grpName == null ) {
                    return;
                }
                // The "none" entry is recognised by comparing with its localized label.
                if ( getContext().getString(R.string.msg_group_none).equals(grpName) ){
                    dl.removeAppFromGroup(elem.priority, elem.packageName);
                }else{
                    dl.addAppToGroup(grpName, elem.packageName);
                }
                // Individual policies are removed whether the element joined or left a group.
                Vector<String> policies = elem.policies;
                if( policies != null ){
                    for(String policyName : policies){
                        dl.removePolicyForPackage(policyName, elem.packageName);
                    }
                }
                if("".equals(elem.packageName) && getContext().getString(R.string.msg_group_none).equals(grpName)){
                    // If element has been changed to none, we check if it is the default browser
                    // element which was already assigned to browsers.
                    AppPolicy browserLockPolicy = prefUtils.getAppPolicy("_browser");
                    if( browserLockPolicy != null && browserLockPolicy.get("kpe", null) != null ){
                        dl.addPolicyForPackage("_browser", "");
                    }
                }
                AppLockService.notifyApplicationPolicyChanged(getContext());
                mAdapter.runLoader();
            }
        });
    }

    private void showPolicySelectionDialog(final View targetView, final boolean[] checked,
	    final String[] shownPoliciesArray, final String[] shownNiceNameArray, final DomainCollectorPrefUtils dl, final DomainListElement elem) {
        final Context context = getContext();
        // The dialog gets a copy so its toggling does not alter checked, which must still hold the
        // state from before the dialog opened.
        Dialogs.showPolicySelectionDialog(R.string.available_policies_title,
                (ViewGroup) getView().getRootView(), shownNiceNameArray, Arrays.copyOf(checked, checked.length), getMainLockActivity(), new Dialogs.MultipleItemSelectionDialogListener(){
                    @Override
                    public void itemsSelected(ArrayList<Integer> selection) {
                        // Add selected policies
                        for(Integer polIndex : selection){
                            // The dialog started from a copy of checked, and selection holds the
                            // chosen indexes. A chosen index that was already set keeps its policy
                            // and is cleared here, so the removal loop below leaves it alone. Any
                            // other chosen index gets the policy added.
                            if( checked[polIndex] ){
                                // Action to remove these selections
                                checked[polIndex] = false;
                                continue;
                            }
                            String policyName = shownPoliciesArray[polIndex];
                            SharedPreferences policyStor = dl.getAppsLockForPolicy(policyName);
                            SharedPreferences.Editor editor = policyStor.edit();
                            editor.putBoolean(elem.packageName, true);
                            editor.commit();
                        }
                        // Remove selected policies
                        for(int i=0; i < checked.length; i++){
                            if( checked[i] ){
                                String policyName = shownPoliciesArray[i];
                                dl.removePolicyForPackage(policyName, elem.packageName);
                                checked[i] = false;
                            }
                        }
                        elem.updateExtraInformation(dl, targetView);
                        AppLockService.notifyApplicationPolicyChanged(context);
                    }
                });

    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        final DomainListElement elem = (DomainListElement) mAdapter.getItem(position);
        // A short click opens the same dialogs as a long click, for the same element types.
        if ( elem.isApp() || elem.isCustomGroup() ) {
            onItemLongClick(parent, view, position, id);
        }
    }

    private void showToast( String text, int duration ){
        // Cancelling the previous toast keeps toasts from queuing up behind each other.
        if( mLockedToast != null ){
            mLockedToast.cancel();
        }
        mLockedToast = Toast.makeText(getActivity(), text, Toast.LENGTH_LONG);
        mLockedToast.show();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.apps, menu);
        mMenu = menu;
        updateMenuLayout();
        try {
            SearchManager searchManager = (SearchManager) getActivity().getSystemService(Context.SEARCH_SERVICE);
            SearchView searchView = (SearchView) MenuItemCompat.getActionView(menu.findItem(R.id.apps_menu_search));
            ComponentName cn = getActivity().getComponentName();
            SearchableInfo searchableInfo = searchManager.getSearchableInfo(cn);
            searchView.setSearchableInfo(searchableInfo);
        }catch(Exception e){
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    private void updateMenuLayout() {
        try {
            if (mMenu != null && getMainLockActivity() != null) {
                getMainLockActivity().getPrefUtils().getmDomainCollector();
            }
        }catch(Exception e){
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        final DomainCollectorPrefUtils dl = getMyApplication().getPrefUtils().getmDomainCollector();
        switch (item.getItemId()) {
            case R.id.apps_menu_add_group:
                showGroupAddDialog(dl);
                break;
            case R.id.apps_menu_sort:
                mAdapter.sort();
                break;
            case R.id.apps_menu_emm_install_app:
                navigateToEmmAppInstallFragment();
                break;
            case R.id.apps_menu_emm_self_install_app:
                navigateToEmmAppSelfInstallFragment();
                break;
            case R.id.apps_menu_emm_uninstall_app:
                navigateToEmmAppUninstallFragment();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    private void navigateToEmmAppInstallFragment() {
        getMainLockActivity().navigateToFragment(18);
    }

    private void navigateToEmmAppSelfInstallFragment() {
        getMainLockActivity().navigateToFragment(22);
    }

    private void navigateToEmmAppUninstallFragment() {
        getMainLockActivity().navigateToFragment(19);
    }

    public void showGroupAddDialog(final DomainCollectorPrefUtils dl) {
        Dialogs.getNewGroupDialog(getContext(), (ViewGroup) getView().getRootView(), null, new Dialogs.AbstarctDialogDismissListener(){
            @Override
            public void onDismiss(DialogInterface dialog) {
                String text = getDismissResult();
                // A cancelled dialog or an empty name adds no group.
                if(text == null || text.length() == 0){
                    return;
                }
                int nrOfGroups = dl.getAllGroups().size();
                // At most 11 groups (9 + 2) are allowed. With 11 already present, the limit dialog
                // opens instead.
                if( nrOfGroups >= 9 + 2 ){
                    Dialogs.getGroupMaxDialog(getContext()).show();
                }else{
                    // The count is taken before addGroup, so the info dialog follows only the very
                    // first group.
                    boolean isFirstGroup = dl.getAllGroups().size() == 0;
                    dl.addGroup(text);
                    mAdapter.runLoader();
                    if( isFirstGroup ) {
                        Dialogs.openGenericDialogDialog(getContext(), R.string.success,
                                R.string.new_group_info,
                                android.R.drawable.ic_dialog_info,
                                new Dialogs.AbstarctDialogDismissListener() {
                                    @Override
                                    public void onDismiss(DialogInterface dialog) {
                                    }
                                });
                    }
                }
            }
        });
    }

    private void onLockAllOptions(boolean checked) {
    }

    @Override
    public void onLoadComplete(){
        updateMenuLayout();
    }

    @Override
    public void onDirtyStateChanged(boolean dirty) {
        try {
            // mMenu stays null until onCreateOptionsMenu runs, and the resulting exception is only
            // recorded. The sort item shows only while the adapter reports a dirty state.
            mMenu.findItem(R.id.apps_menu_sort).setVisible(dirty);
        }catch(Exception e){
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    @Override
    public void onDestroy() {
        Log.d("AppsFragment", "onDestroy )");
        mAdapter.onDestroy();
        super.onDestroy();
    }

    @Override
    public void onPause() {
        Log.d("AppsFragment", "onPause )");
        // Leaving the screen drops the pending request, so its answer does not update a paused
        // fragment.
        mUpdateListener.cancelOngoingRequest();
        super.onPause();
    }

    private class UpdateListener extends AsyncRequestListener {
        Toast mRequestUpdateToast;
        MyApplication mMyApplication;

        public UpdateListener(MyApplication mApp){
            mMyApplication = mApp;
        }

        private void cancelUpdatingToast(){
            try {
                if( mRequestUpdateToast != null ){
                    Log.d("WebsitesFragment", "toast.cancel");
                    mRequestUpdateToast.cancel();
                }
            }catch(Exception e){
                e.printStackTrace();
            }
        }

        @Override
        public void setMessageId( long messageId ){
            // Without an activity the id is only stored, and no spinner or toast is shown.
            final Activity activity = getMainLockActivity();
            if( activity == null ){
                super.setMessageId(messageId);
                return;
            }
            if( messageId > 0 ){
                // This reads the previous message id before super stores the new one. That way the
                // still pending request is dropped, not the one being started.
                cancelOngoingRequest();
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mSwipeRefreshLayout.setRefreshing(true);
                        mRequestUpdateToast = Toast.makeText(activity, activity.getString(R.string.request_update_titl), Toast.LENGTH_SHORT);
                        mRequestUpdateToast.show();
                    }
                });
            }
            super.setMessageId(messageId);
        }

        @Override
        public void onCachedValueApplied() {
            super.onCachedValueApplied();
            mAdapter.runLoader();
        }

        public void cancelOngoingRequest() {
            long msgId = getMessageId();
            // A positive id means a request is pending. Otherwise only the update toast is
            // withdrawn.
            if( msgId > 0 ){
                Log.d("WebsitesFragment", "cancel request " + msgId);
                mMyApplication.removeMessageWaitHandler( msgId );
            }else{
                cancelUpdatingToast();
            }
        }

        @Override
        public void onRequestFinished(MessageWaitHandler waitHandler) {
            super.onRequestFinished( waitHandler );
            // Clearing the id makes a later cancelOngoingRequest from onPause only cancel the
            // toast, instead of removing a wait handler for a finished request.
            setMessageId(-1);
            PrefUtils prefUtils = mMyApplication.getPrefUtils();
            finishListRefresh( prefUtils );
        }

        @Override
        public void onWaitExpired() {
            super.onWaitExpired();
            // A timed-out request is cleared the same way and still ends the spinner.
            setMessageId(-1);
            PrefUtils prefUtils = mMyApplication.getPrefUtils();
            finishListRefresh( prefUtils );
        }
    }
}
