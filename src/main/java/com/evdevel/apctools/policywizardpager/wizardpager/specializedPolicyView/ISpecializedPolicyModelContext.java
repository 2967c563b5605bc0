/*
 * Gives a policy model access to its hosting fragment and the shared PrefUtils.
 */
package com.evdevel.apctools.policywizardpager.wizardpager.specializedPolicyView;

import androidx.fragment.app.Fragment;

import com.evdevel.apctools.locker.util.PrefUtils;

public interface ISpecializedPolicyModelContext {

    Fragment getParentFragment();

    PrefUtils getPrefUtils();
}
