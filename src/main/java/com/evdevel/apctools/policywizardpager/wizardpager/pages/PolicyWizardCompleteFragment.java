/*
 * Shows the wizard's final page with a message chosen by string resource id. The soft keyboard is
 * hidden when the view is built and again whenever the page is selected. The id is written to
 * saved instance state and read back in onCreate. onDestroy swaps the completion image for a
 * transparent ColorDrawable before the superclass tears down.
 */
package com.evdevel.apctools.policywizardpager.wizardpager.pages;

import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.evdevel.apctools.R;
import com.evdevel.apctools.Utils;

public class PolicyWizardCompleteFragment extends GenericPolicyWizardFragment {
    private static final String STATE_MESSAGE_RES_ID = "messageResId";

    /**
     * Stays 0 after the no-argument constructor unless saved state supplies a value.
     */
    private int mMessageResId;

    private TextView policyNameTextView;

    public PolicyWizardCompleteFragment() {
    }

    public PolicyWizardCompleteFragment(String key, int messageResId) {
        super(key);
        mMessageResId = messageResId;
    }

    private View mRootView;
    private ViewGroup mViewContainer;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Checking for the key keeps the constructor's value when the bundle lacks the entry,
        // instead of replacing it with the default 0.
        if (savedInstanceState != null && savedInstanceState.containsKey(STATE_MESSAGE_RES_ID)) {
            mMessageResId = savedInstanceState.getInt(STATE_MESSAGE_RES_ID);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(STATE_MESSAGE_RES_ID, mMessageResId);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        mRootView = super.onCreateView(inflater, container, savedInstanceState, R.layout.policy_wizard_complete_page);

        mViewContainer = container;

        policyNameTextView = (TextView) mRootView.findViewById(R.id.pwizard_textView2);
        // mMessageResId must be a real string resource. It is kept in the saved state so that it
        // survives recreation through the no-arg constructor.
        policyNameTextView.setText(getString(mMessageResId));

        updateViews();

        Utils.hideKeyboard(getContext(), mRootView);

        return mRootView;
    }


    @Override
    public void onDestroy() {

        // mRootView is null if no view was ever created. That exception, like any other here, is
        // only reported, so super.onDestroy still runs.
        try {
            ImageView iv = mRootView.findViewById(R.id.wizardCompleteImageView);
            iv.setImageDrawable(new ColorDrawable(0));
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }

        super.onDestroy();
    }

    @Override
    public void onFragmentSelected() {

        // Selection can come before onCreateView, so the keyboard is hidden only once a root view
        // exists.
        if (mRootView != null) {
            Utils.hideKeyboard(getContext(), mRootView);
        }
        super.onFragmentSelected();
    }
}
