package com.evdevel.apctools.locker.appselect;

/**
 * Events of the app and website list adapters, told to the screen that shows the list.
 */
public interface AppAdapterOnEventListener {

    /**
     * The adapter finished loading its items. Some adapters call it off the UI thread.
     */
    void onLoadComplete();

    /**
     * The list has (or no longer has) changes or a selection to act on.
     */
    void onDirtyStateChanged(boolean dirty);
}
