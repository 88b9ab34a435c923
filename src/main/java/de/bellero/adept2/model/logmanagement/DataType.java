package de.bellero.adept2.model.logmanagement;

import java.sql.Timestamp;
import java.util.Date;

/**
 * The data types a {@link Column} of a log can have. All types except {@link #COMPLEX} hold a single
 * value; a COMPLEX column holds a nested {@link LogEntrySet} whose structure is given by the
 * column's sub schema.
 */
public enum DataType {

    BOOLEAN(Boolean.class), BYTE(Byte.class), SHORT(Short.class), INTEGER(Integer.class), LONG(Long.class), FLOAT(Float.class), DOUBLE(
            Double.class), STRING(String.class), UUID(java.util.UUID.class), TIMESTAMP(Timestamp.class), COMPLEX(LogEntrySet.class);

    private final Class<?> valueClass;

    // ****************************
    // --- Constructors

    private DataType(Class<?> valueClass) {
        this.valueClass = valueClass;
    }

    // ****************************
    // --- Methods

    /**
     * Returns the data type matching the class of the given value, or null for a null value. A
     * {@link Date} that is no {@link Timestamp} is taken as TIMESTAMP as well.
     *
     * @throws IllegalArgumentException if no data type can hold the value
     */
    public static DataType getDataTypeForObject(Object value) {
        if (value == null) {
            return null;
        }

        for (DataType dataType : values()) {
            if (dataType.valueClass.isInstance(value)) {
                return dataType;
            }
        }

        if (value instanceof Date) {
            return TIMESTAMP;
        }

        throw new IllegalArgumentException("no data type for values of " + value.getClass().getName());
    }
}
