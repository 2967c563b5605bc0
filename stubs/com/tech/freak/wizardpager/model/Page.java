// Stands in for WizardPager's Page (com.tech.freak.wizardpager, not served), in the modified form this
// app calls (a public setParentKey, setComplete, androidx fragments): one step of a wizard, with its
// data and its place in the page tree.
package com.tech.freak.wizardpager.model;

import android.os.Bundle;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;

public abstract class Page {
    /**
     * The key of a page's single value in its data.
     */
    public static final String SIMPLE_DATA_KEY = "_";

    protected ModelCallbacks mCallbacks;
    protected Bundle mData = new Bundle();
    private final String mTitle;
    private boolean mRequired;
    private String mParentKey;

    protected Page(ModelCallbacks callbacks, String title) {
        mCallbacks = callbacks;
        mTitle = title;
    }

    public Bundle getData() {
        return mData;
    }

    public String getTitle() {
        return mTitle;
    }

    public boolean isRequired() {
        return mRequired;
    }

    public Page setRequired(boolean required) {
        mRequired = required;
        return this;
    }

    /**
     * A page in a branch is keyed by the branch's choice and its title, so equal titles in two
     * branches stay apart.
     */
    public void setParentKey(String parentKey) {
        mParentKey = parentKey;
    }

    public String getKey() {
        return mParentKey != null ? mParentKey + ":" + mTitle : mTitle;
    }

    public Page findByKey(String key) {
        return getKey().equals(key) ? this : null;
    }

    /**
     * Adds this page, and the pages that follow it in the current choices, to the sequence.
     */
    public void flattenCurrentPageSequence(ArrayList<Page> dest) {
        dest.add(this);
    }

    public abstract Fragment createFragment();

    public abstract void getReviewItems(ArrayList<ReviewItem> dest);

    public boolean isCompleted() {
        return true;
    }

    /**
     * A plain page's completion follows its data; pages that keep their own flag override this.
     */
    public void setComplete(boolean complete) {
    }

    public void notifyDataChanged() {
        mCallbacks.onPageDataChanged(this);
    }
}
