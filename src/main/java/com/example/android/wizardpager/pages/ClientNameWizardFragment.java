/*
 * Drives the wizard page where the device is registered under a client name in Firebase Realtime
 * Database, and where a user name is then created or picked. Three buttons start the flows: one
 * opens the client-name dialog, whose result goes to registerNewClient, and the other two launch
 * the static new-name and select-name flows, which other screens can also call. registerNewClient
 * gets the db user off the main thread, then reads the user's devices node to check the device
 * limit and look for a duplicate name before it writes the new device record and saves the name
 * and id to PrefUtils. The flows refresh the page through updateCompleteStatus, which reads the
 * saved names back from PrefUtils to set the checkboxes and buttons and to mark the page complete.
 * Registration calls startDbOperations before the database work and finishDbOperations when it
 * ends in the limit dialog, a duplicate, a write failure, a cancelled read or a completed save.
 */
package com.example.android.wizardpager.pages;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.Paint;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.example.android.wizardpager.WizardMainActivity;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.evdevel.apctools.Constants;
import com.evdevel.apctools.DbUtils;
import com.evdevel.apctools.DeviceUuidFactory;
import com.evdevel.apctools.MyApplication;
import com.evdevel.apctools.R;
import com.evdevel.apctools.Utils;
import com.evdevel.apctools.gcm.ResponseProgressListener;
import com.evdevel.apctools.locker.lock.AppLockService;
import com.evdevel.apctools.locker.ui.Dialogs;
import com.evdevel.apctools.locker.ui.MainLockActivity;
import com.evdevel.apctools.locker.util.PrefUtils;
import com.evdevel.apctools.policywizardpager.wizardpager.specializedPolicyView.BatterySpecializedModel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class ClientNameWizardFragment extends GenericWizardFragment {

    /**
     * The root view and the container are kept because callbacks that run after a dialog closes
     * need them, to find child views and to give the dialogs a parent.
     */
    private View mRootView;
    private CheckedTextView registerClientNameTextView;
    private Button mRegisterClientNameButton;
    private Button registerImClientNameButton;
    private Button selectImClientNameButton;
    private CheckedTextView registerImClientNameTextView;
    private ViewGroup mViewContainer;

    public ClientNameWizardFragment(String key) {
        super(key);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
                             Bundle savedInstanceState) {
        // The base class inflates wizard_client_name; the views below are looked up in that
        // layout.
        View rootView = super.onCreateView(inflater, container,
                savedInstanceState, R.layout.wizard_client_name);
        mRootView = rootView;
        mViewContainer = container;

        registerClientNameTextView = (CheckedTextView) rootView.findViewById(R.id.registerClientNameTextView);
        // The explanation string holds HTML markup, so it is passed through Html.fromHtml rather
        // than shown as raw text.
        registerClientNameTextView.setText(Html.fromHtml(getString(R.string.explanation_client_name)));
        registerImClientNameTextView = mRootView.findViewById(R.id.registerImClientNameTextView);

        mRegisterClientNameButton = ((Button) mRootView.findViewById(R.id.registerClientNameButton));
        mRegisterClientNameButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                reopenRegisterClientDialog();

            }
        });

        registerImClientNameButton = ((Button) mRootView.findViewById(R.id.registerImClientNameButton));
        registerImClientNameButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The provider reads the db user each time it is asked, not when the button is
                // wired. updateCompleteStatus is passed as the completion so the page shows the
                // new name.
                ClientNameWizardFragment.startNewUserNameFlow(getWizardMainActivity(), container, mPrefUtils,
                        new DbUtils.IDbUserProvider() {
                            @Override
                            public MyApplication.RemoteDbUser getDbUser() {
                                return getWizardMainActivity().getMyApplication().getDbUser();
                            }
                        }, new Runnable() {
                            @Override
                            public void run() {
                                updateCompleteStatus();
                            }
                        });
            }
        });

        selectImClientNameButton = ((Button) mRootView.findViewById(R.id.selectImClientNameButton));
        selectImClientNameButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The select flow shows progress and selection dialogs, so it is posted to the UI
                // thread.
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ClientNameWizardFragment.startUserNameSelectFlow(ClientNameWizardFragment.this.getActivity(),
                                container, mPrefUtils,
                                new DbUtils.IDbUserProvider() {
                                    @Override
                                    public MyApplication.RemoteDbUser getDbUser() {
                                        return getWizardMainActivity().getMyApplication().getDbUser();
                                    }
                                }, new Runnable() {
                                    @Override
                                    public void run() {
                                        updateCompleteStatus();
                                    }
                                });
                    }
                });
            }
        });
        // This only takes effect when mPage is already set; otherwise the views keep their layout
        // defaults until updateViews is called again.
        updateViews();


        return mRootView;
    }

    /**
     * Refreshes the cached user list from the database behind a progress dialog, then offers the
     * cached names in a selection dialog. Choosing the new-user entry hands off to
     * startNewUserNameFlow. Choosing an existing name binds it to this device, then runs
     * onCompleteListener. Closing the dialog with no choice does nothing further.
     */
    public static void startUserNameSelectFlow(Activity activity,
                                               final ViewGroup container,
                                               final PrefUtils mPrefUtils,
                                               final DbUtils.IDbUserProvider dbUserProvider,
                                               final Runnable onCompleteListener) {
        MyApplication.RemoteDbUser dbUser = dbUserProvider.getDbUser();
        // Database work is opened before the read. This flow never calls finishDbOperations
        // itself.
        dbUser.startDbOperations();
        final ProgressDialog dbUpdateProgressDialog = DbUtils.buildDbUpdateProgressDialog(activity);
        dbUpdateProgressDialog.show();
        DbUtils.readUpdatedUsers(activity, dbUser.getUid(), mPrefUtils, dbUser,
                new ResponseProgressListener() {
                    @Override
                    public void onComplete() {
                        // If the progress dialog is no longer showing, the user closed it while
                        // the read was running. No selection dialog opens, but onCompleteListener
                        // still runs so the page is refreshed.
                        if (!dbUpdateProgressDialog.isShowing()) {
                            System.out.println("dialog canceled before result");
                            onCompleteListener.run();
                            return;
                        }
                        dbUpdateProgressDialog.dismiss();
                        super.onComplete();
                        // The cached map goes from user name to a value that is passed on to
                        // setUserNameForDevice. Its keys alone become the list shown to the user.
                        final HashMap existingUsersMap = DbUtils.getCachedUserNames(mPrefUtils);
                        ArrayList<String> existingUsers = new ArrayList<>(existingUsersMap.keySet());
                        Dialogs.showUserSelectionDialog(activity, existingUsers, mPrefUtils, dbUserProvider, false,
                                new Dialogs.AbstarctDialogDismissListener() {
                                    @Override
                                    public void onDismiss(DialogInterface dialog) {
                                        final String dismissResult = getDismissResult();
                                        // A null result means the dialog was closed without a
                                        // choice, and nothing is done.
                                        if (dismissResult != null) {
                                            // "#~#" is the result of the "new user" entry
                                            if (dismissResult.equals("#~#")) {
                                                ClientNameWizardFragment.
                                                        startNewUserNameFlow(activity, container, mPrefUtils,
                                                                dbUserProvider, onCompleteListener);

                                            } else {
                                                // The stored value for the chosen name comes from
                                                // the same cached map that filled the list, so it
                                                // matches the name the user picked.
                                                DbUtils.setUserNameForDevice(activity, dismissResult,
                                                        (String) existingUsersMap.get(dismissResult), mPrefUtils.getUserId(),
                                                        mPrefUtils,
                                                        new ResponseProgressListener() {
                                                            @Override
                                                            public void onComplete() {
                                                                onCompleteListener.run();
                                                            }
                                                        });
                                            }

                                        }
                                    }
                                });
                    }
                });
    }

    /**
     * Asks for a new user name, cuts it to the length limit, and registers it behind a progress
     * dialog. onCompleteListener runs only when registration reports no error. A null dialog
     * result ends the flow silently.
     */
    public static void startNewUserNameFlow(final Activity activity,
                                            ViewGroup container,
                                            final PrefUtils mPrefUtils,
                                            final DbUtils.IDbUserProvider dbUserProvider,
                                            final Runnable onCompleteListener) {

        Dialogs.showUserNameDialog(activity, container, new Dialogs.AbstarctDialogDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                String dismissResult = getDismissResult();
                if (dismissResult != null) {
                    // truncate to 30 characters
                    if (dismissResult.length() > Constants.MAX_PIM_NAME_LENGTH) {
                        // A longer name is shortened, not rejected, so the saved name can differ
                        // from what was typed.
                        dismissResult = dismissResult.substring(0, Constants.MAX_PIM_NAME_LENGTH);
                    }

                    ProgressDialog dbUpdateProgressDialog = DbUtils.buildDbUpdateProgressDialog(activity);
                    dbUpdateProgressDialog.show();
                    // Final copies let the anonymous listener below capture the dialog and the
                    // shortened name.
                    final ProgressDialog fdbUpdateProgressDialog = dbUpdateProgressDialog;
                    final String fdismissResult = dismissResult;
                    DbUtils.registerNewUserName(activity, dbUserProvider, mPrefUtils, fdismissResult,
                            new ResponseProgressListener() {
                                @Override
                                public void onComplete() {
                                    fdbUpdateProgressDialog.dismiss();
                                    String responceErr = getResponceErr();
                                    // On error the message is shown as a toast and
                                    // onCompleteListener is skipped, so the page state stays
                                    // unchanged. super.onComplete runs after either branch.
                                    if (responceErr != null) {
                                        Toast.makeText(activity, responceErr, Toast.LENGTH_LONG).show();
                                    } else {
                                        onCompleteListener.run();
                                    }
                                    super.onComplete();

                                }
                            });
                }
            }
        });


    }

    /**
     * Makes the page mirror PrefUtils. The null checks skip all work until onCreateView has found
     * the views.
     */
    private void updateCompleteStatus() {
        if (registerClientNameTextView != null && registerImClientNameTextView != null &&
                selectImClientNameButton != null && registerImClientNameButton != null) {
            LinearLayout layout = (LinearLayout) mRootView.findViewById(R.id.wizUserContainer);
            String pimName = mPrefUtils.getString(R.string.pref_key_pim_name, null);
            // A non-empty saved user name is shown underlined in the user container and ticks the
            // user-name checkbox. A missing or empty name hides the container.
            if (pimName != null && pimName.length() > 0) {
                TextView viewById = (TextView) mRootView.findViewById(R.id.wizUserLbl);
                viewById.setPaintFlags(Paint.UNDERLINE_TEXT_FLAG | viewById.getPaintFlags());
                viewById.setText(pimName);
                layout.setVisibility(View.VISIBLE);
                registerImClientNameTextView.setChecked(true);
            } else {
                layout.setVisibility(View.GONE);
                registerImClientNameTextView.setChecked(false);
            }
            // A saved client name ticks the client checkbox and enables both user-name buttons,
            // which need a registered client. Outside debug builds the client button is turned
            // off, so the client name can be registered again only in debug builds.
            if (mPrefUtils.getCurrentClientName() != null) {
                registerClientNameTextView.setChecked(true);
                if (!Utils.isDebugBuild()) {
                    mRegisterClientNameButton.setEnabled(false);
                }
                registerImClientNameButton.setEnabled(true);
                selectImClientNameButton.setEnabled(true);
                // Moves focus to the select button, the next step once a client exists.
                selectImClientNameButton.getParent().requestChildFocus(selectImClientNameButton, selectImClientNameButton);

            } else {
                registerImClientNameButton.setEnabled(false);
                selectImClientNameButton.setEnabled(false);
                registerClientNameTextView.setChecked(false);
            }
            // Completeness follows only the client-name checkbox; a missing user name does not
            // block the page.
            mPage.setComplete(registerClientNameTextView.isChecked());
        }


    }

    /**
     * Runs the refresh only once both the root view and the page exist, which guards calls made
     * before onCreateView or before the page is attached.
     */
    @Override
    protected void updateViews() {
        if (mRootView != null && mPage != null) {
            updateCompleteStatus();
        }
    }

    private void reopenRegisterClientDialog() {
        // Posting with zero delay on the main looper opens the dialog on the main thread after the
        // current callback returns, for example after a dismiss listener has finished.
        Handler handler = new Handler(Looper.getMainLooper());
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // The dialog is prefilled with the current client name, if one is saved.
                Dialogs.getNewClientDialog(getContext(), mViewContainer,
                        mPrefUtils.getCurrentClientName(),
                        new Dialogs.AbstarctDialogDismissListener() {
                            @Override
                            public void onDismiss(DialogInterface dialog) {
                                String dismissResult = getDismissResult();
                                if (dismissResult != null) {
                                    registerNewClient(dismissResult);
                                }
                            }
                        });
            }
        }, 0);
    }

    /**
     * Gets the db user and calls startDbOperations on a background thread, then switches to the UI
     * thread to run the four-argument overload with the user's uid.
     */
    private void registerNewClient(String clientname) {
        new AsyncTask() {
            @Override
            protected Object doInBackground(Object[] params) {
                final MyApplication.RemoteDbUser dbUser =
                        getWizardMainActivity().getMyApplication().getDbUser();

                dbUser.startDbOperations();

                final String loggedInUserId =
                        dbUser.getUid();
                getWizardMainActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        registerNewClient(clientname, loggedInUserId, mPrefUtils, dbUser);

                    }
                });
                return null;
            }
        }.execute();

    }

    /**
     * Checks the name against the user's existing devices and then writes the device record. On
     * success it hands off to onDeviceTokenCreate. On a duplicate name or a write failure it
     * reopens the name dialog.
     */
    private void registerNewClient(final String clientname, final String userUID,
                                   final PrefUtils prefUtils, final MyApplication.RemoteDbUser user) {
        // An empty or null name reopens the dialog without touching the database.
        if (clientname == null || clientname.length() == 0) {
            reopenRegisterClientDialog();
            return;
        }

        final WizardMainActivity wizardMainActivity = getWizardMainActivity();
        // The progress dialog cannot be cancelled by back or outside touches, so the user waits
        // for the read or write to end.
        final ProgressDialog progressDialog = new ProgressDialog(wizardMainActivity,
                R.style.AppTheme_Dark_Dialog);
        progressDialog.setIndeterminate(true);
        progressDialog.setMessage(getString(R.string.registering_service_msg));
        progressDialog.show();
        progressDialog.setCancelable(false);
        progressDialog.setCanceledOnTouchOutside(false);

        final FirebaseDatabase database = Utils.getFirebaseDatabase(wizardMainActivity);
        final DatabaseReference rootreference = database.getReference();
        // Devices are stored under users/<uid>/devices, with one child per client name.
        final DatabaseReference reference = rootreference
                .child("users").child(userUID).child("devices");
        final Map properties = new HashMap();
        // One read of the devices node serves both the limit check and the duplicate check.
        reference.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                // With 10 devices already stored, the limits dialog is shown and nothing is
                // written. With 9 devices, registration goes on and makes the tenth.
                if (dataSnapshot.getChildrenCount() >= 10) {
                    progressDialog.dismiss();
                    user.finishDbOperations();
                    Dialog dialog = Dialogs.getClientsLimitDialog(getWizardMainActivity().getMyApplication(),
                            wizardMainActivity);
                    dialog.show();
                    return;
                }
                Iterable<DataSnapshot> children = dataSnapshot.getChildren();
                for (DataSnapshot child : children) {
                    String key = child.getKey();
                    // Names are compared ignoring case: "Phone" is rejected when "phone" exists.
                    // The dialog reopens so the user can try another name.
                    if (clientname.equalsIgnoreCase(key)) {
                        reopenRegisterClientDialog();
                        progressDialog.dismiss();
                        user.finishDbOperations();
                        Toast.makeText(wizardMainActivity, wizardMainActivity.getString(R.string.new_client_duplicate_message),
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                }
                final String finalClientName = clientname;
                // A name-based (MD5, version 3) UUID made from the device UUID string followed by
                // the client name. The same device and name give the same id each time.
                final String uuidAsString = UUID.nameUUIDFromBytes(
                        (new DeviceUuidFactory(wizardMainActivity).getDeviceUuid().toString()
                                + clientname).getBytes()).toString();
                properties.put("id", uuidAsString);
                try {
                    // Unless the mode is remote (client when unset), a default battery app policy
                    // is saved locally. Any exception here is recorded and does not stop
                    // registration.
                    if (prefUtils.getInt(R.string.pref_local_key_operating_mode, Constants.OPERATING_MODE_CLIENT) != Constants.OPERATING_MODE_REMOTE) {
                        String onCreateAppModelJson = BatterySpecializedModel.createDeafultAppPolicy(getContext()).toString();
                        prefUtils.saveAppPolicy(getString(R.string.cpv_bat_def_policy_name),
                                onCreateAppModelJson, false);              //default policy creation
                        prefUtils.apply();
                    }
                } catch (Exception e) {
                    Utils.recordException(e);
                }
                // Writes {"id": uuid} under the client name as key. The name therefore stays in
                // the path exactly as typed, while the duplicate check above ignores case.
                rootreference.child("users").child(userUID).child("devices").child(clientname)
                        .setValue(properties)
                        .addOnFailureListener(new OnFailureListener() {
                            @Override
                            public void onFailure(Exception e) {
                                // A failed write shows the exception text and reopens the name
                                // dialog so the user can retry.
                                Log.d("Task Fail", e.toString(), e);
                                progressDialog.dismiss();
                                user.finishDbOperations();
                                Toast.makeText(wizardMainActivity, e.toString(), Toast.LENGTH_LONG).show();
                                reopenRegisterClientDialog();
                            }
                        })
                        .addOnSuccessListener(new OnSuccessListener<Void>() {
                            @Override
                            public void onSuccess(Void aVoid) {
                                // Saves the new client locally and refreshes the page. The
                                // encryption-key check then runs off the main thread.
                                onDeviceTokenCreate(rootreference, uuidAsString, finalClientName,
                                        prefUtils, user);
                                Utils.runAsync(() -> {
                                    MainLockActivity.validateHasEncKey(user, prefUtils, userUID, finalClientName);
                                });
                                progressDialog.dismiss();
                            }
                        });
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                // Errors from dismissing are ignored so the rest of the cleanup still runs.
                try {
                    progressDialog.dismiss();
                } catch (Exception e) {
                    // ignore
                }
                user.finishDbOperations();
                Dialogs.getGenericConnectionErrorDialog(getWizardMainActivity());
                Toast.makeText(wizardMainActivity, databaseError.getMessage(), Toast.LENGTH_LONG).show();
                Log.d("Name reg Fail", databaseError.getMessage());
            }
        });
    }

    /**
     * Saves the client id and name and applies them before updateViews runs, so
     * updateCompleteStatus sees the new client name. Then it refreshes the messaging token and
     * checks policy activation.
     */
    private void onDeviceTokenCreate(DatabaseReference rootreference, String uuidAsString, String clientname, PrefUtils prefUtils, MyApplication.RemoteDbUser user) {
        prefUtils.setCurrentClientGUID(uuidAsString);
        prefUtils.setCurrentClientName(clientname);
        prefUtils.apply();
        // The token refresh runs off the main thread, with the activity's PrefUtils.
        Utils.runAsync(() -> Utils.forceUpdateGCMToken(getContext(), getWizardMainActivity().getPrefUtils()));
        try {
            // A failure here is logged and recorded, and the page refresh and token check still go
            // ahead.
            getWizardMainActivity().getMyApplication().checkEmmPolicyActivation();
        } catch (Exception e) {
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
        }
        updateViews();
        checkGcmRegistration(prefUtils);
        // This ends the database work that registerNewClient opened with startDbOperations.
        user.finishDbOperations();
    }

    private void checkGcmRegistration(PrefUtils mPrefUtils) {
        AppLockService.checkGcmToken(mPrefUtils.getContext(), mPrefUtils, false);
    }

}
