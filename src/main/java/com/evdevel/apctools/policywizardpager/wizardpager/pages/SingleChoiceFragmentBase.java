/*
 * Shows a wizard page as a single-choice list and keeps the wizard's Page data in step with the
 * chosen row. The fragment reads a key and a title resource from its arguments and looks up its
 * Page through the host's PageFragmentCallbacks. It then asks a subclass to build the list adapter
 * from the host's PrefUtils. A row click stores the row position under Page.SIMPLE_DATA_KEY. When
 * the page is selected, the adapter's own selection index is copied into a SingleFixedChoicePage.
 * The host must implement PageFragmentCallbacks and be a PolicyWizardMainActivity, because both
 * casts are made without further checks.
 */
package com.evdevel.apctools.policywizardpager.wizardpager.pages;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.ListFragment;

import com.evdevel.apctools.R;
import com.evdevel.apctools.locker.ui.AbstractModeListAdapterBase;
import com.evdevel.apctools.locker.util.PrefUtils;
import com.example.android.wizardpager.IGenericFragmentListener;
import com.evdevel.apctools.policywizardpager.wizardpager.PolicyWizardMainActivity;
import com.tech.freak.wizardpager.model.Page;
import com.tech.freak.wizardpager.model.SingleFixedChoicePage;
import com.tech.freak.wizardpager.ui.PageFragmentCallbacks;

public abstract class SingleChoiceFragmentBase extends ListFragment implements IGenericFragmentListener {
    /**
     * Argument keys shared by create() and onCreate(); they must match for the key and title to
     * survive recreation.
     */
    private static final String ARG_KEY = "key";
    private static final String TITLE_KEY = "title";

    protected String mKey;
    protected Page mPage;
    protected int mTitleResourceId;
    protected BaseAdapter mListAdapter;
    private PageFragmentCallbacks mCallbacks;

    protected ListView mListView;

    /**
     * Instantiates the given subclass through its public no-arg constructor and attaches the page
     * key and title resource as arguments, which onCreate() reads back.
     */
    public static SingleChoiceFragmentBase create(Class<? extends SingleChoiceFragmentBase> fragmentClass, String key, int titleResourceId) {
        Bundle args = new Bundle();
        args.putString(ARG_KEY, key);
        args.putInt(TITLE_KEY, titleResourceId);

        SingleChoiceFragmentBase fragment = null;
        try {
            fragment = fragmentClass.newInstance();
        } catch (Exception e) {
            e.printStackTrace();
        }

        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();
        mKey = args.getString(ARG_KEY);
        // mCallbacks is set in onAttach(), which runs before onCreate(), so the Page lookup by key
        // can use it here.
        mPage = mCallbacks.onGetPage(mKey);
        mTitleResourceId = args.getInt(TITLE_KEY);

        PolicyWizardMainActivity activity = getWizardMainActivity();
        // The adapter is built once per fragment instance, before onCreateView() hands it to the
        // list.
        mListAdapter = createListAdapter(getActivity(), activity.getPrefUtils());
    }

    @Override
    public void onFragmentSelected() {
        // Acts only when both the page and the adapter have these exact kinds; any other pairing
        // leaves the page data untouched.
        if (mPage instanceof SingleFixedChoicePage && mListAdapter instanceof AbstractModeListAdapterBase) {
            SingleFixedChoicePage page = (SingleFixedChoicePage) mPage;
            String oldValue = page.getData().getString(Page.SIMPLE_DATA_KEY);
            // The index is turned into a string so it compares with the stored value, for example
            // selection 2 becomes "2".
            String newValue = ((AbstractModeListAdapterBase) mListAdapter).getSelectionIndex() + "";
            // Writes and notifies only on a real change, so selecting the page again with the same
            // choice fires no data-changed event.
            if (!newValue.equals(oldValue)) {
                page.setValue(newValue);
                mPage.notifyDataChanged();
            }
        }
    }

    @Override
    public void onFragmentGone() {
        // Nothing to do
    }

    public PolicyWizardMainActivity getWizardMainActivity() {
        return (PolicyWizardMainActivity) getActivity();
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.operating_mode_fragment_page, container, false);

        ((TextView) rootView.findViewById(android.R.id.title)).setText(getContext().getString(mTitleResourceId));
        mListView = (ListView) rootView.findViewById(android.R.id.list);
        // Single-choice mode makes the list keep exactly one checked row.
        mListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        setListAdapter(mListAdapter);

        // Needed so the framework calls onCreateOptionsMenu() for this fragment.
        setHasOptionsMenu(true);

        return rootView;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.policy_wizard_menu_edit, menu);
        // The exit item closes the whole host activity; returning false lets normal menu handling
        // continue.
        menu.findItem(R.id.wizard_policy_menu_exit).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                getActivity().finish();
                return false;
            }
        });
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // Fails fast on a host that cannot supply pages, instead of failing later in onCreate().
        if (!(activity instanceof PageFragmentCallbacks)) {
            throw new ClassCastException("Activity must implement PageFragmentCallbacks");
        }

        mCallbacks = (PageFragmentCallbacks) activity;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Dropped on detach; a later attach sets it again before the next onCreate().
        mCallbacks = null;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        // Uses the same string form of the position as onFragmentSelected(), so both paths store
        // comparable values.
        mPage.getData().putString(Page.SIMPLE_DATA_KEY, position + "");
        mPage.notifyDataChanged();
    }

    /**
     * Subclass hook that supplies the list's adapter, called once from onCreate().
     */
    public abstract BaseAdapter createListAdapter(Context context, PrefUtils prefUtils);

}
