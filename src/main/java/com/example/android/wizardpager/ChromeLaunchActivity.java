package com.example.android.wizardpager;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.appcompat.app.AppCompatActivity;
import androidx.browser.customtabs.CustomTabsCallback;
import androidx.browser.customtabs.CustomTabsClient;
import androidx.browser.customtabs.CustomTabsIntent;
import androidx.browser.customtabs.CustomTabsServiceConnection;
import androidx.browser.customtabs.CustomTabsSession;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.ValueEventListener;
import com.evdevel.apctools.MyApplication;
import com.evdevel.apctools.R;
import com.evdevel.apctools.Utils;
import com.evdevel.apctools.locker.util.PrefUtils;

/**
 * Opens a launch URL in a Chrome Custom Tab once the Chrome custom tabs service is bound, and
 * finishes itself when started without a launch URL.
 */
public class ChromeLaunchActivity extends AppCompatActivity {
    protected PrefUtils mPrefUtils;
    public static final String EXTRA_URL = "extra.url";
    String mLaunchUrlStr;
    private boolean mWizardStarted;
    private CustomTabsClient mClient;
    private CustomTabsServiceConnection mConnection
            = new CustomTabsServiceConnection() {
        @Override
        public void onCustomTabsServiceConnected(ComponentName componentName,
                                                 CustomTabsClient customTabsClient) {
            mClient = customTabsClient;
            // The service may connect before or after onStart reads the intent, so whichever
            // happens second triggers the launch.
            if (mLaunchUrlStr != null) {
                launchUrl();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            mClient = null;
        }
    };
    private MyApplication myApplication;

    /**
     * Does nothing for remote clients or when an enterprise name is already stored, so the
     * registration page only opens while none is saved.
     */
    public static void startForAfw(Context context, PrefUtils prefUtils, int d_user_field_id, String chromeAfwRegisterEnpterprizeUrl) {
        if (prefUtils.isRemoteClient()) {
            return;
        }
        String deviceToken  = prefUtils.getString(R.string.pref_local_key_enterprise_enterpriseName, null);
        if (!TextUtils.isEmpty(deviceToken)) {
            return;
        }
        Intent intent = new Intent(context, ChromeLaunchActivity.class);
        // Both extras carry the same URL: this one is what gets opened, the next marks the session
        // so navigation events fetch the enterprise token.
        intent.putExtra("EXTRA_LAUNCH_URL", chromeAfwRegisterEnpterprizeUrl);
        intent.putExtra("EXTRA_AFW_ENTERPRICE_REG", chromeAfwRegisterEnpterprizeUrl);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        // NEW_TASK is required when the given context is not an Activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    public PrefUtils getPrefUtils() {
        return mPrefUtils;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.myApplication = (MyApplication) getApplication();
        mPrefUtils = new PrefUtils(this, "default");
        CustomTabsClient.bindCustomTabsService(this, "com.android.chrome", mConnection);
    }

    @Override
    protected void onStart() {
        super.onStart();
        checkOnStartIntent();
    }

    /**
     * mClient must already be connected; the only caller, launchUrl, runs only after mClient has
     * been set.
     */
    public CustomTabsSession getSession() {
        return mClient.newSession(new CustomTabsCallback() {
            @Override
            public void onNavigationEvent(int navigationEvent, Bundle extras) {
                // Only registration launches look up the token. The lookup repeats on every
                // navigation event, and the wizard starts only once users/<id>/tc/tkn exists.
                if (getIntent().hasExtra("EXTRA_AFW_ENTERPRICE_REG")) {
                    myApplication.getDbUser().startDbOperations();
                    DatabaseReference firebaseDatabase = Utils.getFirebaseDatabase(ChromeLaunchActivity.this).getReference();
                    PrefUtils prefUtils = myApplication.getLocalPrefUtils();
                    String uuid = prefUtils.getUserId();
                    firebaseDatabase.child("users").child(uuid).child("tc").child("tkn").addListenerForSingleValueEvent(new ValueEventListener() {
                        @Override
                        public void onDataChange(DataSnapshot dataSnapshot) {
                            // When the node is absent nothing happens, and the progress dialog
                            // stays up until a later navigation event finds the token.
                            if (dataSnapshot.exists() && !mWizardStarted) {
                                mWizardStarted = true;
                                Utils.hideProgressDialog();
                                String token = dataSnapshot.getValue().toString();
                                prefUtils.put(R.string.pref_local_key_enterprise_token, token);
                                prefUtils.apply();
                                WizardMainActivity.start(ChromeLaunchActivity.this, myApplication, prefUtils, myApplication.getLastWizardLaunchType());
                            }
                        }

                        @Override
                        public void onCancelled(DatabaseError error) {
                            Utils.hideProgressDialog();
                            FirebaseCrashlytics.getInstance().recordException(error.toException());
                        }
                    });
                }
                System.err.println("onNavigationEvent " + extras);
                super.onNavigationEvent(navigationEvent, extras);
            }
        });
    }

    private void launchUrl() {
        CustomTabsSession session = getSession();
        new CustomTabsIntent.Builder(session)
                .build()
                .launchUrl(this, Uri.parse(mLaunchUrlStr));
    }

    /**
     * An intent without EXTRA_LAUNCH_URL finishes the activity at once.
     */
    private void checkOnStartIntent() {
        Intent intent = getIntent();
        if (intent != null) {
            Bundle extra = intent.getExtras();
            intent.getExtras();
            if (extra != null && extra.containsKey("EXTRA_LAUNCH_URL")) {
                mLaunchUrlStr = extra.getString("EXTRA_LAUNCH_URL");
                if (mClient != null) {
                    launchUrl();
                }
                return;
            }
        }
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unbinding a connection that is not bound throws, so the exception is reported to
        // Crashlytics instead of crashing teardown.
        try {
            unbindService(mConnection);
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }
        finish();
    }
}
