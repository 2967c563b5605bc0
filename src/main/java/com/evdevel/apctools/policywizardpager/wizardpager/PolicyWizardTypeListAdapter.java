/*
 * Supplies the wizard's single-choice list of policy types and reuses AbstractModeListAdapterBase
 * to render the rows. createChoices describes each row as a three-int array, getView adds a tap
 * handler that moves the shared mSelection, and getSelectedType turns the selection back into a
 * type code. Observers registered on the adapter hear about a selection only when it actually
 * changes.
 */
package com.evdevel.apctools.policywizardpager.wizardpager;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.evdevel.apctools.R;
import com.evdevel.apctools.locker.ui.AbstractModeListAdapterBase;
import com.evdevel.apctools.locker.util.PrefUtils;

import java.util.ArrayList;
import java.util.List;

public class PolicyWizardTypeListAdapter extends AbstractModeListAdapterBase{

    public PolicyWizardTypeListAdapter(Context context, PrefUtils mPrefUtils) {
        super(context, mPrefUtils);
    }

    @Override
    public int[][] createChoices() {
        List<int[]> choices = new ArrayList<int[]>();
        // Each row holds a title string resource, a description string resource and a type code.
        // The codes run from 0 to 4 and match the row positions.
        int[][] list = new int[5][3];
        list[0][0] = R.string.policy_wizard_type_screen_time;
        list[0][1] = R.string.policy_wizard_type_screen_time_desc;
        list[0][2] = 0;

        list[1][0] = R.string.policy_wizard_type_screen_time_bonus;
        list[1][1] = R.string.policy_wizard_type_screen_time_bonus_desc;
        list[1][2] = 1;

        list[2][0] = R.string.policy_wizard_type_school_time;
        list[2][1] = R.string.policy_wizard_type_school_time_desc;
        list[2][2] = 2;

        list[3][0] = R.string.policy_wizard_type_geozone;
        list[3][1] = R.string.policy_wizard_type_geozone_desc;
        list[3][2] = 3;

        list[4][0] = R.string.policy_wizard_type_battery;
        list[4][1] = R.string.policy_wizard_type_battery_desc;
        list[4][2] = 4;

        choices.add(list[0]);
        choices.add(list[1]);
        choices.add(list[2]);
        choices.add(list[3]);
        choices.add(list[4]);
        return choices.toArray(new int[][] {});
    }

    @Override
    public int getSelectionIndex() {
        return mSelection;
    }

    public int getSelectedType()
    {
        // Returns the code stored with the selected row rather than its index. For example, with
        // the battery row (position 4) selected it yields 4.
        return mList[mSelection][2];
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View v = super.getView(position, convertView, parent);

        // A new listener per bound row captures that row's position. notifyDataSetChanged runs
        // only when the tapped position differs, so re-tapping the selected row fires no observer.
        View.OnClickListener onClickListener = new View.OnClickListener() {
            public void onClick(View v) {
                boolean changed = position!=mSelection;


                mSelection = position;

                if(changed) {
                    notifyDataSetChanged();
                }
            }
        };
        v.setOnClickListener(onClickListener);
        return v;
    }
}
