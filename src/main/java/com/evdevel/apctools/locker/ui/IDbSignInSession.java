/*
 * Callback run with a signed-in RemoteDbUser once a database session exists.
 */
package com.evdevel.apctools.locker.ui;

import com.evdevel.apctools.MyApplication;

public interface IDbSignInSession {
	public void run(MyApplication.RemoteDbUser user);
}
