package com.evdevel.apctools.locker.ui;

import android.app.Activity;
import android.os.Bundle;
import android.util.Base64;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.evdevel.apctools.Constants;
import com.evdevel.apctools.DbUtils;
import com.evdevel.apctools.GenericCallbackImpl;
import com.evdevel.apctools.MyApplication;
import com.evdevel.apctools.R;
import com.evdevel.apctools.Utils;
import com.evdevel.apctools.locker.util.PrefUtils;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.ValueEventListener;

import java.security.SecureRandom;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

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
