// Stands in for Google Fit's Value (com.google.android.gms:play-services-fitness, not served): a field's
// number in a data point.
package com.google.android.gms.fitness.data;

public final class Value {
    private final Number mNumber;

    public Value(Number number) {
        mNumber = number;
    }

    public int asInt() {
        return mNumber.intValue();
    }

    public float asFloat() {
        return mNumber.floatValue();
    }
}
