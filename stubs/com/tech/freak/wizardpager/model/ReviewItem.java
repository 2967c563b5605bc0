// Stands in for WizardPager's ReviewItem (com.tech.freak.wizardpager, not served): one line of a
// wizard's summary, naming the page it comes from. This app's wizards show no summary, so nothing
// reads it.
package com.tech.freak.wizardpager.model;

public class ReviewItem {

    public ReviewItem(String title, String displayValue, String pageKey) {
    }
}
