package com.evdevel.apctools.locker.pro.pref;

import android.content.Context;
import android.util.AttributeSet;

import androidx.preference.CheckBoxPreference;

import com.evdevel.apctools.MyApplication;

/**
 * A check box of the settings that only subscribers can change: without a subscription a click
 * leaves it as it is and offers the subscription.
 */
public class ProCheckBoxPreference extends CheckBoxPreference {

    public ProCheckBoxPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onClick() {
        MyApplication app = (MyApplication) getContext().getApplicationContext();
        if (!app.isHasSubscription()) {
            app.handleSubscriptionFlow();
            return;
        }
        super.onClick();
    }
}
