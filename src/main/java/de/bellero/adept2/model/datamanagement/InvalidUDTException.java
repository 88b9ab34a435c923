/*
 * Reports that a parameter received a value of a user defined type other than the one it expects,
 * and keeps both type names besides the inherited fields.
 */
package de.bellero.adept2.model.datamanagement;

import de.bellero.adept2.model.globals.ProcessConstants.AdeptDataType;

/**
 * Thrown if a UDT value of another user defined type than the expected one is used for a
 * parameter.
 */
public class InvalidUDTException extends InvalidDataTypeException {

    private static final long serialVersionUID = 1L;

    protected final String expectedUDT;
    protected final String actualUDT;

    public InvalidUDTException(String parameterName, String expectedUDT, String actualUDT) {
        // This goes through the three-argument superclass constructor with USERDEFINED as the
        // actual type. As a result the expected data type is null, instanceID is null and
        // dataElementID is -1.
        super(String.format("The parameter '%1$s' expects a value of the user defined type '%2$s', but got '%3$s'.",
                parameterName, expectedUDT, actualUDT), parameterName, AdeptDataType.USERDEFINED);
        this.expectedUDT = expectedUDT;
        this.actualUDT = actualUDT;
    }

    public String getExpectedUDT() {
        return expectedUDT;
    }

    public String getActualUDT() {
        return actualUDT;
    }
}
