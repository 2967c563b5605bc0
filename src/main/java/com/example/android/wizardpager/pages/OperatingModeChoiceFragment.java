package com.example.android.wizardpager.pages;

import android.content.Context;
import android.database.DataSetObserver;
import android.widget.BaseAdapter;

import com.evdevel.apctools.R;
import com.evdevel.apctools.locker.ui.OperatingModeListAdapter;
import com.evdevel.apctools.locker.util.PrefUtils;
import com.example.android.wizardpager.IGenericFragmentListener;
import com.tech.freak.wizardpager.model.SingleFixedChoicePage;

/**
 * Single-choice list of the operating modes. The chosen mode is stored when the page is left.
 */
public class OperatingModeChoiceFragment extends SingleChoiceFragmentBase implements IGenericFragmentListener {

    private OperatingModeListAdapter listAdapter;
    private PrefUtils mPrefUtils;

    @Override
    public BaseAdapter createListAdapter(Context context, PrefUtils prefUtils) {
        mPrefUtils = prefUtils;
        if (listAdapter == null) {
            listAdapter = new OperatingModeListAdapter(context, prefUtils);
            listAdapter.registerDataSetObserver(new DataSetObserver() {
                @Override
                public void onChanged() {
                    ((SingleFixedChoicePage) mPage).setValue(listAdapter.getSelectionIndex() + "");
                    mPage.notifyDataChanged();
                }
            });
        }
        return listAdapter;
    }

    @Override
    public void onFragmentSelected() {
    }

    @Override
    public void onFragmentGone() {
        if (listAdapter != null) {
            mPrefUtils.put(R.string.pref_local_key_operating_mode, listAdapter.getSelectedMode());
            mPrefUtils.apply();
        }
    }
}
