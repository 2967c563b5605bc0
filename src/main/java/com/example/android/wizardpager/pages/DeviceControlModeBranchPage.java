/*
 * Wizard branch page for the device control mode. The constructor seeds the page value from the
 * adapter's current selection, and createFragment builds the single-choice fragment once and then
 * reuses it.
 */
package com.example.android.wizardpager.pages;

import androidx.fragment.app.Fragment;

import com.evdevel.apctools.R;
import com.evdevel.apctools.locker.ui.DeviceControlModeListAdapter;
import com.tech.freak.wizardpager.model.ModelCallbacks;

public class DeviceControlModeBranchPage extends GenericBranchPage {
    private Fragment fragment;
    public DeviceControlModeBranchPage(ModelCallbacks callbacks, String key) {
        super(callbacks, key);
        DeviceControlModeListAdapter adapter = new DeviceControlModeListAdapter(callbacks.getContext(), callbacks.getPrefUtils());
        // The page value is the selection index as a string: index 2 becomes "2".
        setValue(adapter.getSelectionIndex() + "");
    }

    @Override
    public Fragment createFragment() {
        if (fragment == null) {
            Fragment baseFragment = SingleChoiceFragmentBase.create(DeviceControllModeChoiceFragment.class, getKey(), R.string.device_control_mode_title);
            fragment = baseFragment;
        }
        return fragment;
    }

}
