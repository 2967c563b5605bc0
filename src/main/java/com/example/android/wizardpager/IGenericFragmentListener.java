package com.example.android.wizardpager;

/**
 * Notifications for a fragment being selected or going away.
 */
public interface IGenericFragmentListener {


    void onFragmentGone();

    void onFragmentSelected();

    
}
