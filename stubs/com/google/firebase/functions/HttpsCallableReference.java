/*
 * Stands in for Firebase Cloud Functions' HttpsCallableReference: the callables getPolicy and setPolicy, done on the
 * store that LocalStore keeps (system property apctools.store.file). The data names the user by its "authorization"
 * token (the uid, see FirebaseAuth's stand-in) and the policy by "policyId"; setPolicy keeps data's "policy" text
 * under "policies/<uid>/<policyId>" and both answer that text.
 */
package com.google.firebase.functions;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.database.LocalStore;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.Map;

public class HttpsCallableReference {

    private final String name;

    HttpsCallableReference(String name) {
        this.name = name;
    }

    public Task<HttpsCallableResult> call(Object data) {
        try {
            Map<?, ?> arguments = (Map<?, ?>) data;
            String uid = String.valueOf(arguments.get("authorization"));
            String policyId = String.valueOf(arguments.get("policyId"));
            String policy = LocalStore.apply(root -> {
                if (!LocalStore.child(root, "auth").has(uid)) {
                    throw new IllegalStateException("UNAUTHENTICATED: no user for this token");
                }
                JsonObject policies = LocalStore.child(LocalStore.child(root, "policies"), uid);
                if (name.equals("setPolicy")) {
                    policies.addProperty(policyId, String.valueOf(arguments.get("policy")));
                } else if (!name.equals("getPolicy")) {
                    throw new IllegalArgumentException("NOT_FOUND: no function " + name);
                }
                JsonElement stored = policies.get(policyId);
                if (stored == null) {
                    throw new IllegalArgumentException("NOT_FOUND: no policy " + policyId);
                }
                return stored.getAsString();
            });
            return Tasks.forResult(new HttpsCallableResult(policy));
        } catch (Exception e) {
            return Tasks.forException(e);
        }
    }
}
