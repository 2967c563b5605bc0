// Stands in for Google Fit's Field (com.google.android.gms:play-services-fitness, not served): the
// named fields of fitness data points.
package com.google.android.gms.fitness.data;

public final class Field {
    public static final Field FIELD_DURATION = new Field("duration");
    public static final Field FIELD_CALORIES = new Field("calories");
    public static final Field FIELD_STEPS = new Field("steps");
    public static final Field FIELD_DISTANCE = new Field("distance");

    private final String mName;

    private Field(String name) {
        mName = name;
    }

    public String getName() {
        return mName;
    }
}
