/*
 * Builds and shows the app's modal dialogs: warnings and notices, text prompts for names,
 * keywords, e-mail and app ids, delete and reset confirmations, permission-request prompts, list
 * pickers for clients, users, launchers, policies and apps, and a few custom-sized layouts such as
 * the QR code view. Most prompts report back through an AbstarctDialogDismissListener: the dialog
 * stores a string on it, then calls onDismiss. An empty string means a plain OK, null means
 * cancel, and any other value is the entered or picked text. Methods that may run off the main
 * thread move onto it with Activity.runOnUiThread when given an Activity. Four static fields track
 * the open permission prompts so a repeat request while one is showing is ignored; each dialog's
 * dismiss hook clears its field. Results go to PrefUtils, to group SharedPreferences or to
 * callbacks, and two save paths restart AppLockService so it reloads.
 */
package com.evdevel.apctools.locker.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.provider.Settings;
import android.text.Editable;
import android.text.Html;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Patterns;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.android.billingclient.api.SkuDetails;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.material.textfield.TextInputLayout;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.evdevel.apctools.DbUtils;
import com.evdevel.apctools.GenericCallback;
import com.evdevel.apctools.MyApplication;
import com.evdevel.apctools.R;
import com.evdevel.apctools.Utils;
import com.evdevel.apctools.admin.AdminImpl;
import com.evdevel.apctools.gcm.ResponseProgressListener;
import com.evdevel.apctools.locker.Credentials;
import com.evdevel.apctools.locker.appselect.AppAdapter;
import com.evdevel.apctools.locker.appselect.AppListElement;
import com.evdevel.apctools.locker.appselect.BaseAppAdapter;
import com.evdevel.apctools.locker.appselect.SimpleAppSelectAdapter;
import com.evdevel.apctools.locker.lock.AppLockService;
import com.evdevel.apctools.locker.lock.LockService;
import com.evdevel.apctools.locker.util.PrefUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Holds only static dialog factories and small nested helper types. The four static guard fields
 * below are the only shared state, so calls from different screens see each other's open
 * permission prompts.
 */
public class Dialogs {
    /**
     * Non-null while the admin-access prompt is on screen. startAdminAccessDialog0 returns early
     * when it is set, and the prompt's dismiss hook resets it to null so a later request can show
     * again.
     */
    private static android.app.AlertDialog mStartAdminAccessDialog = null;
    /**
     * Non-null while the usage-access prompt is showing. startAppAccessDialog reads and sets it on
     * whatever thread calls it, since that method does not move to the UI thread.
     */
    private static android.app.AlertDialog mStartAppAccessDialog = null;
    /**
     * Non-null while the permissions prompt is showing. Both its dismiss hook and its cancel hook
     * reset it to null.
     */
    private static android.app.AlertDialog mStartUserPermissionsAccessDialog = null;
    /**
     * Holds the builder rather than the dialog. It becomes non-null as soon as the builder is
     * made, before the show that may be posted to the UI thread, so the guard also covers that
     * gap. It returns to null only when the shown dialog is dismissed.
     */
    private static AlertDialog.Builder mStartAppOverlayAccessDialog = null;

