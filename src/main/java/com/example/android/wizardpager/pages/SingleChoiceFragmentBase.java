/*
 * Base for wizard pages that offer one choice from a list. create() stores the page key and title
 * resource in the fragment arguments. onAttach requires the host to implement
 * PageFragmentCallbacks, and onCreate uses it to look up the Page by key and asks the subclass for
 * the list adapter. A row click writes its position into the page data and notifies the page.
 */
package com.example.android.wizardpager.pages;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.ListFragment;

import com.example.android.wizardpager.WizardMainActivity;
import com.evdevel.apctools.R;
import com.evdevel.apctools.locker.util.PrefUtils;
import com.tech.freak.wizardpager.model.Page;
import com.tech.freak.wizardpager.ui.PageFragmentCallbacks;

public abstract class SingleChoiceFragmentBase extends ListFragment {
    private PageFragmentCallbacks mCallbacks;
    protected String mKey;
    protected Page mPage;
    protected int mTitleResourceId;
    protected ListView mListView;
    protected BaseAdapter mListAdapter;
    private static final String ARG_KEY = "key";
    private static final String TITLE_KEY = "title";

    /**
     * The class is instantiated reflectively, so each subclass needs a public no-argument
     * constructor.
     */
    public static SingleChoiceFragmentBase create(Class<? extends SingleChoiceFragmentBase> clazz, String key, int title) {
        Bundle args = new Bundle();
        args.putString(ARG_KEY, key);
        args.putInt(TITLE_KEY, title);

        SingleChoiceFragmentBase fragment = null;
        try {
            fragment = clazz.newInstance();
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
        // Depends on onAttach having run first, which the fragment lifecycle guarantees.
        mPage = mCallbacks.onGetPage(mKey);
        mTitleResourceId = args.getInt(TITLE_KEY);
        // The host must also be a WizardMainActivity, since its PrefUtils is passed to the
        // adapter.
        WizardMainActivity wizardMainActivity = (WizardMainActivity)getActivity();
        mListAdapter = createListAdapter(getActivity(), wizardMainActivity.getPrefUtils());
    }

    public WizardMainActivity getWizardMainActivity() {
        return (WizardMainActivity) getActivity();
    }

    protected int getOperatingMode() {
        PrefUtils prefUtils = getWizardMainActivity().getPrefUtils();
        // Returns 0 when no operating mode has been saved.
        int operatingMode = prefUtils.getInt(R.string.pref_local_key_operating_mode, 0);
        return operatingMode;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout must provide android.R.id.title and android.R.id.list; the adapter made in
        // onCreate is reattached here, so it outlives recreated views.
        View rootView = inflater.inflate(R.layout.operating_mode_fragment_page, container, false);

        ((TextView) rootView.findViewById(android.R.id.title)).setText(getContext().getString(mTitleResourceId));

        mListView = (ListView) rootView.findViewById(android.R.id.list);
        mListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        setListAdapter(mListAdapter);
        return rootView;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        if (!(activity instanceof PageFragmentCallbacks)) {
            throw new ClassCastException("Activity must implement PageFragmentCallbacks");
        }

        mCallbacks = (PageFragmentCallbacks) activity;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so the fragment holds no reference to a detached activity.
        mCallbacks = null;
    }

    @Override public void onResume() {
        super.onResume();
    }

    @Override public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        // The position is stored as a string under key "_", e.g. the third row gives "2";
        // notifyDataChanged then reports the change through the page.
        mPage.getData().putString("_", "" + position);
        mPage.notifyDataChanged();
    }

    public abstract BaseAdapter createListAdapter(Context context, PrefUtils prefUtils);

}
