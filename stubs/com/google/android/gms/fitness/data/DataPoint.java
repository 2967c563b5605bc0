// Stands in for Google Fit's DataPoint (com.google.android.gms:play-services-fitness, not served): one
// reading, with its value per field.
package com.google.android.gms.fitness.data;

import java.util.Map;

public final class DataPoint {
    private final Map<Field, Value> mValues;

    public DataPoint(Map<Field, Value> values) {
        mValues = values;
    }

    public Value getValue(Field field) {
        return mValues.get(field);
    }
}
