package com.evdevel.apctools.locker.ui;

import android.content.Context;

/**
 * A class implementing this interface
 * is notified when configuration data
 * changes.
 */
public interface IConfigDataChangeListener {
	/**
	 * Called after configuration data changes; HomeFragment re-renders from preferences.
	 */
	public void onConfigDataChanged(Context context);
}
