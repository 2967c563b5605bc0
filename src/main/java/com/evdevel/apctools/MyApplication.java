/*
 * Holds app-wide state and wires startup: managed-configuration reading, a receiver for push
 * events and restriction changes, a Firebase auth listener, and activity lifecycle tracking. The
 * signed-in Credentials gate Firebase database writes, subscription syncing and EMM policy
 * activation. For billing, it connects to Play Billing, caches the first owned product as
 * "sku:expiry" in the "default" preferences, and mirrors that record to users/<uid>/lc/<client
 * GUID> in the database. For push replies, MessageWaitHandlers are registered by message id,
 * incoming messages are routed to them in order, and a repeating check expires the stale ones.
 */
package com.evdevel.apctools;

import android.app.Activity;
import android.app.Application;
import android.app.admin.DevicePolicyManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.RestrictionsManager;
import android.content.pm.ApplicationInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.FileProvider;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.evdevel.apctools.admin.AdminImpl;
import com.evdevel.apctools.gcm.GcmMessageHandler;
import com.evdevel.apctools.gcm.MessageWaitHandler;
import com.evdevel.apctools.gcm.NoOverrideHashmap;
import com.evdevel.apctools.locker.Credentials;
import com.evdevel.apctools.locker.appselect.AnnDatabase;
import com.evdevel.apctools.locker.appselect.EmmCommandService;
import com.evdevel.apctools.locker.lock.AppLockService;
import com.evdevel.apctools.locker.ui.Dialogs;
import com.evdevel.apctools.locker.ui.LauncherActivity;
import com.evdevel.apctools.locker.ui.MainLockActivity;
import com.evdevel.apctools.locker.util.FirebaseAnalyticsInit;
import com.evdevel.apctools.locker.util.MessageWaitHandlerContainer;
import com.evdevel.apctools.locker.util.PrefUtils;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * Serves as the IAppMessageSender: callers register wait handlers here, and onGcmMessageReceive
 * later finds them by message id.
 */
public class MyApplication extends Application implements IAppMessageSender {
	/**
	 * Window in ms used by checkMainLockActivityLaunch; a call more than 2000 ms after the window
	 * start resets the count.
	 */
	private static final long MAX_DELAY = 2000;
	/**
	 * First subscription product id asked for in handleSubscriptionFlow, queried together with the
	 * yearly id.
	 */
	private static final String pSku = "apctools_subs";
	/*
	 * Allowed login timeout, shorter in debug builds
	 */
	public static final long LOGIN_TIMEOUT = Utils.isDebugBuild() ? 120000 : 300000;

	private static final String TAG = "mainApp";
	private PrefUtils mPrefUtils;
	private String clientName;
	private Handler mHandler;
	/**
	 * Weak handle to the token object shared by every RemoteDbUser; getRemoteClientSignOut reuses
	 * it while any RemoteDbUser still holds it strongly.
	 */
	private WeakReference<OnGcRemoteClientSignOut> remoteUserWeakRef;
	/**
	 * Lock used by getRemoteClientSignOut so concurrent callers see and replace remoteUserWeakRef
	 * one at a time.
	 */
	private Object loginSynchObj;
	private FirebaseAuth mAuth;
	private FirebaseAuth.AuthStateListener mAuthListener;
	private String signUpEmail;
	private Credentials credentials;
	/**
	 * Set by signInWithEmailAndPassword before sign-in completes; the auth listener moves it into
	 * credentials once a non-anonymous user appears.
	 */
	private Credentials pendingCredentials;
	/**
	 * Count of EMM policy activation attempts. At 0 nothing has started yet,
	 * requestEmmPolicyActivation0 stops once it exceeds 5, and setCredentials(null) resets it.
	 */
	private int mAfwPolicyRequests;
	/**
	 * Schedules the delayed retries of requestEmmPolicyActivation0; the Timer's own thread runs
	 * them, not the main thread.
	 */
	private Timer mEmmPolicyCompleteRegTimer;
	private boolean localClientEdit;
	/**
	 * Start of the current counting window in checkMainLockActivityLaunch; it moves only when the
	 * count resets.
	 */
	private long mLastTouch = 0;
	private static int mTotal;
	private PrefUtils mDefaultPrefUtils;
	private boolean billingConnected;
	/**
	 * Subscription expiry in epoch ms, taken from the cached "sku:expiry" preference or from
	 * another device's database record; isHasSubscription compares it with the current time.
	 */
	private long subscriptionExpFromDb;
	/**
	 * isLoggedIn requires this to be true as well as credentials being non-null; it is refreshed
	 * from the Firebase user on sign-in.
	 */
	private boolean mHasEmailConfirmation;
	private boolean mUpdatedAfterLogin = false;
	private int mLastWizardLaunchType;
	private BillingClient blCient;

	/**
	 * One background thread, used only by OnGcRemoteClientSignOut.finalize so its work stays off
	 * the finalizer thread.
	 */
	static final ExecutorService executorService = Executors.newSingleThreadExecutor();

	/**
	 * Creates the lock, the first token and the timer before onCreate; the timer's thread starts
	 * here.
	 */
	public MyApplication() {
		loginSynchObj = new Object();
		remoteUserWeakRef = new WeakReference<>(new OnGcRemoteClientSignOut());
		mEmmPolicyCompleteRegTimer = new Timer("afw policy act");
		System.out.print("");
	}

	/**
	 * Counts calls that arrive within MAX_DELAY of the window start. For calls at 0, 0.3, 0.6,
	 * 0.9, 1.2 and 1.5 s, mTotal goes 0, 1, 2, 3, 4, 5, and only the sixth call (mTotal 5 > 4)
	 * opens MainLockActivity. A call that resets the count also starts AppLockService when it is
	 * not running.
	 */
	public int checkMainLockActivityLaunch(Context context) {
		long currentTime = System.currentTimeMillis();
		// mLastTouch is not moved in the else branch, so the 2000 ms window is measured from its
		// first call, not from the latest one.
		if (mLastTouch + MAX_DELAY < currentTime) {
			mTotal = 0;
			mLastTouch = System.currentTimeMillis();
		} else {
			mTotal++;
			System.err.println("mtotal=" + mTotal);
		}
		if (mTotal > 4) {
			Intent intent = new Intent(this, MainLockActivity.class);
			context.startActivity(intent);
		} else if (mTotal == 0 && !AppLockService.isRunning(this)) {
			AppLockService.start(this);
		}

		return mTotal;
	}

