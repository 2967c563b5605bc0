/*
 * Shows the instant-bonus layout. When selected, the page registers a TAUOnCompleteRunnable in the
 * activity cache map as the completion runnable. That runnable first runs whatever runnable sits
 * under ACTIVE_POLICY_COMPLETE_RUNNABLE. It then loads the policy named under
 * ACTIVE_POLICY_NAME_CACHE_KEY, rewrites its first condition of type "u" and saves the policy back
 * through PrefUtils.
 */
package com.evdevel.apctools.policywizardpager.wizardpager.pages;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.evdevel.apctools.R;
import com.evdevel.apctools.locker.util.AppPolicy;
import com.evdevel.apctools.locker.util.PolicyCondition;
import com.evdevel.apctools.policywizardpager.wizardpager.PolicyWizardMainActivity;

import java.util.HashMap;

public class InstantBonusWizardFragment extends GenericPolicyWizardFragment {

    public InstantBonusWizardFragment(String key) {
        super(key);
    }

    public InstantBonusWizardFragment() {
    }

    private View mRootView;


    public static class TAUOnCompleteRunnable extends OnCompleteRunnable {


        public TAUOnCompleteRunnable(PolicyWizardMainActivity activity) {
            super(activity);
        }

        @Override
        public void run() {
            // Any exception from the chain is reported to Crashlytics and swallowed, such as a
            // missing cache entry or an unknown policy name. A failure partway leaves the earlier
            // steps in effect and skips the save.
            try {
                run0();
            } catch (Exception e) {
                FirebaseCrashlytics.getInstance().recordException(e);
            }
        }


        public void run0() throws Exception {

            // The active policy page's runnable runs before the edit below. If that entry is
            // missing, the cast yields null and run throws a NullPointerException, which the outer
            // run catches before anything is modified.
            final HashMap cacheMap = mActivity.getCacheMap();
            ((Runnable) cacheMap.get("ACTIVE_POLICY_COMPLETE_RUNNABLE")).run();


            final String policyName = cacheMap.get("ACTIVE_POLICY_NAME_CACHE_KEY").toString();
            // The policy is reloaded from PrefUtils by name, read only after the preceding
            // runnable has finished, so the edit applies to the stored copy.
            final AppPolicy ap = mPrefUtils.getAppPolicy(policyName);
            final PolicyCondition[] conds = ap.getConditions();
            for (int i = 0; i < conds.length; i++) {
                final PolicyCondition condition = conds[i];
                // Only the first matching condition changes. It is deleted at index i and re-added
                // from its updated content, and the loop stops because the indices have shifted.
                if (condition.getType().equals("u")) {

                    condition.setStringValue("bv", "_qbonus");
                    ap.deleteCondition(i);
                    ap.addCondition(condition.getContent());
                    break;
                }
            }

            // Saves the policy's string form under the same name. This runs even when no condition
            // matched, writing the policy back unchanged.
            mPrefUtils.saveAppPolicy(policyName, ap.toString());
        }


    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        mRootView = super.onCreateView(inflater, container, savedInstanceState, R.layout.wizard_instant_bonus);
        updateViews();
        return mRootView;
    }

    @Override
    protected void updateViews() {

        // These guards let updateViews be called before the view or the page exists without
        // failing.
        if (mRootView == null) {
            return;
        }

        if (mPage == null) {
            return;
        }

        try {
            updateViews0();
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }




    private void updateViews0() throws Exception {


    }


    @Override
    public void onFragmentSelected() {

        final HashMap cacheMap = getWizardMainActivity().getCacheMap();
        // Switches the completion name to this page's own entry. ACTIVE_POLICY_COMPLETE_RUNNABLE
        // stays in the map so that TAUOnCompleteRunnable can call it first.
        cacheMap.put("POLICY_COMPLETE_RUNNABLE_NAME", "ACTIVE_BONUS_POLICY_COMPLETE_RUNNABLE");
        cacheMap.put("ACTIVE_BONUS_POLICY_COMPLETE_RUNNABLE", new TAUOnCompleteRunnable(getWizardMainActivity()));
        super.onFragmentSelected();

    }


}
