/*
 * Offers two device control modes as a single-choice list: it builds the choice table, restores
 * the selected row from the stored mode preference, and moves the selection when a row is clicked.
 */
package com.evdevel.apctools.locker.ui;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.evdevel.apctools.R;
import com.evdevel.apctools.locker.util.PrefUtils;

public class DeviceControlModeListAdapter extends AbstractModeListAdapterBase {

    public DeviceControlModeListAdapter(Context context, PrefUtils prefUtils) {
        super(context, prefUtils);
    }

    @Override
    public int[][] createChoices() {
        // Each row holds a title string resource, a description string resource and the mode value
        // that is matched against the preference; getSelectedMode returns column 2 of the selected
        // row.
        int[][] selection = new int[2][3];
        selection[0][0] = R.string.device_control_mode_simple;
        selection[0][1] = R.string.device_control_mode_simple_decription;
        selection[0][2] = 0;
        selection[1][0] = R.string.device_control_mode_total;
        selection[1][1] = R.string.device_control_mode_total_decription;
        selection[1][2] = 1;
        return selection;
    }


    @Override
    public int getSelectionIndex() {
        return mSelection;
    }

    @Override
    public int getSelectedMode() {
        return mList[mSelection][2];
    }

    @Override
    protected void updateSelection() {
        super.updateSelection();

        PrefUtils prefUtils = mPrefUtils;
        // Picks the row whose mode value equals the stored one, default 0, so a stored 1 selects
        // row 1; if no row matches, mSelection keeps the value left by super.updateSelection().
        int currentSelectedMode = prefUtils.getInt(R.string.pref_local_key_device_control_mode, 0);
        for (int i = 0; i < mList.length; i++) {
            if (currentSelectedMode == mList[i][2]) {
                mSelection = i;
                break;
            }
        }
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View v = super.getView(position, convertView, parent);

        v.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // previousSelected is true when the clicked row is not the current selection, e.g.
                // clicking row 1 while row 0 is selected; only then does the list redraw.
                boolean previousSelected = (position != mSelection);
                mSelection = position;
                if (previousSelected) {
                    DeviceControlModeListAdapter.this.notifyDataSetChanged();
                }
            }
        });
        
        return v;
    }

}