	/**
	 * Initial bind to AFW
	 *
	 * @param prefUtlis
	 */
	private void updateManagedConfiguration(PrefUtils prefUtlis) {
		// Copies known managed-configuration keys into the given prefs. The device name
		// additionally triggers its one-time database registration. It runs from onActivityCreated
		// until a device name is stored, and again on every restrictions-changed broadcast.
		RestrictionsManager myRestrictionsMgr =
				(RestrictionsManager) getSystemService(Context.RESTRICTIONS_SERVICE);
		// getApplicationRestrictions() may answer null
		if (myRestrictionsMgr != null && myRestrictionsMgr.getApplicationRestrictions() != null) {
			Bundle restrictions = myRestrictionsMgr.getApplicationRestrictions();
			if (restrictions.containsKey("emm_mode_device_name")) {
				// The name is stored first, so onActivityCreated stops calling this method even if
				// the database registration below does not succeed.
				prefUtlis.put(R.string.pref_key_emm_device_name,
						restrictions.getString("emm_mode_device_name"));
				checkAfwDeviceNameRegistered(restrictions
						.getString("emm_mode_device_name"),
						prefUtlis);
			}
			if (restrictions.containsKey("emm_mode_policy_name")) {
				prefUtlis.put(R.string.pref_key_emm_policy_name,
						restrictions.getString("emm_mode_policy_name"));
			}
			if (restrictions.containsKey("emm_mode_managed_apps_allowed")) {
				// Stored as a boolean, true only when the configured string is exactly "y"; any
				// other value stores false.
				prefUtlis.put(getString(R.string.pref_key_installUnknownSourcesAllowed),
						Boolean.valueOf(restrictions.getString("emm_mode_managed_apps_allowed")
								.equals("y")));
			}
			if (restrictions.containsKey("emm_mode_proj_key")) {
				prefUtlis.put(R.string.pref_local_key_enterprise_projectKey,
						restrictions.getString("emm_mode_proj_key"));
			}
		}
		// Applies even when no restrictions were found, which then writes nothing new.
		prefUtlis.apply();
	}

	public void setUpdatedAfterLogin(boolean isUpdated) {
		mUpdatedAfterLogin = isUpdated;
	}

	public boolean isUpdatedAfterLogin() {
		return mUpdatedAfterLogin;
	}

	/**
	 * True when more than LOGIN_TIMEOUT ms have passed since the last-active activity was paused.
	 */
	public boolean isLoginTimeout() {
		return activityLifecycleCallbacks.isTimeout();
	}

	/**
	 * The activity most recently started or resumed, or null before any has started; billing
	 * dialogs and the purchase flow are hosted on it.
	 */
	public Activity getLastActivity() {
		return activityLifecycleCallbacks.mLastActive;
	}

	/**
	 * Deletes ZoomTables.data from the files directory when present and reports an empty
	 * RuntimeException to Crashlytics as a non-fatal, so each occurrence is counted.
	 */
	private void fixGoogleMapBug() {
		File zoomFile = new File(getFilesDir(), "ZoomTables.data");
		if (zoomFile.exists()) {
			zoomFile.delete();
			FirebaseCrashlytics.getInstance().recordException(new RuntimeException());
		}
	}

	/**
	 * Pending wait handlers keyed by message id, plus at most one long-wait handler. It is shared
	 * by addMessageWaitHandler, mStatusChecker and the push receiver.
	 */
	private MessageWaitHandlerContainer messageWaitHandlerContainer =
			new MessageWaitHandlerContainer();
	/**
	 * Period in ms of the mStatusChecker loop on mHandler.
	 */
	private int mInterval = 5000; // 5 seconds

	/**
	 * Startup order matters: the crash handler is set first, and the map-file cleanup is wrapped
	 * so a failure there cannot stop startup. Receivers and Firebase are set up before the auth
	 * listener is added, and the lifecycle callbacks are registered before it so activity tracking
	 * is already in place.
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		System.out.println("Starting MyApplication " + FileProvider.class);
		Utils.checkLauncherCrashHandler(this);
		try {
			fixGoogleMapBug();
		} catch (Exception e) {
			e.printStackTrace();
		}
		GcmMessageHandler.validatePushTypes(getApplicationContext());
		// Application.onCreate runs on the main thread, so this Handler and the mStatusChecker
		// runs posted to it use the main looper.
		mHandler = new Handler();
		PrefUtils prefUtlis = new PrefUtils(this, "default");
		// Builds mPrefUtils for the last selected client, falling back to the "default" file.
		setClientName(prefUtlis.getString(R.string.pref_local_key_remote_client, "default"));
		// One receiver handles both the local "MSG_GCM_EVENT" broadcast and the system
		// restrictions-changed broadcast; onReceive tells them apart by action.
		LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver,
				new IntentFilter("MSG_GCM_EVENT"));
		registerReceiver(mMessageReceiver, new IntentFilter(Intent.ACTION_APPLICATION_RESTRICTIONS_CHANGED));
		// the queue of the managed configuration's app commands, run again when that configuration changes
		new EmmCommandService(this, getLocalPrefUtils(), new AnnDatabase(this));
		Utils.getFirebaseApp(this.getApplicationContext());
		FirebaseAnalyticsInit.init(this);
		mAuth = Utils.getFirebaseAuth(this.getApplicationContext());
		// Ignores anonymous users. A real user is kept only when pending or current credentials
		// exist; otherwise it is signed out, and the listener then fires again with a null user.
		// Pending credentials are promoted here, which is what lets setCredentials start EMM
		// activation after a login.
		mAuthListener = new FirebaseAuth.AuthStateListener() {
			@Override
			public void onAuthStateChanged(@NonNull FirebaseAuth firebaseAuth) {
				FirebaseUser user = firebaseAuth.getCurrentUser();
				// Read once, so the null check and the assignment below both use the same value.
				final Credentials _pendingCredentials = pendingCredentials;
				if (user != null) {
					// User is signed in
					Log.d(TAG, "Auth:signed_in:" + user.getEmail());
					if (Utils.isAnonymous(user)) {
						return;
					}
					if (_pendingCredentials != null || getCredentials() != null) {
						mHasEmailConfirmation = user.isEmailVerified();
						// if logged through the login screen or pending credentials
						if (_pendingCredentials != null) {
							setCredentials(_pendingCredentials);
							pendingCredentials = null;
						}
					} else {
						// no pending or current credentials: sign the user out
						firebaseAuth.signOut();
					}
				} else {
					// User is signed out
					Log.d(TAG, "Auth:signed_out");
				}
				Log.d(TAG, "Auth:onAuthStateChanged:done");
			}
		};
		registerActivityLifecycleCallbacks(activityLifecycleCallbacks);
		mAuth.addAuthStateListener(mAuthListener);
	}

	/**
	 * Called in emulated processes only (Robolectric), whose successors share the sign-in.
	 */
	@Override
	public void onTerminate() {
		// Removes the listener added in onCreate so a following emulated process does not receive
		// callbacks from this one.
		removeAuthStateListener(mAuthListener);
		super.onTerminate();
	}

	/**
	 * Built lazily once. Every purchase change reaches purchasesUpdatedListener, which re-queries
	 * all purchases.
	 */
	private BillingClient getBillingClient() {
		if (blCient == null) {
			blCient = BillingClient.newBuilder(this).
					setListener(purchasesUpdatedListener).enablePendingPurchases().build();
		}
		return blCient;
	}

	/**
	 * Ads are shown unless the operating mode is 1 (the default when unset is 2) or a subscription
	 * is known.
	 */
	private boolean allowAds() {
		return getLocalPrefUtils().getInt(R.string.pref_local_key_operating_mode,
				2) != 1 && !isHasSubscription();
	}

	/**
	 * Ignores the delivered list and reloads everything through getPurchasesFromGP, so one code
	 * path sets the subscription state.
	 */
	private PurchasesUpdatedListener purchasesUpdatedListener = new PurchasesUpdatedListener() {

		@Override
		public void onPurchasesUpdated(BillingResult result, @Nullable List<Purchase> list) {
			try {
				getPurchasesFromGP();
			} catch (Exception e) {
				Utils.recordException(e);
			}
		}
	};

