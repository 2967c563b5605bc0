package com.evdevel.apctools.locker.ui;

import android.content.Context;

import com.evdevel.apctools.Constants;
import com.evdevel.apctools.R;
import com.evdevel.apctools.locker.util.PrefUtils;

/**
 * The three operating modes, selected as stored under pref_local_key_operating_mode.
 */
public class OperatingModeListAdapter extends AbstractModeListAdapterBase {

    public OperatingModeListAdapter(Context context, PrefUtils prefUtils) {
        super(context, prefUtils);
    }

    @Override
    public int[][] createChoices() {
        return new int[][]{
                {R.string.operating_mode_mixed, R.string.operating_mode_mixed_desc, Constants.OPERATING_MODE_MIXED},
                {R.string.operating_mode_client, R.string.operating_mode_client_desc, Constants.OPERATING_MODE_CLIENT},
                {R.string.operating_mode_remote, R.string.operating_mode_remote_desc, Constants.OPERATING_MODE_REMOTE}};
    }

    @Override
    protected void updateSelection() {
        super.updateSelection();
        int mode = mPrefUtils.getInt(R.string.pref_local_key_operating_mode, Constants.OPERATING_MODE_MIXED);
        for (int i = 0; i < mList.length; i++) {
            if (mList[i][2] == mode) {
                mSelection = i;
            }
        }
    }
}
