// Stands in for Google Fit's DataPoint (com.google.android.gms:play-services-fitness, not served): one
// reading, with its value per field. The device holds no readings here, so there is none.
package com.google.android.gms.fitness.data;

public abstract class DataPoint {

    public abstract Value getValue(Field field);
}
