/*
 * Hosts a policy editor page whose content comes from a SpecializedPolicyModel built in onCreate.
 * The model is given type argument 4 and whatever AppPolicy the activity cache map holds under
 * this class's key. onCreateView places either the model's view or a not-supported notice into the
 * generic layout's placeholder. Each model update stores three things in the shared cache: the
 * current policy, this key as the active policy key, and a new SchoolTimeOnCompleteRunnable.
 * onFragmentSelected names that runnable entry as the completion runnable.
 */
package com.evdevel.apctools.policywizardpager.wizardpager.pages;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.evdevel.apctools.R;
import com.evdevel.apctools.locker.util.AppPolicy;
import com.evdevel.apctools.locker.util.PrefUtils;
import com.evdevel.apctools.policywizardpager.wizardpager.PolicyWizardMainActivity;
import com.evdevel.apctools.policywizardpager.wizardpager.specializedPolicyView.SpecializedPolicyModel;
import com.evdevel.apctools.policywizardpager.wizardpager.specializedPolicyView.SpecializedPolicyModelContext;

import java.util.HashMap;

public class SchoolTimeWizardFragment extends GenericPolicyWizardFragment {
    /**
     * The class-name key keeps this page's cached policy apart from the other policy pages. A
     * recreated fragment on the same activity can reload the edited policy through this key in
     * initViewModel.
     */
    public static final String POLICY_OBJ_CACHE_KEY = SchoolTimeWizardFragment.class.getName();

    public SchoolTimeWizardFragment(String key) {
        super(key);
    }

    public SchoolTimeWizardFragment() {
    }

    private View mRootView;
    /**
     * Only assignToScreen sets this flag. Each runnable takes its own copy when the model reports
     * an update.
     */
    private boolean mAssignToScreen;
    private SpecializedPolicyModel schoolTimePolicyCustomModel;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Building the model here ensures it exists before onCreateView uses it.
        initViewModel();


    }


    private void initViewModel() {

        // A missing entry gives null without error. A value of another type raises
        // ClassCastException, which is printed and reported, and policy still stays null.
        @NonNull HashMap mlp = getWizardMainActivity().getCacheMap();
        AppPolicy policy=null;
        try{
            policy = (AppPolicy) mlp.get(POLICY_OBJ_CACHE_KEY);}
        catch(Exception e){
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);

        }

        schoolTimePolicyCustomModel = SpecializedPolicyModel.getInstance(new SpecializedPolicyModelContext(this, mPrefUtils),policy,4);


        // Until the model fires this listener, the cache keeps whatever policy it held when the
        // fragment was created.
        schoolTimePolicyCustomModel.setPolicyUpdateListener(new Runnable() {
            @Override
            public void run() {
                onPolicyUpdated();
            }
        });

    }



    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // This PrefUtils comes from the activity and chooses between the two content branches.
        final PrefUtils mPrefUtils = getWizardMainActivity().getPrefUtils();
        mRootView = super.onCreateView(inflater, container, savedInstanceState, R.layout.cpv_genric_layout);
        @NonNull FrameLayout custopPolicyPlaceholder = mRootView.findViewById(R.id.custopPolicyPlaceholder);
        View contentView;
        // remote clients below version 383 do not support this policy type
        if (mPrefUtils.isRemoteClient() && mPrefUtils.getVersion() < 383) {
            contentView = inflater.inflate(R.layout.wizard_feature_not_supported, null);

            // Only completeness is cleared here; unlike GeozoneWizardFragment, this page is not
            // also marked required.
            mPage.setComplete(false);

        } else {
            contentView = schoolTimePolicyCustomModel.onCreateView(inflater, container, savedInstanceState);
            // The model's view counts as complete at once, with no check of its contents.
            mPage.setComplete(true);
        }


        // Clearing first leaves the placeholder holding only the content view chosen above.
        custopPolicyPlaceholder.removeAllViews();
        custopPolicyPlaceholder.addView(contentView);


        return mRootView;
    }

    @Override
    protected void updateViews() {


    }

    private void updateCompleteStatus() {


    }




    /**
     * Replaces the three cache entries on every update, so the runnable always carries the
     * mAssignToScreen value current at that moment.
     */
    private void onPolicyUpdated(){
        final HashMap cacheMap = getWizardMainActivity().getCacheMap();
        cacheMap.put("ACTIVE_POLICY_CACHE_KEY", POLICY_OBJ_CACHE_KEY);
        cacheMap.put("ACTIVE_POLICY_COMPLETE_RUNNABLE", new SchoolTimeOnCompleteRunnable(getWizardMainActivity(), mAssignToScreen));

        cacheMap.put(POLICY_OBJ_CACHE_KEY, schoolTimePolicyCustomModel.getAppPolicy());

    }


    /**
     * Only adds the mAssignToScreen flag. run passes straight to OnCompleteRunnable, so nothing in
     * this class reads the flag.
     */
    public static class SchoolTimeOnCompleteRunnable extends OnCompleteRunnable {
        protected boolean mAssignToScreen;

        public SchoolTimeOnCompleteRunnable(PolicyWizardMainActivity activity, boolean assignToScreen) {
            super(activity);
            mAssignToScreen = assignToScreen;
        }

        @Override
        public void run() {

            super.run();

        }

    }

    /**
     * This fluent setter returns this for chaining. It takes effect in the cache only at the
     * model's next update.
     */
    public SchoolTimeWizardFragment assignToScreen(boolean assignToScreen) {
        mAssignToScreen = assignToScreen;
        return this;
    }

    @Override
    public void onFragmentSelected() {

        // Both policy pages write the same name and the same entry key. The runnable used is
        // therefore the one stored by whichever page's model reported an update most recently.
        getWizardMainActivity().getCacheMap()
                .put("POLICY_COMPLETE_RUNNABLE_NAME", "ACTIVE_POLICY_COMPLETE_RUNNABLE");

        super.onFragmentSelected();

    }

}
