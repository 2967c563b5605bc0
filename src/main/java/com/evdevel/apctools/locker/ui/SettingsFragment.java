/*
 * Builds the app's settings screen from a preference XML resource and wires entries to side
 * effects: hiding many of them for a remote client, switching launcher components, removing the
 * device admin, opening lock-creation and wizard flows, and exporting or importing all settings as
 * JSON. onCreatePreferences picks the preferences file and the mPrefs/mEditor pair (local or
 * remote) that the rest of the fragment reads and writes. It also caches the preferences that
 * initialize(), called from onCreateView, then registers listeners on. Edits come back through
 * onPreferenceChange, which can redirect or refuse a value, and through onSharedPreferenceChanged,
 * which flags EMM changes and, on a local device, restarts AppLockService and PushPingService.
 * Backup writes and shares a file, restore picks a file and completes in onActivityResult, and
 * onDestroy sends the policy change and unregisters both listeners.
 */
package com.evdevel.apctools.locker.ui;

import android.Manifest;
import android.app.AlertDialog;
import android.app.admin.DevicePolicyManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.preference.CheckBoxPreference;
import androidx.preference.EditTextPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceGroup;
import androidx.preference.PreferenceManager;
import androidx.preference.PreferenceScreen;

import com.example.android.wizardpager.WizardMainActivity;
import com.example.android.wizardpager.pages.ClientNameWizardFragment;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.evdevel.apctools.Constants;
import com.evdevel.apctools.DbUtils;
import com.evdevel.apctools.MyApplication;
import com.evdevel.apctools.R;
import com.evdevel.apctools.Utils;
import com.evdevel.apctools.admin.AdminImpl;
import com.evdevel.apctools.locker.lock.AppLockService;
import com.evdevel.apctools.locker.lock.LockService;
import com.evdevel.apctools.locker.lock.PushPingService;
import com.evdevel.apctools.locker.pro.pref.ProCheckBoxPreference;
import com.evdevel.apctools.locker.util.DomainCollectorPrefUtils;
import com.evdevel.apctools.locker.util.PrefUtils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Acts as its own change, shared-preference and click listener. The callbacks below switch on the
 * preference key by comparing it with string resources, so a key renamed in the resources no
 * longer matches here.
 */