	/**
	 * First restores the expiry from the cache, taking the text after the last ":". The default
	 * ":000" gives 0, and "x:5000" gives 5000. Without a billing connection it stops there.
	 * Otherwise it checks in-app products and then subscriptions, and clears the database record
	 * when neither has a purchased item.
	 */
	public void getPurchasesFromGP() {
		String str = getLocalPrefUtils().getString(R.string.pref_local_key_billing_upd_cache, ":000");
		try {
			int pos = str.lastIndexOf(":");
			subscriptionExpFromDb = Long.valueOf(str.substring(pos + 1));
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (!billingConnected) {
			Utils.logInfo("billing not connected");
			return;
		}
		// Reset before both queries so the flag reflects only this pass.
		hasSubscriptionFromGP = false;
		processPurchaseResult(getBillingClient().queryPurchases(BillingClient.SkuType.INAPP));
		processPurchaseResult(getBillingClient().queryPurchases(BillingClient.SkuType.SUBS));
		if (!hasSubscriptionFromGP) {
			// null sku and expiry mean "clear the cached and remote record".
			updateSubscriptionToDb(null, null);
		}
	}

	private AcknowledgePurchaseResponseListener acknowledgePurchaseResponseListener = new AcknowledgePurchaseResponseListener() {
		@Override
		public void onAcknowledgePurchaseResponse(BillingResult result) {
			Utils.logInfo("Purchase acknowledged " + result);
		}
	};
	/**
	 * Set by processPurchaseResult and read by isHasSubscription and doPostLoginDataChecks.
	 */
	private boolean hasSubscriptionFromGP = false;

	/**
	 * Skips items that are not PURCHASED and acknowledges unacknowledged ones. It records only the
	 * first purchased item, then leaves the loop.
	 */
	private void processPurchaseResult(Purchase.PurchasesResult result) {
		List<Purchase> subscriptionPurch = result.getPurchasesList();
		for (Purchase p : subscriptionPurch) {
			if (p.getPurchaseState() != Purchase.PurchaseState.PURCHASED) {
				continue;
			}
			if (!p.isAcknowledged()) {
				AcknowledgePurchaseParams acknowledgePurchaseParams =
						AcknowledgePurchaseParams.newBuilder()
								.setPurchaseToken(p.getPurchaseToken())
								.build();
				getBillingClient().acknowledgePurchase(acknowledgePurchaseParams,
						acknowledgePurchaseResponseListener);
			}
			// consider only the first subscription
			hasSubscriptionFromGP |= true;
			// The expiry written is not taken from Play: it is now plus 7 days, so now = 1,000
			// gives 1,000 + 604,800,000 = 604,801,000.
			updateSubscriptionToDb(p.getSku(), "" + (System.currentTimeMillis() + TimeUnit.DAYS.toMillis(7)));
			break;
		}
	}

	/**
	 * Runs only when isLoggedIn. It parses the cache as "key:number". A cleared cache (empty key)
	 * with no sku returns early, since there is nothing to clear. The same sku is skipped while
	 * now minus the cached number is under one day. Because the cached number is the 7-day expiry
	 * set on the previous write, that sku is rewritten only once more than 8 days have passed
	 * since then.
	 */
	private void updateSubscriptionToDb(String lastKnownSku, String lastKnownExpiry) {
		if (!isLoggedIn()) {
			return;
		}
		final PrefUtils uPrefs = new PrefUtils(this, "default");
		String str = uPrefs.getString(R.string.pref_local_key_billing_upd_cache, ":000");
		String key = "";
		long lstRefresh = 0;
		try {
			int pos = str.lastIndexOf(":");
			lstRefresh = Long.valueOf(str.substring(pos + 1));
			key = str.substring(0, pos);
		} catch (Exception e) {
			e.printStackTrace();
		}

		final Map<String, String> value;
		if (TextUtils.isEmpty(lastKnownSku)) {
			if (TextUtils.isEmpty(key)) {
				return;
			}
			// A null value deletes the node when passed to Firebase setValue, removing this
			// device's record.
			value = null;
			// reset the cached subscription
			uPrefs.put(R.string.pref_local_key_billing_upd_cache, ":000");
		} else {
			if (TextUtils.equals(lastKnownSku, key) &&
					System.currentTimeMillis() - lstRefresh < TimeUnit.DAYS.toMillis(1)) {
				return;
			}
			value = new HashMap<>();
			value.put("lsk", lastKnownSku);
			value.put("exp", lastKnownExpiry);
			uPrefs.put(R.string.pref_local_key_billing_upd_cache, lastKnownSku + ":" + lastKnownExpiry);
		}
		uPrefs.apply();
		// startDbOperations may sign in synchronously through ensureAuthorised before the write
		// below.
		final RemoteDbUser dbUsr = this.getDbUser();
		dbUsr.startDbOperations();
		FirebaseDatabase database = Utils.getFirebaseDatabase(this);
		DatabaseReference ref = database.getReference();
		String userId = getLocalPrefUtils().getUserId();
		// Writes to users/<userId>/lc/<current client GUID>; getPurchasesFromDb reads the same
		// node for other devices.
		ref.child("users").child(userId).child("lc").
				child(this.getLocalPrefUtils().getCurrentClientGUID()).
				setValue(value).addOnSuccessListener(new OnSuccessListener<Void>() {
			@Override
			public void onSuccess(Void unused) {
				uPrefs.apply();
			}
		});
	}

	/**
	 * True if Play reported a purchase in the last query, or the cached or remote expiry is still
	 * in the future.
	 */
	public boolean isHasSubscription() {
		return hasSubscriptionFromGP || subscriptionExpFromDb > System.currentTimeMillis();
	}

	public boolean isBillingConnected() {
		return billingConnected;
	}

	/**
	 * Does nothing when already connected or in operating mode 1. A successful setup marks the
	 * client connected and loads purchases, and a disconnect clears the flag so the next call
	 * reconnects.
	 */
	public void initBilling() {
		if (isBillingConnected()) {
			return;
		}
		if (getLocalPrefUtils().getInt(R.string.pref_local_key_operating_mode,
				2) == 1)
			return;
		getBillingClient().
				startConnection(new BillingClientStateListener() {
					@Override
					public void onBillingSetupFinished(BillingResult billingResult) {
						try {
							if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
								billingConnected = true;
								getPurchasesFromGP();
							}
						} catch (Exception e) {
							Utils.recordException(e);
						}
					}

					@Override
					public void onBillingServiceDisconnected() {
						billingConnected = false;
					}
				});

	}

	/**
	 * Shows the dialog only once both result slots are filled. Both callbacks call this while
	 * holding the array's lock, so only the second arrival proceeds. The combined list puts
	 * subscriptions first (slot 0), then in-app products (slot 1), and the chosen item goes to
	 * handleSub.
	 */
	private void processSkuDetails(List<SkuDetails>[] _skuList) {
		List<SkuDetails> lst = new ArrayList<>();
		for (List<SkuDetails> sl : _skuList) {
			if (sl == null) {
				// not all skus are back yet
				return;
			}
			lst.addAll(sl);
		}
		Activity activity = getLastActivity();
		if (activity == null) {
			return;
		}
		Dialogs.showBillingDialog(activity, (ViewGroup) activity.getWindow().getDecorView().findViewById(android.R.id.content), lst, new GenericCallbackImpl<SkuDetails>() {
			@Override
			public void callback(SkuDetails object) {
				MyApplication.this.handleSub(object);
			}
		});
	}

