/*
 * Wizard branch page for choosing the operating mode, whose initial value is the mode already
 * selected in saved preferences.
 */
package com.example.android.wizardpager.pages;

import androidx.fragment.app.Fragment;

import com.evdevel.apctools.R;
import com.evdevel.apctools.locker.ui.OperatingModeListAdapter;
import com.tech.freak.wizardpager.model.ModelCallbacks;

public class OperatingModeBranchPage extends GenericBranchPage {
    private Fragment fragment;

    public OperatingModeBranchPage(ModelCallbacks callbacks, String title) {
        super(callbacks, title);
        OperatingModeListAdapter listAdapter = new OperatingModeListAdapter(callbacks.getContext(), callbacks.getPrefUtils());
        // The page value is the selected index as a string, e.g. index 1 becomes "1".
        setValue("" + listAdapter.getSelectionIndex());
    }

    @Override public Fragment createFragment() {
        // Built once and reused, so every call returns the same fragment instance.
        if (fragment == null)
            fragment = SingleChoiceFragmentBase.create(OperatingModeChoiceFragment.class, getKey(), R.string.operating_mode_settings_title);
        return fragment;
    }
}
