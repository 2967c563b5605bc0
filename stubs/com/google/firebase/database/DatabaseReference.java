/*
 * Stands in for Firebase Realtime Database's DatabaseReference (replacement): a path in the JSON tree that
 * LocalStore keeps. Writes take String, Boolean, numbers, maps of these, or null (which removes the node); as in
 * Firebase, nodes left empty disappear.
 */
package com.google.firebase.database;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class DatabaseReference {

    private final FirebaseDatabase database;
    private final List<String> path;

    DatabaseReference(FirebaseDatabase database, List<String> path) {
        this.database = database;
        this.path = path;
    }

    /** pathString may hold several names joined by "/". */
    public DatabaseReference child(String pathString) {
        List<String> childPath = new ArrayList<>(path);
        for (String name : pathString.split("/")) {
            if (!name.isEmpty()) {
                childPath.add(name);
            }
        }
        return new DatabaseReference(database, childPath);
    }

    public Task<Void> setValue(Object value) {
        JsonElement json = toJson(value);
        TaskCompletionSource<Void> result = new TaskCompletionSource<>();
        database.run(() -> {
            try {
                LocalStore.apply(root -> put(root, 0, json));
                result.setResult(null);
            } catch (Exception e) {
                result.setException(e);
            }
        });
        return result.getTask();
    }

    public Task<Void> removeValue() {
        return setValue(null);
    }

    public void addListenerForSingleValueEvent(ValueEventListener listener) {
        database.run(() -> {
            try {
                JsonElement node = LocalStore.apply(root -> {
                    JsonElement found = root;
                    for (String name : path) {
                        found = found instanceof JsonObject ? ((JsonObject) found).get(name) : null;
                    }
                    return found == null ? null : found.deepCopy();
                });
                DataSnapshot snapshot = new DataSnapshot(path.isEmpty() ? null : path.get(path.size() - 1), node);
                FirebaseDatabase.onMainThread(() -> listener.onDataChange(snapshot));
            } catch (Exception e) {
                FirebaseDatabase.onMainThread(() -> listener.onCancelled(new DatabaseError(e)));
            }
        });
    }

    /** Sets path[depth..] under node to value (null removes), dropping the objects that this leaves empty. */
    private Void put(JsonObject node, int depth, JsonElement value) {
        String name = path.get(depth);
        if (depth == path.size() - 1) {
            if (value == null) {
                node.remove(name);
            } else {
                node.add(name, value);
            }
            return null;
        }
        if (!(node.get(name) instanceof JsonObject)) {
            if (value == null) {
                return null;
            }
            node.add(name, new JsonObject());
        }
        JsonObject next = node.getAsJsonObject(name);
        put(next, depth + 1, value);
        if (next.size() == 0) {
            node.remove(name);
        }
        return null;
    }

    private static JsonElement toJson(Object value) {
        if (value == null) {
            return null;
        }
        if (value instanceof String) {
            return new JsonPrimitive((String) value);
        }
        if (value instanceof Boolean) {
            return new JsonPrimitive((Boolean) value);
        }
        if (value instanceof Number) {
            return new JsonPrimitive((Number) value);
        }
        if (value instanceof Map) {
            JsonObject object = new JsonObject();
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                JsonElement child = toJson(entry.getValue());
                if (child != null) {
                    object.add(String.valueOf(entry.getKey()), child);
                }
            }
            return object.size() == 0 ? null : object;
        }
        throw new IllegalArgumentException("The database cannot store a " + value.getClass().getName());
    }
}
