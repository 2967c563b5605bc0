package com.evdevel.apctools.locker.ui;

import android.view.View;

import androidx.fragment.app.Fragment;

/**
 * Base of the screens that MainLockActivity shows.
 */
public abstract class AbstractMainLockActivityFragment extends Fragment {

    /**
     * The hosting activity; null while the screen is not attached.
     */
    public MainLockActivity getMainLockActivity() {
        return (MainLockActivity) getActivity();
    }

    /**
     * Shows a banner ad in the given container (a LinearLayout) where ads are allowed.
     */
    protected void loadAds(View adContainer) {
        MainLockActivity activity = getMainLockActivity();
        if (activity != null) {
            activity.getMyApplication().loadAd(adContainer);
        }
    }
}
