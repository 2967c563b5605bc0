// Stands in for Google Fit's DataType (com.google.android.gms:play-services-fitness, not served): the
// kinds of fitness data a history read asks for.
package com.google.android.gms.fitness.data;

public final class DataType {
    public static final DataType TYPE_STEP_COUNT_DELTA = new DataType();
    public static final DataType TYPE_CALORIES_EXPENDED = new DataType();
    public static final DataType TYPE_DISTANCE_DELTA = new DataType();
    public static final DataType TYPE_MOVE_MINUTES = new DataType();

    private DataType() {
    }
}
