/*
 * Offers a two-way choice between the total and the select restriction modes as a single-choice
 * list built on AbstractModeListAdapterBase. createChoices supplies the rows, getView makes each
 * row selectable, and getSelectedMode maps the current selection back to its mode code.
 */
package com.evdevel.apctools.policywizardpager.wizardpager;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.evdevel.apctools.R;
import com.evdevel.apctools.locker.ui.AbstractModeListAdapterBase;
import com.evdevel.apctools.locker.util.PrefUtils;

public class RestrictionPolicyModeListAdapter extends AbstractModeListAdapterBase{

    public RestrictionPolicyModeListAdapter(Context context, PrefUtils mPrefUtils) {
        super(context, mPrefUtils);
    }

    @Override
    public int[][] createChoices() {

        // Rows are [title string, description string, mode code]. The total row carries 0 and the
        // select row carries 1.
        int[][] list = new int[2][3];


        list[0][0] = R.string.policy_wizard_type_restrict_total;
        list[0][1] = R.string.policy_wizard_type_restrict_total_des;
        list[0][2] = 0;

        list[1][0] = R.string.policy_wizard_type_restrict_select;
        list[1][1] = R.string.policy_wizard_type_restrict_select_des;
        list[1][2] = 1;

        return list;
    }

    @Override
    public int getSelectionIndex() {
        return mSelection;
    }

    @Override
    public int getSelectedMode()
    {
        // Returns the code stored with the selected row, for example 1 when the second row is
        // chosen.
        return mList[mSelection][2];
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View v = super.getView(position, convertView, parent);

        View.OnClickListener onClickListener = new View.OnClickListener() {
            public void onClick(View v) {
                // Only a real change of row triggers notifyDataSetChanged, so observers see each
                // new selection once.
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
