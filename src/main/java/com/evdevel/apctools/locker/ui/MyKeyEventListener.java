package com.evdevel.apctools.locker.ui;

/**
 * A screen of MainLockActivity that handles the Back key itself.
 */
public interface MyKeyEventListener {

    /**
     * Returns true when the screen handled Back (it has navigated away), false to stay on it.
     */
    boolean onBackPressed();
}
