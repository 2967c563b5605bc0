/*
 * A generic wizard page whose fragment comes from a provider and whose completion comes from an
 * optional evaluator or from a flag set by its fragment. A change to the flag is reported to the
 * wizard activity through a posted message. The page's single value lives under the key "_".
 */
package com.example.android.wizardpager.pages;

import android.os.Handler;

import androidx.fragment.app.Fragment;

import com.example.android.wizardpager.IPageCompleteEvaluator;
import com.example.android.wizardpager.WizardMainActivity;
import com.tech.freak.wizardpager.model.ModelCallbacks;
import com.tech.freak.wizardpager.model.Page;
import com.tech.freak.wizardpager.model.ReviewItem;

import java.util.ArrayList;

public class GenericWizardPage extends Page {
    private IGenericWizardFragmentProvider mGenericWizardFragmentProvider;
    private GenericWizardFragment mGenericWizardFragment;

    public GenericWizardPage(ModelCallbacks callbacks, String title,
                             IGenericWizardFragmentProvider genericWizardFragmentProvider) {
        this(callbacks, title, genericWizardFragmentProvider, null);
    }

    public GenericWizardPage(ModelCallbacks callbacks, String title,
                             IGenericWizardFragmentProvider genericWizardFragmentProvider,
                             IPageCompleteEvaluator pageCompleteEvaluator) {
        super(callbacks, title);
        this.mGenericWizardFragmentProvider = genericWizardFragmentProvider;
        this.mPageCompleteEvaluator = pageCompleteEvaluator;
    }

    private IPageCompleteEvaluator mPageCompleteEvaluator;

    @Override
    public Fragment createFragment() {
        // the fragment is created once and reused afterwards
        if (this.mGenericWizardFragment == null)
            this.mGenericWizardFragment = this.mGenericWizardFragmentProvider.create(getKey());
        return this.mGenericWizardFragment;
    }

    @Override
    public void getReviewItems(ArrayList<ReviewItem> dest) {
        // The review value is whatever setValue stored under "_", and it is null if it was never
        // set.
        dest.add(new ReviewItem(getTitle(), mData.getString("_"), getKey()));
    }

    @Override
    public boolean isCompleted() {
        // When an evaluator is supplied it alone decides completion, and the flag set through
        // setComplete is ignored.
        if (mPageCompleteEvaluator != null)
            return mPageCompleteEvaluator.isComplete(this.mCallbacks.getContext(), this.mCallbacks.getPrefUtils());
        return mComplete;
    }

    private boolean mComplete;

    @Override
    public void setComplete(boolean complete){
        // Only an actual change posts a notification. new Handler() binds to the calling thread's
        // Looper, so this must run on a Looper thread. The posted code reads the fragment, so
        // createFragment must have run first. If the fragment is detached and has no activity, the
        // notification is dropped.
        if (mComplete != complete) {
            mComplete = complete;

            new Handler().post(new Runnable() {
                    @Override
                public void run() {
                    WizardMainActivity wizardMainActivity = mGenericWizardFragment.getWizardMainActivity();
                    if(wizardMainActivity!=null) {
                        wizardMainActivity.onPageDataChanged(GenericWizardPage.this);
                    }
                }
            });

        }

        mComplete=complete;
    }

    /**
     * Stores the value under the same "_" key read by the review items and returns this page for
     * chaining.
     */
    public GenericWizardPage setValue(String value) {
        mData.putString("_", value);
        return this;
    }
}
