/*
 * Models a wizard branch that asks which kind of bonus to use, and holds the selected row index in
 * string form as its value. The page lazily builds one BonusTypeBranchPageFragment, whose
 * BonusTypeListAdapter shows two choices. A data-set observer on that adapter copies each new
 * selection into the page and calls notifyDataChanged.
 */
package com.evdevel.apctools.policywizardpager.wizardpager.pages;

import android.content.Context;
import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import androidx.fragment.app.Fragment;

import com.evdevel.apctools.R;
import com.evdevel.apctools.locker.ui.AbstractModeListAdapterBase;
import com.evdevel.apctools.locker.util.PrefUtils;
import com.tech.freak.wizardpager.model.ModelCallbacks;
import com.tech.freak.wizardpager.model.SingleFixedChoicePage;

// this class is used to model the branches
public class BonusTypeBranchPage extends GenericBranchPage{
    private Fragment fragment;

    public BonusTypeBranchPage(ModelCallbacks callbacks, String title) {
        super(callbacks, title);
        // Starts at "0", the first row (quick bonus), so the branch has a value before the user
        // taps anything.
        setValue("0");
    }

    @Override
    public Fragment createFragment() {
        // The fragment is created once and reused, so repeated calls return the same instance
        // bound to this page's key and title.
        if (fragment == null) {
            fragment = SingleChoiceFragmentBase.create(BonusTypeBranchPageFragment.class, getKey(), R.string.policy_wizard_bonus_type_title);
        }
        return fragment;
    }


    // Fragment definition
    public static class BonusTypeBranchPageFragment extends SingleChoiceFragmentBase {
        @Override
        public BaseAdapter createListAdapter(Context context, PrefUtils prefUtils) {
            final AbstractModeListAdapterBase listAdapter = new BonusTypeListAdapter(context, prefUtils);
            // Fires only when a tap changes the row, because the adapter's click handler calls
            // notifyDataSetChanged only then. For example, choosing the dynamic row stores "1".
            listAdapter.registerDataSetObserver(new DataSetObserver() {
                @Override
                public void onChanged() {
                    ((SingleFixedChoicePage)mPage).setValue("" + listAdapter.getSelectionIndex());
                    mPage.notifyDataChanged();
                }
            });
            return listAdapter;
        }
    }

    public static class BonusTypeListAdapter extends AbstractModeListAdapterBase {

        public BonusTypeListAdapter(Context context, PrefUtils mPrefUtils) {
            super(context, mPrefUtils);
        }

        @Override
        public int[][] createChoices() {

            // Rows are [title string, description string, mode code]. The codes 0 and 1 match the
            // row positions.
            int[][] list = new int[2][3];

            list[0][0] = R.string.command_quick_bonus;
            list[0][1] = R.string.policy_wizard_type_bonus_instant_des;
            list[0][2] = 0;

            list[1][0] = R.string.policy_wizard_type_bonus_dynamic;
            list[1][1] = R.string.policy_wizard_type_bonus_dynamic_des;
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
            // Returns the selected row's code, which for these rows equals the index written into
            // the page value.
            return mList[mSelection][2];
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            View v = super.getView(position, convertView, parent);

            View.OnClickListener onClickListener = new View.OnClickListener() {
                public void onClick(View v) {
                    // A tap on the row that is already selected changes nothing and notifies no
                    // observer.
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
}
