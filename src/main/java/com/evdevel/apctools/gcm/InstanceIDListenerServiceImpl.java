/*
 * When the messaging token refreshes and a client GUID is stored, it logs a shortened GUID to
 * Crashlytics and has AppLockService check the token again. Without a stored GUID, nothing
 * happens.
 */
package com.evdevel.apctools.gcm;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.iid.FirebaseInstanceIdService;
import com.evdevel.apctools.locker.lock.AppLockService;
import com.evdevel.apctools.locker.util.PrefUtils;

public class InstanceIDListenerServiceImpl extends FirebaseInstanceIdService {

	@Override
	public void onTokenRefresh() {
		final PrefUtils prefUtils = new PrefUtils(this, "default");
		String clientGUID = prefUtils.getCurrentClientGUID();
		if (clientGUID != null) {
			// Keeps at most 10 characters: a 36-character GUID keeps its first 10, and a
			// 4-character one is kept whole.
			clientGUID = clientGUID.substring(0, Math.min(10, clientGUID.length()));
			FirebaseCrashlytics.getInstance().log(" onTokenRefresh " + clientGUID);
			refreshAllTokens(prefUtils);
		}
	}

	private void refreshAllTokens(PrefUtils mPrefUtils) {
		AppLockService.checkGcmToken(InstanceIDListenerServiceImpl.this, mPrefUtils, true);
	}
}
