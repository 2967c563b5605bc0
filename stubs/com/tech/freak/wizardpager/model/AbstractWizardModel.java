// Stands in for WizardPager's AbstractWizardModel (com.tech.freak.wizardpager, not served), in the
// modified form this app's pages imply: the page tree of a wizard, the ModelCallbacks its pages get
// (with the context and the preferences, ready before the pages are built), passing each change on to
// the registered listeners (the wizard's activity).
package com.tech.freak.wizardpager.model;

import android.content.Context;

import com.evdevel.apctools.locker.util.PrefUtils;

import java.util.ArrayList;
import java.util.List;

public abstract class AbstractWizardModel implements ModelCallbacks {
    protected final Context mContext;
    private final PrefUtils mPrefUtils;
    private final List<ModelCallbacks> mListeners = new ArrayList<>();
    private final PageList mRootPageList;

    public AbstractWizardModel(Context context, PrefUtils prefUtils) {
        mContext = context;
        mPrefUtils = prefUtils;
        mRootPageList = onNewRootPageList();
    }

    /**
     * Builds the pages, passing this model as their callbacks.
     */
    protected abstract PageList onNewRootPageList();

    @Override
    public Context getContext() {
        return mContext;
    }

    @Override
    public PrefUtils getPrefUtils() {
        return mPrefUtils;
    }

    @Override
    public void onPageDataChanged(Page page) {
        for (ModelCallbacks listener : new ArrayList<>(mListeners)) {
            listener.onPageDataChanged(page);
        }
    }

    @Override
    public void onPageTreeChanged() {
        for (ModelCallbacks listener : new ArrayList<>(mListeners)) {
            listener.onPageTreeChanged();
        }
    }

    public Page findByKey(String key) {
        return mRootPageList.findByKey(key);
    }

    /**
     * The pages in the order the current choices lead through them.
     */
    public List<Page> getCurrentPageSequence() {
        ArrayList<Page> sequence = new ArrayList<>();
        mRootPageList.flattenCurrentPageSequence(sequence);
        return sequence;
    }

    public void registerListener(ModelCallbacks listener) {
        mListeners.add(listener);
    }
}
