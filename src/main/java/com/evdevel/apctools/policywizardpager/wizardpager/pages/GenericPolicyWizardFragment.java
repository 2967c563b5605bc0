/*
 * Base fragment for policy wizard pages. It keeps its page key in the arguments. onAttach stores
 * the activity as PageFragmentCallbacks, and onCreate then uses it to resolve the Page and takes
 * PrefUtils from the host, which must be a PolicyWizardMainActivity. The constants name entries in
 * the activity's cache map, which pages share to hand each other policies and completion
 * runnables. The fragment adds an edit menu whose exit item finishes the activity.
 * OnCompleteRunnable saves the active AppPolicy found in that cache and notifies the lock service.
 */
package com.evdevel.apctools.policywizardpager.wizardpager.pages;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.evdevel.apctools.R;
import com.evdevel.apctools.locker.lock.AppLockService;
import com.evdevel.apctools.locker.util.AppPolicy;
import com.evdevel.apctools.locker.util.PrefUtils;
import com.example.android.wizardpager.IGenericFragmentListener;
import com.evdevel.apctools.policywizardpager.wizardpager.PolicyWizardMainActivity;
import com.tech.freak.wizardpager.model.Page;
import com.tech.freak.wizardpager.ui.PageFragmentCallbacks;

import java.util.HashMap;

public class GenericPolicyWizardFragment extends Fragment implements IGenericFragmentListener {
	/**
	 * Keys into the activity's cache map; ACTIVE_POLICY_CACHE_KEY and
	 * ACTIVE_BONUS_POLICY_CACHE_KEY map to a second cache key under which the AppPolicy object
	 * itself is stored.
	 */
	public static final String ACTIVE_POLICY_NAME_CACHE_KEY = "ACTIVE_POLICY_NAME_CACHE_KEY";
	public static final String ACTIVE_POLICY_COMPLETE_RUNNABLE = "ACTIVE_POLICY_COMPLETE_RUNNABLE";
	public static final String ACTIVE_BONUS_POLICY_NAME_CACHE_KEY = "ACTIVE_BONUS_POLICY_NAME_CACHE_KEY";
	public static final String ACTIVE_BONUS_POLICY_COMPLETE_RUNNABLE = "ACTIVE_BONUS_POLICY_COMPLETE_RUNNABLE";
	public static final String ACTIVE_POLICY_CACHE_KEY = "ACTIVE_POLICY_CACHE_KEY";
	public static final String ACTIVE_BONUS_POLICY_CACHE_KEY = "ACTIVE_BONUS_POLICY_CACHE_KEY";
	/**
	 * Cache key under which the name of the completion runnable is stored.
	 * It is set when a fragment is selected.
	 */
	public static final String POLICY_COMPLETE_RUNNABLE_NAME = "POLICY_COMPLETE_RUNNABLE_NAME";


	protected static final String ARG_KEY = "key";
	protected Page mPage;
	protected PrefUtils mPrefUtils;

	private PageFragmentCallbacks mCallbacks;
	private String mKey;

	public GenericPolicyWizardFragment() {
	}

	/**
	 * The key goes into the arguments, so a fragment recreated through the no-argument constructor
	 * still gets mKey back in onCreate.
	 */
	public GenericPolicyWizardFragment(String key) {
		final Bundle args = new Bundle();
		args.putString(ARG_KEY, key);
		this.mKey = key;
		setArguments(args);
	}

	public PolicyWizardMainActivity getWizardMainActivity() {
		return (PolicyWizardMainActivity) getActivity();
	}

	protected int getOperatingMode() {
		return getWizardMainActivity().getPrefUtils().getInt(R.string.pref_local_key_operating_mode, 0);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Throws ClassCastException if the host activity is not a PolicyWizardMainActivity.
		mPrefUtils = ((PolicyWizardMainActivity) getActivity()).getPrefUtils();

		Bundle args = getArguments();
		mKey = args.getString(ARG_KEY);
		// Depends on onAttach having set mCallbacks, which the fragment lifecycle runs before
		// onCreate.
		mPage = mCallbacks.onGetPage(mKey);
	}


	public String getKey() {
		return mKey;
	}

	/**
	 * Not a lifecycle override: subclasses call this from their own onCreateView with their
	 * layout, and it enables the options menu.
	 */
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState, int layoutId) {
		View rootView = inflater.inflate(layoutId, container, false);


		setHasOptionsMenu(true);

		return rootView;
	}

	@Override
	public void onCreateOptionsMenu(@NonNull Menu menu, @NonNull MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		inflater.inflate(R.menu.policy_wizard_menu_edit, menu);

		//inner menu.
		MenuItem wizardPolicyMenuExit = menu.findItem(R.id.wizard_policy_menu_exit);
		wizardPolicyMenuExit.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem menuItem) {
				// leave the wizard.
				getActivity().finish();
				// Returning false leaves the click to the normal menu handling after the activity
				// is finished.
				return false;
			}
		});

	}


	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		// Fails at attach time instead of at the first callback use.
		if (!(activity instanceof PageFragmentCallbacks)) {
			throw new ClassCastException("Activity must implement PageFragmentCallbacks");
		}

		mCallbacks = (PageFragmentCallbacks) activity;
	}

	@Override
	public void onDetach() {
		super.onDetach();
		// Drops the reference so the fragment holds no detached activity.
		mCallbacks = null;
	}

	@Override
	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Subclasses refresh their views on every resume by overriding updateViews.
		updateViews();
	}

	protected void updateViews() {
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
	}

	@Override
	public void setMenuVisibility(boolean menuVisible) {
		super.setMenuVisibility(menuVisible);
	}

	public boolean isCompleted() {
		// The base page never reports itself complete.
		return false;
	}

	@Override
	public void onFragmentSelected() {

	}

	@Override
	public void onFragmentGone() {
	}

	public static class OnCompleteRunnable implements Runnable {
		protected PrefUtils mPrefUtils;
		protected PolicyWizardMainActivity mActivity;

		public OnCompleteRunnable(PolicyWizardMainActivity activity) {
			this.mPrefUtils = activity.getPrefUtils();
			this.mActivity = activity;
		}

		@Override
		public void run() {
			// The active policy's name is read from the cache; a missing entry throws here.
			saveActiveAppPolicy(mActivity.getCacheMap().get(ACTIVE_POLICY_NAME_CACHE_KEY).toString());
		}

		public void saveActiveAppPolicy(String activePolicyName) {
			mPrefUtils.saveAppPolicy(activePolicyName, getActiveAppPolicy().toString());
			// Notifies the lock service after the policy is written to preferences.
			AppLockService.notifyApplicationPolicyChanged(mActivity);
		}

		public AppPolicy getActiveAppPolicy() {
			HashMap cache = mActivity.getCacheMap();
			// Two-step lookup: the value under ACTIVE_POLICY_CACHE_KEY is itself the cache key of
			// the AppPolicy object.
			return (AppPolicy) cache.get(cache.get(ACTIVE_POLICY_CACHE_KEY).toString());
		}
	}

}
