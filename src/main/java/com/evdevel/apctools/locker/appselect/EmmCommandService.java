/*
 * Keeps pending remote management commands as JSON strings in a preference file, one string set
 * per command type, and runs the due ones through the processor registered for that type.
 * execPendingCommands picks commands whose next-execution time has passed. When called from the
 * restrictions-changed receiver, it picks commands flagged as awaiting a policy change instead.
 * processCommand raises the execution count, pushes the next execution 30 seconds out and stores
 * the command before handing it to the processor. A command run more than 100 times is deleted.
 * addOrUpdateCommand and deleteCommand share one lock and find a command by its creation
 * timestamp.
 */
package com.evdevel.apctools.locker.appselect;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.RestrictionsManager;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;

import com.evdevel.apctools.R;
import com.evdevel.apctools.Utils;
import com.evdevel.apctools.gcm.GcmServerSideSender;
import com.evdevel.apctools.locker.util.PrefUtils;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EmmCommandService {
    /**
     * Creation time in milliseconds; addOrUpdateCommand and deleteCommand use it to find a stored
     * command.
     */
    public static final String CREATED_TIMESTAMP_KEY = "cts";
    // commands
    public static final String COMMAND_TYPE_APPS = "cta";
    // next execution timestamp
    public static final String COMMAND_NEXT_EXEC = "nxt";
    public static final String COMMAND_APP_INSTALL_TYPE = "ait";
    public static final String COMMAND_APPS_LIST = "ailst";
    public static final String COMMAND_APP_INSTALL_TYPE_ADD = "aita";
    public static final String COMMAND_APP_INSTALL_TYPE_DELETE = "aitd";
    /**
     * When true, the command runs on the next managed configuration change, whatever its next
     * execution time.
     */
    public static final String COMMAND_APP_AWAITING_POLICY_CHANGE = "caapc";
    /**
     * Number of times processCommand has run the command; above MAX_COMMAND_INVOCATIONS the
     * command is deleted.
     */
    public static final String COMMAND_EXECUTED_COUNT_KEY = "cex";
    public static final String COMMAND_APP_POLICY_CHANGE_RUN_COUNT = "capcrc";
    private static final int MAX_COMMAND_INVOCATIONS = 100;
    
    /**
     * Held by addOrUpdateCommand and deleteCommand, so their read, rebuild and write of a command
     * set do not interleave.
     */
    private Object mAddRemoveCommandSync = new Object();
    private PrefUtils mPrefUtils;
    private SharedPreferences mCommandsPref;
    /**
     * Command type to processor; only the apps type is registered, and only when a
     * RestrictionsManager is available.
     */
    private HashMap<String, EmmCommandProcessor> mProcessors = new HashMap<String, EmmCommandProcessor>();
    private RestrictionsManager myRestrictionsMgr;
	private final AnnDatabase mAnnDatabase;
    private Context mContext;
    
    public EmmCommandService(Context context, PrefUtils prefUtils, AnnDatabase annDatabase) {
        mPrefUtils = prefUtils;
        mCommandsPref = prefUtils.getEmmCommandsPref();
        mContext = context;
        mAnnDatabase = annDatabase;
        myRestrictionsMgr = (RestrictionsManager) context.getSystemService(Context.RESTRICTIONS_SERVICE);
        // Without a RestrictionsManager no processor is registered and no receiver is set up.
        // Stored commands are then still counted and rescheduled by processCommand but never
        // processed.
        if (myRestrictionsMgr == null) {
            return;
        }

        mProcessors.put(COMMAND_TYPE_APPS, new AppManagementCommandProcessor());
        
        IntentFilter restrictionsFilter = new IntentFilter(Intent.ACTION_APPLICATION_RESTRICTIONS_CHANGED);
        // On each restrictions change, the commands flagged as awaiting a policy change are run; a
        // parse error stops that pass and is only printed.
        BroadcastReceiver restrictionsReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                try {
					onManagedConfigChanged();
				} catch (JSONException e) {
					e.printStackTrace();
				}
            }
        };

        context.registerReceiver(restrictionsReceiver, restrictionsFilter);
    }
    
    /**
     * 
     * @param fromManagedConfigChanged true if fired upon managed config change, otherwise it's
     * timed execution (the same as other commands)
     * @throws JSONException 
     */
    public void execPendingCommands(boolean fromManagedConfigChanged) throws JSONException {
        Map<String, ?> allCmdPref = mCommandsPref.getAll();
        // Every key in the preference file is taken as a command type whose value is a string set.
        for (String cmd : allCmdPref.keySet()) {
            Set<String> cmdSet = mCommandsPref.getStringSet(cmd, null);
            for (String cmdInSet : cmdSet) {
                // Each stored string is the JSON object string of a single command.
                JSONObject cmdObj = new JSONObject(cmdInSet);
                // For example, a command with a next execution time of 1000 and a current time of
                // 2000 runs in the timed pass. The config-change pass runs it only if its awaiting
                // flag is true.
                if (fromManagedConfigChanged) {
                    if (cmdObj.has(COMMAND_APP_AWAITING_POLICY_CHANGE) 
                            && cmdObj.getBoolean(COMMAND_APP_AWAITING_POLICY_CHANGE)) {
                        processCommand(cmd, cmdObj, fromManagedConfigChanged);
                    }
                } else {
                    if (cmdObj.has(EmmCommandService.COMMAND_NEXT_EXEC) 
                            && cmdObj.getLong(EmmCommandService.COMMAND_NEXT_EXEC)
                                <= System.currentTimeMillis()) {
                        processCommand(cmd, cmdObj, fromManagedConfigChanged);
                    }
                }
            }
        }
    }
    
    private void onManagedConfigChanged() throws JSONException {
    	execPendingCommands(true);
    }

    private void processCommand(String cmdType, JSONObject singleCommandObject, boolean fromManagedConfigChanged) {
        try {
            int executedCount;
            // A command without a count is treated as run zero times.
            if (singleCommandObject.has(EmmCommandService.COMMAND_EXECUTED_COUNT_KEY)) {
                executedCount = singleCommandObject.getInt(EmmCommandService.COMMAND_EXECUTED_COUNT_KEY);
            } else {
                executedCount = 0;
            }
            // Example: a stored count of 100 is raised to 101 and the command runs; on the next
            // pass 101 is over the limit, so the command is deleted without running.
            if (executedCount > MAX_COMMAND_INVOCATIONS) {
                // will no longer invoke this command, it was executed too many times
                deleteCommand(EmmCommandService.COMMAND_TYPE_APPS, singleCommandObject.getLong(
                        EmmCommandService.CREATED_TIMESTAMP_KEY));
                return;
            } else {
                executedCount++;
                singleCommandObject.put(EmmCommandService.COMMAND_EXECUTED_COUNT_KEY, executedCount);
                // The next run is pushed 30 seconds ahead and saved before processing, so a
                // command whose processor fails comes up again in a later timed pass.
                singleCommandObject.put(EmmCommandService.COMMAND_NEXT_EXEC, System.currentTimeMillis() + 
                    (long)(30 * 1000));
                addOrUpdateCommand(cmdType, singleCommandObject);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        
        EmmCommandProcessor processor = mProcessors.get(cmdType);
        // A type with no registered processor is only counted and rescheduled.
        if (processor == null) {
            return;
        }
        
        try {
            processor.processCommand(singleCommandObject);
        } catch (Exception e) {
            e.printStackTrace();
        } 
    }
    
    /**
     * Handles one command object of its type; any exception it throws is printed by
     * processCommand.
     */
    abstract class EmmCommandProcessor {
        abstract void processCommand(JSONObject singleCommandObject) throws Exception;
    }
    /**
     * For a delete command it sends an app policy built from the installed packages; an add
     * command does nothing.
     */
    class AppManagementCommandProcessor extends EmmCommandProcessor {
        @Override
        void processCommand(JSONObject singleCommandObject) throws Exception {
            try {
                // Stores the command again under its creation timestamp before acting on it.
                addOrUpdateCommand(EmmCommandService.COMMAND_TYPE_APPS, singleCommandObject);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            StringBuffer remoteDeleteAppsString = new StringBuffer();

            String command = singleCommandObject.getString(COMMAND_APP_INSTALL_TYPE);
            JSONArray appsList = singleCommandObject.getJSONArray(COMMAND_APPS_LIST);

            if (COMMAND_APP_INSTALL_TYPE_DELETE.equals(command)) {
                Bundle restrictionsBundle = myRestrictionsMgr.getApplicationRestrictions();
                // First, try deleting apps
                if (!restrictionsBundle.containsKey("emm_mode_account_name")) {
                    return;
                }
                String managedApps = restrictionsBundle.getString("emm_mode_managed_apps");
                // A missing managed-apps entry gives an empty array, so every installed package
                // counts as not managed.
                String[] appsIds = managedApps != null ?
                        managedApps.split(";") : new String[]{};
                        
                PackageManager pm = mContext.getPackageManager();
                List<ApplicationInfo> availableApps = pm.getInstalledApplications(0);
                for (int i = 0; i < availableApps.size(); i ++) {
                    String remoteAppPkg = availableApps.get(i).packageName;
                    // Example: installed packages a, b and c with managed apps "b" give the string
                    // "a;c", sent as the PREINSTALLED list.
                    if (Utils.arrayIndexOf(appsIds, remoteAppPkg) == -1) {
                        if (remoteDeleteAppsString.length() > 0) {
                            remoteDeleteAppsString.append(';');
                        }
                        remoteDeleteAppsString.append(remoteAppPkg);
                    } // else it's in the list so no deleting
                }
                if (remoteDeleteAppsString.length() > 0) {
                    sendAppsPolicy(mAnnDatabase.getDbUser(), singleCommandObject, remoteDeleteAppsString.toString(),
                            "PREINSTALLED");
                    singleCommandObject.put(EmmCommandService.COMMAND_APP_AWAITING_POLICY_CHANGE, true);
                } else {
                    // Reached only when every installed package is in the managed list. The
                    // server's list is then filtered to the packages installed on the device and
                    // sent as BLOCKED.
                    String managedAppsAllowed = restrictionsBundle.getString("emm_mode_managed_apps_allowed");
                    String [] appsAllw = managedAppsAllowed != null ? 
                            managedAppsAllowed.split(";") : new String [] {};
                
                    for (int i = 0; i < appsList.length(); i ++) {
                        String serverAppPackageId = appsList.getString(i);
                        boolean remoteAppAvailable = true;
                        try {
                            // getPackageInfo throws for a package that is not installed, so only
                            // installed server packages are collected.
                            pm.getPackageInfo(serverAppPackageId, 0);
                        } catch (PackageManager.NameNotFoundException e) {
                            remoteAppAvailable = false;
                            e.printStackTrace();
                        }
                        if (!remoteAppAvailable) {
                            continue;
                        }

                        if (remoteDeleteAppsString.length() > 0) {
                            remoteDeleteAppsString.append(';');
                        }
                        remoteDeleteAppsString.append(serverAppPackageId);
                    }
                    // Nothing is sent when none of the server's packages is installed.
                    if (remoteDeleteAppsString.length() != 0) {
                        sendAppsPolicy(mAnnDatabase.getDbUser(), singleCommandObject, remoteDeleteAppsString.toString(), "BLOCKED");
                    }
                }
            } else if (COMMAND_APP_INSTALL_TYPE_ADD.equals(command)) {
            }
        }
    }
    
    /**
     * Reads the enterprise id, policy name and device name from the managed configuration; all
     * three are null when there is no RestrictionsManager. A missing value is only logged, and the
     * call goes on with it.
     */
    private void sendAppsPolicy(AnnDatabase.AnnDbUser dbUser, JSONObject singleCommandObject,
            String appPackages, String appListType) {
        dbUser.startDbOperations();
        String enterpriseId;
        String policyName;
        String deviceName;
        RestrictionsManager rmgr = (RestrictionsManager) mContext.getSystemService(
               Context.RESTRICTIONS_SERVICE);
        if (rmgr != null) {
            Bundle b = rmgr.getApplicationRestrictions();
            enterpriseId = b.getString("emm_mode_entrpr_id");
            policyName = b.getString("emm_mode_policy_name");
            deviceName = b.getString("emm_mode_device_name");
        } else {
            deviceName = policyName = enterpriseId = null;
        }
        
        if (enterpriseId == null || policyName == null || deviceName == null) {
            Log.d("", "enterpriseId missing");
        }
        sendAppsPolicy0(mContext, singleCommandObject, dbUser, policyName, deviceName, appPackages,
                appListType, enterpriseId);
    }
    
    private void sendAppsPolicy0(final Context c, final JSONObject singleCommandObject, AnnDatabase.AnnDbUser dbUser, String policyName,
            String deviceName, String appPackages, String appListType, String enterpriseId) {
        throw new IllegalStateException();
	}
    
    /**
     * Sends the apps policy as GCM messages in the background.
     */
    private void executeEmmAppsPolicyRequest(final Context c, final JSONObject singleCommandObject, final 
            String toGcmToken, final Map<String, Object> additionalPushData, final String appPackageNamesList, final 
            PrefUtils localPrefUtils) {
        
    	// The sends in executeEmmAppsPolicyRequest0 run on an AsyncTask, so they do not block the
    	// caller.
    	new AsyncTask() {
    		@Override
    		protected Object doInBackground(Object... arg0) {
               executeEmmAppsPolicyRequest0(c, singleCommandObject, toGcmToken, additionalPushData, appPackageNamesList, localPrefUtils);
    			return null;
    		}
    	}.execute();
    
    }
    
    /**
     * Sends the package list to the given token in one or more messages, then reschedules the
     * command.
     */
    private void executeEmmAppsPolicyRequest0(Context context, JSONObject singleCommandObject, String toGcmToken,
            final Map<String,Object> additionalPushData, String appPackageNamesList, final PrefUtils localPrefUtils) {
            GcmServerSideSender gcmSender = new GcmServerSideSender(context);
            // Every chunk of one send carries the same correlation id, the current time in
            // milliseconds.
            String correlationId = Long.toString(System.currentTimeMillis());
            
            String right = appPackageNamesList;
            StringBuffer leftovers = new StringBuffer();
            additionalPushData.put(context.getString(R.string.push_data_emm_policy_apps), appPackageNamesList);

            // the package list is sent in chunks of roughly 1000 characters, split at ';'
            do {
                try {
                    // A list over 1000 characters is cut at the first ';' at or after index 1000,
                    // and the part after it waits in leftovers for the next message. Example: a
                    // 2500-character list with that ';' at index 1003 sends characters 0 to 1002
                    // first and keeps the 1496 characters after the separator. A long list with no
                    // ';' past index 1000 is sent whole.
                    if (right.length() > 1000) {
                        int divIndex = right.indexOf(";", 1000);
                        if (divIndex != -1) {
                            leftovers.append(right.substring(divIndex+1));
                            right = right.substring(0, divIndex);
                        }
                    }
                    additionalPushData.put(context.getString(R.string.push_data_emm_policy_apps), right);
                    
                    String response = gcmSender.sendHttpJsonDownstreamMessage(toGcmToken,
                            Utils.createMessage(context, correlationId, context.getString(R.string.push_type_emm), 
                            localPrefUtils.getUserId(), localPrefUtils.getGcmToken(), additionalPushData, false,
                            new Utils.GCMSessionContainer()));
                    System.out.println(response);
                    // The leftovers become the next chunk and the buffer is cleared, so the loop
                    // ends after a chunk that left nothing over.
                    right = leftovers.toString();
                    leftovers.setLength(0);
                } catch (Exception e) {
                    // Any failure ends the send without rescheduling; the command keeps the next
                    // execution time stored before processing.
                    e.printStackTrace(); // will be processed at the next command execution
                    return;
                }
            } while (right.length() > 0);
            try {
                int executedCount;
                if (singleCommandObject.has(COMMAND_EXECUTED_COUNT_KEY)) {
                    executedCount = singleCommandObject.getInt(COMMAND_EXECUTED_COUNT_KEY);
                } else {
                    executedCount = 0;
                }
                // This is the count processCommand already raised on the same object, so, for
                // example, a count of 101 deletes the command here.
                if (executedCount > MAX_COMMAND_INVOCATIONS) {
                    // will no longer invoke this command, it was executed too many times
                    deleteCommand(EmmCommandService.COMMAND_TYPE_APPS, singleCommandObject.getLong(
                            EmmCommandService.CREATED_TIMESTAMP_KEY));
                } else {
                    // The delay is the smaller of ((count + 30000) XOR count) milliseconds and 12
                    // hours. For example, a count of 3 gives (30003 XOR 3) = 30000 milliseconds.
                    singleCommandObject.put(EmmCommandService.COMMAND_NEXT_EXEC,
                    		System.currentTimeMillis()+Math.min(((executedCount + 30000) ^ executedCount), TimeUnit.HOURS.toMillis(12)));
                    addOrUpdateCommand(EmmCommandService.COMMAND_TYPE_APPS, singleCommandObject);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
    }
    
    /**
     * A command with a creation timestamp replaces the stored string that has the same timestamp;
     * an update matching no stored entry leaves the set unchanged. A command without one is added,
     * after the current time is written into the passed object as its creation and next-execution
     * time, with a count of 0.
     */
    public void addOrUpdateCommand(String cmdType, JSONObject cmdObject) throws JSONException {
        synchronized (mAddRemoveCommandSync) {
            // A new set is built instead of editing this one, because a set returned by
            // getStringSet must not be modified.
            Set<String> cmdSet = mCommandsPref.getStringSet(cmdType, new HashSet<String>());
            long cmdTs = System.currentTimeMillis();
            boolean needToBeUpdate = false;
            
            if (cmdObject.has(EmmCommandService.CREATED_TIMESTAMP_KEY)) {
                cmdTs = cmdObject.getLong(EmmCommandService.CREATED_TIMESTAMP_KEY);
                needToBeUpdate = true;
            } else {
                cmdObject.put(EmmCommandService.CREATED_TIMESTAMP_KEY, cmdTs);
                cmdObject.put(EmmCommandService.COMMAND_NEXT_EXEC, System.currentTimeMillis());
                cmdObject.put(EmmCommandService.COMMAND_EXECUTED_COUNT_KEY, 0);
            }
    
            SharedPreferences.Editor editor;
            Set<String> cmdSetToSet;
            if (needToBeUpdate) {
                cmdSetToSet = new HashSet<String>(cmdSet.size());
                for (String cmdString : cmdSet) {
                    JSONObject cmdObj = new JSONObject(cmdString);
                    if (cmdObj.getLong(CREATED_TIMESTAMP_KEY) == cmdTs) {
                        cmdSetToSet.add(cmdObject.toString());
                    } else {
                        cmdSetToSet.add(cmdString);
                    }
                }
                editor = mCommandsPref.edit();
                editor.putStringSet(cmdType, cmdSetToSet);
                // apply updates the in-memory preferences at once and writes to disk later, so a
                // following getStringSet already sees the new set.
                editor.apply();
                return;
            } else {
                // At most three commands are kept per type. When three are stored, the one with
                // the smallest creation timestamp is removed before the new one is added. Example:
                // stored timestamps 100, 200 and 300 plus a new command leave 200, 300 and the new
                // one.
                int maxCmdsSizeInSet = 3; 
                if (cmdSet.size() < maxCmdsSizeInSet) {
                    cmdSetToSet = new HashSet<String>(cmdSet.size() + 1);
                    cmdSetToSet.addAll(cmdSet);
                } else {
                    long oldestCmdTs = Long.MAX_VALUE;
                    String oldestCommand = null;
                    cmdSetToSet = new HashSet<String>(cmdSet.size());
                    for (String cmdString : cmdSet) {
                        JSONObject cmdObj = new JSONObject(cmdString);
                        long createdTs = cmdObj.getLong(EmmCommandService.CREATED_TIMESTAMP_KEY);
                        if (createdTs < oldestCmdTs) {
                            oldestCommand = cmdString;
                            oldestCmdTs = createdTs;
                        }
                        cmdSetToSet.add(cmdString);
                    }
                    if (oldestCommand != null) {
                        cmdSetToSet.remove(oldestCommand);
                    }
                }
                
                cmdSetToSet.add(cmdObject.toString());
            }
            
            editor = mCommandsPref.edit();
            editor.putStringSet(cmdType, cmdSetToSet);
            editor.apply();
        }
    }
    
    /**
     * Rewrites the type's set without every entry whose creation timestamp equals the given one; a
     * set must already be stored under that type.
     */
    void deleteCommand(String cmdType, long createdTimeStamp) throws JSONException {
        synchronized (mAddRemoveCommandSync) {
            Set<String> cmdSet = mCommandsPref.getStringSet(cmdType, null);
            Set<String> cmdSetToSet = new HashSet<String>(cmdSet.size());
            for (String cmdString : cmdSet) {
                JSONObject cmdObj = new JSONObject(cmdString);
                if (cmdObj.getLong(CREATED_TIMESTAMP_KEY) == createdTimeStamp) {
                    continue;
                } else {
                    cmdSetToSet.add(cmdString);
                }
            }
            
            SharedPreferences.Editor editor = mCommandsPref.edit();
            editor.putStringSet(cmdType, cmdSetToSet);
            editor.apply();
        }
    }
}