	/**
	 * Without a billing connection, or with a subscription already known, it shows an info dialog
	 * and stops. Otherwise it fires two asynchronous detail queries that share one array, and the
	 * dialog appears when both have answered.
	 */
	public void handleSubscriptionFlow() {
		if (!billingConnected) {
			Dialogs.openGenericDialogDialog(getLastActivity(), R.string.error, R.string.no_billing_warn, android.R.drawable.ic_dialog_info, new Dialogs.AbstarctDialogDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialog) {
				}

			});
			return;
		}
		if (this.isHasSubscription()) {
			Dialogs.openGenericDialogDialog(getLastActivity(), R.string.warning,
					R.string.already_subscribed_msg,
					android.R.drawable.ic_dialog_info, new Dialogs.AbstarctDialogDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialog) {
				}

			});
			return;
		}
		// Slot 0 receives subscription details and slot 1 in-app details; the array is also the
		// lock for both callbacks.
		List<SkuDetails>[] _skuList = new List[2];
		List<String> skuSubList = new ArrayList<>();
		skuSubList.add("unlimited");
		skuSubList.add("unlimited_don");
		skuSubList.add("1234");
		SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
		params.setSkusList(skuSubList).setType(BillingClient.SkuType.INAPP);
		getBillingClient().querySkuDetailsAsync(params.build(),
				new SkuDetailsResponseListener() {
					@Override
					public void onSkuDetailsResponse(
							BillingResult billingResult,
							List<SkuDetails> list) {
						synchronized (_skuList) {
							_skuList[1] = list;
							processSkuDetails(_skuList);
						}
					}
				});
		List<String> skuList = new ArrayList<>();
		skuList.add(pSku);
		skuList.add("apctools_subs_y");
		skuList.add("1234");
		params = SkuDetailsParams.newBuilder();
		params.setSkusList(skuList).setType(BillingClient.SkuType.SUBS);
		getBillingClient().querySkuDetailsAsync(params.build(),
				new SkuDetailsResponseListener() {
					@Override
					public void onSkuDetailsResponse(
							BillingResult billingResult,
							List<SkuDetails> list) {
						synchronized (_skuList) {
							_skuList[0] = list;
							processSkuDetails(_skuList);
						}
					}
				});
	}

	/**
	 * Starts the Play purchase UI from the last activity. The outcome arrives through
	 * purchasesUpdatedListener, not through the code returned here.
	 */
	private void handleSub(SkuDetails skuDetails) {
		Activity activity = getLastActivity();
		if (activity == null || skuDetails == null) {
			return;
		}
		BillingFlowParams bilParms = BillingFlowParams.newBuilder().setSkuDetails(skuDetails).build();
		BillingResult responseCode = getBillingClient().launchBillingFlow(activity, bilParms);
		responseCode.getResponseCode();
	}

	/**
	 * Skipped in operating mode 1. Reads every device entry under users/<uid>/lc once, in Firebase
	 * key order, and stops at the current device's own GUID. Each earlier entry with an "exp"
	 * value overwrites subscriptionExpFromDb and the cache, so the last such entry read wins.
	 */
	private void getPurchasesFromDb(RemoteDbUser rmtUser) {
		if (getLocalPrefUtils().getInt(R.string.pref_local_key_operating_mode,
				2) == 1)
			return;
		rmtUser.startDbOperations();
		FirebaseDatabase database = Utils.getFirebaseDatabase(this);
		DatabaseReference ref = database.getReference();
		String userId = getLocalPrefUtils().getUserId();
		ref.child("users").child(userId).child("lc").
				addListenerForSingleValueEvent(new ValueEventListener() {
					@Override
					public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
						if (!dataSnapshot.exists()) {
							return;
						}
						try {
							for (DataSnapshot ds : dataSnapshot.getChildren()) {
								String guid = ds.getKey();
								if (getLocalPrefUtils().
										getCurrentClientGUID().equals(guid
										)) {
									return;
								}
								Map<String, Object> valObj =
										(Map<String, Object>) ds.getValue();
								if (valObj.get("exp") == null) {
									continue;
								}
								final String sku = ((String) valObj.get("lsk")).toString();
								final String exp = ((String) valObj.get("exp")).toString();
								subscriptionExpFromDb = Long.valueOf(exp);
								getLocalPrefUtils()
										.put(R.string.pref_local_key_billing_upd_cache, sku + ":" + exp).apply();
							}
						} catch (Exception e) {
							Utils.recordException(e);
						}
					}

					@Override
					public void onCancelled(@NonNull DatabaseError databaseError) {

					}
				});
	}

	/**
	 * Play is consulted first; the other devices' database records are read only when Play shows
	 * no purchase in this pass.
	 */
	public void doPostLoginDataChecks(final RemoteDbUser rdbUser, String lName,
									  String password, PrefUtils prefUtlis) {
		try {
			getPurchasesFromGP();
		} catch (Exception e) {
			Utils.recordException(e);
		}
		if (!hasSubscriptionFromGP) {
			getPurchasesFromDb(rdbUser);
		}
	}

	/**
	 * The ad container must be a LinearLayout; any other view is hidden and reported as a
	 * non-fatal.
	 */
	public void loadAd(View v) {
		if (!(v instanceof LinearLayout)) {
			v.setVisibility(View.GONE);
			Utils.recordException(new RuntimeException());
			return;
		}
		LinearLayout llayout = (LinearLayout) v;
		try {
			loadAd0(llayout);
		} catch (Exception e) {
			Utils.recordException(e);
		}
	}

	/**
	 * Adds at most one banner: a container that already has a child is left as it is after the SDK
	 * init call. The container gets 20 px of top padding, and a software layer is set on the
	 * banner.
	 */
	public void loadAd0(LinearLayout llayout) {
		if (llayout == null) {
			return;
		}
		if (!allowAds()) {
			llayout.setVisibility(View.GONE);
		}

		MobileAds.initialize(this, new OnInitializationCompleteListener() {
			@Override
			public void onInitializationComplete(InitializationStatus initializationStatus) {

			}
		});
		if (llayout.getChildCount() > 0) {
			return;
		}
		AdView adView = new AdView(this);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		params.setMargins(0, 0, 0, 0);
		llayout.setPadding(0, 20, 0, 0);
		adView.setLayoutParams(params);
		adView.setAdSize(AdSize.SMART_BANNER);
		adView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		AdRequest adRequest = new AdRequest.Builder().build();
		if (!Utils.isDebugBuild()) {
			adView.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
		} else {
			adView.setAdUnitId("ca-app-pub-3940256099942544/6300978111");
		}
		llayout.addView(adView);
		adView.loadAd(adRequest);
	}

	/**
	 * Non-null credentials start EMM policy activation (once per count reset) and stamp the last
	 * action time. null resets the attempt counter and stores time 0.
	 */
	public void setCredentials(Credentials credentials) {
		this.credentials = credentials;
		Log.v(TAG, "Auth:assigned credentials");
		if (credentials != null) {
			this.checkEmmPolicyActivation();
			getLocalPrefUtils().put(R.string.pref_local_key_wizard_last_action_time,
					"" + getAdjustedProtectionTime());
		} else {
			mAfwPolicyRequests = 0;
			getLocalPrefUtils().put(R.string.pref_local_key_wizard_last_action_time, "" + 0);
		}
		getLocalPrefUtils().apply();
	}

	/**
	 * For now = 1,000,000 ms this returns 760,000.
	 */
	private long getAdjustedProtectionTime() {
		// reduce by 4 min of protection time
		return System.currentTimeMillis() - 240000L;
	}

	public void setLastWizardLaunchType(int launchType) {
		mLastWizardLaunchType = launchType;
	}

	public int getLastWizardLaunchType() {
		return mLastWizardLaunchType;
	}

	public Credentials getCredentials() {
		return credentials;
	}

	private void addAuthStateListener(
			FirebaseAuth.AuthStateListener authStateListener) {
		mAuth.addAuthStateListener(authStateListener);
	}

	/**
	 * Records the verification state of an already signed-in, non-anonymous user.
	 * pendingCredentials is stored before sign-in starts so the auth listener, which fires on
	 * success, can promote them. The caller observes the returned task.
	 */
	public Task<AuthResult> signInWithEmailAndPassword(String lName,
													   String password) {
		try {
			FirebaseUser user = mAuth.getCurrentUser();
			if (user != null && !user.isAnonymous()) {
				mHasEmailConfirmation = user.isEmailVerified();
			}
		} catch (Exception e) {
			FirebaseCrashlytics.getInstance().recordException(e);
		}
		pendingCredentials = new Credentials(lName, password);
		Task<AuthResult> authResult = mAuth.signInWithEmailAndPassword(lName,
				password);
		return authResult;
	}

	/**
	 * Each call gives a new RemoteDbUser, all sharing the current token from
	 * getRemoteClientSignOut.
	 */
	public RemoteDbUser getDbUser() {
		return new RemoteDbUser(getRemoteClientSignOut());
	}

	private void removeAuthStateListener(
			FirebaseAuth.AuthStateListener authStateListener) {
		mAuth.removeAuthStateListener(authStateListener);
	}

	/**
	 * Token held strongly by RemoteDbUser instances and weakly by remoteUserWeakRef, so its
	 * finalize runs only after every RemoteDbUser holding it has been collected.
	 */
	private class OnGcRemoteClientSignOut {
		@Override
		protected void finalize() throws Throwable {
			try {
				executorService.submit(new Runnable() {
					@Override
					public void run() {
						System.out.println("firebase go offline in finalize");
					}
				});
			} catch (Exception e) {
			}
			super.finalize();
		}
	}

	/**
	 * Wraps database access that needs a Firebase user. Its methods may block while signing in
	 * with the application's stored credentials.
	 */
	public class RemoteDbUser {

		final OnGcRemoteClientSignOut signOutRef;
		private String lastError;

		RemoteDbUser(OnGcRemoteClientSignOut ref) {
			this.signOutRef = ref;
		}

		/**
		 * false without credentials; otherwise true only when ensureAuthorised produces a user.
		 */
		public boolean startDbOperations() {
			Credentials credentials1 = getCredentials();
			if (credentials1 == null) {
				return false;
			}
			return ensureAuthorised() != null;
		}

		public Context getContext() {
			return MyApplication.this.getApplicationContext();
		}

		/**
		 * Puts the database online and returns the current Firebase user if there is one.
		 * Otherwise it polls once a second for up to 10 s for credentials, then signs in and
		 * blocks up to 10 s. Tasks.await throws when called on the main thread, so callers
		 * reaching this path must be on a worker thread. On failure the message goes to lastError
		 * and null is returned.
		 */
		private FirebaseUser ensureAuthorised() {
			FirebaseDatabase database = Utils.getFirebaseDatabase(getContext());
			database.goOnline();
			FirebaseUser user = mAuth.getCurrentUser();
			if (user != null) {
				return user;
			}
			Log.d(TAG, "Auth:tmp user login start");
			if (credentials == null) {
				for (int i = 0; i < 10; i++) {
					try {
						Thread.currentThread().sleep(1000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					if (credentials != null) {
						break;
					}
				}
			}
			Task<AuthResult> authResult = mAuth.signInWithEmailAndPassword(credentials.getLoginName(),
					credentials.getPassword());
			try {
				Tasks.await(authResult, 10, TimeUnit.SECONDS);
				user = authResult.getResult().getUser();
				Log.d(TAG, "Auth:tmp user login " + user.getEmail());
				// Extra 500 ms pause after a successful sign-in, before the user is returned.
				Thread.currentThread().sleep(500);
			} catch (ExecutionException | InterruptedException | TimeoutException e) {
				FirebaseCrashlytics.getInstance().recordException(e);
				lastError = e.getMessage();
				Log.d(TAG, "Auth:tmp user login err", e);
			}
			return user;
		}

		/**
		 * Like getEmail and getUid, this calls ensureAuthorised first, so it may block and sign
		 * in; with no user it answers false.
		 */
		public boolean isEmailVerified() {
			FirebaseUser user = ensureAuthorised();
			boolean res = false;
			if (user != null) {
				res = user.isEmailVerified();
			}
			return res;
		}

		public String getEmail() {
			FirebaseUser user = ensureAuthorised();
			String res = null;
			if (user != null) {
				res = user.getEmail();
			}
			return res;
		}

		public void sendEmailVerification() {
			FirebaseUser user = ensureAuthorised();
			if (user != null) {
				try {
					// Sets the language of the verification email to the device locale's language.
					mAuth.setLanguageCode(Locale.getDefault().getLanguage());
				} catch (Exception e) {
					FirebaseCrashlytics.getInstance().recordException(e);
				}
				user.sendEmailVerification();
			}
		}

		public String getUid() {
			FirebaseUser user = ensureAuthorised();
			String res = null;
			if (user != null) {
				res = user.getUid();
			}
			return res;
		}

		/**
		 * Counterpart of the goOnline call in ensureAuthorised.
		 */
		public void finishDbOperations() {
			FirebaseDatabase database = Utils.getFirebaseDatabase(getContext());
			database.goOffline();
		}
	}

	public Task<AuthResult> createUserWithEmailAndPassword(String lName,
														   String password) {
		return mAuth.createUserWithEmailAndPassword(lName, password);
	}

	public String getSignUpEmail() {
		return signUpEmail;
	}

	public void setSignUpEmail(String emailAddress) {
		this.signUpEmail = emailAddress;
	}

	public PrefUtils getPrefUtils() {
		return mPrefUtils;
	}

	/**
	 * Lazily creates the "default" preferences, which hold app-local keys. mPrefUtils instead
	 * points at the currently selected client's file.
	 */
	public PrefUtils getLocalPrefUtils() {
		if (mDefaultPrefUtils == null) {
			mDefaultPrefUtils =
					new PrefUtils(this,
							"default");
		}
		return mDefaultPrefUtils;
	}

	public boolean isLocalClientEdit() {
		return localClientEdit;
	}

	public void setLocalClientEdit(boolean localClientEdit) {
		this.localClientEdit = localClientEdit;
	}

	/**
	 * Both conditions are required: credentials are set and the Firebase user's email is verified.
	 */
	public boolean isLoggedIn() {
		if (credentials == null) {
			return false;
		}
		return mHasEmailConfirmation;
	}

	/**
	 * Replaces mPrefUtils with the preferences file named after the client.
	 */
	private void setClientName(String clientName) {
		this.clientName = clientName;
		mPrefUtils = new PrefUtils(this, clientName);
	}

	public void checkEmmPolicyActivation() {
		// only the first call starts the activation, later attempts come from the timer
		if (mAfwPolicyRequests > 0) {
			return;
		}
		requestEmmPolicyActivation0();
	}

	/**
	 * Skipped once a registration is stored locally or when no database session can be started. It
	 * writes the name to users/<uid>/devices/<client>/af/d and stores it locally only on success,
	 * so a failed write is attempted again on the next call.
	 */
	private void checkAfwDeviceNameRegistered(String afwDeviceName, PrefUtils prefUtlis) {
		if (prefUtlis.getString(R.string.pref_key_afw_device_name_db_reg, null) != null) {
			return;
		}
		RemoteDbUser usr = getDbUser();
		if (!usr.startDbOperations()) {
			return;
		}
		String clientName = prefUtlis.getCurrentClientName();
		Utils.getFirebaseDatabase(usr.getContext()).getReference().
				child("users").child(usr.getUid()).
				child("devices").child(clientName).
				child("af/d").setValue(afwDeviceName).
				addOnFailureListener(new OnFailureListener() {
					@Override
					public void onFailure(Exception e) {
						Log.d("Task Fail", e.toString(), e);
					}
				}).addOnSuccessListener(new OnSuccessListener<Void>() {
			@Override
			public void onSuccess(Void aVoid) {
				prefUtlis.put(R.string.pref_key_afw_device_name_db_reg, afwDeviceName);
				prefUtlis.apply();
			}
		});
	}

	/**
	 * True only when the managed configuration contains the "emm_mode_account_name" key, whatever
	 * its value.
	 */
	public boolean isRunningInTotalControl() {
		RestrictionsManager myRestrictionsMgr =
				(RestrictionsManager) getSystemService(Context.RESTRICTIONS_SERVICE);
		// getApplicationRestrictions() may answer null
		if (myRestrictionsMgr != null && myRestrictionsMgr.getApplicationRestrictions() != null) {
			Bundle restrictions = myRestrictionsMgr.getApplicationRestrictions();
			if (restrictions.containsKey("emm_mode_account_name")) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Allows up to 6 attempts, because it stops once the counter is above 5. It needs a client
	 * name, a user id and credentials. Only policies named with the "temp_" prefix continue:
	 * system apps are enabled and the enterprise name is taken from prefs or from
	 * users/<uid>/tc/en. When the name comes from the database, the request is sent once from the
	 * callback without scheduling a retry.
	 */
	private void requestEmmPolicyActivation0() {
		PrefUtils prefUtils1 = getLocalPrefUtils();
		if (mAfwPolicyRequests > 5) {
			return;
		}
		if (prefUtils1.getCurrentClientName() == null ||
				prefUtils1.getUserId() == null) {
			return;
		}
		Credentials credentials1 = this.getCredentials();
		if (credentials1 == null) {
			return;
		}
		// Counted before the policy checks, so attempts that stop at the "temp_" test still use up
		// one of the allowed attempts.
		mAfwPolicyRequests++;
		String mxsAccountName = credentials1.getLoginName();

		String tmpPolicyName = null;
		String afwDeviceName = null;
		RestrictionsManager myRestrictionsMgr =
				(RestrictionsManager) getSystemService(Context.RESTRICTIONS_SERVICE);
		// getApplicationRestrictions() may answer null
		if (myRestrictionsMgr != null && myRestrictionsMgr.getApplicationRestrictions() != null) {
			Bundle restrictions = myRestrictionsMgr.getApplicationRestrictions();
			if (restrictions.containsKey("emm_mode_policy_name")) {
				tmpPolicyName = restrictions.getString("emm_mode_policy_name");
			}
			if (restrictions.containsKey("emm_mode_device_name")) {
				afwDeviceName = restrictions.getString("emm_mode_device_name");
				checkAfwDeviceNameRegistered(afwDeviceName, prefUtils1);
			}
		}
		// continue only for a temporary policy
		if (tmpPolicyName != null && tmpPolicyName.startsWith("temp_")) {
			enableSystemApps();
		} else {
			return;
		}

		RemoteDbUser usr = getDbUser();
		usr.startDbOperations();
		String enterpriseName = prefUtils1.getString(R.string.pref_local_key_enterprise_enterpriseName, null);
		if (enterpriseName == null) {
			final String tmpPolicyNameFinal = tmpPolicyName;
			Utils.getFirebaseDatabase(usr.getContext()).getReference().
					child("users").child(prefUtils1.getUserId()).
					child("tc").child("en").
					addListenerForSingleValueEvent(new ValueEventListener() {
						@Override
						public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
							String entName = null;
							if (dataSnapshot.exists()) {
								// Stored with the "enterprises/" prefix so later calls take the
								// cached branch.
								entName = "enterprises/" + dataSnapshot.getValue().toString();
								prefUtils1.put(R.string.pref_local_key_enterprise_enterpriseName,
										entName);
								prefUtils1.apply();
								requestEmmPolicyActivation0(usr, tmpPolicyNameFinal, entName,
										mxsAccountName);
							} else {
								requestEmmPolicyActivation0(usr, tmpPolicyNameFinal, null,
										mxsAccountName);
							}
						}

						@Override
						public void onCancelled(@NonNull DatabaseError databaseError) {

						}
					});
		} else {
			requestEmmPolicyActivation0(usr, tmpPolicyName, enterpriseName, mxsAccountName);
			// After attempt n the retry waits (n*n+1) minutes: n=1 gives 2 min, n=2 gives 5 min,
			// and n=5 gives 26 min. The next run stops once n passes 5.
			TimerTask applyFinallPolicy = new TimerTask() {
				@Override
				public void run() {
					requestEmmPolicyActivation0();
				}
			};
			// retry after (n * n + 1) minutes, n being the number of requests so far
			mEmmPolicyCompleteRegTimer.schedule(applyFinallPolicy, (mAfwPolicyRequests * mAfwPolicyRequests + 1) * 60000);
		}
	}

	/**
	 * Enables and unhides every installed system app through DevicePolicyManager. Each package has
	 * its own try block, so one failure does not stop the rest.
	 */
	private void enableSystemApps() {
		try {
			List<ApplicationInfo> pcks = getPackageManager().getInstalledApplications(0);
			DevicePolicyManager devicePolicyManager = (DevicePolicyManager)
					getSystemService(DEVICE_POLICY_SERVICE);
			List<ComponentName> admins = devicePolicyManager.getActiveAdmins();
			System.out.println(admins);
			ComponentName dPM = new ComponentName(this, AdminImpl.class);
			for (ApplicationInfo pck : pcks) {
				if (!Utils.isSystemApp(pck)) {
					continue;
				}
				try {
					System.out.println("enableSystemApps " + pck.packageName);
					devicePolicyManager.enableSystemApp(null, pck.packageName);
					devicePolicyManager.setApplicationHidden(null, pck.packageName, false);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Builds the enrollment-policy push payload inside a remote-worker callback. A stored project
	 * key is sent instead of the enterprise name. The serial comes from Build.getSerial on Android
	 * O and later; if that throws, the client name is skipped as well. The account name is always
	 * added.
	 */
	private void requestEmmPolicyActivation0(RemoteDbUser dbUser, final String tmpPolicyName, final String enterpriseName, final String mxsAccountName) {
		FirebaseSysWorkerUtil.invokeRemoteWorker(dbUser, new FirebaseSysWorkerUtil.IFirebaseSysWorkerRunnable() {
			// Keeps the RemoteDbUser reachable, and with it the shared token, until run or error
			// clears the field.
			RemoteDbUser mDbUser = dbUser;

			@Override
			public void run(String str, RemoteDbUser dbUser) {
				mDbUser = null;
				NoOverrideHashmap<String, String> pushData =
						new NoOverrideHashmap<>();
				pushData.put(MyApplication.this.getString(R.string.push_data_emm_data_type),
						MyApplication.this.getString(R.string.push_data_emm_request_enr_policy));
				String mxsProjectKey = getLocalPrefUtils().getString(R.string.pref_local_key_enterprise_projectKey, null);
				if (mxsProjectKey != null) {
					pushData.put(MyApplication.this.getString(R.string.push_data_emm_mxs_projKeyId), "" + mxsProjectKey);
				} else {
					pushData.put(MyApplication.this.getString(R.string.push_data_emm_enterprise_result_name), enterpriseName);
				}
				pushData.put(MyApplication.this.getString(R.string.push_data_emm_temp_policy_name), tmpPolicyName);
				try {
					String sn = Build.SERIAL;
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
						sn = Build.getSerial();
					}
					pushData.put(MyApplication.this.getString(R.string.push_data_emm_device_sn), sn);
					pushData.put(MyApplication.this.getString(R.string.push_data_emm_client_name),
							getLocalPrefUtils().getCurrentClientName());
				} catch (Exception e) {
					e.printStackTrace();
					FirebaseCrashlytics.getInstance().recordException(e);
				}
				pushData.put(MyApplication.this.getString(R.string.push_data_emm_mxs_account_name), mxsAccountName);
				Utils.executeEmmRequest(MyApplication.this, MyApplication.this, str, pushData, getLocalPrefUtils(), null);
			}

			@Override
			public void error(String err) {
				mDbUser = null;
			}
		});
	}

	private ActivityLifecycleCallbacksImpl activityLifecycleCallbacks = new ActivityLifecycleCallbacksImpl();

	/**
	 * Tracks the last active activity and when it was paused; this is the source of
	 * getLastActivity and isLoginTimeout.
	 */
	private class ActivityLifecycleCallbacksImpl implements ActivityLifecycleCallbacks {
		private Activity mLastActive;
		private long mPauseTime;

		@Override
		public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
			// Reads the managed configuration on each activity creation until a device name has
			// been stored.
			PrefUtils prefUtils1 = getLocalPrefUtils();
			String name = prefUtils1.getString(R.string.pref_key_emm_device_name, null);
			if (name == null) {
				try {
					updateManagedConfiguration(prefUtils1);
				} catch (Exception e) {
					FirebaseCrashlytics.getInstance().recordException(e);
				}
			}
		}

		@Override
		public void onActivityStarted(Activity activity) {
			mLastActive = activity;
		}

		@Override
		public void onActivityResumed(Activity activity) {
			// Each resume while logged in moves the last action time to now minus 4 minutes.
			mLastActive = activity;
			if (MyApplication.this.isLoggedIn()) {
				getLocalPrefUtils().
						put(R.string.pref_local_key_wizard_last_action_time,
								"" + getAdjustedProtectionTime());
				getLocalPrefUtils().
						apply();
			}
		}

		@Override
		public void onActivityPaused(Activity activity) {
			// Pauses of LauncherActivity never set the timeout clock.
			if (activity instanceof LauncherActivity) {
				return;
			}
			// Only the pause of the activity seen last counts, so pauses of activities that are
			// already covered do not reset the clock.
			if (mLastActive == activity) {
				mPauseTime = System.currentTimeMillis();
			}
		}

		public boolean isTimeout() {
			// mPauseTime starts at 0, so this is true before any pause is recorded. With a 300000
			// ms limit, a pause at T followed by a check at T+400000 gives true.
			return System.currentTimeMillis() - mPauseTime > LOGIN_TIMEOUT ;
		}

		@Override
		public void onActivityStopped(Activity activity) {
			//do nothing
		}

		@Override
		public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
			//do nothing
		}

		@Override
		public void onActivityDestroyed(Activity activity) {
			//do nothing
		}
	}

	/**
	 * mainClientEdit is true only when both the old and new prefs exist and their client names
	 * differ. In that case an open MainLockActivity returns to its default fragment on the UI
	 * thread. The new file name is always persisted and broadcast as
	 * "MSG_PREFERENCES_CLIENT_CHANGED", with a "remote" extra for remote clients.
	 */
	public void setPrefUtils(PrefUtils prefUtils) {
		final boolean mainClientEdit = (this.mPrefUtils != null && prefUtils != null && !TextUtils.equals(this.mPrefUtils.getCurrentClientName(), prefUtils.getCurrentClientName()));
		this.mPrefUtils = prefUtils;
		this.clientName = this.mPrefUtils.getPrefFileName();
		PrefUtils def = getLocalPrefUtils();
		def.put(R.string.pref_local_key_remote_client, this.clientName);
		def.apply();
		final Activity activity = getLastActivity();
		if (mainClientEdit) {
			if (activity instanceof MainLockActivity) {
				// return to main activity
				activity.runOnUiThread(() -> ((MainLockActivity) activity).navigateToDefaultFragment(new Bundle()));
			}
		}
		Intent intent = new Intent("MSG_PREFERENCES_CLIENT_CHANGED").putExtra("name", mPrefUtils.getPrefFileName());
		if (mPrefUtils.isRemoteClient()) {
			intent.putExtra("remote", "");
		}
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}

	/**
	 * Copies the entries to an array first so removing from the map inside the loop does not break
	 * the iteration. Each expired handler is removed and notified. One that allows long waits is
	 * marked expired and kept as the single long-wait handler, replacing any earlier one, so late
	 * messages can still reach it.
	 */
	public static void sweepWaitHandlers(MessageWaitHandlerContainer msgContainerParam) {
		Map<Long, MessageWaitHandler> rHMap =
				msgContainerParam.messageWaitHandlerMap;
		Set<Entry<Long, MessageWaitHandler>> entrySet =
				rHMap.entrySet();
		Entry<Long, MessageWaitHandler> toRemove[] =
				entrySet.toArray(new Entry[entrySet.size()]);
		int len = toRemove.length;
		for (int i1 = 0; i1 < len; i1++) {
			Entry<Long, MessageWaitHandler> m = toRemove[i1];
			if (m.getValue().getExpires() < System.currentTimeMillis()) {
				try {
					MessageWaitHandler mWH = rHMap.remove(m.getKey());
					mWH.onWaitExpired();
					if (mWH.isAllowLongWait()) {
						mWH.setWaitExpired(true);
						msgContainerParam.longWaitMessageWaitHandler = mWH;
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Drops messages without a parseable id. The event time defaults to now and the version to
	 * 562. The message that carries the total is the last one, and its order is total-1. The
	 * handler is looked up, or removed for the last message, under the map's lock, falling back to
	 * the long-wait handler when its id matches. Ordered replies are cached by order and delivered
	 * all at once at the end.
	 */
	public static void onGcmMessageReceive(Context context, Bundle data,
										   MessageWaitHandlerContainer msgContainerParam) {

		long msgId = 0;
		try {
			String msgIdStr = data.getString(context.getString(R.string.push_key_msg_id));
			if (msgIdStr == null) {
				return;
			}
			msgId = Long.parseLong(msgIdStr);
		} catch (Exception e) {
			e.printStackTrace();
			return;
		}
		long eventTs = System.currentTimeMillis();
		String eventTmStr = null;
		try {
			eventTmStr = data.getString(context.getString(R.string
					.push_key_event_time));
			if (eventTmStr != null) {
				eventTs = Long.parseLong(eventTmStr);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		Map<Long, MessageWaitHandler> rHMap =
				msgContainerParam.messageWaitHandlerMap;
		MessageWaitHandler rWH = null;
		boolean ignoreOrder =
				data.containsKey(context.getString(R.string.push_key_ignore_msg_order));
		boolean isError = data.containsKey(context.getString(R.string.push_key_error));
		int msgOrder = 0;
		if (data.containsKey(context.getString(R.string
				.push_key_msg_counter))) {
			msgOrder = Integer.parseInt(data.getString(context.getString(R.string
					.push_key_msg_counter)));
		}
		int msgTotal = -1;
		boolean isLastMessage = false;
		if (data.containsKey(context.getString(R.string
				.push_key_msg_total))) {
			// the last message carries the total count
			msgTotal = Integer.parseInt(data.getString(context.getString(R.string
					.push_key_msg_total)));
			// With a total of 3, the last message takes order 2 whatever counter it carries.
			msgOrder = msgTotal - 1;
			isLastMessage = true;
		}
		int msgVer = 562;
		if (data.containsKey(context.getString(R.string
				.push_version))) {
			String msgVersionStr = data.getString(context.getString(R.string
					.push_version));
			try {
				msgVer = Integer.parseInt(msgVersionStr);
			} catch (Exception e) {
				e.printStackTrace();
				msgVer = 562;
			}
		}
		synchronized (rHMap) {
			if (isLastMessage) {
				rWH = rHMap.remove(msgId);
			} else {
				rWH = rHMap.get(msgId);
			}
			if (rWH == null) {
				MessageWaitHandler lwmm = msgContainerParam.longWaitMessageWaitHandler;
				// Ids with no registered handler, whose long-wait handler does not match either,
				// are ignored.
				if (lwmm == null || lwmm.getMessageId() != msgId) {
					// bad message or canceled
					return;
				}
				rWH = lwmm;
				if (isLastMessage) {
					msgContainerParam.longWaitMessageWaitHandler = null;
				}
			}
		}
		if (ignoreOrder) {
			rWH.setIgnoreOrder(true);
		}
		if (isError) {
			rWH.setErr(data.getString(context.getString(R.string.push_key_error)));
		}
		rWH.setVersion(msgVer);
		rWH.setTimestamp(eventTs);
		rWH.incMsgReceived();
		if (rWH.isIgnoreOrder()) {
			rWH.onMessageReceived(data);
			if (isLastMessage) {
				rWH.onHandlerFinished();
			}
		} else {
			rWH.addToCache(msgOrder, data);
			if (isLastMessage) {
				// With a total of 3 and a lost message, the received count is 2, so the handler is
				// expired instead of receiving a partial set.
				if (msgTotal != rWH.getMsgReceived()) {
					rWH.onWaitExpired();
				} else {
					// push messages
					for (int i = 0; i < msgTotal; i++) {
						// Delivers cached messages in order 0..total-1, whatever order they
						// arrived in.
						Bundle b = rWH.getFromCache(i);
						rWH.onMessageReceived(b);
					}
					rWH.onHandlerFinished();
				}
			}
		}
	}
	/*
	 * Methods for MessageWaitHandler processing
	 */

	@Override
	public void addMessageWaitHandler(MessageWaitHandler mWH) {
		// Handlers that have already expired are not registered. Each registration posts another
		// run of mStatusChecker.
		if (mWH.getExpires() < System.currentTimeMillis()) {
			return;
		}
		synchronized (messageWaitHandlerContainer) {
			messageWaitHandlerContainer.messageWaitHandlerMap.put(mWH
					.getMessageId(), mWH);
			mHandler.postDelayed(mStatusChecker, mInterval);
		}
	}

	/**
	 * Removes only from the map; a matching long-wait handler stays in place.
	 */
	@Override
	public void removeMessageWaitHandler(long messageId) {
		synchronized (messageWaitHandlerContainer) {
			messageWaitHandlerContainer.messageWaitHandlerMap.remove(messageId);
		}
	}

	/**
	 * Returns the live token if one is still reachable, otherwise creates a new one. The swap
	 * happens under loginSynchObj so concurrent callers end up sharing one token.
	 */
	private OnGcRemoteClientSignOut getRemoteClientSignOut() {
		synchronized (loginSynchObj) {
			OnGcRemoteClientSignOut rs = remoteUserWeakRef.get();
			if (rs == null) {
				rs = new OnGcRemoteClientSignOut();
			}
			remoteUserWeakRef = new WeakReference<>(rs);

			return rs;
		}
	}

	/**
	 * Push events go to the shared container; a restrictions change rereads the managed
	 * configuration into the "default" prefs.
	 */
	private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if ("MSG_GCM_EVENT".equals(intent.getAction())) {
				Bundle data = intent.getExtras();
				onGcmMessageReceive(context, data, messageWaitHandlerContainer);
			}
			if (Intent.ACTION_APPLICATION_RESTRICTIONS_CHANGED.equals(intent.getAction())) {
				MyApplication.this.updateManagedConfiguration(getLocalPrefUtils());
			}
		}
	};
	/**
	 * Expires stale handlers every mInterval ms. The finally block reposts even when the map is
	 * empty, so once started the check keeps repeating.
	 */
	Runnable mStatusChecker = new Runnable() {
		@Override
		public void run() {
			synchronized (messageWaitHandlerContainer) {
				try {
					Map<Long, MessageWaitHandler> rHMap =
							messageWaitHandlerContainer.messageWaitHandlerMap;
					if (rHMap.size() == 0) {
						return;
					}
					sweepWaitHandlers(messageWaitHandlerContainer);
				} finally {
					mHandler.postDelayed(mStatusChecker, mInterval);
				}
			}
		}
	};

	public Task<Void> sendPasswordResetEmail(String lname) {
		return mAuth.sendPasswordResetEmail(lname);
	}

	public Task<Void> confirmPasswordReset(String code, String newPassword) {
		return mAuth.confirmPasswordReset(code, newPassword);
	}
}
