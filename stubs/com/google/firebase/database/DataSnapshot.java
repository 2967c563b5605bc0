/*
 * Stands in for Firebase Realtime Database's DataSnapshot (replacement): one node of the JSON tree kept by
 * LocalStore, read at one moment.
 */
package com.google.firebase.database;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

public class DataSnapshot {

    private final String key;
    private final JsonElement value;

    DataSnapshot(String key, JsonElement value) {
        this.key = key;
        this.value = value;
    }

    public String getKey() {
        return key;
    }

    public boolean exists() {
        return value != null;
    }

    /** As Firebase gives it: String, Long, Double, Boolean, Map&lt;String, Object&gt; or null. */
    public Object getValue() {
        return toJava(value);
    }

    public DataSnapshot child(String path) {
        DataSnapshot snapshot = this;
        for (String name : path.split("/")) {
            JsonElement node = snapshot.value instanceof JsonObject ? ((JsonObject) snapshot.value).get(name) : null;
            snapshot = new DataSnapshot(name, node);
        }
        return snapshot;
    }

    public long getChildrenCount() {
        return value instanceof JsonObject ? ((JsonObject) value).size() : 0;
    }

    /** The children in key order. */
    public Iterable<DataSnapshot> getChildren() {
        List<DataSnapshot> children = new ArrayList<>();
        if (value instanceof JsonObject) {
            for (String name : new TreeSet<>(((JsonObject) value).keySet())) {
                children.add(new DataSnapshot(name, ((JsonObject) value).get(name)));
            }
        }
        return children;
    }

    private static Object toJava(JsonElement node) {
        if (node instanceof JsonObject) {
            Map<String, Object> map = new HashMap<>();
            for (Map.Entry<String, JsonElement> entry : ((JsonObject) node).entrySet()) {
                map.put(entry.getKey(), toJava(entry.getValue()));
            }
            return map;
        }
        if (!(node instanceof JsonPrimitive)) {
            return null;
        }
        JsonPrimitive primitive = (JsonPrimitive) node;
        if (primitive.isString()) {
            return primitive.getAsString();
        }
        if (primitive.isBoolean()) {
            return primitive.getAsBoolean();
        }
        BigDecimal number = primitive.getAsBigDecimal();
        try {
            return number.longValueExact();
        } catch (ArithmeticException notWhole) {
            return number.doubleValue();
        }
    }
}
