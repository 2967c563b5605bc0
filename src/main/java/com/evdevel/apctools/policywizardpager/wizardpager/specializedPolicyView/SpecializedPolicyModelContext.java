/*
 * Keeps the fragment and PrefUtils given at construction and hands them back through
 * ISpecializedPolicyModelContext. SpecializedPolicyModel's constructor reads its parent fragment
 * from here.
 */
package com.evdevel.apctools.policywizardpager.wizardpager.specializedPolicyView;

import androidx.fragment.app.Fragment;

import com.evdevel.apctools.locker.util.PrefUtils;

/**
 * Both values are fixed at construction; there are no setters.
 */
public class SpecializedPolicyModelContext implements ISpecializedPolicyModelContext{

    private Fragment fragment;
    private PrefUtils prefUtils;

    //构造函数

    public SpecializedPolicyModelContext(Fragment fragment, PrefUtils prefUtils) {
        this.fragment = fragment;
        this.prefUtils = prefUtils;
    }

    //返回fragment，父类的Fragment
    @Override
    public Fragment getParentFragment() {
        return fragment;
    }

    //这里返回偏好PrefUtils
    @Override
    public PrefUtils getPrefUtils() {
        return prefUtils;
    }
}
