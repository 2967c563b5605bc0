/*
 * Keeps the account's named users in the Firebase Realtime Database under users/<uid>/acu, mirrors
 * them into a local preference cache, and binds the current device to one of those users.
 * Registration first reads the remote list with readUpdatedUsers, which rewrites the cache. The
 * cache is then searched for the name: a match reuses that user's number, otherwise saveUserToDb
 * allocates a new one. setUserNameForDevice then writes the number under the device entry. The
 * cache is one string of records joined by ';', each 'name#~#number'. Failures reach callers
 * through ResponseProgressListener, with an error set before onComplete.
 */
package com.evdevel.apctools;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import androidx.annotation.NonNull;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.evdevel.apctools.gcm.ResponseProgressListener;
import com.evdevel.apctools.locker.util.MapBuilder;
import com.evdevel.apctools.locker.util.PrefUtils;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class DbUtils {

    /**
     * Supplies the remote database user; each database method here calls its startDbOperations
     * before working.
     */
    public interface IDbUserProvider {
        MyApplication.RemoteDbUser getDbUser();
    }


    /**
     * Fetches the database user and its uid on a background thread, then posts the rest of
     * registration to the UI thread. That is where the private overload runs its reads and where
     * setUserNameForDevice shows its ProgressDialog, which Android requires on the UI thread.
     */
    public static void registerNewUserName(final Activity activity, IDbUserProvider remoteDbProvider, PrefUtils prefUtils, String userName, ResponseProgressListener listener) {
        new AsyncTask() {
            @Override
            protected Object doInBackground(Object[] params) {
                MyApplication.RemoteDbUser user = remoteDbProvider.getDbUser();
                user.startDbOperations();
                String remoteUserUid = user.getUid();
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        DbUtils.registerNewUserName(activity, userName, remoteUserUid, prefUtils, user, listener);
                    }
                });
                return null;
            }
        }.execute();
    }

    /**
     * Parses the cached list into a map from user name to its number; records that don't split
     * into exactly two parts are skipped. Example: 'Anna#~#3;;Ben#~#5' gives {Anna=3, Ben=5}, and
     * an empty cache gives an empty map.
     */
    public static HashMap<String, String> getCachedUserNames(PrefUtils prefUtils) {
        String cachedUserNames = prefUtils.getString(R.string.pref_local_key_acc_users, "");
        HashMap<String, String> acuToUserNameMapping = new HashMap<>();
        for (String record : cachedUserNames.split(";")) {
            String[] tokens = record.split("#~#");
            if (tokens.length == 2) {
                acuToUserNameMapping.put(tokens[0], tokens[1]);
            }
        }
        return acuToUserNameMapping;
    }

    /**
     * Validates the name, refreshes the cache from the database, then either reuses a cached user
     * whose name matches or creates a new one. Failures set an error on listener before calling
     * its onComplete.
     */
    private static void registerNewUserName(final Activity context, String userName, final String userUID, final PrefUtils prefUtils, final MyApplication.RemoteDbUser dbUser, final ResponseProgressListener listener) {
        // The 30-character limit counts untrimmed characters; the database key is trimmed in
        // saveUserToDb.
        if (userName == null || userName.trim().length() == 0 || userName.length() > Constants.MAX_PIM_NAME_LENGTH || Utils.validateFirebaseKey(userName) != -1) {
            listener.setResponseErr("Illegal user name");
            listener.onComplete();
            return;
        }
        // readUpdatedUsers rewrites the cache before it is read below, so the name check and the
        // user limit see the current remote list.
        readUpdatedUsers(context, userUID, prefUtils, dbUser, new ResponseProgressListener() {
            @Override
            public void onComplete() {
                // Holds the database message when the read was cancelled; registration then stops
                // and passes that error on.
                final String resp = this.getResponceErr();
                if (resp != null) {
                    listener.setResponseErr(resp);
                    listener.onComplete();
                    return;
                }
                String cachedUserNames = prefUtils.getString(R.string.pref_local_key_acc_users, "");
                String[] cachedUserNamesTokens = cachedUserNames.split(";");
                // Filled with every valid record so saveUserToDb can derive the next number from
                // all known values.
                Map<String, String> acuToUserNameMapping = new HashMap<String, String>();
                for (String record : cachedUserNamesTokens) {
                    String[] tokens = record.split("#~#");
                    if (tokens.length == 2) {
                        acuToUserNameMapping.put(tokens[0], tokens[1]);
                        String recordUserName = tokens[0];
                        // Matching ignores case and trims only the new name; the stored spelling
                        // and its number are what the device gets bound to.
                        if (recordUserName.equalsIgnoreCase(userName.trim())) {
                            // The user already exists: just bind it to this device
                            DbUtils.setUserNameForDevice(context, recordUserName, tokens[1], userUID, prefUtils, listener);
                            return;
                        }
                    }
                }
                // The limit of ten counts split records, including any empty ones.
                if (cachedUserNamesTokens.length >= 10) {
                    listener.setResponseErr(context.getString(R.string.users_limit_error));
                    listener.onComplete();
                    return;
                }
                // Write a message to the database
                DbUtils.saveUserToDb(context, userName, userUID, acuToUserNameMapping, prefUtils, dbUser, new ResponseProgressListener() {
                    @Override
                    public void onMessageReceived(String message) {
                        final String resp = this.getResponceErr();
                        if (resp != null) {
                            listener.setResponseErr(resp);
                            listener.onComplete();
                            return;
                        }
                        // The message has the form 'name#~#number'; the text after the first '#~#'
                        // is the new number, e.g. 'Ben#~#6' gives '6'.
                        int lastSymIdx = message.indexOf("#~#");
                        String acuValue = message.substring(lastSymIdx + 3);
                        // The device is bound with the name as typed, untrimmed, while the
                        // database key was trimmed.
                        DbUtils.setUserNameForDevice(context, userName, acuValue, userUID, prefUtils, listener);
                    }

                    @Override
                    public void onComplete() {
                        // Only failures are forwarded here; on success listener is completed by
                        // setUserNameForDevice instead.
                        final String resp = this.getResponceErr();
                        if (resp != null) {
                            listener.setResponseErr(resp);
                            listener.onComplete();
                        }
                        super.onComplete();
                    }
                });
                super.onComplete();
            }
        });

    }


    /**
     * Writes the user's number to users/<uid>/devices/<current client name>/acu while an
     * indeterminate dialog is shown. On success the name is stored locally as this device's user
     * name. progressListener may be null.
     */
    public static void setUserNameForDevice(final Context context, final String userName, final String acuValue, final String userUID, final PrefUtils prefUtils, final ResponseProgressListener progressListener) {

        DatabaseReference db = Utils.getFirebaseDatabase(context).getReference();


        DatabaseReference fbUserDb = db.child("users").child(userUID).child("devices").child(prefUtils.getCurrentClientName()).child("acu");
        final ProgressDialog progressDialog = buildDbUpdateProgressDialog(context);
        progressDialog.show();
        // The complete listener runs for both outcomes, so the dialog is always dismissed and
        // progressListener always completed.
        fbUserDb.setValue(acuValue).addOnSuccessListener(new OnSuccessListener<Void>() {
            @Override
            public void onSuccess(Void aVoid) {
                // Write was successful!
                prefUtils.put(R.string.pref_key_pim_name, userName);
                prefUtils.apply();
            }
        }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(@NonNull Exception e) {
                // Write failed
                if (progressListener != null) {
                    progressListener.setResponseErr(e.getMessage());
                }
            }
        }).addOnCompleteListener(new OnCompleteListener<Void>() {
            @Override
            public void onComplete(@NonNull Task<Void> task) {
                progressDialog.dismiss();
                if (progressListener != null) {
                    progressListener.onComplete();
                }
            }
        });


    }


    /**
     * Builds the dialog but does not show it; it uses the dark dialog theme. Back or an outside
     * touch hides it, and since no cancel listener is set, the write keeps running.
     */
    public static ProgressDialog buildDbUpdateProgressDialog(Context context) {
        ProgressDialog progressDialog = new ProgressDialog(context,
                R.style.AppTheme_Dark_Dialog);
        progressDialog.setIndeterminate(true);
        progressDialog.setMessage(context.getString(R.string.updating_db_msg));
        progressDialog.setCancelable(true);
        progressDialog.setCanceledOnTouchOutside(true);
        return progressDialog;
    }

    /**
     * Allocates the next user number and writes it under users/<uid>/acu/<trimmed name>, then
     * reports 'name#~#number' through onMessageReceived followed by onComplete. Nothing is written
     * when startDbOperations returns false.
     */
    private static void saveUserToDb(final Activity activity, String userName, final String userUID, Map<String, String> acuToUserNameMapping, final PrefUtils prefUtils, final MyApplication.RemoteDbUser dbUser, final ResponseProgressListener listener) {
        FirebaseDatabase database = Utils.getFirebaseDatabase(activity);
        final DatabaseReference db = database.getReference();
        if (!dbUser.startDbOperations())
            return;
        final String trimmedUserName = userName.trim();
        DatabaseReference myRef = db.child("users").child(userUID).child("acu").child(trimmedUserName);
        // The new number is one above the largest of the stored counter and every cached value.
        // Values that aren't integers are recorded to Crashlytics and ignored. Example: counter 4
        // with values '2' and '5' gives 6.
        int userCounter = prefUtils.getInt(R.string.pref_local_key_users_counter, 0);
        for (String value : acuToUserNameMapping.values()) {
            try {
                int valInt = Integer.valueOf(value);
                userCounter = Math.max(valInt, userCounter);
            } catch (Exception ex) {
                FirebaseCrashlytics.getInstance().recordException(ex);
            }
        }
        final int finalUserCounter = ++userCounter;
        myRef.setValue("" + finalUserCounter).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(@NonNull Exception e) {
                Log.d("Task Fail", e.toString(), e);
                listener.setResponseErr(e.getMessage());
                listener.onComplete();
            }
        }).addOnSuccessListener(new OnSuccessListener<Void>() {
            @Override
            public void onSuccess(Void aVoid) {
                // Stores the new number under the blank key, which readUpdatedUsers reads back as
                // the users counter; this write is not awaited.
                db.child("users").child(userUID).child("acu").child(" ").setValue("" + finalUserCounter);
                listener.onMessageReceived(trimmedUserName + "#~#" + finalUserCounter);
                listener.onComplete();
            }
        });
    }

    /**
     * Reads all children of users/<uid>/acu once and replaces the whole cached list with them, so
     * names removed remotely also disappear locally. listener completes after the cache is
     * applied, or carries the database message on cancellation.
     */
    public static void readUpdatedUsers(final Activity activity, String userUID, final PrefUtils prefUtils, final MyApplication.RemoteDbUser dbUser, final ResponseProgressListener listener) {
        System.out.println("readUpdatedUsers");
        FirebaseDatabase database = Utils.getFirebaseDatabase(activity);
        DatabaseReference db = database.getReference();
        dbUser.startDbOperations();
        DatabaseReference fbUserDb = db.child("users").child(userUID).child("acu");
        fbUserDb.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                System.out.println("readUpdatedUsers onDataChange");
                StringBuffer diskCacheValue = new StringBuffer();
                for (DataSnapshot usrDataSnapshot : dataSnapshot.getChildren()) {
                    // The separator is added before the blank-key check, so the counter entry
                    // leaves an empty record that getCachedUserNames skips.
                    if (diskCacheValue.length() != 0) {
                        diskCacheValue.append(";");
                    }
                    String userName = usrDataSnapshot.getKey();
                    String acuValue = usrDataSnapshot.getValue().toString();
                    // The name's hashCode becomes the number when the stored value isn't an
                    // integer.
                    int acuVal = userName.hashCode();
                    try {
                        acuVal = Integer.valueOf(acuValue);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                    if (userName.trim().length() == 0) {
                        // The blank key holds the users counter
                        prefUtils.put(R.string.pref_local_key_users_counter, Integer.valueOf(acuVal));
                    } else {
                        diskCacheValue.append(userName + "#~#" + acuVal);
                    }
                }
                prefUtils.put(R.string.pref_local_key_acc_users, diskCacheValue.toString());
                prefUtils.apply();
                listener.onComplete();
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                System.out.println("readUpdatedUsers onCancelled " + databaseError.getMessage());
                listener.setResponseErr(databaseError.getMessage());
                listener.onComplete();
            }
        });
    }


    /**
     * Deletes users/<uid>/acu/<userName> using the name as given, not trimmed. It then rereads the
     * list so the cache drops the name, and readUpdatedUsers completes listener on that path.
     */
    public static void deleteUserName(final Activity activity, String userName, final String userUID, final PrefUtils prefUtils, IDbUserProvider remoteDbProvider, final ResponseProgressListener listener) {
        if (userName == null || userName.length() == 0) {
            listener.setResponseErr("illegal user name");
            listener.onComplete();
            return;
        }

        FirebaseDatabase database = Utils.getFirebaseDatabase(activity);
        DatabaseReference db = database.getReference();
        final MyApplication.RemoteDbUser dbUser = remoteDbProvider.getDbUser();
        if (!dbUser.startDbOperations())
            return;

        DatabaseReference fbUserDb = db.child("users").child(userUID).child("acu").child(userName);
        fbUserDb.removeValue().addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(@NonNull Exception e) {
                listener.setResponseErr(e.getMessage());
                listener.onComplete();
            }
        }).addOnSuccessListener(new OnSuccessListener<Void>() {
            @Override
            public void onSuccess(Void aVoid) {
                readUpdatedUsers(activity, userUID, prefUtils, dbUser, listener);
            }
        });

    }


    /**
     * Reads users/<user id>/devices once and passes the callback a map, in snapshot order, from a
     * display key to the device's name and id; devices without an id child are skipped. The
     * display key is the device name, plus '(user)' when its acu value equals a cached user's
     * number. Example: device 'Tablet' with acu '3' and cache 'Anna#~#3' gives 'Tablet(Anna)'. On
     * cancellation the callback gets null and a toast shows the error details.
     */
    public static void getKnownRemoteClients(final Context finalContext, final PrefUtils localPrefUtils, final MyApplication.RemoteDbUser dbUser, final GenericCallback<LinkedHashMap<String, Map<String, String>>> resultCallback) {
        dbUser.startDbOperations();
        DatabaseReference dbRef = Utils.getFirebaseDatabase(dbUser.getContext()).getReference();
        // The user id comes from local preferences, not from dbUser.
        final String userId = localPrefUtils.getUserId();
        final DatabaseReference userDbRef = dbRef.child("users").child(userId).child("devices");
        final LinkedHashMap<String, Map<String, String>> remoteDevicesAndIdsMap = new LinkedHashMap<>();

        userDbRef.addListenerForSingleValueEvent(
                new ValueEventListener() {
                    DatabaseReference mUserDbRef = userDbRef;

                    @Override
                    public void onDataChange(@NonNull final DataSnapshot datasnapshot) {
                        // Exceptions while building the map are recorded instead of propagating
                        // into the database callback.
                        try {
                            onDataChange0(datasnapshot);
                        } catch (Exception exc) {
                            com.evdevel.apctools.Utils.recordException(exc);
                        }
                    }

                    public void onDataChange0(@NonNull final DataSnapshot dsp) {
                        for (DataSnapshot device : dsp.getChildren()) {
                            Object deviceId = device.child("id").getValue();
                            if (deviceId == null) {
                                continue;
                            }
                            HashMap<String, String> webCommandAcuToUserNameMapping = getCachedUserNames(localPrefUtils);
                            String pimName = "";
                            Object userAcu = device.child("acu").getValue();
                            if (userAcu != null) {
                                for (String key : webCommandAcuToUserNameMapping.keySet()) {
                                    // Compared with equals, so a stored string '3' matches the
                                    // cached '3' but a numeric database value would not.
                                    if (userAcu.equals(webCommandAcuToUserNameMapping.get(key))) {
                                        pimName = "(" + key + ")";
                                        break;
                                    }
                                }
                            }
                            String deviceNameKey = device.getKey();
                            if (deviceId.toString() != null && deviceNameKey != null) {
                                remoteDevicesAndIdsMap.put(device.getKey() + pimName,
                                        MapBuilder.start(new HashMap<String, String>()).with("remote_device_name", deviceNameKey).with("remote_device_id", deviceId.toString()).build());
                            }
                            Log.e("Commands", device.getKey() + " --> " + device.getValue());
                        }
                        // Pairs with the startDbOperations call at the top, and runs before the
                        // result is handed on.
                        dbUser.finishDbOperations();
                        resultCallback.callback(remoteDevicesAndIdsMap);
                    }

                    @Override
                    public void onCancelled(@NonNull DatabaseError databaseError) {
                        try {
                            FirebaseUser fbaseUser = com.evdevel.apctools.Utils.getFirebaseAuth(finalContext).getCurrentUser();
                            Log.d("Commands", "Failed to get devices for user " + userId + "-->" + databaseError.getDetails() + "--" + fbaseUser);
                            FirebaseCrashlytics.getInstance().recordException(databaseError.toException());
                            dbUser.finishDbOperations();
                            resultCallback.callback(null);
                        } catch (Exception ex2) {
                            com.evdevel.apctools.Utils.recordException(ex2);
                        }
                        try {
                            // Kept in its own try, so a failure to show the toast is recorded
                            // separately from the callback above.
                            Toast.makeText(finalContext, finalContext.getString(R.string.cant_read_remote_list_lbl) + databaseError.getDetails(), Toast.LENGTH_LONG).show();
                        } catch (Exception ex) {
                            Utils.recordException(ex);
                        }
                    }
                });

    }

}
