/*
 * Single-choice wizard fragment for the device control mode. The list adapter reports each
 * selection change back to the page as an index string. The chosen mode is saved to preferences
 * only when the fragment is left with a mode different from the one in place when it was shown.
 */
package com.example.android.wizardpager.pages;

import android.content.Context;
import android.database.DataSetObserver;
import android.widget.BaseAdapter;

import com.example.android.wizardpager.IGenericFragmentListener;
import com.example.android.wizardpager.WizardMainActivity;
import com.evdevel.apctools.R;
import com.evdevel.apctools.locker.ui.DeviceControlModeListAdapter;
import com.evdevel.apctools.locker.util.PrefUtils;
import com.tech.freak.wizardpager.model.SingleFixedChoicePage;

public class DeviceControllModeChoiceFragment extends SingleChoiceFragmentBase implements IGenericFragmentListener {

    private DeviceControlModeListAdapter listAdapter;
    private int mSelectedOnStartMode;
    private PrefUtils mPrefUtils;

    @Override
    public BaseAdapter createListAdapter(Context context, PrefUtils prefUtils) {
        WizardMainActivity wizardMainActivity = ((WizardMainActivity) getActivity());
        mPrefUtils = wizardMainActivity.getPrefUtils();
        // The adapter is built once and reused on later calls. mPrefUtils is set on each call,
        // before this check.
        if (listAdapter != null) {
            return listAdapter;
        }
        listAdapter = new DeviceControlModeListAdapter(getActivity(), wizardMainActivity.getPrefUtils());
        setListAdapter(listAdapter);
        listAdapter.registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                ((SingleFixedChoicePage) mPage).setValue(listAdapter.getSelectionIndex() + "");
                mPage.notifyDataChanged();
            }
        });
        // This baseline mode is compared in onFragmentGone to decide whether to save.
        mSelectedOnStartMode = listAdapter.getSelectedMode();
        return listAdapter;
    }

    @Override
    public void onFragmentSelected() {
        if (listAdapter != null) {
            // The baseline is reset each time the fragment is shown, so only changes made during
            // this visit are saved.
            mSelectedOnStartMode = listAdapter.getSelectedMode();
        }
    }

    @Override
    public void onFragmentGone() {
        // An unchanged mode writes nothing. A changed mode is stored as the device control mode
        // preference and applied.
        if (mSelectedOnStartMode != listAdapter.getSelectedMode()) {
            mPrefUtils.put(R.string.pref_local_key_device_control_mode, listAdapter.getSelectedMode());
            mPrefUtils.apply();
        }
    }
}
