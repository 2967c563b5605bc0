// Stands in for Google Fit's DataType (com.google.android.gms:play-services-fitness, not served): the
// kinds of fitness data a history read asks for, each with the field it carries.
package com.google.android.gms.fitness.data;

public final class DataType {
    public static final DataType TYPE_STEP_COUNT_DELTA = new DataType(Field.FIELD_STEPS);
    public static final DataType TYPE_CALORIES_EXPENDED = new DataType(Field.FIELD_CALORIES);
    public static final DataType TYPE_DISTANCE_DELTA = new DataType(Field.FIELD_DISTANCE);
    public static final DataType TYPE_MOVE_MINUTES = new DataType(Field.FIELD_DURATION);

    private final Field mField;

    private DataType(Field field) {
        mField = field;
    }

    public Field getField() {
        return mField;
    }
}
