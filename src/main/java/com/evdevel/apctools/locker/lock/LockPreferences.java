package com.evdevel.apctools.locker.lock;

import android.content.Context;

import java.io.Serializable;

/**
 * How an overlay screen shows itself: its orientation (one of the pref_val_orientation_* values,
 * null for the system's) and its show and hide animations (resource id and duration; 0 for
 * none). The defaults: the system's orientation and no animation.
 */
public class LockPreferences implements Serializable {

    public String orientation;
    public int showAnimationResId;
    public long showAnimationMillis;
    public int hideAnimationResId;
    public long hideAnimationMillis;

    public LockPreferences(Context context) {
    }
}
