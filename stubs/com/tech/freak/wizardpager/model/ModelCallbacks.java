// Stands in for WizardPager's ModelCallbacks (com.tech.freak.wizardpager, not served), in the modified
// form this app calls: besides the change notices it hands the pages the context and the preferences.
package com.tech.freak.wizardpager.model;

import android.content.Context;

import com.evdevel.apctools.locker.util.PrefUtils;

public interface ModelCallbacks {
    void onPageDataChanged(Page page);

    void onPageTreeChanged();

    Context getContext();

    PrefUtils getPrefUtils();
}
