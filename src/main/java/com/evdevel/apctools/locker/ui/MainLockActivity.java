package com.evdevel.apctools.locker.ui;

import android.app.Activity;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.evdevel.apctools.MyApplication;
import com.evdevel.apctools.R;
import com.evdevel.apctools.locker.util.PrefUtils;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.firebase.auth.AuthResult;

/**
 * The app's main screen: hosts the login, home, policy, apps, websites, settings and EMM screens
 * in R.id.container, picked by number through navigateToFragment.
 */
public class MainLockActivity extends AppCompatActivity {

    // SKELETON(issue 6): set the layout with R.id.container and the drawer (NavigationFragment), show login or home,
    // route Back to a MyKeyEventListener screen, permission and activity results, re-login after isLoginTimeout().
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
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

    // SKELETON(issue 6): show screen index in R.id.container (1 apps, 4 policy list, 7 sign-up, 10, 13 policy editor, 18/19/22 EMM).
    public void navigateToFragment(int index) {
    }

    // SKELETON(issue 6): as navigateToFragment(int), handing args to the screen (13: "name" = policy name).
    public void navigateToFragment(int index, Bundle args) {
    }

    // SKELETON(issue 6): go back to the default screen (home) after the current client changed.
    public void navigateToDefaultFragment(Bundle args) {
    }

    // SKELETON(issue 6): remember the screen shown (for Back and menus); index -1 for one shown by itself.
    public void setCurrentFragment(Fragment fragment, int index) {
    }

    // SKELETON(issue 6): sign in through MyApplication, then verification (Dialogs.getActivationDialog),
    // doPostLoginDataChecks and home; listener gets the result.
    public void signInWithEmailAndPassword(String email, String password, OnCompleteListener<AuthResult> listener) {
    }

    // SKELETON(issue 6): sign out and return to the login screen.
    public void signOut() {
    }

    // SKELETON(issue 7): read the account's clients from the database and show Dialogs.getRemoteClientSelectionDialog.
    public static void selectRemoteClient(Activity activity, MyApplication app, boolean deleteOnly) {
    }

    // SKELETON(issue 7): make sure the client's encryption key exists in the database (runs off the UI thread).
    public static void validateHasEncKey(MyApplication.RemoteDbUser user, PrefUtils prefUtils, String userUid, String clientName) {
    }
}
