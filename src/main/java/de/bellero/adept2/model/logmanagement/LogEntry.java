/*
 * Declares read and write access to a log entry's values by column name, with one typed getter and
 * setter pair per data type plus untyped get, null handling and nested entry sets for COMPLEX
 * columns. The typed pairs must agree with the column's DataType as given by getSchema.
 */
package de.bellero.adept2.model.logmanagement;

import java.io.Serializable;
import java.sql.Timestamp;
import java.util.UUID;

/**
 * One row of a log: a value per {@link Column} of its {@link Schema}. A column that was never set,
 * or was set to null, is null. The typed getters and setters address a column by its name and
 * must match the column's {@link DataType}; an unknown column or a wrong type is rejected with an
 * {@link IllegalArgumentException}, and a typed getter of a primitive on a null column with an
 * {@link IllegalStateException}. COMPLEX columns hold a nested {@link LogEntrySet}.
 */
public interface LogEntry extends Serializable {

    /**
     * @return the schema the values of this entry follow
     */
    Schema getSchema();

    /**
     * @return true if the column holds no value
     */
    boolean isNull(String columnName);

    /**
     * Removes the value of the column.
     */
    void setNull(String columnName);

    /**
     * @return the value of the column as its wrapper object ({@link Long}, {@link String}, ...) or
     *         null
     */
    Serializable get(String columnName);

    /**
     * Being primitive, this getter and the other primitive ones cannot return a missing value and
     * throw IllegalStateException for a null column; check isNull first.
     */
    boolean getBoolean(String columnName);

    void setBoolean(String columnName, boolean value);

    byte getByte(String columnName);

    void setByte(String columnName, byte value);

    short getShort(String columnName);

    void setShort(String columnName, short value);

    int getInteger(String columnName);

    void setInteger(String columnName, int value);

    /**
     * Also the type of ID_COLUMN and REF_COLUMN, so entry IDs and references are read and written
     * with this pair.
     */
    long getLong(String columnName);

    void setLong(String columnName, long value);

    float getFloat(String columnName);

    void setFloat(String columnName, float value);

    double getDouble(String columnName);

    void setDouble(String columnName, double value);

    String getString(String columnName);

    /**
     * Unlike the primitive setters, this one and the UUID and Timestamp setters take an object
     * that may itself be null.
     */
    void setString(String columnName, String value);

    UUID getUUID(String columnName);

    void setUUID(String columnName, UUID value);

    Timestamp getTimestamp(String columnName);

    void setTimestamp(String columnName, Timestamp value);

    /**
     * @return the nested entries of a COMPLEX column or null
     */
    LogEntrySet getEntrySet(String columnName);

    /**
     * Sets the nested entries of a COMPLEX column. Their schema must be the column's sub schema.
     */
    void setEntrySet(String columnName, LogEntrySet entrySet);
}
