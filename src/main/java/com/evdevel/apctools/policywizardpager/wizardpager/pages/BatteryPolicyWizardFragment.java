/*
 * Hosts the battery policy step of the wizard. It loads any cached AppPolicy from the activity's
 * cache map, wraps it in a SpecializedPolicyModel whose view is embedded in a generic layout, and
 * copies every model change back into that map. onCreate must run before onCreateView because the
 * model is built there. When the page is selected, it points the activity's completion-runnable
 * name at the entry that onPolicyUpdated fills. BatteryPolicyOnCompleteRunnable then saves the
 * policy under its name and rewrites that policy's apps-lock preferences.
 */
package com.evdevel.apctools.policywizardpager.wizardpager.pages;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.evdevel.apctools.R;
import com.evdevel.apctools.locker.util.AppPolicy;
import com.evdevel.apctools.locker.util.PrefUtils;
import com.evdevel.apctools.policywizardpager.wizardpager.PolicyWizardMainActivity;
import com.evdevel.apctools.policywizardpager.wizardpager.specializedPolicyView.SpecializedPolicyModel;
import com.evdevel.apctools.policywizardpager.wizardpager.specializedPolicyView.SpecializedPolicyModelContext;

import java.util.HashMap;

public class BatteryPolicyWizardFragment extends GenericPolicyWizardFragment {

    /**
     * The fully qualified class name serves as the cache-map key for this page's AppPolicy.
     */
    public static final String POLICY_OBJ_CACHE_KEY = BatteryPolicyWizardFragment.class.getName();

    private SpecializedPolicyModel customPolicyModel;
    private View mRootView;

    public BatteryPolicyWizardFragment() {

    }


    public BatteryPolicyWizardFragment(String key) {
        super(key);
    }

    @Override
    protected void updateViews() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        initViewModel();
    }

    private void initViewModel() {
        HashMap<String,Object> cacheMap = getWizardMainActivity().getCacheMap();
        AppPolicy appPolicy = null;
        try{
             // If the value under this key has another type, the cast fails. The failure is
             // reported to Crashlytics, and the model then starts from a null policy.
             appPolicy = (AppPolicy) cacheMap.get(POLICY_OBJ_CACHE_KEY);
        }
        catch (Exception e)
        {
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
            appPolicy = null;
        }

        customPolicyModel = SpecializedPolicyModel.getInstance(new SpecializedPolicyModelContext(this,mPrefUtils), appPolicy, 7);

        // Every change in the model refreshes the cache-map entries through onPolicyUpdated.
        customPolicyModel.setPolicyUpdateListener(new Runnable(){
            @Override
            public void run() {
                onPolicyUpdated();
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        PrefUtils prefUtils = getWizardMainActivity().getPrefUtils();
        mRootView = super.onCreateView(inflater, container, savedInstanceState, R.layout.cpv_genric_layout);

        FrameLayout placeholderLayout = (FrameLayout) mRootView.findViewById(R.id.custopPolicyPlaceholder);

        View v;
        // Remote clients below the version checked here get a not-supported notice, and the page
        // is marked required but incomplete. Otherwise the model's editor is shown and the page is
        // marked complete.
        if(prefUtils.isRemoteClient()&&prefUtils.getVersion() < 383){
            v = inflater.inflate(R.layout.wizard_feature_not_supported, null);
            mPage.setComplete(false);
            mPage.setRequired(true);
        }
        else{
            v = customPolicyModel.onCreateView(inflater, container, savedInstanceState);
            mPage.setComplete(true);
        }

        TextView modelTitleTextView = (TextView) mRootView.findViewById(R.id.cpv_generic_layout_title);
        // The title comes from the model in both branches, so the model is needed even when its
        // editor is not shown.
        modelTitleTextView.setText(customPolicyModel.getModelTitle(getContext()));

        // Clearing first keeps a recreated view from stacking a second child into the placeholder.
        placeholderLayout.removeAllViews();
        placeholderLayout.addView(v);
        return mRootView;
    }

    private void updateCompleteStatus(){
    }

    private void onPolicyUpdated()
    {
        // update the ACTIVE_POLICY_COMPLETE_RUNNABLE
        HashMap<String,Object> cacheMap = getWizardMainActivity().getCacheMap();
        // Three entries are refreshed together: which key holds the active policy, a completion
        // runnable carrying the current assign-to-screen flag, and the latest policy object
        // itself.
        cacheMap.put("ACTIVE_POLICY_CACHE_KEY", POLICY_OBJ_CACHE_KEY);
        cacheMap.put("ACTIVE_POLICY_COMPLETE_RUNNABLE", new BatteryPolicyOnCompleteRunnable(getWizardMainActivity(), customPolicyModel.isAssignToScreen()));

        cacheMap.put(POLICY_OBJ_CACHE_KEY, customPolicyModel.getAppPolicy());
    }

    public BatteryPolicyWizardFragment assignToScreen(boolean assignToScreen)
    {

        return this;
    }


    @Override
    public void onFragmentSelected() {

        PolicyWizardMainActivity mainActivity = getWizardMainActivity();
        HashMap<String,Object> cacheMap = mainActivity.getCacheMap();
        // Written before the super call, so the name is already in the map when the base class
        // handles the selection.
        cacheMap.put("POLICY_COMPLETE_RUNNABLE_NAME", "ACTIVE_POLICY_COMPLETE_RUNNABLE");

        super.onFragmentSelected();
    }

    // on complete actions
    public static class BatteryPolicyOnCompleteRunnable extends OnCompleteRunnable {

        /**
         * Captured when the runnable is created, so a later model change does not reach an
         * instance already in the map. onPolicyUpdated replaces the runnable on each change.
         */
        boolean mAssignToScreen;
        public BatteryPolicyOnCompleteRunnable(PolicyWizardMainActivity mActivity, boolean assignToScreen) {
            super(mActivity);
            mAssignToScreen = assignToScreen;
        }

        @Override
        public void run() {
            //save created policy under its global id
            String appPolicyName = mActivity.getCacheMap().get("ACTIVE_POLICY_NAME_CACHE_KEY").toString();
            saveActiveAppPolicy(appPolicyName);

            SharedPreferences appsLockPrefs = mPrefUtils.getAppsLockForPolicy(appPolicyName);

            SharedPreferences.Editor appsLockEditor = appsLockPrefs.edit();
            // Editor.clear is applied before the puts of the same edit regardless of call order,
            // so the screen entry written below survives the wipe. Without screen assignment, the
            // policy's apps-lock set ends up empty.
            appsLockEditor.clear();

            // assign policy to screen
            if (mAssignToScreen) {
                appsLockEditor.putBoolean(".g0(Screen)", true).commit();
            }
            appsLockEditor.commit();
        }
    }
}
