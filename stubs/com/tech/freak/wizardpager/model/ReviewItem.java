// Stands in for WizardPager's ReviewItem (com.tech.freak.wizardpager, not served): one line of a
// wizard's summary, naming the page it comes from.
package com.tech.freak.wizardpager.model;

public class ReviewItem {
    private final String mTitle;
    private final String mDisplayValue;
    private final String mPageKey;

    public ReviewItem(String title, String displayValue, String pageKey) {
        mTitle = title;
        mDisplayValue = displayValue;
        mPageKey = pageKey;
    }
}