public class SettingsFragment extends PreferenceFragmentCompat implements
        Preference.OnPreferenceChangeListener,
        SharedPreferences.OnSharedPreferenceChangeListener,
        Preference.OnPreferenceClickListener {
    /**
     * Request code for the gallery pick started by backgroundFromGallery. onActivityResult tells
     * it apart from PICKFILE_RESULT_CODE, so the two values must stay different.
     */
    private static final int IMG_REQ_CODE = 0;
    // custom code for restore
    private static final int PICKFILE_RESULT_CODE = 28745;
    /**
     * Passed to ActivityCompat.requestPermissions in restore(). That call is made on the activity,
     * so the permission result is delivered to the activity rather than to this fragment.
     */
    private static final int READ_PERMISSION_REQUEST_CODE = 28747;
    private EditTextPreference mMessageText;
    private ProCheckBoxPreference mHideIcon;
    private PreferenceScreen mPrefScreen;

    /**
     * Set in onCreatePreferences to either the local or the remote preferences, and replaced by
     * whatever instance onSharedPreferenceChanged receives. onDestroy unregisters the listener
     * from its final value.
     */
    SharedPreferences mPrefs;

    private Preference mMessengerUserName;
    Preference mMasterNamePreference;
    private Preference mAboutPref;
    private Preference mSendBugRepor;
    private Preference mUseNeutralNaming;
    private Preference mPermissionsPref;
    /**
     * Editor paired with mPrefs. onPreferenceChange commits the lock message through it, so the
     * message lands in whichever store was chosen.
     */
    SharedPreferences.Editor mEditor;
    private PrefUtils mPrefUtils;
    private Preference mSettingsEmmSetupWizard;
    private Preference mDisablePwrdRecoveryLink;

    /**
     * Registered for the local broadcast in onCreate and unregistered in onDestroy, so its
     * lifetime matches the fragment's.
     */
    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // super.onCreate reads the preference theme from the activity's theme, so the theme must
        // be set before that call.
        getActivity().setTheme(R.style.AppBaseTheme);
        super.onCreate(savedInstanceState);
        // This registration is undone in onDestroy.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(
                mMessageReceiver,
                new IntentFilter("MSG_PREFERENCES_CLIENT_CHANGED"));
    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        mPrefUtils = getApplication().getPrefUtils();

        // The manager is pointed at the file before addPreferencesFromResource, because the
        // inflated preferences read and persist through the file that is current at that moment. A
        // remote client is shown a different settings file from the local one.
        final String preferencesName =  mPrefUtils.isRemoteClient() ?  mPrefUtils.getSettingsFromRenoteFileName() :  mPrefUtils.getSettingsFileName();
        final PreferenceManager preMan = getPreferenceManager();
        preMan.setSharedPreferencesName(preferencesName);
        preMan.setSharedPreferencesMode(Context.MODE_PRIVATE);
        addPreferencesFromResource(R.xml.prefs);
        // Local clients, and remote clients whose getVersion() is below 439, use the local prefs
        // pair. For example, a remote client reporting 440 takes the else branch and uses the
        // remote pair.
        if ( !mPrefUtils.isRemoteClient() || mPrefUtils.getVersion() < 439) {
            mPrefs =  mPrefUtils.prefs();
            mEditor =  mPrefUtils.getSettingsEditor();
        } else {
            mPrefs =  mPrefUtils.getPrefsFromRemote();
            mEditor =  mPrefUtils.getPrefEditorFromRemote();
        }

        mPrefScreen = (PreferenceScreen)findPreference(getString(R.string.pref_key_screen));

        mAboutPref = findPreference(getString(R.string.about_this_app));
        mAboutPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                openAboutScreen();
                return true;
            }
        });

        mPermissionsPref = findPreference(getString(R.string.settings_reset_permissions));
        if (mPrefUtils.isRemoteClient()) {
            mPermissionsPref.setVisible(false);
        }
        findPreference(getString(R.string.settings_backup)).setOnPreferenceClickListener(
                new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // The backup runs through runAsyncHandleException, off the click callback, so a
                // failure in export or file writing is handled there. Returning false leaves
                // further click handling to the framework.
                Utils.runAsyncHandleException(() -> backup());

                return false;
            }
        });

        findPreference(getString(R.string.settings_restore)).setOnPreferenceClickListener(
                new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // Restore completes later in onActivityResult under PICKFILE_RESULT_CODE.
                SettingsFragment.this.restore();
                return false;
            }
        });

        mPermissionsPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // The operating mode defaults to 0 when it was never stored and is passed
                // unchanged to checkUserPermissions. After that the push token is reset.
                final int mode =  mPrefUtils.getInt(R.string.pref_local_key_operating_mode, 0);
                Utils.checkUserPermissions(getActivity(), mode);
                Utils.resetPushToken(getActivity());
                return true;
            }
        });

        mPermissionsPref.setOnPreferenceChangeListener(this);

        mUseNeutralNaming = findPreference(getString(R.string.pref_key_useNeutralNaming));
        final boolean afw =  mPrefUtils.isAfw();
        // True only for a remote client when isAfw() also holds. It later decides whether
        // tcWarningPref is shown.
        final boolean showANCWarning =   mPrefUtils.isRemoteClient() && afw;

        mPermissionsPref.setOnPreferenceChangeListener(this);

        Preference forceLockedToBackPref = findPreference(getString(R.string.pref_key_force_locked2back));
        if(mPrefUtils.isRemoteClient() ){ // if remote device owner hide this
            forceLockedToBackPref.setVisible(false);
        }


        Preference lockSystemTryPref = findPreference(getString(R.string.pref_key_lock_system_tray));
        if(mPrefUtils.isRemoteClient()){ // hide this for remote
            lockSystemTryPref.setVisible(false);
        } else {
            // On a local device this fragment listens for changes to this key, so
            // onPreferenceChange can call notifyPersistedSettingsChanged.
            lockSystemTryPref.setOnPreferenceChangeListener(this);
        }

        // Hide location tracking for remote devices
        Preference locationTrackingPref = findPreference(getString(R.string.pref_key_location_tracking));
        Preference showRemainingTimePref = findPreference(getString(R.string.pref_key_show_remaining_time));
        if(mPrefUtils.isRemoteClient()) { // if remote device owner hide these
            locationTrackingPref.setVisible(false);
            showRemainingTimePref.setVisible(false);
        }

        Preference protectUninstallPref = findPreference(getString(R.string.pref_key_protect_uninstall));
        protectUninstallPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                // Null or non-Boolean values are accepted without side effects. Turning the
                // protection on likewise just stores true.
                if(newValue == null || !(newValue instanceof Boolean)) {
                    return true;
                }
                if((Boolean)newValue)
                    return true;
                // Turning the protection off deactivates this app's AdminImpl device admin, but
                // only if it is currently active.
                Context context = getContext();
                DevicePolicyManager manager = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
                final ComponentName admin = new ComponentName(context, AdminImpl.class);
                if (manager.isAdminActive(admin)) {
                    // deactivate admin
                    ComponentName mAdminName = new ComponentName(context, AdminImpl.class);
                    DevicePolicyManager dpm = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
                    dpm.removeActiveAdmin(mAdminName);
                }
                // Always returns true, so the new value is saved even when no admin was active.
                return true;
            }
        });
        // Hidden for remote clients and whenever isAfw() is true.
        if( mPrefUtils.isRemoteClient() || afw) { // if remote device owner hide this
            protectUninstallPref.setVisible(false);
        }

        Preference protectQckSettingsPref = findPreference(getString(R.string.pref_key_protect_qck_settings));
        if(mPrefUtils.isRemoteClient() || afw) { // if remote device owner hide this
            protectQckSettingsPref.setVisible(false);
        }

        // Only this lookup and the next two are null-checked. Every other findPreference result is
        // used directly, so each of those keys must exist in R.xml.prefs.
        if (mUseNeutralNaming != null) {
            mUseNeutralNaming.setOnPreferenceClickListener(this);
            mUseNeutralNaming.setVisible(!mPrefUtils.isRemoteClient());
        }

        mDisablePwrdRecoveryLink = findPreference(getString(R.string.pref_key_pwrdRecoveryLink));
        if(mDisablePwrdRecoveryLink != null) {
            mDisablePwrdRecoveryLink.setVisible(!mPrefUtils.isRemoteClient());
        }

        mSendBugRepor = findPreference(getString(R.string.send_bug_report_title));
        if(mSendBugRepor != null) {
            mSendBugRepor.setVisible(!mPrefUtils.isRemoteClient());
            mSendBugRepor.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    // On an IOException no email is sent when the config files cannot be
                    // gathered.
                    ArrayList<Uri> allConfigFiles = null;
                    try {
                        allConfigFiles =  mPrefUtils.getAllConfigFiles();
                    } catch (IOException e) {
                        e.printStackTrace();
                        return false;
                    }
                    final Context context = getContext();
                    Intent emailIntent = new Intent(Intent.ACTION_SEND_MULTIPLE , Uri.parse("mailto:feedback@mail.example"));
                    emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{"feedback@inbox.example"});
                    emailIntent.putExtra(Intent.EXTRA_TEXT,getString(R.string.bug_report_description));
                    emailIntent.putExtra(Intent.EXTRA_SUBJECT  , context.getString(R.string.bug_report_email_subject));
                    // ACTION_SEND_MULTIPLE takes its attachments as a list of URIs under
                    // EXTRA_STREAM, so every collected config file goes along with the message.
                    emailIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, allConfigFiles );
                    // The message/rfc822 type limits the chooser to apps that handle email
                    // messages.
                    emailIntent.setType("message/rfc822");
                    context.startActivity(Intent.createChooser(emailIntent, context.getString(R.string.need_help_email_btn)));
                    return false;
                }
            });
        }

        final Preference changePassReference = findPreference(getString(R.string.change_acc_password_title));
        changePassReference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // The cast requires the hosting activity to be a MainLockActivity.
                Dialogs.showPasswordChangeDialog((MainLockActivity) getActivity(), getApplication());
                return true;
            }
        });

        final Preference quickUnlockReference = findPreference(getString(R.string.quick_unlock_password_title));
        quickUnlockReference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                if (mPrefUtils.isRemoteClient()) {
                    showSettingNotAvailableForRemoteToast();
                    return true;
                }


                // Remote clients only get a toast. Otherwise the lock-creation flow opens with
                // type 1, the same value getChangePasswordDialog sends for its first item.
                LockService.showCreate(getContext(), 1);
                return true;
            }
        });

        Preference nameReference = findPreference(getString(R.string.pref_registerd_client_name_title));
        // The summary shows the current client name as read when the screen is built.
        nameReference.setSummary(mPrefUtils.getCurrentClientName());

        final Preference tcWarningPref = findPreference(getString(R.string.pref_key_tc_warning));
        // Shown only when showANCWarning holds, that is, for a remote client where isAfw() is
        // true.
        if(!showANCWarning) {
            tcWarningPref.setVisible(false);
        }

        mMasterNamePreference = findPreference(getString(R.string.pref_key_master_name));
        mMasterNamePreference.setEnabled(true);
        String masterName =  mPrefUtils.getString(R.string.pref_key_master_name, "");
        // An empty stored name is replaced by the "none" label before it becomes the summary.
        if(masterName.isEmpty()) {
            masterName = getContext().getString(R.string.pref_registered_master_name_none);
        }
        mMasterNamePreference.setSummary(masterName);

        if( mPrefUtils.isRemoteClient()) {
            mMasterNamePreference.setVisible(false);
        }

        mMasterNamePreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // The summary is re-read right after the dialog call, so it shows the value stored
                // at that moment.
                Dialogs.newMasterResetDialog(getContext(), mPrefUtils);
                String masterName =  mPrefUtils.getString(R.string.pref_key_master_name, "");
                if(masterName.isEmpty()) {
                    masterName = getContext().getString(R.string.pref_registered_master_name_none);
                }
                mMasterNamePreference.setSummary(masterName);
                return true;
            }
        });

        mMessageText = (EditTextPreference) findPreference(getString(R.string.pref_key_lock_message));

        mMessengerUserName = findPreference(getString(R.string.pref_key_pim_name));
        String text =  mPrefUtils.getString(R.string.pref_key_pim_name, "");
        if(text != null) {
            mMessengerUserName.setSummary(text);
        }

        mMessengerUserName.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                if (mPrefUtils.isRemoteClient()) {
                    showSettingNotAvailableForRemoteToast();
                    return true;
                }
                // open dialog
                View view = getView();
                // The name-selection flow needs the fragment's root view as a ViewGroup. If the
                // root is not one, the click is consumed and nothing happens.
                if(view instanceof ViewGroup) {
                    ClientNameWizardFragment.startUserNameSelectFlow(getActivity(), (ViewGroup)view,   mPrefUtils, new DbUtils.IDbUserProvider() {
                        @Override
                        public MyApplication.RemoteDbUser getDbUser() {
                            return getApplication().getDbUser();
                        }
                    }, new Runnable() {
                        @Override
                        public void run() {
                            String text =  mPrefUtils.getString(R.string.pref_key_pim_name, "");
                            if(text != null) {
                                mMessengerUserName.setSummary(text);
                            }
                        }
                    });
                }
                return true;
            }
        });


        mSettingsEmmSetupWizard = findPreference(getString(R.string.settings_emm_setup_wizard));
        mSettingsEmmSetupWizard.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                if (mPrefUtils.isRemoteClient()) {
                    showSettingNotAvailableForRemoteToast();
                    return true;
                }
                // Opens the wizard activity with the shared PrefUtils and the application. Remote
                // clients get the toast instead.
                WizardMainActivity.start(getContext(), getApplication(),  mPrefUtils, 0);
                return true;
            }
        });

        CheckBoxPreference allowLaucnherIcon =(CheckBoxPreference) findPreference(getString(R.string.pref_key_allow_launcher_icon));
        allowLaucnherIcon.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                if (mPrefUtils.isRemoteClient()) {
                    showSettingNotAvailableForRemoteToast();
                    return true;
                }
                CheckBoxPreference checkBoxPref = (CheckBoxPreference)preference;

                // Preference.performClick toggles a checkbox before calling its click listener, so
                // isChecked is already the new state. Only unchecking acts: it disables both
                // launcher activities without killing the app. Checking changes no component here.
                if (!checkBoxPref.isChecked()) {
                    // Disable both launcher aliases
                    final Context context = getContext();
                    PackageManager pm = context.getPackageManager();
                    pm.setComponentEnabledSetting(new ComponentName(context, LauncherActivity.class),
                            PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                            PackageManager.DONT_KILL_APP);
                    pm.setComponentEnabledSetting(new ComponentName(context, SecLauncherActivity.class),
                            PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                            PackageManager.DONT_KILL_APP);
                }
                // Returning false leaves the click unconsumed, so normal preference click handling
                // still runs.
                return false;
            }
        });

        allowLaucnherIcon.setVisible(!mPrefUtils.isRemoteClient());

        final CheckBoxPreference separateLauncher = (CheckBoxPreference) findPreference(getString(R.string.pref_key_messenger_separate_launcher));
        separateLauncher.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                if (mPrefUtils.isRemoteClient()) {
                    showSettingNotAvailableForRemoteToast();
                    return true;
                }
                CheckBoxPreference checkBoxPref = (CheckBoxPreference) preference;
                boolean separateLauncherChecked = checkBoxPref.isChecked();
                final Context context = getContext();

                PackageManager pm = context.getPackageManager();
                // The dedicated messenger activity follows the checkbox: checked enables it,
                // unchecked disables it, in both cases without killing the app.
                pm.setComponentEnabledSetting(
                        new ComponentName(context, DedicatedMessengerActivity.class),
                        separateLauncherChecked ?
                                PackageManager.COMPONENT_ENABLED_STATE_ENABLED :
                                PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                        PackageManager.DONT_KILL_APP);
                return false;
            }
        });


        separateLauncher.setVisible(!mPrefUtils.isRemoteClient());

        final CheckBoxPreference debugModePref = (CheckBoxPreference) findPreference(getString(R.string.pref_local_key_debug_mode));
        debugModePref.setVisible(!mPrefUtils.isRemoteClient());
        // The checkbox is set from Utils.isTempDebugMode() each time the screen is built,
        // overriding the stored value. Clicks write the new state back with setTempDebugMode.
        debugModePref.setChecked( Utils.isTempDebugMode());

        debugModePref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                boolean debugEnabled = ((CheckBoxPreference) preference).isChecked();
                Utils.setTempDebugMode(debugEnabled);
                return false;
            }
        });


        // These three monitoring options appear only on a local client whose operating mode is not
        // OPERATING_MODE_REMOTE. The mode defaults to 0 when unset.
        final int policyMode =  mPrefUtils.getInt(R.string.pref_local_key_operating_mode, 0);
        final CheckBoxPreference permissionsEmailPref = (CheckBoxPreference) findPreference(getString(R.string.pref_key_monitor_permissions_send_email));
        permissionsEmailPref.setVisible(!mPrefUtils.isRemoteClient() && policyMode != Constants.OPERATING_MODE_REMOTE);

        final CheckBoxPreference permissionsPref = (CheckBoxPreference) findPreference(getString(R.string.pref_key_monitor_permissions));
        permissionsPref.setVisible(!mPrefUtils.isRemoteClient() && policyMode != Constants.OPERATING_MODE_REMOTE);

        final CheckBoxPreference cloneAppsPref = (CheckBoxPreference) findPreference(getString(R.string.pref_key_monitor_clones));
        cloneAppsPref.setVisible(!mPrefUtils.isRemoteClient() && policyMode != Constants.OPERATING_MODE_REMOTE);
    }

    // custom code for restore
    private void restore() {
        // ACTION_GET_CONTENT with CATEGORY_OPENABLE and text/plain limits the picker to openable
        // text files, the same type as the .txt files backup() writes.
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("text/plain");
        final Context context = getContext();
        boolean havePermission =  ContextCompat.checkSelfPermission(context,
                Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
        // Without read permission, this call only requests the permission and does not open the
        // picker. With the permission, the chooser starts and its result comes back under
        // PICKFILE_RESULT_CODE.
        if(!havePermission) {
            ActivityCompat.requestPermissions(getActivity(), new String[] { Manifest.permission.READ_EXTERNAL_STORAGE }, READ_PERMISSION_REQUEST_CODE);
        } else {
            startActivityForResult(Intent.createChooser(intent,
                    "Choose a file"), PICKFILE_RESULT_CODE);
        }
    }

    /**
     * Exports all settings as JSON, writes them to a backup folder in the app's private files
     * directory, and offers the file to other apps through a FileProvider URI. Any failure is
     * thrown to the caller, runAsyncHandleException.
     */
    private void backup() throws Exception {

        HashMap<String, Long> maxAgeMap = new HashMap<String, Long>();
        Long intMax = Long.MAX_VALUE;

        // Each of these four keys maps to Long.MAX_VALUE, the largest value a long can hold.
        // exportAll receives this map along with two null arguments.
        maxAgeMap.put("appd", intMax);
        maxAgeMap.put("app_plc", intMax);
        maxAgeMap.put("web", intMax);
        maxAgeMap.put("msg_rcrd", intMax);

        final String serializedJson =  PrefUtils.exportAll(mPrefUtils, maxAgeMap, null, null).toString();

        final Context ctx = getContext();
        final File backupDir = new File(ctx.getFilesDir().getPath(), "backup");
        // The result of mkdirs is ignored. When the directory already exists it returns false and
        // the write still proceeds.
        backupDir.mkdirs();
        final String clientName =  mPrefUtils.getCurrentClientName();
        // Spaces in the client name become underscores, and the current time in milliseconds is
        // appended. For example, client "Home Tablet" at 123456789 ms gives
        // backup_Home_Tablet_123456789.txt.
        final File backupFile = new File(backupDir, "backup_" + clientName.replace(' ', '_') + "_" + System.currentTimeMillis() + ".txt");
        if (backupFile.exists()) {
            backupFile.delete();
        }
        // The finally block closes the writer even when write or flush throws, and the exception
        // still leaves backup().
        BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(backupFile)));
        try {
            writer.write(serializedJson);
            writer.flush();
        } finally {
            writer.close();
        }

        Intent SendIntent = new Intent(Intent.ACTION_SEND);
        SendIntent.setType("text/plain");
        SendIntent.putExtra(Intent.EXTRA_STREAM,
                FileProvider.getUriForFile(ctx, "com.evdevel.apctools.fileprovider", backupFile));
        ctx.startActivity(Intent.createChooser(SendIntent, getString(R.string.backup_save_with_lbl)));
    }

    private void setAllPreferencesToAvoidHavingExtraSpace( Preference preference )
    {
        // Recurses through groups, so every nested preference stops reserving icon space, not just
        // the top level.
        preference.setIconSpaceReserved( false );

        if ( preference instanceof PreferenceGroup )
        {
            PreferenceGroup preferenceGroup = ( PreferenceGroup ) preference;
            for ( int i = 0; i < preferenceGroup.getPreferenceCount(); i++ )
            {
                setAllPreferencesToAvoidHavingExtraSpace( preferenceGroup.getPreference( i ) );
            }
        }
    }

    @Override
    public void setPreferenceScreen(PreferenceScreen preferenceScreen) {
        // Remove the reserved icon space left of each preference
        if ( preferenceScreen != null )
        {
            setAllPreferencesToAvoidHavingExtraSpace( preferenceScreen );
        }

        super.setPreferenceScreen(preferenceScreen);
    }

    private void openAboutScreen(){

        // The title is the application name followed by the app version. The body is a WebView
        // loading a bundled asset page, and the Close button only dismisses the dialog.
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getContext());

        alertDialogBuilder.setTitle( getContext().getString(R.string.application_name) + " " + Utils.getSelfVersion(getContext()));

        WebView webView = new WebView(getContext());


        webView.loadUrl("file:///android_asset/about.html");

        alertDialogBuilder.setView(webView);

        alertDialogBuilder.setNegativeButton(R.string.close_lbl, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
            }});


        alertDialogBuilder.show();
    }

    private void showSettingNotAvailableForRemoteToast() {
        Toast.makeText(getContext(), R.string.setting_local_only_msg, Toast.LENGTH_LONG).show();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        getActivity().setTitle(R.string.fragment_title_settings);
        final View view = super.onCreateView(inflater, container, savedInstanceState);
        // initialize() runs after super.onCreateView. By then onCreatePreferences has set mPrefs,
        // mMessageText and mMasterNamePreference, which initialize() dereferences.
        initialize();
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        setupMessagesAndViews();
    }

    private void setupMessagesAndViews() {

    }

    protected void initialize()
    {
        // Registers on whichever preferences onCreatePreferences chose. onDestroy removes the
        // listener from mPrefs.
        mPrefs.registerOnSharedPreferenceChangeListener(this);
        // Changes to the lock message and the master name are routed through onPreferenceChange.
        mMessageText.setOnPreferenceChangeListener(this);
        mMasterNamePreference.setOnPreferenceChangeListener(this);
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        Log.d("prefs", "Preference change! " + preference.getKey());

        final String key = preference.getKey();
        final String backgroundKey = getString(R.string.pref_key_background);
        final String patternSizeKey = getString(R.string.pref_key_pattern_size);
        final String messageKey = getString(R.string.pref_key_lock_message);

        // For either unknown-sources key, the EMM-changed flag is stored as true before the
        // preference saves its own new value.
        if (key.equals(getString(R.string.pref_key_installUnknownSourcesAllowed)) ||
                key.equals(getString(R.string.pref_key_installUnknownSourcesRealAllowed))) {
            Log.d("", key + " newValue:" + newValue);
            mPrefUtils.put(R.string.pref_local_key_emm_changed, true);
            mPrefUtils.apply();
            return true;
        }
        if (key.equals(backgroundKey)) {
            Log.d("", "newValue:" + newValue);
            // Only the gallery option starts an image pick. The option value itself is still
            // stored, and the picked URI later overwrites pref_key_background in onActivityResult.
            if (newValue.equals(getString(R.string.pref_val_bg_gallery))) {
                backgroundFromGallery();
            }
            return true;
        }

        if (key.equals(patternSizeKey)) {
            int size;
            try {
                // A null or non-numeric value makes parseInt throw, and the size falls back to the
                // resource default. For example, "4" gives 4, while "" uses pref_def_pattern_size.
                size = Integer.parseInt((String) newValue);
            } catch (Exception e) {
                size = Integer.parseInt(getActivity().getString(R.string.pref_def_pattern_size));
            }

            // The preference does not store this value. Only the lock-creation screen, opened with
            // type 2 and this size, receives it.
            LockService.showCreate(getActivity(), 2, size);

            return false;
        }

        if (key.equals(messageKey)) {
            final String message = newValue.toString();
            // Writes through mEditor with a synchronous commit, so the message reaches the store
            // chosen in onCreatePreferences. Returning true also lets the preference persist it to
            // its own file.
            mEditor.putString(messageKey, message);
            mEditor.commit();
            return true;
        } else if (key.equals(getString(R.string.pref_key_lock_system_tray))) {
            // A lock system tray change sends notifyPersistedSettingsChanged with an empty Bundle,
            // then falls through to return true.
            Utils.notifyPersistedSettingsChanged(getContext(), new Bundle());
        }

        return true;
    }

    // Copies the entries of toPrefs whose keys also exist in fromPrefs into editor
    private void copyPrefs(SharedPreferences fromPrefs, SharedPreferences.Editor editor, SharedPreferences toPrefs) {
        // Values are taken from toPrefs, and fromPrefs only filters the keys. Nothing is committed
        // here, so the caller must apply or commit the editor.
        final Map<String, ?> keys = toPrefs.getAll();
        for(Map.Entry<String, ?> entry : keys.entrySet()) {
            if(fromPrefs.contains(entry.getKey())) {
                DomainCollectorPrefUtils.put(editor,entry.getKey(), entry.getValue());
            }
        }
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        String keyLockInstall;
        try {
            // Fails when the fragment is no longer attached
            keyLockInstall = getString(R.string.pref_key_installUnknownSourcesAllowed);
        } catch(Exception e) {
            // Once the fragment is detached, this only logs and records the exception, then stops
            // before using any other resource.
            Utils.logInfo("SharedPreference changed on disk (key="+key+")");
            Utils.recordException(e);
            return;
        }

        // Keeps mPrefs pointing at the instance that reported the change, which is also the one
        // onDestroy unregisters from.
        mPrefs = sharedPreferences;
        Log.d("", "SharedPreference changed on disk (key="+key+")");
        if (key.equals(getString(R.string.pref_key_useNeutralNaming))) {
            final boolean isEnabled = sharedPreferences.getBoolean(key, false);
            // Neutral naming is applied as soon as the stored boolean changes, reading false if
            // the key is missing.
            Utils.applyNeutralNameSetting(getContext(), isEnabled);
        } else if (key.equals(keyLockInstall) ||
                key.equals(getString(R.string.pref_key_installUnknownSourcesRealAllowed))) {
            mPrefUtils.put(R.string.pref_local_key_emm_changed, true);
            mPrefUtils.apply();
        }
        setupMessagesAndViews();
        // PrefUtils' pending edits are applied on every change. Then, for a local client only, the
        // lock and push services are restarted.
        mPrefUtils.apply();
        if(!mPrefUtils.isRemoteClient()) {
            AppLockService.restart(getActivity());
            PushPingService.restart(getActivity());
        }
    }

    @Override
    public void onDestroy() {
        // The policy change is sent first, while the fragment still has its context. The broadcast
        // receiver is removed next, and the preference listener last, after super.onDestroy.
        sendSettingsToServer();
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mMessageReceiver);

        super.onDestroy();
        mPrefs.unregisterOnSharedPreferenceChangeListener(this);

    }

    /**
     * The settings changed here for a remote client go to it, with the other changes made here.
     */
    private void sendSettingsToServer() {
        // Runs from onDestroy each time the screen is destroyed, whether or not any setting
        // changed, and passes the fragment's context.
        AppLockService.notifyApplicationPolicyChanged(getContext());
    }

    private MyApplication getApplication()
    {
        // The cast requires the activity's Application to be MyApplication, and getActivity() must
        // be non-null, so the fragment must be attached.
        return ( MyApplication ) getActivity().getApplication();
    }

    @Override
    public boolean onPreferenceClick(Preference preference)
    {
        String key = preference.getKey();

        final String lockTypeKey = getString(R.string.pref_key_lock_type);
        final String patternSizeKey = getString(R.string.pref_key_pattern_size);

        // Only the lock-type key is acted on. The dialog opens and false is returned either way,
        // so normal click handling continues.
        if (key.equals(lockTypeKey)) {
            getChangePasswordDialog(getActivity()).show();
        }

        return false;
    }

    private void backgroundFromGallery()
    {
        Log.d("", "background");
        Intent intent = new Intent();
        intent.setType("image/*");
        intent.setAction(Intent.ACTION_PICK);

        PackageManager packageManager = getActivity().getPackageManager();
        List<ResolveInfo> list =
                packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
        boolean isIntentSafe = list.size() > 0;

        if (isIntentSafe) {
            startActivityForResult(
                    Intent.createChooser(intent, null),
                    IMG_REQ_CODE);
        }
        else {
            Toast.makeText(getActivity(), "Error - No gallery app(?)", Toast.LENGTH_SHORT).show();
        }
    }

    // custom implementation for restore
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d("", "onActivityResult");
        // -1 is Activity.RESULT_OK. A cancelled pick matches neither branch and goes straight to
        // super.
        if (requestCode == PICKFILE_RESULT_CODE && resultCode == -1 ) {
            Uri selectedfile = data.getData(); //The uri with the location of the file
            Log.d("src is ", "" + selectedfile);
            // try-with-resources closes the reader and the stream even when reading or parsing
            // throws.
            try (InputStream fileStream  = getActivity()
                        .getContentResolver().openInputStream(selectedfile);
                 BufferedReader r = new BufferedReader(new InputStreamReader(fileStream))) {
                // Each line is re-joined with '\n', which adds a trailing newline; JSON parsing
                // ignores it. For an empty file Gson returns null, so getAsJsonObject throws. That
                // exception, like any read or parse failure, is recorded, and the user sees a
                // failure message.
                StringBuffer total = new StringBuffer();
                String line;
                while ((line = r.readLine()) != null) {
                    total.append(line).append('\n');
                }
                final String serializedAdobe = total.toString();

                Gson gson = new Gson();
                JsonElement jelement = gson.fromJson( serializedAdobe, JsonElement.class);
                JsonObject jobj = jelement.getAsJsonObject();

                // importAll is called with true and the result applied. For a remote client, a
                // dialog then shows the remote restore warning, and its dismiss listener takes no
                // action.
                PrefUtils.importAll(mPrefUtils, jobj, true);
                mPrefUtils.apply();
                if(mPrefUtils.isRemoteClient()) {
                    Dialogs.openGenericDialogDialog(getActivity(), R.string.success, R.string.backup_restore_4remote_warning, android.R.drawable.ic_dialog_info, new Dialogs.AbstarctDialogDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {

                        }
                    });
                }
            } catch (Exception e) {
                Utils.recordException(e);
                Toast.makeText(getActivity(), "Restore failed", Toast.LENGTH_LONG).show();
            }
            // Returning here skips super.onActivityResult, and only for the restore result.
            return;

        } else if (requestCode == IMG_REQ_CODE && resultCode == -1) {

                // get the intent data and save that as the background
                Uri uri = data.getData();
                // Only the content URI string is stored as the background, written with an
                // asynchronous apply. After this the code falls through to super.
                String uriString = uri.toString();
                mPrefUtils.put(R.string.pref_key_background, uriString).apply();
                Toast.makeText(getActivity(), R.string.background_changed, Toast.LENGTH_SHORT).show();
            }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Static, so it needs only a Context. Item 0 of lock_type_names maps to type 1 and any other
     * item to 2; for example, tapping the second entry (which = 1) starts creation with type 2.
     * The dialog is created here but not shown.
     */
    public static AlertDialog getChangePasswordDialog(final Context context)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.old_main_choose_lock_type);
        builder.setItems(R.array.lock_type_names, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                int type = which == 0 ? 1 : 2;

                // go to password creation
                LockService.showCreate(context, type);
            }
        });
        return builder.create();
    }
}
