/*
 * A wizard Page whose fragment comes from a provider and is built once, then reused. Completion
 * comes from an optional evaluator given the context and PrefUtils; without one it comes from a
 * flag set through setComplete, which posts a page-data-changed notice to the activity when it
 * changes. setValue stores the text that review items show.
 */
package com.evdevel.apctools.policywizardpager.wizardpager.pages;

import android.os.Handler;

import androidx.fragment.app.Fragment;

import com.example.android.wizardpager.IPageCompleteEvaluator;
import com.evdevel.apctools.policywizardpager.wizardpager.PolicyWizardMainActivity;
import com.tech.freak.wizardpager.model.ModelCallbacks;
import com.tech.freak.wizardpager.model.Page;
import com.tech.freak.wizardpager.model.ReviewItem;

import java.util.ArrayList;

public class GenericWizardPage extends Page {
	private boolean mComplete;
	private GenericPolicyWizardFragment mGenericWizardFragment;
	private IGenericWizardFragmentProvider mGenericWizardFragmentProvider;
	private IPageCompleteEvaluator mPageCompleteEvaluator;


	public GenericWizardPage(ModelCallbacks callbacks, String title,
							 IGenericWizardFragmentProvider genericWizardProvider) {
		this(callbacks, title, genericWizardProvider, null);
	}
	public GenericWizardPage(ModelCallbacks callbacks, String title,
							 IGenericWizardFragmentProvider genericWizardProvider,
							 IPageCompleteEvaluator pageCompleteEvaluator) {
		super(callbacks, title);
		mGenericWizardFragmentProvider = genericWizardProvider;
		mPageCompleteEvaluator = pageCompleteEvaluator;
	}

	@Override
	public Fragment createFragment() {
		// Built on the first call only; later calls return the same fragment instance.
		if (mGenericWizardFragment == null) {
			mGenericWizardFragment = mGenericWizardFragmentProvider.create(getKey());
		}
		return mGenericWizardFragment;
	}

	@Override
	public void getReviewItems(ArrayList<ReviewItem> dest) {
		// Shows the value stored by setValue, or null if none was set.
		dest.add(new ReviewItem(getTitle(), mData.getString(SIMPLE_DATA_KEY), getKey()));
	}

	@Override
	public boolean isCompleted() {

		// When an evaluator is present, the flag from setComplete is ignored.
		if (mPageCompleteEvaluator != null)
			return mPageCompleteEvaluator.isComplete(mCallbacks.getContext(), mCallbacks.getPrefUtils());

		return mComplete;
	}

	@Override
	public void setComplete(boolean isComplete) {
		// Only a real change notifies; posting to a new Handler on the current thread's looper
		// runs the notification after the current message finishes.
		if (mComplete != isComplete) {
			mComplete = isComplete;
			// use handler to delay notification
			new Handler().post(new Runnable() {
				@Override
				public void run() {
					PolicyWizardMainActivity ma = mGenericWizardFragment.getWizardMainActivity();
					// The fragment returns no activity while detached, and then nothing is
					// notified.
					if (ma != null)
						ma.onPageDataChanged(GenericWizardPage.this);
				}
			});
		}
		mComplete = isComplete;
	}

	/**
	 * Returns this so calls can be chained while building pages.
	 */
	public GenericWizardPage setValue(String value) {
		mData.putString(SIMPLE_DATA_KEY, value);
		return this;
	}
}
