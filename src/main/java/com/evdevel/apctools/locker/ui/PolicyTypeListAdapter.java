package com.evdevel.apctools.locker.ui;

import android.content.Context;

import com.evdevel.apctools.R;
import com.evdevel.apctools.locker.util.PrefUtils;

/**
 * The kinds of policy a new one can be: a lock, a bonus or a notification (rows 0, 1, 2).
 */
public class PolicyTypeListAdapter extends AbstractModeListAdapterBase {

    public PolicyTypeListAdapter(Context context, PrefUtils prefUtils) {
        super(context, prefUtils);
    }

    @Override
    public int[][] createChoices() {
        return new int[][]{
                {R.string.policy_type_conditional_lock, 0, 0},
                {R.string.policy_type_bonus_time, 0, 1},
                {R.string.policy_type_notification, 0, 2}};
    }
}
