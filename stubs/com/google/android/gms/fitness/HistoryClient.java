// Stands in for Google Fit's HistoryClient (com.google.android.gms:play-services-fitness, not served).
// Google Fit's store is not on this device, so a read answers with the data the device holds for the
// day: none.
package com.google.android.gms.fitness;

import com.google.android.gms.fitness.data.DataPoint;
import com.google.android.gms.fitness.data.DataSet;
import com.google.android.gms.fitness.data.DataType;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;

public class HistoryClient {

    HistoryClient() {
    }

    public Task<DataSet> readDailyTotal(DataType dataType) {
        return Tasks.forResult(new DataSet(new ArrayList<DataPoint>()));
    }
}
