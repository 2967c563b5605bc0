package com.example.android.wizardpager.pages;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.evdevel.apctools.R;
import com.evdevel.apctools.locker.util.PrefUtils;
import com.example.android.wizardpager.WizardMainActivity;
import com.tech.freak.wizardpager.model.Page;
import com.tech.freak.wizardpager.ui.PageFragmentCallbacks;

/**
 * Base of the setup wizard's pages. The host must be a WizardMainActivity; the page key travels in
 * the arguments, so the framework can re-create the fragment.
 */
public class GenericWizardFragment extends Fragment {

    protected static final String ARG_KEY = "key";
    protected Page mPage;
    protected PrefUtils mPrefUtils;

    private PageFragmentCallbacks mCallbacks;

    public GenericWizardFragment() {
    }

    public GenericWizardFragment(String key) {
        Bundle args = new Bundle();
        args.putString(ARG_KEY, key);
        setArguments(args);
    }

    public WizardMainActivity getWizardMainActivity() {
        return (WizardMainActivity) getActivity();
    }

    protected int getOperatingMode() {
        return getWizardMainActivity().getPrefUtils().getInt(R.string.pref_local_key_operating_mode, 0);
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
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mPrefUtils = getWizardMainActivity().getPrefUtils();
        mPage = mCallbacks.onGetPage(getArguments().getString(ARG_KEY));
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState, int layoutId) {
        return inflater.inflate(layoutId, container, false);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mCallbacks = null;
    }

    /**
     * Refills the views, so that what changed in Settings or the browser shows on return.
     */
    @Override
    public void onResume() {
        super.onResume();
        updateViews();
    }

    protected void updateViews() {
    }
}
