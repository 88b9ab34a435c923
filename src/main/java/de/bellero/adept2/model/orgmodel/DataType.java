package de.bellero.adept2.model.orgmodel;

import de.bellero.adept2.model.globals.ProcessConstants;
import de.bellero.adept2.util.ArgChecks;
import de.bellero.adept2.util.NullArgumentException;

import java.util.Date;

/**
 * The attribute data types used in policies.
 */
public enum DataType {

    /**
     * The data type of a <code>null</code> value.
     */
    NULL(false),

    /**
     * The attribute is an Integer. <br/>
     * Internal this is an <code>long</code> value.
     */
    INTEGER(true),

    /**
     * The attribute is an Float. <br/>
     * Internal this is an <code>double</code> value.
     */
    FLOAT(true),

    /**
     * The attribute is an String.
     */
    STRING(false),

    /**
     * The attribute is a Date.
     */
    TIMESTAMP(false);

    /**
     * This is true for every current constant, since all of them use the one-argument constructor.
     */
    private final boolean isEnabled;
    private final boolean isNumber;

    DataType(final boolean isNumber) {
        this.isNumber = isNumber;
        isEnabled = true;
    }

    DataType(final boolean isNumber, final boolean isEnabled) {
        this.isNumber = isNumber;
        this.isEnabled = isEnabled;
    }

    /**
     * @return {@code true} iff the data type is enabled
     */
    public boolean isEnabled() {
        return isEnabled;
    }

    /**
     * @return {@code true} iff the data type represents a number
     */
    public boolean isNumber() {
        return isNumber;
    }

    /**
     * Checks if a value of a certain data type can be assigned to a variable of this data type.
     *
     * @param dataType the second data type
     * @return {@code true} if a value of a certain data type can be assigned to a variable of this data type
     */
    public boolean isAssignableFrom(final DataType dataType) {
        if (dataType == null) {
            throw new NullArgumentException("The parameter 'dataType' must not be null!");
        }

        // NULL can be assigned to every type, including NULL itself.
        if (dataType == DataType.NULL) {
            return true;
        }

        if (this == dataType) {
            return true;
        }

        // The only widening is INTEGER into FLOAT. A FLOAT value cannot be assigned to INTEGER.
        if (this == DataType.FLOAT && dataType == DataType.INTEGER) {
            return true;
        }

        // TIMESTAMP, like every other type, accepts only what is handled above.
        return false;
    }

    /**
     * @return the GUI friendly display name
     */
    public String displayName() {
        return name();
    }


    /**
     * Returns the {@link DataType} of the given object.
     *
     * @param object the object to determine the {@link DataType} for
     * @return the {@link DataType} or {@code null}
     */
    public static DataType getDataTypeForObject(Object object) {
        // Number subclasses not listed below, such as BigDecimal, and every other unsupported
        // class fall through to null. Compare this with DataType.NULL, which is returned for a
        // null object.
        if (object == null) {
            return DataType.NULL;
        }
        else if (object instanceof Number) {
            final Number number = (Number) object;

            // Short and Byte are treated as INTEGER, even though the getters of Entity expect the
            // value to be a Long.
            if ((number instanceof Long) ||
                (number instanceof Integer) ||
                (number instanceof Short) ||
                (number instanceof Byte)) {
                return DataType.INTEGER;
            }
            else if ((number instanceof Double) ||
                (number instanceof Float)) {
                return DataType.FLOAT;
            }
        }
        else if (object instanceof String) {
            return DataType.STRING;
        }
        else if (object instanceof Date) {
            return DataType.TIMESTAMP;
        }
        return null;
    }

    public static DataType fromAdeptDataType(final ProcessConstants.AdeptDataType adeptDataType) {
        ArgChecks.notNull(adeptDataType, "adeptDataType");

        switch (adeptDataType) {
        case DATE:
            return DataType.TIMESTAMP;

        case INTEGER:
            return DataType.INTEGER;

        case FLOAT:
            return DataType.FLOAT;

        case STRING:
            return DataType.STRING;

        default:
            // Constants without a counterpart map to null instead of throwing.
            return null;
        }
    }

    public static ProcessConstants.AdeptDataType toAdeptDataType(final DataType dataType) {
        ArgChecks.notNull(dataType, "dataType");

        switch (dataType) {
        case INTEGER:
            return ProcessConstants.AdeptDataType.INTEGER;

        case FLOAT:
            return ProcessConstants.AdeptDataType.FLOAT;

        case STRING:
            return ProcessConstants.AdeptDataType.STRING;

        case TIMESTAMP:
            return ProcessConstants.AdeptDataType.DATE;

        default:
            // DataType.NULL has no counterpart and maps to null.
            return null;
        }
    }
}
