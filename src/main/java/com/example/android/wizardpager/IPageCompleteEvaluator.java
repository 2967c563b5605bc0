package com.example.android.wizardpager;

import android.content.Context;

import com.evdevel.apctools.locker.util.PrefUtils;

/**
 * Decides whether a page counts as complete from the context and stored preferences.
 */
public interface IPageCompleteEvaluator {
    public boolean isComplete(Context context, PrefUtils prefUtils);
}
