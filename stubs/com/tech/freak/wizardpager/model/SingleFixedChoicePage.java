// Stands in for WizardPager's SingleFixedChoicePage (com.tech.freak.wizardpager, not served): a page
// whose value is one of its options; the subclasses say what the options are.
package com.tech.freak.wizardpager.model;

import android.text.TextUtils;

import java.util.ArrayList;

public abstract class SingleFixedChoicePage extends Page {

    public SingleFixedChoicePage(ModelCallbacks callbacks, String title) {
        super(callbacks, title);
    }

    public abstract String getOptionAt(int position);

    public abstract int getOptionCount();

    public SingleFixedChoicePage setValue(String value) {
        mData.putString(SIMPLE_DATA_KEY, value);
        return this;
    }

    @Override
    public void getReviewItems(ArrayList<ReviewItem> dest) {
        dest.add(new ReviewItem(getTitle(), mData.getString(SIMPLE_DATA_KEY), getKey()));
    }

    /**
     * Complete once an option is chosen.
     */
    @Override
    public boolean isCompleted() {
        return !TextUtils.isEmpty(mData.getString(SIMPLE_DATA_KEY));
    }
}