    /**
     * Returns, without showing, a prompt that offers to set the quick-unlock password. OK hands
     * over to LockService.showCreate with the value 1. Cancel writes an empty string to the
     * password preference and applies it, so any stored password is cleared instead of being kept.
     */
    public static android.app.AlertDialog getChangePasswordDialog(final Context c, final PrefUtils prefs) {
        AlertDialog.Builder alert = new AlertDialog.Builder(c);

        alert.setTitle(R.string.quick_unlock_password_title);
        alert.setMessage(R.string.quick_unlock_password_msg);

        alert.setPositiveButton(R.string.quick_unlock_password_ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                LockService.showCreate(c, 1);
            }
        });

        alert.setNegativeButton(R.string.quick_unlock_password_cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                prefs.put(R.string.pref_key_password, "");
                prefs.apply();
            }
        });
        return alert.create();
    }

    /**
     * Returns an unshown warning about the group limit whose only button cancels it. As with the
     * other methods here that return a dialog, the caller must call show() itself.
     */
    public static android.app.AlertDialog getGroupMaxDialog(final Context context) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.warning);
        builder.setIcon(android.R.drawable.ic_dialog_alert);
        builder.setMessage(R.string.group_max_dialog_msg);
        builder.setNegativeButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
        return builder.create();
    }

    /**
     * Despite its get prefix, this builds and shows the different-credentials warning itself and
     * returns nothing. The work is posted to the activity's UI thread, so it can be called from
     * background callbacks.
     */
    public static void getChangeUserDialog(final Activity c) {
        c.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AlertDialog.Builder builder = new AlertDialog.Builder(c);
                builder.setTitle(R.string.warning);
                builder.setIcon(android.R.drawable.ic_dialog_alert);
                builder.setMessage(R.string.different_credentials_warning);
                builder.setNegativeButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });
                builder.create().show();
            }
        });
    }

    /**
     * Returns an unshown version-mismatch warning whose only button cancels it.
     */
    public static android.app.AlertDialog getVersionMismatchDialog(final Context context) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.warning);
        builder.setIcon(android.R.drawable.ic_dialog_alert);
        builder.setMessage(R.string.version_mismatch_warning);
        builder.setNegativeButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
        return builder.create();
    }

    /**
     * Shows the cached-session warning at once on the calling thread. Any exception thrown while
     * creating or showing it is recorded to Crashlytics instead of reaching the caller.
     */
    public static void getUseCachedSessionWarningDialog(final Context context) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.warning);
        builder.setIcon(android.R.drawable.ic_dialog_alert);
        builder.setMessage(R.string.remote_client_cached_session);
        builder.setNegativeButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
        try {
            builder.create().show();

        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    /**
     * Shows the connection-error notice. An Activity context posts the work to its UI thread; any
     * other context builds and shows the dialog on the current thread, so callers on worker
     * threads should pass an Activity.
     */
    public static void getGenericConnectionErrorDialog(final Context c) {
        if (c instanceof Activity) {
            ((Activity) c).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    showGenericConnectionErrorDialog0(c);
                }
            });
        } else {
            showGenericConnectionErrorDialog0(c);
        }
    }

    /**
     * Building and showing share one try block, so a failure at any step is recorded to
     * Crashlytics and swallowed. The caller gets no sign that nothing appeared.
     */
    private static void showGenericConnectionErrorDialog0(final Context context) {
        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setTitle(R.string.warning);
            builder.setIcon(android.R.drawable.ic_dialog_alert);
            builder.setMessage(R.string.general_communication_error);
            builder.setNegativeButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();
                }
            });
            builder.create().show();

        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    /**
     * Returns an unshown notice that the first connection failed; its only button cancels it.
     */
    public static android.app.AlertDialog getFailedToFirstConnectDialog(final Context context) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.warning);
        builder.setIcon(android.R.drawable.ic_dialog_alert);
        builder.setMessage(R.string.failed_first_connect_msg);
        builder.setNegativeButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
        return builder.create();
    }

    /**
     * Returns an unshown info notice, titled with the application name, saying the configuration
     * was sent.
     */
    public static android.app.AlertDialog getConfigSentInfoDialog(final Context context) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.application_name);
        builder.setIcon(android.R.drawable.ic_dialog_info);
        builder.setMessage(R.string.remote_config_sent_msg);
        builder.setNegativeButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
        return builder.create();
    }

    /**
     * Shows the first-time remote-data success notice on the activity's UI thread; its only button
     * closes it.
     */
    public static void showFirstTimeRemoteDataDialog(final Activity c) {
        c.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AlertDialog.Builder builder = new AlertDialog.Builder(c);
                builder.setTitle(R.string.success);
                builder.setIcon(android.R.drawable.ic_dialog_info);
                builder.setMessage(R.string.first_time_remote_data_msg);
                builder.setNegativeButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });
                builder.create().show();
            }
        });
    }

    /**
     * Returns an unshown notice that the client limit was reached. OK cancels it and then calls
     * MainLockActivity.selectRemoteClient with its flag set to true, which sends the user straight
     * back to choosing a client.
     */
    public static android.app.AlertDialog getClientsLimitDialog(final MyApplication myApplication, final Activity c) {
        AlertDialog.Builder builder = new AlertDialog.Builder(c);
        builder.setTitle(R.string.warning);
        builder.setMessage(R.string.clients_limit_error);
        builder.setNegativeButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
                MainLockActivity.selectRemoteClient(c, myApplication, true);
            }
        });
        return builder.create();
    }

    /**
     * Returns an unshown confirmation with the detached client name c2 placed between two message
     * strings. Confirming removes this app's device-admin component if it is active, clears the
     * default preferences and ends the process with System.exit(0). Cancel only closes the dialog.
     */
    public static android.app.AlertDialog getClientDetachedDialog(final MainLockActivity c, final String c2) {
        final AlertDialog.Builder alert = new AlertDialog.Builder(c);

        alert.setTitle(R.string.warning);
        alert.setMessage(c.getString(R.string.client_detached_warning1) + c2 + " ." + c.getString(R.string.client_detached_warning2) + "\n");

        alert.setPositiveButton(R.string.client_detached_button_txt, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                // Admin removal has its own try, so a failure there is only printed and the
                // preference clear and exit below still run.
                try {
                    DevicePolicyManager dpm = (DevicePolicyManager) c.getSystemService(Context.DEVICE_POLICY_SERVICE);
                    // removeActiveAdmin is tried only when the AdminImpl component is currently an
                    // active admin.
                    if (dpm.isAdminActive(new ComponentName(c, AdminImpl.class))) {
                        ComponentName deviceAdminComponent = new ComponentName(c, AdminImpl.class);
                        DevicePolicyManager device = (DevicePolicyManager) c.getSystemService(Context.DEVICE_POLICY_SERVICE);
                        device.removeActiveAdmin(deviceAdminComponent);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Preferences are cleared before exiting so the next launch starts from empty
                // defaults. System.exit ends the process without the normal activity teardown.
                c.getDefaultPrefUtils().clear();
                System.exit(0);
            }
        });

        alert.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.cancel();
            }
        });

        return alert.create();
    }

    /**
     * Returns an unshown warning that push registration is missing; its only button, Cancel,
     * closes it.
     */
    public static AlertDialog getClientPushNotRegistedDialog(final MainLockActivity c) {
        final AlertDialog.Builder alert = new AlertDialog.Builder(c);

        alert.setTitle(R.string.warning);
        alert.setMessage(c.getString(R.string.client_push_missing) + "\n");

        alert.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.cancel();
            }
        });

        return alert.create();
    }

    /**
     * Shows the accessibility warning with the client name formatted into the message string. A
     * non-Activity context makes it return silently, because both the UI-thread post and the
     * settings launch need an Activity.
     */
    public static void showAccessibilityWarningDialog(final Context c, final String clientName, final boolean addAccessibilityButton) {
        if (!(c instanceof Activity)) {
            return;
        }

        ((Activity) c).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                final AlertDialog.Builder alert = new AlertDialog.Builder(c);
                alert.setTitle(R.string.warning);
                alert.setMessage(c.getString(R.string.accessibility_service, clientName));
                alert.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.cancel();
                    }
                });

                // The button that opens accessibility settings is added only when the caller asks
                // for it; otherwise Cancel is the only button.
                if (addAccessibilityButton) {

                    alert.setPositiveButton(R.string.open_accessibility_setting, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int whichButton) {
                            // Opens the system accessibility settings screen for a result. The
                            // outcome comes back to the activity's onActivityResult under request
                            // code 24472, so any handling there must match that code.
                            Intent intent = new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS);
                            ((Activity) c).startActivityForResult(intent, 24472);
                        }
                    });
                }
                alert.create().show();
            }
        });
    }

    /**
     * Posts the account warning below to the activity's UI thread so background callers can use
     * it.
     */
    public static void showEmmGoogleAccountDialog(final MainLockActivity c, final String emmName) {
        c.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showEmmGoogleAccountDialog0(c, emmName);
            }
        });
    }

    /**
     * Builds and shows the account warning on the current thread. It is public, so callers already
     * on the UI thread can call it without the post.
     */
    public static void showEmmGoogleAccountDialog0(final MainLockActivity c, final String emmName) {
        final AlertDialog.Builder alert = new AlertDialog.Builder(c);
        alert.setIcon(android.R.drawable.ic_dialog_alert);

        alert.setTitle(R.string.warning);
        alert.setMessage(c.getString(R.string.emm_google_acc_warning1));

        alert.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.cancel();
            }
        });

        alert.create().show();
    }

    /**
     * Returns an unshown old-version warning whose only button cancels it.
     */
    public static android.app.AlertDialog getOldVersionDialog(final Context context) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.warning);
        builder.setMessage(R.string.old_version_warning);
        builder.setNegativeButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
        return builder.create();
    }

    /**
     * Shows a warning that cannot be closed by touching outside it and reports the choice. OK
     * stores an empty result and Cancel stores null. The builder's dismiss hook forwards every
     * close to onDismissListener.onDismiss, including a back-key close, where the stored result is
     * left unchanged.
     */
    public static void openChromeWarningDialog(final Context context, final AbstarctDialogDismissListener onDismissListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.warning);
        builder.setMessage(R.string.chrome_install_warning);
        builder.setIcon(android.R.drawable.ic_dialog_alert);
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                onDismissListener.setDismissResult("");
            }
        });

        builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
                onDismissListener.setDismissResult(null);
            }
        });

        builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                onDismissListener.onDismiss(dialog);
            }
        });

        final android.app.AlertDialog dialog = builder.create();
        // Outside touches are ignored, so only the two buttons or the back key can close the
        // dialog.
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    /**
     * Shows a help notice. Its positive button closes the notice and opens a chooser for a
     * plain-text support e-mail, with the subject from resources and a body of a single space.
     * Cancel only closes, and the dismiss hook does nothing.
     */
    public static void openHelpDialog(final Context c) {
        AlertDialog.Builder builder = new AlertDialog.Builder(c);
        builder.setTitle(R.string.help_lbl);
        builder.setMessage(R.string.need_help_dialog_info);
        builder.setIcon(android.R.drawable.ic_dialog_info);
        builder.setPositiveButton(R.string.need_help_email_btn, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                // Intent.setType below clears the data URI passed to this constructor, so the
                // recipient comes only from EXTRA_EMAIL and the chooser lists apps that accept
                // text/plain sends.
                Intent intent = new Intent(Intent.ACTION_SEND, Uri.parse("mailto:helpdesk@mail.example"));
                intent.putExtra(Intent.EXTRA_EMAIL, new String[]{"helpdesk@inbox.example"});
                intent.putExtra(Intent.EXTRA_TEXT, " ");
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_SUBJECT, c.getString(R.string.help_email_subject));
                c.startActivity(Intent.createChooser(intent, c.getString(R.string.need_help_email_btn)));
            }
        });

        builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });

        builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
            }
        });

        final android.app.AlertDialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    /**
     * Overload that turns stringId into text on the calling thread and then defers to the String
     * version.
     */
    public static void openGenericDialogDialog(final Context c, final int title, final int stringId, final Integer icon, final Dialogs.AbstarctDialogDismissListener onDismissListener) {
        openGenericDialogDialog(c, title, c.getString(stringId), icon, onDismissListener);
    }

    /**
     * Shows a two-button prompt with a caller-chosen title, message and optional icon. An Activity
     * context moves the work to its UI thread; any other context shows the prompt on the current
     * thread.
     */
    public static void openGenericDialogDialog(final Context c, final int title, final String message, final Integer icon, final Dialogs.AbstarctDialogDismissListener onDismissListener) {
        if (c instanceof Activity) {
            ((Activity) c).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    openGenericDialogDialog0(c, title, message, icon, onDismissListener);
                }
            });
        } else {
            openGenericDialogDialog0(c, title, message, icon, onDismissListener);
        }
    }

    /**
     * Uses the same result rules as openChromeWarningDialog: OK stores an empty string, Cancel
     * stores null, and the dismiss hook forwards every close to the listener. A null icon skips
     * setIcon entirely.
     */
    private static void openGenericDialogDialog0(final Context c, final int title, final String message, final Integer icon, final Dialogs.AbstarctDialogDismissListener onDismissListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(c);
        builder.setTitle(title);
        builder.setMessage(message);
        if (icon != null) {
            builder.setIcon(icon);
        }

        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                onDismissListener.setDismissResult("");
            }
        });

        builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
                onDismissListener.setDismissResult(null);
            }
        });

        builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                onDismissListener.onDismiss(dialog);
            }
        });

        final android.app.AlertDialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    /**
     * Warns before switching to app-install restriction, using the same result rules as
     * openGenericDialogDialog0: empty string for OK, null for Cancel, and the dismiss hook
     * notifies the listener on every close.
     */
    public static void openEmmAppInstallRestrictDialog(final Context c, final Dialogs.AbstarctDialogDismissListener onDismissListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(c);
        builder.setTitle(R.string.warning);
        builder.setMessage(R.string.emm_switch_to_app_install_restrict);

        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                onDismissListener.setDismissResult("");
            }

        });

        builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
                onDismissListener.setDismissResult(null);
            }
        });

        builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                onDismissListener.onDismiss(dialog);
            }
        });

        final android.app.AlertDialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    /**
     * Warns before switching to the app-uninstall mode. Each button sets the result (empty for OK,
     * null for Cancel) and calls onDismiss directly. No dismiss hook is registered, so only the
     * two buttons notify the listener.
     */
    public static void openEmmAppUninstallWarningDialog(final Context c, final Dialogs.AbstarctDialogDismissListener onDismissListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(c);
        builder.setTitle(R.string.warning);
        builder.setMessage(R.string.emm_switch_to_app_uninstall_warning);

        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                onDismissListener.setDismissResult("");
                onDismissListener.onDismiss(dialog);
            }

        });

        builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
                onDismissListener.setDismissResult(null);
                onDismissListener.onDismiss(dialog);
            }
        });

        final android.app.AlertDialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    /**
     * Attaches a watcher that checks the whole field again after every edit.
     * Utils.validateFirebaseKey returns -1 for an acceptable string and a character position
     * otherwise, so any value other than -1 puts the illegal-character error on the field.
     */
    private static void setTextWatcherForFirebaseKey(final Context c, final EditText eText) {
        TextWatcher tw = new TextWatcher() {

            @Override
            public void afterTextChanged(Editable s) {
                String newV = eText.getText().toString();
                int tmp = Utils.validateFirebaseKey(newV);
                if (tmp == -1) {
                    return;
                }
                eText.setError(c.getString(R.string.new_client_name_illegal_char));
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }
        };
        eText.addTextChangedListener(tw);
    }

    /**
     * Prompts for a user name of at most 30 characters, validating the key as the user types. OK
     * with a blank or invalid name calls onDismiss without setting a result, so a new listener
     * still sees null; a valid name is stored first. Cancel also calls onDismiss with no result.
     * setCancelable(false) stops the back key from closing it.
     */
    public static void showUserNameDialog(final Context c, final ViewGroup vg, final Dialogs.AbstarctDialogDismissListener onDismissListener) {
        AlertDialog.Builder alert = new AlertDialog.Builder(c);

        alert.setMessage(R.string.pref_tit_user_name);
        alert.setCancelable(false);

        LayoutInflater factory = LayoutInflater.from(c);
        View userNameDialog = factory.inflate(R.layout.user_name_dialog, vg, false);
        final EditText input = (EditText) userNameDialog.findViewById(R.id.input);
        setTextWatcherForFirebaseKey(c, input);
        alert.setView(userNameDialog);
        // The watcher flags illegal characters as they are typed, and this filter stops input
        // beyond 30 characters.
        input.setFilters(new InputFilter[]{new InputFilter.LengthFilter(30)});

        alert.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                String name = input.getText().toString();
                // The check repeats here because the watcher only marks the field and does not
                // block OK; trimming makes a name of only spaces count as blank.
                if (name.trim().length() == 0 || Utils.validateFirebaseKey(name) != -1) {
                    onDismissListener.onDismiss(dialog);
                    return;
                }
                dialog.dismiss();
                onDismissListener.setDismissResult(name);
                onDismissListener.onDismiss(dialog);
            }
        });

        alert.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.cancel();
                onDismissListener.onDismiss(dialog);
            }
        });

        android.app.AlertDialog dialog = alert.create();
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    /**
     * Prompts for browser key phrases, prefilled with oldList. OK with only whitespace calls
     * onDismiss without a result; otherwise the full untrimmed text becomes the result. Cancel
     * notifies with no result, and the dialog cannot be cancelled with the back key.
     */
    public static void showBrowserKeywordsDialog(final Context c, final ViewGroup vg, final String oldList, final Dialogs.AbstarctDialogDismissListener onDismissListener) {
        AlertDialog.Builder alert = new AlertDialog.Builder(c);

        alert.setMessage(R.string.pref_tit_browser_key_phrases);
        alert.setCancelable(false);

        LayoutInflater factory = LayoutInflater.from(c);
        View userNameDialog = factory.inflate(R.layout.browser_keywords_dialog, vg, false);
        final EditText input = (EditText) userNameDialog.findViewById(R.id.browserKeywordsInput);
        alert.setView(userNameDialog);
        input.setText(oldList);
        // Resources.getSystem() gives the whole display's metrics. On a 2000 px tall screen the
        // field is capped at 1000 px, so a long list stays within half the screen.
        input.setMaxHeight((Resources.getSystem().getDisplayMetrics().heightPixels) / 2);

        alert.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                String name = input.getText().toString();
                if (name.trim().length() == 0) {
                    onDismissListener.onDismiss(dialog);
                    return;
                }
                dialog.dismiss();
                onDismissListener.setDismissResult(name);
                onDismissListener.onDismiss(dialog);
            }
        });

        alert.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.cancel();
                onDismissListener.onDismiss(dialog);
            }
        });

        android.app.AlertDialog dialog = alert.create();
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    /**
     * Prompts for a group name, prefilled with oldName when one is given. OK with a blank name
     * notifies with no result. A name over 30 characters shows a toast and also notifies with no
     * result; any other name becomes the result. Cancel notifies with no result.
     */
    public static void getNewGroupDialog(final Context c, final ViewGroup vg, final String oldName, final Dialogs.AbstarctDialogDismissListener onDismissListener) {
        AlertDialog.Builder alert = new AlertDialog.Builder(c);

        alert.setMessage(R.string.new_group_message);
        alert.setCancelable(false);

        LayoutInflater factory = LayoutInflater.from(c);
        View newGroupDialog = factory.inflate(R.layout.new_group_dialog, vg, false);
        final EditText input = (EditText) newGroupDialog.findViewById(R.id.input);
        alert.setView(newGroupDialog);
        if (oldName != null) {
            input.setText(oldName);
        }

        alert.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                String name = input.getText().toString();
                if (name.trim().length() == 0) {
                    onDismissListener.onDismiss(dialog);
                    return;
                }
                // No input filter is set on this field, so the length limit is applied only here.
                // A 31-character name is rejected and a 30-character one passes.
                if (name.length() > 30) {
                    Toast.makeText(c, c.getString(R.string.new_group_name_illegal_char), Toast.LENGTH_LONG).show();
                    onDismissListener.onDismiss(dialog);
                    return;
                }
                dialog.dismiss();
                onDismissListener.setDismissResult(name);
                onDismissListener.onDismiss(dialog);
            }
        });

        alert.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.cancel();
                onDismissListener.onDismiss(dialog);
            }
        });

        android.app.AlertDialog dialog = alert.create();
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    /**
     * Prompts for a client name, limited to 30 characters and validated as the user types. A new
     * client is offered a cleaned-up device name. An existing one is shown read-only, so OK just
     * resubmits it. The result rules match the other text prompts.
     */
    public static void getNewClientDialog(final Context c, final ViewGroup vg, final String oldName, final Dialogs.AbstarctDialogDismissListener onDismissListener) {
        AlertDialog.Builder alert = new AlertDialog.Builder(c);

        alert.setMessage(R.string.new_client_message);
        alert.setCancelable(false);

        LayoutInflater factory = LayoutInflater.from(c);
        View newClientDialog = factory.inflate(R.layout.new_client_dialog, vg, false);
        final EditText input = (EditText) newClientDialog.findViewById(R.id.input);
        input.setFilters(new InputFilter[]{new InputFilter.LengthFilter(30)});
        setTextWatcherForFirebaseKey(c, input);
        alert.setView(newClientDialog);
        // Cleans the device name for the default value. Each pass asks validateFirebaseKey for a
        // rejected position and replaces every occurrence of that character with a space. If a
        // name has a rejected character at position 3 that appears twice, one pass turns both into
        // spaces. The counter allows at most one pass per character, and any exception is logged
        // while the name cleaned so far is still used.
        int i = 0;

        String newName = PrefUtils.getDeviceName();
        try {
            while (i < newName.length()) {
                int tmp = Utils.validateFirebaseKey(newName);
                if (tmp == -1) {
                    break;
                }
                newName = newName.replace(newName.charAt(tmp), ' ');
                i++;
            }

        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }

        // A null oldName means a new client, so the cleaned device name is offered. Otherwise the
        // existing name is filled in and the field is disabled.
        if (oldName == null) {
            input.setText(newName);
        } else {
            input.setText(oldName);
            input.setEnabled(false);
        }

        alert.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                String name = input.getText().toString();
                if (name.trim().length() == 0) {
                    onDismissListener.onDismiss(dialog);
                    return;
                }
                // Validation repeats on OK because the watcher only shows an error; an invalid
                // name gets a toast and notifies with no result.
                if (Utils.validateFirebaseKey(name) != -1) {
                    Toast.makeText(c, c.getString(R.string.new_client_name_illegal_char), Toast.LENGTH_LONG).show();
                    onDismissListener.onDismiss(dialog);
                    return;
                }

                dialog.dismiss();
                onDismissListener.setDismissResult(name);
                onDismissListener.onDismiss(dialog);
            }
        });

        alert.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.cancel();
                onDismissListener.onDismiss(dialog);
            }
        });

        android.app.AlertDialog dialog = alert.create();
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    /**
     * Prompts for an app id in a TextInputLayout with the list-item padding on both sides and a
     * URI keyboard. The dialog stays open until the text passes the domain-style check.
     */
    public static void showAddAppIdDialog(final Context c, final Dialogs.AbstarctDialogDismissListener onDismissListener) {
        TextInputLayout inputLayout = new TextInputLayout(c);
        inputLayout.setPadding(c.getResources().getDimensionPixelOffset(R.dimen.list_item_padding_left),
                0, c.getResources().getDimensionPixelOffset(R.dimen.list_item_padding_left), 0);
        final EditText input = new EditText(c);
        input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
        inputLayout.setHint(c.getString(R.string.app_id_hint_txt));
        inputLayout.addView(input);

        // The positive button gets a null listener here and a real one in onShow. A click listener
        // set on the button view replaces the dialog's default handler, so the dialog does not
        // close when validation fails.
        final AlertDialog alert = new AlertDialog.Builder(c)
                .setTitle(R.string.enter_app_id_bellow)
                .setView(inputLayout)
                .setMessage("")
                .setPositiveButton(android.R.string.ok, null)
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.cancel();
                    }
                }).create();

        alert.setOnShowListener(new DialogInterface.OnShowListener() {

            @Override
            public void onShow(final DialogInterface dialog) {

                alert.getButton(android.app.AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        // Digits and hyphens become 'a' before the domain match, so "com.app-2" is
                        // tested as "com.appaa". The listener still receives the unchanged text.
                        final String wsiteUrl = input.getText().toString().replaceAll("[0-9]|-", "a");
                        if (!Patterns.DOMAIN_NAME.matcher(wsiteUrl).matches()) {
                            input.setError(c.getString(R.string.website_err));
                        } else {
                            // The result is stored before the dialog closes. onDismiss is called
                            // by hand because this dialog has no dismiss hook.
                            onDismissListener.setDismissResult(input.getText().toString());
                            alert.dismiss();
                            onDismissListener.onDismiss(dialog);
                        }
                    }
                });
            }
        });

        alert.show();
    }

    /**
     * Prompts for the password-reset e-mail, prefilled with oldName, and cannot be cancelled with
     * the back key. OK with a blank field notifies with no result; otherwise the text becomes the
     * result. Cancel notifies with no result.
     */
    public static void getResetPasswordEmailDialog(final Context c, final String oldName, final ViewGroup vg, final Dialogs.AbstarctDialogDismissListener onDismissListener) {
        AlertDialog.Builder alert = new AlertDialog.Builder(c);

        alert.setMessage(R.string.reset_pwrd_email_message);
        alert.setCancelable(false);

        LayoutInflater factory = LayoutInflater.from(c);
        View newGroupDialog = factory.inflate(R.layout.reset_pwrd_email_dialog, vg, false);
        final EditText input = (EditText) newGroupDialog.findViewById(R.id.resetpassword_dialog_email);
        alert.setView(newGroupDialog);
        input.setText(oldName);

        alert.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                String name = input.getText().toString();
                if (name.trim().length() == 0) {
                    onDismissListener.onDismiss(dialog);
                    return;
                }
                dialog.dismiss();
                onDismissListener.setDismissResult(name);
                onDismissListener.onDismiss(dialog);
            }
        });

        alert.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.cancel();
                onDismissListener.onDismiss(dialog);
            }
        });

        alert.create().show();
    }

    /**
     * Posts the admin-access prompt to the activity's UI thread, where its guard field is also
     * read and written.
     */
    public static void startAdminAccessDialog(final Activity c) {
        c.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                startAdminAccessDialog0(c);
            }
        });
    }

    /**
     * Shows at most one admin-access prompt at a time, using mStartAdminAccessDialog as the guard.
     * The positive button leads either to the overlay prompt or to AdminSettingsLaunchActivity; No
     * just closes.
     */
    private static void startAdminAccessDialog0(final Activity c) {
        if (mStartAdminAccessDialog != null) {
            return;
        }
        mStartAdminAccessDialog = new AlertDialog.Builder(c)
                .setTitle(R.string.new_app_configurartion_message)
                .setMessage(R.string.explanation_admin_access_is_not_enabled)
                .setPositiveButton(R.string.open_admin_setting, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // The runtime overlay check exists only from API 23. On those versions, if
                        // overlay access is missing, the user is sent to grant it before the admin
                        // screen can be reached.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                                && !Utils.verifyWindowOverlay(c)) {
                            startAppOverlayAccessDialog(c);
                        } else {
                            Intent intent = new Intent(c, AdminSettingsLaunchActivity.class);
                            // NO_HISTORY keeps the launch activity off the back stack once the
                            // user leaves it. NEW_TASK starts it in a new task.
                            intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            c.startActivity(intent);
                        }
                    }
                }).setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                    }
                }).setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        mStartAdminAccessDialog = null;
                    }
                })
                .setIcon(android.R.drawable.ic_dialog_alert)
                .show();

        // show() above returns the live dialog, so this setting applies to the prompt already on
        // screen.
        mStartAdminAccessDialog.setCanceledOnTouchOutside(false);
    }

    /**
     * Shows a non-cancellable account-activation notice on the UI thread. The repeat button sends
     * the verification e-mail again. Every close, from either button, runs user.finishDbOperations
     * through the dismiss hook.
     */
    public static void getActivationDialog(final Activity c, final MyApplication.RemoteDbUser user) {
        c.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                new AlertDialog.Builder(c)
                        .setTitle(R.string.account_activation_msg)
                        .setMessage(R.string.activate_acct_msg)
                        .setCancelable(false)
                        .setPositiveButton(R.string.repeat_activate_msg, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                user.sendEmailVerification();
                            }
                        }).setNegativeButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {

                            }
                        }).setOnDismissListener(new DialogInterface.OnDismissListener() {
                            @Override
                            public void onDismiss(DialogInterface dialog) {
                                user.finishDbOperations();
                            }
                        })
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .show();
            }
        });
    }

    /**
     * Shows at most one usage-access prompt at a time. It runs on the calling thread, so the
     * context must be able to show a dialog from there. The positive button opens the system
     * usage-access settings.
     */
    public static void startAppAccessDialog(final Context c) {
        if (mStartAppAccessDialog != null) {
            return;
        }
        mStartAppAccessDialog = new AlertDialog.Builder(c)
                .setTitle(R.string.new_app_configurartion_message)
                .setMessage(R.string.explanation_access_to_appusage_is_not_enabled)
                .setPositiveButton(R.string.open_app_usage_setting, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        c.startActivity(new Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS));
                    }
                }).setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                    }
                }).setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        mStartAppAccessDialog = null;
                    }
                })
                .setIcon(android.R.drawable.ic_dialog_alert)
                .show();

        mStartAppAccessDialog.setCanceledOnTouchOutside(false);
    }

    /**
     * Shows at most one permissions prompt at a time. Its body comes from the
     * location_permissions_dialog layout with the messageId text rendered as HTML. The positive
     * button runs callback, which does the actual request; No and the dialog's dismiss and cancel
     * hooks only reset the guard.
     */
    public static void startUserPermissionsAccessDialog(final Activity c, final int messageId, final Runnable callback) {
        if (mStartUserPermissionsAccessDialog != null) {
            return;
        }
        ViewGroup vg = Dialogs.getDialogViewGroup(c);
        AlertDialog.Builder alert = new AlertDialog.Builder(c);

        alert.setMessage(R.string.new_app_configurartion_message);
        alert.setCancelable(false);
        ConstraintLayout dialog = (ConstraintLayout) LayoutInflater.from(c).inflate(R.layout.location_permissions_dialog, vg, false);
        // Caps the content at two thirds of the screen height, so a 1800 px tall screen allows
        // 1200 px.
        dialog.setMaxHeight(c.getResources().getDisplayMetrics().heightPixels * 2 / 3);
        TextView locationTextView = (TextView) dialog.findViewById(R.id.locationWarningTextView);
        alert.setView(dialog);
        // TextView.setTextAppearance(int) exists only from API 23, so the version test sits next
        // to the tablet test.
        if (Utils.isTablet(c) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            locationTextView.setTextAppearance(R.style.WizardPageContent);
        }
        // Utils.UlTagHandler handles the list tags that Html.fromHtml does not handle itself.
        locationTextView.setText(Html.fromHtml(c.getString(messageId), null, new Utils.UlTagHandler()));

        mStartUserPermissionsAccessDialog = alert
                .setPositiveButton(R.string.request_access_to_user_permissions,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                callback.run();
                            }
                        })
                .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                    }
                })
                .setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        mStartUserPermissionsAccessDialog = null;
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(final DialogInterface dialog) {
                        mStartUserPermissionsAccessDialog = null;
                    }
                })
                .setIcon(android.R.drawable.ic_dialog_alert)
                .show();

        mStartUserPermissionsAccessDialog.setCanceledOnTouchOutside(false);
    }

    /**
     * Shows at most one overlay-permission prompt and accepts any context. An Activity posts the
     * show to its UI thread; other contexts show at once. The positive button opens the system
     * overlay-permission screen.
     */
    public static void startAppOverlayAccessDialog(final Context c) {
        if (mStartAppOverlayAccessDialog != null) {
            return;
        }
        mStartAppOverlayAccessDialog = new AlertDialog.Builder(c)
                .setTitle(R.string.new_app_configurartion_message)
                .setMessage(R.string.explanation_access_to_overlay_is_not_enabled)
                .setPositiveButton(R.string.open_app_overlay_settings, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        c.startActivity(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION));
                    }
                }).setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                    }
                }).setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        mStartAppOverlayAccessDialog = null;
                    }
                })
                .setIcon(android.R.drawable.ic_dialog_alert);
        if (c instanceof Activity) {
            ((Activity) c).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Builder.show() makes a new dialog on each call; the guard at the top makes
                    // sure only one call happens while the field is set.
                    mStartAppOverlayAccessDialog.show().setCanceledOnTouchOutside(false);
                }
            });
        } else {
            mStartAppOverlayAccessDialog.show().setCanceledOnTouchOutside(false);
        }
    }

    /**
     * Shows the messenger overlay prompt, which has no guard field, so repeated calls stack
     * several copies.
     */
    public static void startAppOverlayForMessengerAccessDialog(final Context c) {
        new AlertDialog.Builder(c)
                .setTitle(R.string.new_app_configurartion_message)
                .setMessage(R.string.explanation_access_to_messenger_overlay_is_not_enabled)
                .setPositiveButton(R.string.open_app_overlay_settings, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        c.startActivity(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION));
                    }
                }).setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                    }
                }).setIcon(android.R.drawable.ic_dialog_alert)
                .show().setCanceledOnTouchOutside(false);
    }

    /**
     * Asks to confirm deleting a client. The message is the delete string, the name and " ?". Yes
     * calls Utils.deleteClientAsync with the name and the user uid; No does nothing else.
     */
    public static void getUserDeleteDialog(Context c, final MyApplication myApplication, final String name, final String userUid) {
        final Context context = c;
        new AlertDialog.Builder(c)
                .setTitle(R.string.new_app_configurartion_message)
                .setMessage(c.getString(R.string.client_delete_message) + " " + name + " ?")
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        Utils.deleteClientAsync(context, myApplication, name, userUid);
                    }
                }).setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                    }
                }).setIcon(android.R.drawable.ic_dialog_alert)
                .show();
    }

    /**
     * Asks to confirm deleting a named item. Yes stores the name as the result and No stores
     * nothing. Both then call onDismiss with a null dialog, so listeners must not use that
     * argument. A back-key close does not notify the listener.
     */
    public static void showGenericDeleteDialog(Context c, final String name, final Dialogs.AbstarctDialogDismissListener abstarctDialogDismissListener) {
        new AlertDialog.Builder(c)
                .setTitle(R.string.new_app_configurartion_message)
                .setMessage(c.getString(R.string.client_delete_message) + " " + name + " ?")
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        abstarctDialogDismissListener.setDismissResult(name);
                        abstarctDialogDismissListener.onDismiss(null);
                    }
                }).setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        abstarctDialogDismissListener.onDismiss(null);
                    }
                }).setIcon(android.R.drawable.ic_dialog_alert)
                .show();
    }

    /**
     * Asks to confirm deleting a group. Yes removes it through PrefUtils.deleteGroup and then
     * reloads the adapter so the list drops the group.
     */
    public static void showGroupDeleteDialog(Context c, final AppAdapter appAdapter, final String name, final PrefUtils prefs) {
        new AlertDialog.Builder(c)
                .setTitle(R.string.new_app_configurartion_message)
                .setMessage(c.getString(R.string.client_delete_message) + " " + name + " ?")
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        prefs.deleteGroup(name);
                        appAdapter.runLoader();
                    }
                }).setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                    }
                }).setIcon(android.R.drawable.ic_dialog_alert)
                .show();
    }

    /**
     * Asks to confirm a master settings reset. Reset writes an empty master name and applies it;
     * No does nothing else.
     */
    public static void newMasterResetDialog(Context c, final PrefUtils prefs) {
        new AlertDialog.Builder(c)
                .setTitle(R.string.new_app_configurartion_message)
                .setMessage(c.getString(R.string.explanation_master_settings_reset))
                .setPositiveButton(R.string.reset, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        prefs.put(R.string.pref_key_master_name, "");
                        prefs.apply();
                    }
                }).setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                    }
                }).setIcon(android.R.drawable.ic_dialog_alert)
                .show();
    }

    /**
     * Shown in place of the policy picker when no policies exist. Its positive button opens the
     * new-policy dialog using the activity's own PrefUtils.
     */
    public static void showEmptyPolicySelectionDialog(final int titleId, final MainLockActivity c, final ViewGroup viewGroup) {
        new AlertDialog.Builder(c)
                .setTitle(titleId)
                .setMessage(R.string.no_policy_def_desc)
                .setPositiveButton(R.string.add_policy, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        PolicyListTabFragment.openNewPolicyDialog(c, viewGroup, c.getPrefUtils());
                    }
                }).setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                    }
                }).create().show();
    }

    /**
     * Multi-select picker over policy names, with selected giving the starting checks. An empty
     * name array switches to the no-policy prompt instead. OK passes the checked indices to the
     * listener; Cancel reports nothing.
     */
    public static void showPolicySelectionDialog(final int titleId, final ViewGroup viewGroup, final CharSequence[] policyNames, final boolean[] selected, final MainLockActivity c, final MultipleItemSelectionDialogListener multipleItemSelectionDialogListener) {
        if (policyNames.length == 0) {
            showEmptyPolicySelectionDialog(titleId, c, viewGroup);
            return;
        }
        // Seeds the working list from the starting flags. selected {true, false, true} gives [0,
        // 2].
        final ArrayList<Integer> seletedItems = new ArrayList<Integer>();
        for (int i = 0; i < selected.length; i++) {
            if (selected[i]) seletedItems.add(i);
        }

        AlertDialog dialog = new AlertDialog.Builder(c)
                .setTitle(titleId)
                .setMultiChoiceItems(policyNames, selected, new DialogInterface.OnMultiChoiceClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                        if (isChecked) {
                            seletedItems.add(which);
                        } else if (seletedItems.contains(which)) {
                            seletedItems.remove(Integer.valueOf(which));
                        }
                    }
                }).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // The listener gets the live list in toggle order, not sorted.
                        multipleItemSelectionDialogListener.itemsSelected(seletedItems);
                    }
                }).setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                    }
                })
                .create();
        dialog.show();
    }

    /**
     * Single-choice group picker built from radio buttons: a "none" entry first, then each group
     * except the ".g0" file. OK stores the checked button's label as the result; Cancel stores
     * null. Both then notify the listener.
     */
    public static void showGroupSelectionDialog(final Context context, LayoutInflater inflater, final PrefUtils pref, final Dialogs.AbstarctDialogDismissListener onDismissListener) {
        // A one-element array lets the positive handler reach the dialog that is still being built
        // in the same expression.
        final Dialog[] ret = new android.app.Dialog[1];
        View radioButtonDialogContent = inflater.inflate(R.layout.radiobutton_dialog, null);
        ret[0] = new AlertDialog.Builder(context)
                .setTitle(R.string.available_groups_title)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        RadioGroup rg = (RadioGroup) ret[0].findViewById(R.id.radio_group);
                        final RadioButton selectedButton = (RadioButton) rg.findViewById(rg.getCheckedRadioButtonId());
                        // With nothing checked, OK returns without notifying the listener, but the
                        // button still closes the dialog.
                        if (selectedButton == null) {
                            return;
                        }
                        String selectedValue = selectedButton.getText().toString();
                        onDismissListener.setDismissResult(selectedValue);
                        onDismissListener.onDismiss(dialog);
                    }
                }).setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        onDismissListener.setDismissResult(null);
                        onDismissListener.onDismiss(dialog);
                    }
                }).setView(radioButtonDialogContent).create();

        final RadioGroup rg = (RadioGroup) radioButtonDialogContent.findViewById(R.id.radio_group);

        // The "none" choice is added as an ordinary radio button, so picking it returns the
        // msg_group_none label text as the result.
        final RadioButton noGroupRb = new RadioButton(context);
        noGroupRb.setText(R.string.msg_group_none);
        rg.addView(noGroupRb);

        for (PrefUtils.GroupContainer cont : pref.getAllGroups().keySet()) {
            // Skips the group file that showAppExclusionSelectionDialog edits as its exclusion
            // list.
            if (".g0".equals(cont.fileName)) {
                continue;
            }
            RadioButton radioButton = new RadioButton(context);
            // The button shows the group's display name, which is what the result carries, not its
            // file name.
            radioButton.setText(cont.name);
            rg.addView(radioButton);
        }

        ret[0].show();
    }

    /**
     * Lists remote clients by name, each row with a delete button from
     * ListWithDeleteButtonAdapter. Tapping a row makes it the current remote client and closes the
     * dialog. In delete-only mode a tap does nothing. With no clients, a single placeholder row is
     * shown instead.
     */
    public static void getRemoteClientSelectionDialog(final Activity c, final MyApplication app, final Map<String, String> names, final Map<String, String> users2display, final PrefUtils pref, final boolean deleteOnly) {
        AlertDialog.Builder builderSingle = new AlertDialog.Builder(c);
        builderSingle.setTitle(R.string.select_remote_client_title);

        final String selectedClientName = pref.getCurrentClientName();

        final ArrayList<String> namesAsList = new ArrayList<String>();
        for (Map.Entry<String, String> ent : names.entrySet()) {
            String currName = ent.getKey();
            // Release builds leave the current client out of the list; debug builds list it as
            // well.
            if (!Utils.isDebugBuild() && currName.equals(selectedClientName)) {
                System.out.println();
                continue;
            }
            namesAsList.add(currName);
        }
        // The placeholder row only makes the empty list visible. hasRemoteClients tells the row
        // handler to skip the selection logic for it.
        final boolean hasRemoteClients = namesAsList.size() != 0;
        if (!hasRemoteClients) {
            namesAsList.add(c.getString(R.string.no_remote_client_available_lbl));
        }
        // A one-element holder so the adapter's click handlers, created before the dialog exists,
        // can dismiss it later.
        final AlertDialog[] adls = new AlertDialog[1];

        final ListWithDeleteButtonAdapter arrayAdapter = new ListWithDeleteButtonAdapter(namesAsList, users2display, c, app, new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                if (deleteOnly) {
                    return;
                }
                if (hasRemoteClients) {
                    // The row's tag carries the client name. An untagged view is ignored and the
                    // dialog stays open.
                    Object tagObj = view.getTag();
                    if (tagObj == null) {
                        return;
                    }
                    final String ret = tagObj.toString();
                    final String mapperKey = names.get(ret);

                    final Utils.RequestToRemoteContext rtrCtx = new Utils.RequestToRemoteContext(c, app.getDbUser());
                    final String remoteUserLBL = users2display.get(ret);
                    // The display label and the mapped key are added to the request only when
                    // non-empty, so missing map entries add no parameters.
                    if (!TextUtils.isEmpty(remoteUserLBL)) {
                        rtrCtx.parameters.put(c.getString(R.string.pref_key_pim_name), remoteUserLBL);
                    }
                    if (!TextUtils.isEmpty(mapperKey)) {
                        rtrCtx.parameters.put(c.getString(R.string.pref_key_client_guid), mapperKey);
                    }
                    // Utils.setRemoteClient carries out the switch with the name, the key from
                    // names and the request context built above.
                    Utils.setRemoteClient(rtrCtx, app, ret, mapperKey, pref, null);
                }

                // Runs after a selection, and also for the placeholder row when there are no
                // clients, so a tap always closes the dialog outside delete-only mode.
                if (adls[0] != null) {
                    adls[0].dismiss();
                }
            }
        }, new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // The adapter's second click handler only closes the dialog.
                if (adls[0] != null) {
                    adls[0].dismiss();
                }
            }
        }, hasRemoteClients);

        builderSingle.setNegativeButton(c.getText(android.R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        // The dialog's own item handler does nothing; the adapter's row views handle their clicks.
        builderSingle.setAdapter(arrayAdapter, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
            }

        });
        // The shown dialog is stored for the handlers above. A failure to show is recorded to
        // Crashlytics, and adls[0] then stays null, which the handlers check for.
        try {
            adls[0] = builderSingle.show();
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    /**
     * Lists stored user names. Tapping one returns it as the result, the neutral button asks for a
     * new name, and each row's delete button asks for confirmation and then deletes the name with
     * a progress dialog.
     */
    public static void showUserSelectionDialog(final Activity c, final List<String> userNames, final PrefUtils prefUtils, final DbUtils.IDbUserProvider dbUserProvider, final boolean deleteOnly, final Dialogs.AbstarctDialogDismissListener onDismissListener) {
        AlertDialog.Builder builderSingle = new AlertDialog.Builder(c);
        builderSingle.setTitle(R.string.select_user_tit);

        final boolean hasUserNames = userNames.size() != 0;
        if (!hasUserNames) {
            // With no names, the placeholder is added to the caller's own list, which is changed
            // in place.
            userNames.add(c.getString(R.string.no_users_dialog));
        }
        final AlertDialog[] adls = new AlertDialog[1];

        final ListWithDeleteButtonAdapter2 arrayAdapter = new ListWithDeleteButtonAdapter2(userNames, c, new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                if (deleteOnly) {
                    return;
                }
                // The row view is a TextView, and its text is returned as the chosen name.
                if (hasUserNames) {
                    String ret = ((TextView) view).getText().toString();

                    onDismissListener.setDismissResult(ret);
                    // The listener is notified with the dialog before it is dismissed just below.
                    onDismissListener.onDismiss(adls[0]);
                }

                if (adls[0] != null) {
                    adls[0].dismiss();
                }
            }
        }, new ListWithDeleteButtonAdapter2.DeleteButtonListener() {

            @Override
            public void onClick(final String userName, int position) {
                // The listener is notified without a new result before this dialog closes and the
                // delete confirmation opens, so it sees whatever result it already held.
                onDismissListener.onDismiss(adls[0]);
                if (adls[0] != null) {
                    adls[0].dismiss();

                    showGenericDeleteDialog(c, userName, new AbstarctDialogDismissListener() {

                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            // The confirmation stores the user name as its result on Yes and
                            // leaves it null on No, so only Yes goes on to delete.
                            final String ret = this.getDismissResult();
                            if (ret == null) {
                                return;
                            }
                            // The progress dialog stays up for the whole delete and is hidden in
                            // onComplete before the base completion runs.
                            final ProgressDialog scanProgress = DbUtils.buildDbUpdateProgressDialog(c);
                            scanProgress.show();
                            DbUtils.deleteUserName(c, ret, prefUtils.getUserId(), prefUtils, dbUserProvider, new ResponseProgressListener() {

                                @Override
                                public void onComplete() {
                                    scanProgress.hide();
                                    super.onComplete();
                                }
                            });
                        }
                    });
                }
            }
        }, hasUserNames);

        builderSingle.setNegativeButton(c.getText(android.R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        builderSingle.setNeutralButton(c.getText(R.string.create_new_name), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (adls[0] != null) {
                    adls[0].dismiss();
                }
                // "#~#" tells the listener that the user chose to create a new name rather than
                // pick one.
                onDismissListener.setDismissResult("#~#");
                onDismissListener.onDismiss(adls[0]);
            }

        });

        builderSingle.setAdapter(arrayAdapter, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(final DialogInterface dialog, int which) {
                final String userName = userNames.get(which);
                DbUtils.deleteUserName(c, userName, prefUtils.getUserId(), prefUtils, dbUserProvider, new ResponseProgressListener() {

                    @Override
                    public void onComplete() {
                        super.onComplete();
                    }
                });
            }

        });
        // The shown dialog is stored for the handlers; a failure to show is recorded to
        // Crashlytics and adls[0] stays null.
        try {
            adls[0] = builderSingle.show();
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    /**
     * Edits the service name and key used for managed mode, prefilled from preferences, and cannot
     * be cancelled with the back key. OK writes both values back and applies them; Cancel discards
     * the edits.
     */
    public static void showEmmKeyDialog(final Context c, final ViewGroup vg, final PrefUtils prefs) {
        AlertDialog.Builder alert = new AlertDialog.Builder(c);

        alert.setMessage(R.string.operating_mode_title);
        alert.setCancelable(false);

        LayoutInflater factory = LayoutInflater.from(c);
        View emmServiceKeyDialog = factory.inflate(R.layout.emm_service_key, vg, false);
        final TextView nameTextView = (TextView) emmServiceKeyDialog.findViewById(R.id.emmProjectName);
        final EditText keyTextView = (EditText) emmServiceKeyDialog.findViewById(R.id.emmServiceKey);
        // The token field is filled from PrefUtils.getGcmToken for display only; OK does not save
        // it.
        nameTextView.setText(prefs.getString(R.string.pref_local_key_emm_service_name, ""));
        keyTextView.setText(prefs.getString(R.string.pref_local_key_emm_service_key, ""));
        final EditText workerTokenEditText = (EditText) emmServiceKeyDialog.findViewById(R.id.emmWorkerToken);
        workerTokenEditText.setText(prefs.getGcmToken());

        final OperatingModeListAdapter adapter = new OperatingModeListAdapter(c, prefs);
        alert.setView(emmServiceKeyDialog);

        alert.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                adapter.getSelectedMode();
                // The field texts are written as they stand, with no trimming or empty check.
                prefs.put(R.string.pref_local_key_emm_service_name, nameTextView.getText());
                prefs.put(R.string.pref_local_key_emm_service_key, keyTextView.getText());
                prefs.apply();
                dialog.dismiss();
            }
        });

        alert.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.cancel();
            }
        });

        AlertDialog dialog = alert.create();
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    /**
     * Shows the rta_dialog_message text above the same service-key layout, and saves the same way,
     * as showEmmKeyDialog: OK writes the name and key back to preferences.
     */
    public static void showRateAppDialog(final Context c, final ViewGroup vg, final PrefUtils prefs) {
        AlertDialog.Builder alert = new AlertDialog.Builder(c);

        alert.setMessage(R.string.rta_dialog_message);
        alert.setCancelable(false);

        LayoutInflater factory = LayoutInflater.from(c);
        View emmServiceKeyDialog = factory.inflate(R.layout.emm_service_key, vg, false);
        final TextView nameTextView = (TextView) emmServiceKeyDialog.findViewById(R.id.emmProjectName);
        final EditText keyTextView = (EditText) emmServiceKeyDialog.findViewById(R.id.emmServiceKey);
        nameTextView.setText(prefs.getString(R.string.pref_local_key_emm_service_name, ""));
        keyTextView.setText(prefs.getString(R.string.pref_local_key_emm_service_key, ""));
        final EditText workerTokenEditText = (EditText) emmServiceKeyDialog.findViewById(R.id.emmWorkerToken);
        workerTokenEditText.setText(prefs.getGcmToken());

        final OperatingModeListAdapter adapter = new OperatingModeListAdapter(c, prefs);
        alert.setView(emmServiceKeyDialog);

        alert.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                adapter.getSelectedMode();
                prefs.put(R.string.pref_local_key_emm_service_name, nameTextView.getText());
                prefs.put(R.string.pref_local_key_emm_service_key, keyTextView.getText());
                prefs.apply();
                dialog.dismiss();
            }
        });

        alert.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.cancel();
            }
        });

        AlertDialog dialog = alert.create();
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    /**
     * Lets the user pick a home-screen app. It returns the matching ResolveInfo through callback,
     * or null if the dialog is cancelled.
     */
    public static void launcherChooserAppDialog(Activity context, final PrefUtils prefUtils, final GenericCallback<ResolveInfo> callback) {
        final BaseAppAdapter appAdapter = new BaseAppAdapter(context, prefUtils);
        final List<AppListElement> items = new ArrayList<>();
        final List<ResolveInfo> originalItems = new ArrayList<>();
        final Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_HOME);
        final PackageManager pm = context.getPackageManager();

        // Finds every activity that can act as a home screen, with no query flags.
        List<ResolveInfo> resolveInfos = pm.queryIntentActivities(intent, 0);

        if (!resolveInfos.isEmpty()) {
            ResolveInfo settingsResolveInfo = null;
            for (ResolveInfo info : resolveInfos) {
                // The system settings entry is kept aside as a fallback instead of being listed.
                if ("com.android.settings".equals(info.activityInfo.packageName)) {
                    settingsResolveInfo = info;
                    continue;
                }
                // Packages on the restricted launcher list are never offered.
                if (Utils.arrayIndexOf(Utils.RESTRICTED_LAUNCHERS_ARRAY, info.activityInfo.packageName) != -1) {
                    continue;
                }

                // items feeds the adapter and originalItems keeps the ResolveInfo at the same
                // index, so a tap on row i maps straight back to its entry.
                items.add(new AppListElement(info.activityInfo.loadLabel(pm).toString(), info.activityInfo.packageName, 0, context));
                originalItems.add(info);
            }
            // An empty list after filtering is reported to Crashlytics as a RuntimeException
            // without stopping the flow.
            if (items.size() == 0) {
                FirebaseCrashlytics.getInstance().recordException(new RuntimeException());
            }
            // When nothing else remains, settings becomes the only choice. If the query found
            // nothing at all, the dialog opens empty.
            if (items.size() == 0 && settingsResolveInfo != null) {
                items.add(new AppListElement(settingsResolveInfo.activityInfo.loadLabel(pm).toString(), settingsResolveInfo.activityInfo.packageName, 0, context));
                originalItems.add(settingsResolveInfo);
            }
        }

        appAdapter.setItems(items);
        // The title is a fixed English string. Tapping an item closes the dialog and passes its
        // ResolveInfo on, and a cancel passes null.
        new AlertDialog.Builder(context)
                .setTitle("Please select default launcher")
                .setAdapter(appAdapter, new AlertDialog.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        callback.callback(originalItems.get(i));
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(final DialogInterface dialog) {
                        callback.callback(null);
                    }
                })
                .show();
    }

    /**
     * Returns the activity's content frame, which other methods use as the parent when inflating
     * dialog layouts so layout parameters resolve against it.
     */
    public static ViewGroup getDialogViewGroup(Activity context) {
        return (ViewGroup) context.getWindow().getDecorView().findViewById(android.R.id.content);
    }

    /**
     * Changes the signed-in account's password after checking the old one against the stored
     * credentials. The dialog stays open until the change succeeds or the user cancels, and it
     * cannot be cancelled with the back key or an outside touch.
     */
    public static void showPasswordChangeDialog(final MainLockActivity c, final MyApplication myApplication) {
        ViewGroup vg = getDialogViewGroup(c);
        AlertDialog.Builder alert = new AlertDialog.Builder(c);
        alert.setCancelable(false);

        LayoutInflater factory = LayoutInflater.from(c);
        View changePasswordLayout = factory.inflate(R.layout.password_change_layout, vg, false);
        final EditText passOld = (EditText) changePasswordLayout.findViewById(R.id.EditText_PwdOld);
        final EditText passNew = (EditText) changePasswordLayout.findViewById(R.id.EditText_Pwd1);
        final EditText passRepeat = (EditText) changePasswordLayout.findViewById(R.id.EditText_Pwd2);

        alert.setView(changePasswordLayout);

        // The null listener is replaced in onShow, so a failed check leaves the dialog open
        // instead of closing it.
        alert.setPositiveButton(android.R.string.ok, null);

        alert.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.cancel();
            }
        });

        final AlertDialog dialog = alert.create();
        dialog.setCanceledOnTouchOutside(false);
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {

                Button button = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Without stored credentials the click does nothing and the dialog stays
                        // as it is.
                        final Credentials credentials = myApplication.getCredentials();
                        if (credentials == null) {
                            return;
                        }
                        // The old password must exactly match the stored one; otherwise a toast is
                        // shown and nothing changes.
                        if (!passOld.getText().toString().equals(credentials.getPassword())) {
                            Toast.makeText(c, R.string.old_pass_err, Toast.LENGTH_LONG).show();
                            return;
                        }
                        final String newPass = passNew.getText().toString();
                        String repeatPass = passRepeat.getText().toString();

                        // The new password must be non-empty and typed the same twice. "abc"
                        // against "abd" shows the mismatch toast.
                        if (TextUtils.isEmpty(newPass) || !newPass.equals(repeatPass)) {
                            Toast.makeText(c, R.string.new_pass_match_err, Toast.LENGTH_LONG).show();
                            return;
                        }
                        // doInBackground starts the user's database operations, shows a progress
                        // dialog and starts the Firebase password update. The task's listeners
                        // then finish the work.
                        new AsyncTask() {

                            @Override
                            protected Object doInBackground(Object[] objects) {
                                myApplication.getDbUser().startDbOperations();
                                FirebaseUser firebaseUser = Utils.getFirebaseAuth(c).getCurrentUser();
                                Utils.showProgressDialog(c, c.getString(R.string.please_wait_msg));
                                // On failure the error text is shown and the dialog stays open. On
                                // success the user is signed out and the dialog closes, so the
                                // next sign-in must use the new password.
                                firebaseUser.updatePassword(newPass)
                                        .addOnFailureListener(new OnFailureListener() {
                                            @Override
                                            public void onFailure(Exception e) {
                                                Toast.makeText(c, "Error " + e.getMessage(), Toast.LENGTH_LONG).show();
                                                Utils.hideProgressDialog();
                                            }
                                        })
                                        .addOnSuccessListener(new OnSuccessListener<Void>() {
                                            @Override
                                            public void onSuccess(Void aVoid) {
                                                Utils.hideProgressDialog();
                                                Toast.makeText(c, c.getString(R.string.success), Toast.LENGTH_LONG).show();
                                                c.signOut();
                                                dialog.dismiss();
                                            }
                                        });
                                return null;
                            }
                        }.execute();
                    }
                });
            }
        });
        dialog.show();
    }

    /**
     * Decides whether a policy type can be used on the current target and warns when it cannot. A
     * local client supports every type; a remote client must report a high enough version.
     */
    private static boolean isPolicyTypeSupported(final Context context, final PrefUtils prefUtils, final String policyType) {
        if (!prefUtils.isRemoteClient()) {
            return true;
        }
        // If reading the version throws, it stays 0, so an unknown remote version is treated as
        // too old.
        int version = 0;
        try {
            version = prefUtils.getVersion();
        } catch (Exception e) {
        }

        boolean missingSupport = false;
        // Only "nt" has a minimum: version 195 gets the warning and false, while 196 passes.
        if (policyType.equals("nt")
                && version < 196) {
            missingSupport = true;
        }

        if (missingSupport) {
            // The warning is informational only: its listener ignores the result.
            Dialogs.openGenericDialogDialog(context, R.string.warning, context.getString(R.string.remote_ver_low_location_service), android.R.drawable.ic_dialog_alert, new Dialogs.AbstarctDialogDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                }
            });
        }
        return !missingSupport;
    }

    /**
     * Lets the user pick a policy type from a list capped at two thirds of the screen height. OK
     * maps the chosen row to a type code as the result and always notifies the listener. Cancel
     * notifies with no result.
     */
    public static void showPolicyTypeDialog(final Context c, final ViewGroup vg, final PrefUtils prefUtils, final Dialogs.AbstarctDialogDismissListener onDismissListener) {
        AlertDialog.Builder alert = new AlertDialog.Builder(c);

        alert.setMessage(R.string.policy_type_title);
        alert.setCancelable(false);

        LayoutInflater factory = LayoutInflater.from(c);
        LinearLayout ll = (LinearLayout) factory.inflate(R.layout.policy_type_list, vg, false);
        // AlertDialogListView keeps a long list from pushing the dialog's buttons off screen.
        final AlertDialogListView laptop = new AlertDialogListView(c);
        ll.addView(laptop);

        final PolicyTypeListAdapter adapter = new PolicyTypeListAdapter(c, prefUtils);
        laptop.setAdapter(adapter);

        alert.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                // The selection is read before the dismiss, while the adapter still holds it.
                int selectedIndex = adapter.getSelectionIndex();
                dialog.dismiss();
                // null result means no policy type was chosen
                onDismissListener.setDismissResult(null);
                // Row 0 gives "", row 1 "b" and row 2 "nt". For "nt" on a remote client at version
                // 150, the warning appears and the result stays null, as it does for any other
                // row.
                if (selectedIndex == 0) {
                    onDismissListener.setDismissResult("");
                } else if (selectedIndex == 1) {
                    onDismissListener.setDismissResult("b");
                } else if (selectedIndex == 2) {
                    if (isPolicyTypeSupported(c, prefUtils, "nt")) {
                        onDismissListener.setDismissResult("nt");
                    }
                }
                // The listener is called for every OK, so it must handle the null result.
                onDismissListener.onDismiss(dialog);
            }
        });

        alert.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.cancel();
                onDismissListener.onDismiss(dialog);
            }
        });

        alert.setView(ll);
        AlertDialog dialog = alert.create();
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    /**
     * Lets the user pick an operating mode from a list. OK stores the chosen mode as an int
     * preference and returns an empty result; Cancel notifies with no result. The dialog cannot be
     * cancelled with the back key.
     */
    public static void showOperatingModeDialog(final Context c, final ViewGroup vg, final PrefUtils prefs, final Dialogs.AbstarctDialogDismissListener onDismissListener) {
        AlertDialog.Builder alert = new AlertDialog.Builder(c);

        alert.setMessage(R.string.operating_mode_title);
        alert.setCancelable(false);

        LayoutInflater factory = LayoutInflater.from(c);
        ListView laptop = (ListView) factory.inflate(R.layout.operating_mode_list, vg, false);
        // Debug builds add a hidden gesture on the list that opens the service-key dialog.
        if (Utils.isDebugBuild()) {
            laptop.setOnTouchListener(new View.OnTouchListener() {

                // Belongs to this one listener, so the count starts again each time the dialog is
                // built. It counts every touch event, including moves and lifts, not just taps.
                int total = 0;

                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    total++;
                    // Fires only when the count reaches exactly 10, so the key dialog opens at
                    // most once per list.
                    if (total == 10) {
                        showEmmKeyDialog(c, vg, prefs);
                    }
                    // Returning false passes the event on, so the list still scrolls and selects
                    // as usual.
                    return false;
                }
            });
        }

        final OperatingModeListAdapter adapter = new OperatingModeListAdapter(c, prefs);
        laptop.setAdapter(adapter);

        alert.setView(laptop);

        alert.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                // The mode is saved before the listener is told, so the listener can read the new
                // preference right away.
                int operatingMode = adapter.getSelectedMode();
                prefs.put(R.string.pref_local_key_operating_mode, operatingMode);
                prefs.apply();
                dialog.dismiss();
                onDismissListener.setDismissResult("");
                onDismissListener.onDismiss(dialog);
            }
        });

        alert.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.cancel();
                onDismissListener.onDismiss(dialog);
            }
        });

        AlertDialog dialog = alert.create();
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    /**
     * Lets the user pick a purchase option from skuList. OK passes the adapter's selection to the
     * callback and Cancel passes null. The dialog cannot be cancelled with the back key.
     */
    public static void showBillingDialog(final Context c, final ViewGroup vg, final List<SkuDetails> skuList, final GenericCallback<SkuDetails> onDismissListener) {
        AlertDialog.Builder alert = new AlertDialog.Builder(c);

        alert.setMessage(R.string.purchase_msg);
        alert.setCancelable(false);

        LayoutInflater factory = LayoutInflater.from(c);
        ConstraintLayout dialog = (ConstraintLayout) factory.inflate(R.layout.billing_list, vg, false);
        // Caps the list layout at half the screen height, so a 2000 px screen allows 1000 px.
        dialog.setMaxHeight(c.getResources().getDisplayMetrics().heightPixels / 2);
        final BillingChoicesModeListAdapter adapter = new BillingChoicesModeListAdapter(c, skuList);
        ListView laptop = (ListView) dialog.findViewById(R.id.billingList);
        laptop.setAdapter(adapter);

        alert.setView(dialog);

        alert.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                SkuDetails selectedElem = adapter.getSelected();
                dialog.dismiss();
                onDismissListener.callback(selectedElem);
            }
        });

        alert.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.cancel();
                onDismissListener.callback(null);
            }
        });

        AlertDialog dialog2 = alert.create();
        dialog2.setCanceledOnTouchOutside(false);
        dialog2.show();
    }

    /**
     * Dismiss listener that also carries a string result. Dialogs call setDismissResult before
     * onDismiss: empty for a plain OK, null for cancel, or the entered text. Callers read it
     * inside onDismiss.
     */
    public static abstract class AbstarctDialogDismissListener implements DialogInterface.OnDismissListener {

        /**
         * Not reset between uses; a method that notifies without setting it leaves the previous
         * value in place.
         */
        protected String dismissResult;

        public void setDismissResult(String dismissResult) {
            this.dismissResult = dismissResult;
        }

        public String getDismissResult() {
            return dismissResult;
        }

    }

    /**
     * Converts scaled pixels to whole pixels using the device's font scale. With a scaled density
     * of 2, 400 sp becomes 800 px; the fraction is dropped by the int cast.
     */
    public static int spToPx(float sp, Context context) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sp, context.getResources().getDisplayMetrics());
    }

    /**
     * Shows the enrollment QR code stored in preferences in a cancellable dialog. After the first
     * show, the dialog window and the image are resized to a near-square that fits the screen.
     */
    public static void showQrDialog(final Activity c, final ViewGroup vg, final PrefUtils prefs) {
        AlertDialog.Builder alert = new AlertDialog.Builder(c);

        alert.setMessage("QR Code");
        alert.setCancelable(true);

        LayoutInflater factory = LayoutInflater.from(c);
        View userNameDialog = factory.inflate(R.layout.qr_dialog, vg, false);
        final ImageView activationCodeImageView = (ImageView) userNameDialog.findViewById(R.id.qrCodeImage);
        alert.setView(userNameDialog);

        alert.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.cancel();
            }
        });

        final android.app.AlertDialog dialog = alert.create();
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();

        // Posted so the sizing runs after the dialog has been shown, when the image view may
        // already have a width and height.
        new Handler().post(new Runnable() {
            public void run() {

                // A 400 sp target width keeps the code readable on large screens.
                int bestWidth = spToPx(400, c);
                int oldWidth = activationCodeImageView.getWidth();
                int oldHeight = activationCodeImageView.getHeight();
                DisplayMetrics outMetrics = new DisplayMetrics();
                c.getWindowManager().getDefaultDisplay().getMetrics(outMetrics);
                // Limits the dialog to the full screen width.
                int max = 1 * outMetrics.widthPixels;
                WindowManager.LayoutParams bodyLayout = new WindowManager.LayoutParams();
                bodyLayout.copyFrom(dialog.getWindow().getAttributes());
                // The width is the smaller of the screen and target widths, and the height is 1.2
                // times that. On a 1080 px screen with a 1100 px target, the window becomes 1080 ×
                // 1296.
                bodyLayout.width = Math.min(max, bestWidth);
                bodyLayout.height = (int) (bodyLayout.width * 1.2);
                dialog.getWindow().setAttributes(bodyLayout);

                // The image is 95% of the window width in both directions, 1026 px in the example
                // above, so it stays square inside the window.
                int newDimension = (int) (bodyLayout.width * 0.95);
                activationCodeImageView.setMinimumWidth(newDimension);
                activationCodeImageView.setMinimumHeight(newDimension);
                activationCodeImageView.setMaxWidth(newDimension);
                activationCodeImageView.setMaxHeight(newDimension);

                String qrCodeData = prefs.getString(R.string.pref_local_key_emm_enroll_qr, null);
                // The bitmap is made only when QR data exists and the view had already been
                // measured; otherwise the image stays empty.
                if (qrCodeData != null && oldWidth > 0 && oldHeight > 0) {
                    try {
                        Bitmap bitmap = Utils.textToImage(qrCodeData, newDimension, newDimension);
                        activationCodeImageView.setImageBitmap(bitmap);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    /**
     * Receives the indices left checked in showPolicySelectionDialog, in the order they were
     * toggled.
     */
    public static interface MultipleItemSelectionDialogListener {

        void itemsSelected(ArrayList<Integer> selectedItems);
    }

    /**
     * ListView whose height is capped when measured, so it can sit in a dialog without pushing the
     * buttons off screen.
     */
    static class AlertDialogListView extends ListView {

        public AlertDialogListView(Context context, AttributeSet attrs, int defStyle) {
            super(context, attrs, defStyle);
        }

        public AlertDialogListView(Context context, AttributeSet attrs) {
            super(context, attrs);
        }

        public AlertDialogListView(Context context) {
            super(context);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            // Cap the list height at two thirds of the screen
            int maxHeight = (Resources.getSystem().getDisplayMetrics().heightPixels) * 2 / 3;
            // AT_MOST still lets a short list measure smaller than the cap. On a 2400 px tall
            // screen the cap is 1600 px; the width spec is passed through unchanged.
            heightMeasureSpec = MeasureSpec.makeMeasureSpec(maxHeight, MeasureSpec.AT_MOST);

            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }

    /**
     * Lists packages waiting to be installed, each with a delete button that removes it from the
     * list. Row taps do nothing, and only Cancel closes the dialog.
     */
    public static void getPendingAppsInstallDialog(final Activity c, final MyApplication myApplication, final ArrayList<String> mMarkedForInstall, final PrefUtils prefUtils, final boolean deleteOnly) {
        AlertDialog.Builder builderSingle = new AlertDialog.Builder(c);
        builderSingle.setTitle(R.string.pending_installation_list_lbl);
        // A one-element holder so the delete handler, built before the adapter variable exists,
        // can reach the adapter.
        final ArrayAdapter[] cache = new ArrayAdapter[1];
        final ListWithDeleteButtonAdapter2 arrayAdapter = new ListWithDeleteButtonAdapter2(mMarkedForInstall, c, new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                if (deleteOnly) {
                    return;
                }
            }
        }, new ListWithDeleteButtonAdapter2.DeleteButtonListener() {

            @Override
            public void onClick(String packageToRemove, int position) {
                // Removes the entry by its value and refreshes the list at once.
                cache[0].remove(packageToRemove);
                cache[0].notifyDataSetChanged();
            }
        }, true);
        cache[0] = arrayAdapter;

        builderSingle.setNegativeButton(c.getText(android.R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        builderSingle.setAdapter(arrayAdapter, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
            }

        });
        // The dialog is not kept; a failure to show is recorded to Crashlytics.
        try {
            builderSingle.show();
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    /**
     * Lets the user choose which apps, system apps included, go in the ".g0" exclusion group. OK
     * rewrites the group and restarts AppLockService.
     */
    public static void showAppExclusionSelectionDialog(final Activity context, final PrefUtils prefUtils) {
        final SimpleAppSelectAdapter appAdapter = new SimpleAppSelectAdapter(context, prefUtils);

        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(context)
                .setTitle(context.getString(R.string.select_apps_tit))
                .setAdapter(appAdapter, new AlertDialog.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {

                    }
                });
        // The group is stored as SharedPreferences keyed by package name, so its key set is the
        // list of excluded apps.
        final SharedPreferences exclusionsSharedPref = prefUtils.getGroupContent(".g0");

        appAdapter.setIncludeSystem(true);
        // Pre-checks the apps already in the group.
        appAdapter.setSelectedApps(exclusionsSharedPref.getAll().keySet());

        dialogBuilder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int p) {
                Set<String> apps = appAdapter.getSelectedApps();
                // Clearing and then writing true for each chosen app in one apply replaces the
                // group, so apps that were unchecked are removed.
                SharedPreferences.Editor editor = exclusionsSharedPref.edit();
                editor.clear();
                for (String app : apps) {
                    editor.putBoolean(app, true);
                }
                editor.apply();
                dialog.dismiss();
                // Restarted after saving so the service reloads the new exclusions.
                AppLockService.restart(context);
            }
        });

        dialogBuilder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int p) {
                dialog.cancel();
            }
        });

        dialogBuilder.show();
    }

    /**
     * Lets the user choose the apps in the group stored in groupFileName. OK empties the group,
     * re-adds each chosen app after removing its other policies, restarts AppLockService and then
     * runs onComplete if one was given.
     */
    public static void showAddAppToGroupDialog(final Activity context, final PrefUtils prefUtils, final String groupFileName, final Runnable onComplete) {
        final SimpleAppSelectAdapter appAdapter = new SimpleAppSelectAdapter(context, prefUtils);

        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(context)
                .setTitle(context.getString(R.string.select_apps_tit))
                .setAdapter(appAdapter, new AlertDialog.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {

                    }
                });

        // Pre-checks the apps already in the group.
        appAdapter.setSelectedApps(prefUtils.getGroupContent(groupFileName).getAll().keySet());

        dialogBuilder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int p) {
                Set<String> apps = appAdapter.getSelectedApps();
                SharedPreferences group = prefUtils.getGroupContent(groupFileName);
                // The group is emptied and applied before the re-adds, so unchecked apps are gone.
                SharedPreferences.Editor ed = group.edit();
                ed.clear();
                ed.apply();
                for (String app : apps) {
                    // Each chosen app first has all its other policies removed and is then added
                    // to this group.
                    prefUtils.removeAllPolicyForPackage(app);
                    prefUtils.addAppToGroup(groupFileName, app);
                }
                dialog.dismiss();
                AppLockService.restart(context);
                if (onComplete != null) onComplete.run();
            }
        });

        dialogBuilder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int p) {
                dialog.cancel();
            }
        });

        dialogBuilder.show();
    }

    /**
     * Lets the user pick apps and groups for a nested policy, starting from preSelectApps. OK
     * hands the chosen set to onComplete; this method saves nothing itself.
     */
    public static void showAddAppsToNestedPolicyDialog(final Activity c, final Set<String> preSelectApps, final PrefUtils prefUtils, final GenericCallback<Set<String>> onComplete) {
        final SimpleAppSelectAdapter appAdapter = new SimpleAppSelectAdapter(c, prefUtils);
        // Groups appear in the list alongside apps.
        appAdapter.setIncludeGroups(true);
        appAdapter.setSelectedApps(preSelectApps);
        // Passes the single entry ".g0(Screen)" to the adapter as its filter.
        appAdapter.setFilter(Collections.singletonList(".g0(Screen)"));

        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(c)
                .setTitle(c.getString(R.string.select_apps_tit))
                .setAdapter(appAdapter, new AlertDialog.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {

                    }
                });
        dialogBuilder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int p) {
                // The selection is read before the dismiss. A null onComplete is allowed and just
                // drops the result.
                Set<String> apps = appAdapter.getSelectedApps();
                dialog.dismiss();
                if (onComplete != null) {
                    onComplete.callback(apps);
                }
            }
        });

        dialogBuilder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int p) {
                dialog.cancel();
            }
        });

        dialogBuilder.show();
    }

}
