package com.evdevel.apctools.locker.pro.pref;

import android.content.Context;
import android.util.AttributeSet;

import androidx.preference.CheckBoxPreference;

/**
 * A check box of the settings that only subscribers can turn on.
 */
// SKELETON(issue 6): the paid ("pro") option of R.xml.prefs; without a subscription it stays off.
public class ProCheckBoxPreference extends CheckBoxPreference {

    public ProCheckBoxPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
