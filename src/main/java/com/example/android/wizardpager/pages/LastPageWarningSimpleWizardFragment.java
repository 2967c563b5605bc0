/*
 * Shows the wizard's final warning page as HTML text rendered through Utils.UlTagHandler. It keeps
 * the parent container passed at creation. Its view refresh only goes on when both the view and
 * the page exist, and then calls an empty completion-status step.
 */
package com.example.android.wizardpager.pages;

import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.evdevel.apctools.R;
import com.evdevel.apctools.Utils;

public class LastPageWarningSimpleWizardFragment extends GenericWizardFragment {

    private View mRootView;

    private TextView warningTextView;
    private ViewGroup mViewContainer;

    public LastPageWarningSimpleWizardFragment() {
    }

    public LastPageWarningSimpleWizardFragment(String key) {
        super(key);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        mRootView = super.onCreateView(inflater, container, savedInstanceState,
                R.layout.wizard_last_warning_simple);

        // This is the parent the framework passes to onCreateView, and the framework may pass
        // null.
        mViewContainer = container;

        warningTextView = (TextView) mRootView.findViewById(R.id.batteryWarningTextView);
        warningTextView.setText(Html.fromHtml(getString(R.string.about_last_page_more_settings), null, new Utils.UlTagHandler()));

        updateViews();
        return mRootView;
    }

    @Override
    protected void updateViews() {
        // Both the root view and the page must be present before the completion step runs.
        if (mRootView == null || mPage == null) return;

        updateCompleteStatus();

    }

    private void updateCompleteStatus() {
    }


}
