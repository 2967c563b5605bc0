/*
 * Shows the wizard's introduction page and, when the limit flag passed to the constructor is set,
 * reveals a warning container. The flag is written to saved instance state and restored in
 * onCreateView. A fragment recreated through the no-argument constructor therefore shows the same
 * warning.
 */
package com.evdevel.apctools.policywizardpager.wizardpager.pages;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.evdevel.apctools.R;

public class PolicyWizardDescriptionFragment extends GenericPolicyWizardFragment {


    public PolicyWizardDescriptionFragment(String key, boolean limitReached) {
        super(key);
        mLimitReached = limitReached;
    }

    public PolicyWizardDescriptionFragment() {
    }

    private static final String STATE_LIMIT_REACHED = "limitReached";

    private View mRootView;
    private ViewGroup mViewContainer;

    private boolean mLimitReached;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        if (savedInstanceState != null) {
            // Falls back to the field's current value when the bundle lacks the key, so the
            // constructor's value is kept.
            mLimitReached = savedInstanceState.getBoolean(STATE_LIMIT_REACHED, mLimitReached);
        }

        mRootView = super.onCreateView(inflater, container, savedInstanceState, R.layout.policy_wizard_description);

        View policyWizardCountWarningContainer = mRootView.findViewById(R.id.policyWizardCountWarningContainer);
        // GONE rather than INVISIBLE, so a hidden warning takes up no layout space.
        policyWizardCountWarningContainer.setVisibility(mLimitReached ? View.VISIBLE : View.GONE);

        mViewContainer = container;

        updateViews();

        return mRootView;
    }


    @Override
    public void onPause() {

        super.onPause();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean(STATE_LIMIT_REACHED, mLimitReached);
    }

    @Override
    protected void updateViews() {

        // Returns early until both the view and the page exist.
        if (mRootView == null) {
            return;
        }

        if (mPage == null) {
            return;
        }

        updateCompleteStatus();

    }

    private void updateCompleteStatus() {

        return;


    }


}
