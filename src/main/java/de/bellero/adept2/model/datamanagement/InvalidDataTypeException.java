/*
 * Records that a named parameter or an instance's data element was accessed as the wrong data
 * type, and composes a readable message from the types involved. Every public constructor except
 * the copy constructor funnels into the one protected constructor that sets all five final fields.
 * Which kind of target is concerned shows in the fields: a parameter has a null instanceID and a
 * dataElementID of -1, while a data element has a null parameterName. The getters return the
 * stored fields unchanged.
 */
package de.bellero.adept2.model.datamanagement;

import de.bellero.adept2.model.globals.ProcessConstants.AdeptDataType;

import java.util.UUID;

/**
 * Thrown if a parameter or data element is accessed with a data type that differs from its actual
 * data type.
 */
public class InvalidDataTypeException extends Exception {

    private static final long serialVersionUID = 1L;

    /** The name of the parameter, null if a data element is concerned. */
    protected final String parameterName;

    /** The instance of the data element, null if a parameter is concerned. */
    protected final UUID instanceID;

    /** The ID of the data element, -1 if a parameter is concerned. */
    protected final int dataElementID;

    /** The expected data type, may be null if unknown. */
    protected final AdeptDataType expectedDataType;

    /** The actual data type, may be null if unknown. */
    protected final AdeptDataType actualDataType;

    /**
     * @param parameterName The name of the parameter.
     * @param expectedDataType The data type used for the access.
     * @param actualDataType The actual data type of the parameter.
     */
    public InvalidDataTypeException(String parameterName, AdeptDataType expectedDataType, AdeptDataType actualDataType) {
        // The positional specifiers place the actual type (%3) before the expected type (%2) in
        // the text, although the arguments are passed expected first. For a parameter "x", the
        // message reads "The parameter 'x' has the data type <actual>, but has been accessed as
        // <expected>." instanceID is null and dataElementID is -1 because the target is a
        // parameter.
        this(String.format("The parameter '%1$s' has the data type %3$s, but has been accessed as %2$s.", parameterName,
                expectedDataType, actualDataType), parameterName, null, -1, expectedDataType, actualDataType);
    }

    /**
     * @param message The message.
     * @param parameterName The name of the parameter.
     * @param actualDataType The actual data type of the parameter.
     */
    public InvalidDataTypeException(String message, String parameterName, AdeptDataType actualDataType) {
        // No expected type is recorded here, so getExpectedDataType returns null;
        // InvalidUDTException relies on this constructor.
        this(message, parameterName, null, -1, null, actualDataType);
    }

    /**
     * @param instanceID The instance of the data element.
     * @param dataElementID The ID of the data element.
     * @param expectedDataType The data type used for the access.
     * @param actualDataType The actual data type of the data element.
     */
    public InvalidDataTypeException(UUID instanceID, int dataElementID, AdeptDataType expectedDataType,
            AdeptDataType actualDataType) {
        // The same reordering applies: %1$s is the instance, %2$d the element, %4$s the actual
        // type and %3$s the expected type. parameterName is passed as null because the target is a
        // data element.
        this(String.format("The data element #%2$d of instance %1$s has the data type %4$s, but has been accessed as %3$s.",
                instanceID, dataElementID, expectedDataType, actualDataType), null, instanceID, dataElementID,
                expectedDataType, actualDataType);
    }

    /**
     * Creates a copy of the given exception with this as the cause, for example to forward it to
     * another thread.
     *
     * @param idte The exception to copy.
     */
    public InvalidDataTypeException(InvalidDataTypeException idte) {
        // The message is taken over, so getMessage matches the original, and the original is
        // passed as cause, so its stack trace is kept.
        super(idte.getMessage(), idte);
        this.parameterName = idte.parameterName;
        this.instanceID = idte.instanceID;
        this.dataElementID = idte.dataElementID;
        this.expectedDataType = idte.expectedDataType;
        this.actualDataType = idte.actualDataType;
    }

    /**
     * This is the only constructor that takes every field, letting subclasses set any combination
     * of target and types along with a custom message.
     */
    protected InvalidDataTypeException(String message, String parameterName, UUID instanceID, int dataElementID,
            AdeptDataType expectedDataType, AdeptDataType actualDataType) {
        super(message);
        this.parameterName = parameterName;
        this.instanceID = instanceID;
        this.dataElementID = dataElementID;
        this.expectedDataType = expectedDataType;
        this.actualDataType = actualDataType;
    }

    public String getParameterName() {
        return parameterName;
    }

    public UUID getInstanceID() {
        return instanceID;
    }

    public int getDataElementID() {
        return dataElementID;
    }

    public AdeptDataType getExpectedDataType() {
        return expectedDataType;
    }

    public AdeptDataType getActualDataType() {
        return actualDataType;
    }
}
