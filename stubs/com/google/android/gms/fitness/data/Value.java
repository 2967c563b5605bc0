// Stands in for Google Fit's Value (com.google.android.gms:play-services-fitness, not served): a field's
// number in a data point (see DataPoint: there is none here).
package com.google.android.gms.fitness.data;

public abstract class Value {

    public abstract int asInt();

    public abstract float asFloat();
}
