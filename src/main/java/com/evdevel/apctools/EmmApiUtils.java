/*
 * Talks to an Android Management backend through Firebase callable functions. runFirebaseFunction
 * gets a Firebase ID token with a forced refresh, puts it and the device language into a request
 * map, and hands the map to a FirebaseRunnable. requestEmmAppPolicy and saveEmmAppPolicy add the
 * stored policy id and call 'getPolicy' or 'setPolicy', reporting through a GenericCallback.
 * addAppToPolicy edits a Policy locally before it is saved. JSON parsing uses one lazily created
 * Gson-backed factory.
 */
package com.evdevel.apctools;

import android.content.Context;

import androidx.annotation.NonNull;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.api.client.json.JsonFactory;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.services.androidmanagement.v1.model.ApplicationPolicy;
import com.google.api.services.androidmanagement.v1.model.Policy;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.GetTokenResult;
import com.google.firebase.functions.FirebaseFunctions;
import com.google.firebase.functions.HttpsCallableResult;
import com.evdevel.apctools.locker.util.PrefUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * A utility class for interacting with the EMM.
 */
public class EmmApiUtils {
    /**
     * Created on first use by getJsonFactory and reused afterwards.
     */
    private static JsonFactory jsonFactory;

    /**
     * Gets the default JSON factory for parsing EMM API objects.
     *
     * @return The default JSON factory to use.
     */
    public static JsonFactory getJsonFactory() {
        if (jsonFactory != null) {
            return jsonFactory;
        }
        jsonFactory = GsonFactory.getDefaultInstance();
        return jsonFactory;
    }

    /**
     * Receives either the prepared function client and request map, or the exception raised while
     * fetching the token.
     */
    public interface FirebaseRunnable {
        void onFailure(Exception e);

        void run(FirebaseFunctions function, Map<String, Object> data);
    }

    /**
     * The forced refresh means each call may go to the network before the function runs. The map
     * is new for each call, so implementations can add their own keys, such as policyId, before
     * calling a function.
     */
    public static void runFirebaseFunction(Context context, final FirebaseRunnable firebaseRunnable) {
        final FirebaseFunctions firebaseFunctions = FirebaseFunctions.getInstance(Utils.getFirebaseForFunctions(context));
        FirebaseAuth firebaseAuth = FirebaseAuth.getInstance(Utils.getFirebaseApp(context));
        firebaseAuth.getAccessToken(true).addOnCompleteListener(new OnCompleteListener<GetTokenResult>() {
            @Override
            public void onComplete(@NonNull Task<GetTokenResult> task) {
                if (task.getException() != null) {
                    firebaseRunnable.onFailure(task.getException());
                    return;
                }
                String tokenId = task.getResult().getToken();
                Map<String, Object> data = new HashMap<>();
                // Pass the client language to the backend
                data.put("language", Locale.getDefault().getLanguage());
                data.put("authorization", tokenId);
                firebaseRunnable.run(firebaseFunctions, data);
            }
        });

    }

    /**
     * Retrieves the EMM {@link com.google.api.services.androidmanagement.v1.model.Policy} for the
     * app and passes it to the callback.
     *
     * @param context The current Android context.
     */
    public static void requestEmmAppPolicy(Context context, PrefUtils prefUtils, final GenericCallback<Policy> callback) {
        // Read once, before the token request, and captured for the callback.
        final String policyId = prefUtils.getString(R.string.pref_key_emm_policy_name);
        runFirebaseFunction(context, new FirebaseRunnable() {
            @Override
            public void run(FirebaseFunctions firebaseFunctions, Map<String, Object> data) {
                data.put("policyId", policyId);
                firebaseFunctions
                        .getHttpsCallable("getPolicy")
                        .call(data)
                        .addOnSuccessListener(new OnSuccessListener<HttpsCallableResult>() {
                            @Override
                            public void onSuccess(HttpsCallableResult result) {
                                // The result data is turned into text with toString and parsed as
                                // a Policy; a parse failure goes to callback.error instead of
                                // callback.
                                String resultValue = result.getData().toString();
                                // The raw response is printed only in debug builds.
                                if (com.evdevel.apctools.Utils.isDebugBuild()) {
                                    System.err.println("onSuccess " + resultValue);
                                }
                                try {
                                    Policy policy = getJsonFactory().fromString(resultValue, Policy.class);
                                    callback.callback(policy);
                                } catch (Exception ex) {
                                    callback.error(ex);
                                    ex.printStackTrace();
                                }
                            }
                        }).addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception e) {
                        callback.error(e);
                    }
                });
            }

            @Override
            public void onFailure(Exception e) {
                callback.error(e);
            }
        });
    }

    /**
     * Sends the policy text with the stored policy id to 'setPolicy'. Any non-null result is
     * reported as 'Success' without being inspected, and a null result becomes an error.
     */
    public static void saveEmmAppPolicy(Context context, PrefUtils prefUtils, final Policy policy, final GenericCallback<String> callback) {
        final String policyId = prefUtils.getString(R.string.pref_key_emm_policy_name);
        runFirebaseFunction(context, new FirebaseRunnable() {
            @Override
            public void run(FirebaseFunctions firebaseFunctions, Map<String, Object> data) {
                data.put("policyId", policyId);
                data.put("policy", policy.toString());
                firebaseFunctions
                        .getHttpsCallable("setPolicy")
                        .call(data)
                        .addOnSuccessListener(new OnSuccessListener<HttpsCallableResult>() {
                            @Override
                            public void onSuccess(HttpsCallableResult result) {
                                Object resultValueData = result.getData();
                                if (resultValueData != null) {
                                    String resultValue = resultValueData.toString();
                                    if (com.evdevel.apctools.Utils.isDebugBuild()) {
                                        System.err.println("onSuccess " + resultValue);
                                    }
                                    callback.callback("Success");
                                } else {
                                    callback.error(new RuntimeException("Server returned no results"));
                                }
                            }
                        }).addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception e) {
                        callback.error(e);
                    }
                });
            }

            @Override
            public void onFailure(Exception e) {
                callback.error(e);
            }
        });

    }

    /**
     * Adds the given app to the given EMM policy.
     *
     * @param policy                The policy to update.
     * @param pkgName               The package name of the app that should be added to the policy.
     * @param installType           The install type of the app.
     * @param permissionGrantPolicy The default permission policy, or null to leave it unset.
     * @return The application policy that was added.
     */
    public static ApplicationPolicy addAppToPolicy(Policy policy, String pkgName,
                                                   String installType, String permissionGrantPolicy) {
        // Mutates the policy in place. It creates the applications list if missing and never checks
        // for duplicates, so an existing package is appended again.
        List<ApplicationPolicy> policyApps = policy.getApplications();
        if (policyApps == null) {
            policyApps = new ArrayList<>();
            policy.setApplications(policyApps);
        }
        // The new entry carries only the package, the install type and the optional permission
        // policy; other ApplicationPolicy fields stay unset.
        ApplicationPolicy newApp = new ApplicationPolicy();
        newApp.setPackageName(pkgName);
        newApp.setInstallType(installType);
        // Update the permission grant policy only if it's provided
        if (permissionGrantPolicy != null) {
            newApp.setDefaultPermissionPolicy(permissionGrantPolicy);
        }
        policyApps.add(newApp);
        return newApp;
    }


}
