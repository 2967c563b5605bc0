/*
 * Wizard page whose editing is handed to a SpecializedPolicyModel. The model is built in
 * onCreate() from whatever AppPolicy the activity's cache holds under this class's name, and that
 * policy may be absent. When the model reports an update, its policy is written back to the cache,
 * this page is marked active and a completion runnable is stored. onCreateView() shows the model's
 * view, or a not-supported view for a remote client whose version is below the model's minimum. It
 * sets the page's completion to match.
 */
package com.evdevel.apctools.policywizardpager.wizardpager.pages;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.evdevel.apctools.R;
import com.evdevel.apctools.locker.util.AppPolicy;
import com.evdevel.apctools.locker.util.PrefUtils;
import com.evdevel.apctools.policywizardpager.wizardpager.PolicyWizardMainActivity;
import com.evdevel.apctools.policywizardpager.wizardpager.specializedPolicyView.SpecializedPolicyModel;
import com.evdevel.apctools.policywizardpager.wizardpager.specializedPolicyView.SpecializedPolicyModelContext;

import java.util.HashMap;

public class TimeRestrictionWithBonusWizardFragment extends GenericPolicyWizardFragment {
    /**
     * Fully qualified class name, used as the cache-map key for this page's policy.
     */
    public static final String POLICY_OBJ_CACHE_KEY = TimeRestrictionWithBonusWizardFragment.class.getName();

    private View mRootView;
    private boolean mAssignToScreen;
    private SpecializedPolicyModel specializedPolicyModel;

    public TimeRestrictionWithBonusWizardFragment(String arg) {
        super(arg);
    }

    public TimeRestrictionWithBonusWizardFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initViewModel();
    }

    /**
     * Must run after the fragment is attached, because it reads the host activity's cache map.
     */
    protected void initViewModel() {
        PolicyWizardMainActivity activity = getWizardMainActivity();
        HashMap<String, Object> cacheMap = activity.getCacheMap();
        AppPolicy appPolicy = null;
        try {
            // A missing entry gives null; a value of another type throws, is recorded, and also
            // leaves null.
            appPolicy = (AppPolicy) cacheMap.get(POLICY_OBJ_CACHE_KEY);
        } catch (Exception e) {
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
        }

        SpecializedPolicyModelContext context = new SpecializedPolicyModelContext(this, mPrefUtils);

        // Passes this fragment, the inherited mPrefUtils, the cached policy and the value 6 to the
        // model.
        specializedPolicyModel = SpecializedPolicyModel.getInstance(context, appPolicy, 6);

        // The policy and completion-runnable cache entries are written only when the model reports
        // an update.
        specializedPolicyModel.setPolicyUpdateListener(new Runnable() {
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

        FrameLayout container1 = mRootView.findViewById(R.id.custopPolicyPlaceholder);

        View customView = null;
        // On an older remote client, a placeholder view replaces the editor, and the page is
        // marked incomplete and required.
        if (prefUtils.isRemoteClient() && prefUtils.getVersion() < specializedPolicyModel.getMinVersion()) {
            customView = inflater.inflate(R.layout.wizard_feature_not_supported, null);
            mPage.setComplete(false);
            mPage.setRequired(true);
        } else {
            customView = specializedPolicyModel.onCreateView(inflater, container, savedInstanceState);
            // Otherwise the page counts as complete as soon as its editor is shown.
            mPage.setComplete(true);
        }

        // Clears the placeholder first, so a recreated view does not stack a second child.
        container1.removeAllViews();
        container1.addView(customView);

        return mRootView;
    }

    private void onPolicyUpdated() {
        PolicyWizardMainActivity activity = getWizardMainActivity();
        HashMap<String, Object> cacheMap = activity.getCacheMap();
        // Marks this page active, replaces the completion runnable with the current flag, and
        // stores the model's current policy under this class's key.
        cacheMap.put("ACTIVE_POLICY_CACHE_KEY", POLICY_OBJ_CACHE_KEY);
        cacheMap.put("ACTIVE_POLICY_COMPLETE_RUNNABLE", new SchoolTimeOnCompleteRunnable(getWizardMainActivity(), mAssignToScreen));
        cacheMap.put(POLICY_OBJ_CACHE_KEY, specializedPolicyModel.getAppPolicy());
    }

    /**
     * Builder-style setter; the flag is captured the next time onPolicyUpdated() runs.
     */
    public TimeRestrictionWithBonusWizardFragment assignToScreen(boolean assignToScreen) {
        mAssignToScreen = assignToScreen;
        return this;
    }

    @Override
    public void onFragmentSelected() {
        PolicyWizardMainActivity wizardMainActivity = getWizardMainActivity();
        HashMap<String, Object> cacheMap = wizardMainActivity.getCacheMap();
        // Names the cache key that holds the completion runnable, before the superclass handles
        // selection.
        cacheMap.put("POLICY_COMPLETE_RUNNABLE_NAME", "ACTIVE_POLICY_COMPLETE_RUNNABLE");
        super.onFragmentSelected();
    }

    /**
     * Completion step for this page; run() defers entirely to OnCompleteRunnable.run().
     */
    public static class SchoolTimeOnCompleteRunnable extends OnCompleteRunnable {
        protected boolean mAssignToScreen;

        public SchoolTimeOnCompleteRunnable(PolicyWizardMainActivity mainActivity, boolean assignToScreen) {
            super(mainActivity);
            mAssignToScreen = assignToScreen;
        }

        @Override
        public void run() {
            super.run();
        }
    }

    @Override
    protected void updateViews() {

    }

    private void updateCompleteStatus() {
    }
}
