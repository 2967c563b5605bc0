/*
 * Defines the wizard branch page for choosing a policy type. It starts with value "0" and creates
 * its list fragment only once. The fragment's adapter is a PolicyWizardTypeListAdapter whose
 * data-change events copy the adapter's selection index into the page value as a string and then
 * notify the page model.
 */
package com.evdevel.apctools.policywizardpager.wizardpager.pages;

import android.content.Context;
import android.database.DataSetObserver;
import android.widget.BaseAdapter;

import androidx.fragment.app.Fragment;

import com.evdevel.apctools.R;
import com.evdevel.apctools.locker.util.PrefUtils;
import com.evdevel.apctools.policywizardpager.wizardpager.PolicyWizardTypeListAdapter;
import com.tech.freak.wizardpager.model.ModelCallbacks;
import com.tech.freak.wizardpager.model.SingleFixedChoicePage;

public class PolicyTypeBranchPage extends GenericBranchPage {

    public PolicyTypeBranchPage(ModelCallbacks callbacks, String title) {
        super(callbacks, title);
        // "0" is the same string form the adapter observer writes, standing for selection index 0.
        setValue("0");
    }

    @Override
    public Fragment createFragment() {
        // The fragment is kept in the page, so every later call returns the same instance.
        if (fragment == null) {
            fragment = SingleChoiceFragmentBase.create(PolicyTypeBranchPageFragment.class, getKey(), R.string.policy_type_title);
        }
        return fragment;
    }


    private Fragment fragment;

    public static class PolicyTypeBranchPageFragment extends SingleChoiceFragmentBase {


        @Override
        public BaseAdapter createListAdapter(Context context, PrefUtils mPrefUtils) {

            final PolicyWizardTypeListAdapter listAdapter = new PolicyWizardTypeListAdapter(context, mPrefUtils);

            // Every data-set change is treated as a selection change; selecting index 2, for
            // example, stores the value "2".
            listAdapter.registerDataSetObserver(new DataSetObserver() {
                @Override
                public void onChanged() {
                    ((SingleFixedChoicePage) mPage).setValue("" + listAdapter.getSelectionIndex());
                    mPage.notifyDataChanged();
                }
            });

            return listAdapter;
        }

    }


}
