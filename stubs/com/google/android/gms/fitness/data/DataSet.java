// Stands in for Google Fit's DataSet (com.google.android.gms:play-services-fitness, not served): the
// data points a history read found.
package com.google.android.gms.fitness.data;

import java.util.Collections;
import java.util.List;

public final class DataSet {
    private final List<DataPoint> mDataPoints;

    public DataSet(List<DataPoint> dataPoints) {
        mDataPoints = Collections.unmodifiableList(dataPoints);
    }

    public List<DataPoint> getDataPoints() {
        return mDataPoints;
    }
}
