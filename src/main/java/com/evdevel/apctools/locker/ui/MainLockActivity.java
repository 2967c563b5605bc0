package com.evdevel.apctools.locker.ui;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Base64;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;

import com.evdevel.apctools.Constants;
import com.evdevel.apctools.DbUtils;
import com.evdevel.apctools.GenericCallbackImpl;
import com.evdevel.apctools.MyApplication;
import com.evdevel.apctools.R;
import com.evdevel.apctools.Utils;
import com.evdevel.apctools.locker.lock.AppLockService;
import com.evdevel.apctools.locker.util.PrefUtils;
import com.evdevel.apctools.policywizardpager.wizardpager.specializedPolicyView.AppPolicySpecializedUXFragment;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.ValueEventListener;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The app's main screen: hosts the login, home, policy, apps, websites, settings and EMM screens
 * in R.id.container, picked by number through navigateToFragment.
 */
public class MainLockActivity extends AppCompatActivity implements IPermissionGrantProvider,
        NavigationFragment.NavigationListener {

    private static final String STATE_SCREEN = "screen";
    private static final int SCREEN_HOME = 0;
    private static final int SCREEN_LOGIN = 2;
    private static final int SCREEN_SIGN_UP = 7;

    private final List<ActivityCompat.OnRequestPermissionsResultCallback> mPermissionGrantListeners = new ArrayList<>();
    private DrawerLayout mDrawerLayout;
    private NavigationFragment mNavigationFragment;
    private Fragment mCurrentFragment;
    private int mCurrentIndex = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main_lock_activity);
        mDrawerLayout = findViewById(R.id.drawer_layout);
        mNavigationFragment = (NavigationFragment) getSupportFragmentManager().findFragmentById(R.id.navigation_drawer);
        mNavigationFragment.setUp(mDrawerLayout);
        try {
            getMyApplication().initBilling();
        } catch (Exception e) {
            Utils.recordException(e);
        }
        if (savedInstanceState == null) {
            navigateToDefaultFragment(null);
        } else {
            setCurrentFragment(getSupportFragmentManager().findFragmentById(R.id.container),
                    savedInstanceState.getInt(STATE_SCREEN, -1));
        }
    }

    @Override
    protected void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(STATE_SCREEN, mCurrentIndex);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // back after a longer absence: the parent has to log in again
        if (getMyApplication().isLoggedIn() && getMyApplication().isLoginTimeout()) {
            signOut();
        }
        // the lock engine runs whenever the app has been opened, as from the launcher screen
        if (!AppLockService.isRunning(this)) {
            AppLockService.start(this);
        }
    }

    public MyApplication getMyApplication() {
        return (MyApplication) getApplication();
    }

    /**
     * The preferences of the client being edited, this device's or a remote one's.
     */
    public PrefUtils getPrefUtils() {
        return getMyApplication().getPrefUtils();
    }

    /**
     * This device's own preferences.
     */
    public PrefUtils getDefaultPrefUtils() {
        return getMyApplication().getLocalPrefUtils();
    }

    public int getOperatingMode() {
        return getDefaultPrefUtils().getInt(R.string.pref_local_key_operating_mode, 0);
    }

    /**
     * Shows screen index (the ids of SCREENS.md) in R.id.container. Every screen but login and
     * sign-up needs a logged in parent; without one the login screen is shown.
     */
    public void navigateToFragment(int index) {
        navigateToFragment(index, null);
    }

    public void navigateToFragment(int index, Bundle args) {
        if (index != SCREEN_LOGIN && index != SCREEN_SIGN_UP && !getMyApplication().isLoggedIn()) {
            index = SCREEN_LOGIN;
        }
        if (args == null) {
            args = new Bundle();
        }
        Fragment fragment;
        switch (index) {
            case SCREEN_HOME:
                fragment = new HomeFragment();
                break;
            case SCREEN_LOGIN:
                fragment = new LoginFragment();
                break;
            case 1:
                fragment = new AppsFragment();
                break;
            case 3:
                fragment = new WebsitesFragment();
                break;
            case 4:
                fragment = new PolicyListTabFragment();
                break;
            case 5:
                fragment = new SettingsFragment();
                break;
            case 6:
                fragment = new AppsUsageFragment();
                break;
            case SCREEN_SIGN_UP:
                fragment = new SignUpFragment();
                break;
            case 8:
                fragment = new ChatFragment();
                ((ChatFragment) fragment).setTitle(getString(R.string.messenger_launcher_entry));
                break;
            case 10:
                args.putString("name", "_browser");
                fragment = new WebPolicyUiEditFragment();
                break;
            case 13:
                fragment = new PolicyUiEditFragment();
                break;
            case 14:
                args.putString("systemPolicyName", args.getString(PolicyUiEditFragment.ARGUMENT_KEY_POLICY_NAME));
                fragment = new AppPolicySpecializedUXFragment();
                break;
            case 18:
                fragment = new EmmAppInstallFragment();
                break;
            case 19:
                fragment = new EmmAppUninstallFragment();
                break;
            case 22:
                fragment = new EmmAppSelfInstallFragment();
                break;
            default:
                return;
        }
        fragment.setArguments(args);
        getSupportFragmentManager().beginTransaction().replace(R.id.container, fragment).commitAllowingStateLoss();
        setCurrentFragment(fragment, index);
    }

    /**
     * Back to home, e.g. after the current client changed.
     */
    public void navigateToDefaultFragment(Bundle args) {
        navigateToFragment(SCREEN_HOME, args);
    }

    /**
     * The screen shown, for Back and the drawer; index -1 for a screen shown by itself.
     */
    public void setCurrentFragment(Fragment fragment, int index) {
        mCurrentFragment = fragment;
        mCurrentIndex = index;
        mNavigationFragment.setEnabled(getMyApplication().isLoggedIn());
    }

    /**
     * Signs in through MyApplication; listener gets the result first. Then an account whose
     * e-mail is not confirmed gets the activation dialog, one of another parent than the one this
     * device belongs to the warning; else the device remembers the account, the purchases are
     * checked and home is shown.
     */
    public void signInWithEmailAndPassword(final String email, final String password, OnCompleteListener<AuthResult> listener) {
        getMyApplication().signInWithEmailAndPassword(email, password)
                .addOnCompleteListener(this, listener)
                .addOnCompleteListener(this, new OnCompleteListener<AuthResult>() {
                    @Override
                    public void onComplete(@NonNull Task<AuthResult> task) {
                        if (task.isSuccessful()) {
                            onSignedIn(task.getResult().getUser(), email, password);
                        }
                    }
                });
    }

    private void onSignedIn(FirebaseUser user, String email, String password) {
        MyApplication app = getMyApplication();
        if (!user.isEmailVerified()) {
            Dialogs.getActivationDialog(this, app.getDbUser());
            return;
        }
        PrefUtils localPrefs = getDefaultPrefUtils();
        String userId = localPrefs.getUserId();
        if (userId != null && !userId.equals(user.getUid())) {
            Dialogs.getChangeUserDialog(this);
            signOut();
            return;
        }
        localPrefs.put(R.string.pref_key_user_id, user.getUid());
        localPrefs.apply();
        app.setUpdatedAfterLogin(false);
        app.doPostLoginDataChecks(app.getDbUser(), email, password, getPrefUtils());
        navigateToDefaultFragment(null);
    }

    /**
     * Signs out and returns to the login screen.
     */
    public void signOut() {
        getMyApplication().setCredentials(null);
        getMyApplication().setUpdatedAfterLogin(false);
        Utils.getFirebaseAuth(this).signOut();
        navigateToFragment(SCREEN_LOGIN);
    }

    @Override
    public void onBackPressed() {
        if (mDrawerLayout.isDrawerOpen(GravityCompat.START)) {
            mDrawerLayout.closeDrawer(GravityCompat.START);
        } else if (mCurrentFragment instanceof MyKeyEventListener) {
            // the screen stays when its data is not valid, else it has navigated away itself
            ((MyKeyEventListener) mCurrentFragment).onBackPressed();
        } else if (mCurrentIndex != SCREEN_HOME && mCurrentIndex != SCREEN_LOGIN) {
            navigateToDefaultFragment(null);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void addPermissionGrantListener(ActivityCompat.OnRequestPermissionsResultCallback listener) {
        mPermissionGrantListeners.add(listener);
    }

    /**
     * Screens ask for permissions through this activity: the result goes to the registered
     * listeners and the screen shown.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        for (ActivityCompat.OnRequestPermissionsResultCallback listener : new ArrayList<>(mPermissionGrantListeners)) {
            listener.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        if (mCurrentFragment != null && mCurrentFragment.isAdded()) {
            mCurrentFragment.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * Results of what the screens started through this activity (accessibility settings, Google
     * Fit access) go to the screen shown.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if ((requestCode & 0xffff0000) == 0 && mCurrentFragment != null && mCurrentFragment.isAdded()) {
            mCurrentFragment.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main_lock, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (mNavigationFragment.onOptionsItemSelected(item)) {
            return true;
        }
        if (item.getItemId() == R.id.main_menu_subscription) {
            getMyApplication().handleSubscriptionFlow();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onNavigationElementSelected(int index) {
        mDrawerLayout.closeDrawer(GravityCompat.START);
        navigateToFragment(index);
        return true;
    }

    /**
     * Opens the app's page in the store.
     */
    @Override
    public void onRateButton() {
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getPackageName())));
        } catch (ActivityNotFoundException e) {
            Utils.recordException(e);
        }
    }

    @Override
    public void onDrawerClosed(View drawerView) {
    }

    @Override
    public void onDrawerOpened(View drawerView) {
    }

    /**
     * Reads the account's clients from the database (off the UI thread) and offers them in
     * Dialogs.getRemoteClientSelectionDialog: each by its device name, with the messenger user that it uses.
     */
    public static void selectRemoteClient(final Activity activity, final MyApplication app, final boolean deleteOnly) {
        Utils.runAsync(() -> {
            MyApplication.RemoteDbUser dbUser = app.getDbUser();
            if (!dbUser.startDbOperations()) {
                Dialogs.getGenericConnectionErrorDialog(activity);
                return;
            }
            DbUtils.getKnownRemoteClients(activity, app.getLocalPrefUtils(), dbUser,
                    new GenericCallbackImpl<LinkedHashMap<String, Map<String, String>>>() {
                        @Override
                        public void callback(LinkedHashMap<String, Map<String, String>> clients) {
                            if (clients == null) {
                                return;
                            }
                            Map<String, String> names = new LinkedHashMap<>();
                            Map<String, String> users2display = new HashMap<>();
                            for (Map.Entry<String, Map<String, String>> client : clients.entrySet()) {
                                // the key is the device name, then "(user)" when it has one
                                String name = client.getValue().get("remote_device_name");
                                names.put(name, client.getValue().get("remote_device_id"));
                                if (client.getKey().length() > name.length()) {
                                    users2display.put(name, client.getKey().substring(name.length() + 1, client.getKey().length() - 1));
                                }
                            }
                            Dialogs.getRemoteClientSelectionDialog(activity, app, names, users2display,
                                    app.getLocalPrefUtils(), deleteOnly);
                        }
                    });
        });
    }

    /**
     * Makes sure that the client has its encryption key in the database (a new random one when it has none).
     * Blocks: runs off the UI thread.
     */
    public static void validateHasEncKey(final MyApplication.RemoteDbUser user, PrefUtils prefUtils, String userUid, String clientName) {
        if (!user.startDbOperations()) {
            return;
        }
        final DatabaseReference key = Utils.getFirebaseDatabase(user.getContext()).getReference()
                .child(Constants.FIREBASE_USERS_KEY).child(userUid).child(Constants.FIREBASE_DEVICES_KEY)
                .child(clientName).child(Constants.FIREBASE_CLIENT_E_KEY);
        key.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                if (!snapshot.exists()) {
                    byte[] bytes = new byte[16];
                    new SecureRandom().nextBytes(bytes);
                    key.setValue(Base64.encodeToString(bytes, Base64.NO_WRAP));
                }
                user.finishDbOperations();
            }

            @Override
            public void onCancelled(DatabaseError error) {
                Utils.recordException(error.toException());
                user.finishDbOperations();
            }
        });
    }
}
