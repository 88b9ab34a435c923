package de.bellero.adept2.model.datamanagement;

import java.net.URI;
import java.util.Date;

/**
 * The data container of a process instance: it holds the values of the instance's data elements,
 * which can be set directly (without a session), for example when the instance is started.
 */
public interface InstanceDataContainer extends DataContainer {

    /**
     * Sets the value of the parameter to NULL.
     *
     * @param parameterName The name of the parameter.
     * @throws NoSuchParameterException If there is no such parameter.
     */
    void setNull(String parameterName) throws NoSuchParameterException;

    /**
     * Sets the value of the parameter.
     *
     * @param parameterName The name of the parameter.
     * @param value The value.
     * @throws NoSuchParameterException If there is no such parameter.
     * @throws InvalidDataTypeException If the parameter has another data type.
     */
    void setInteger(String parameterName, long value) throws NoSuchParameterException, InvalidDataTypeException;

    /**
     * Sets the value of the parameter.
     *
     * @param parameterName The name of the parameter.
     * @param value The value.
     * @throws NoSuchParameterException If there is no such parameter.
     * @throws InvalidDataTypeException If the parameter has another data type.
     */
    void setFloat(String parameterName, double value) throws NoSuchParameterException, InvalidDataTypeException;

    /**
     * Sets the value of the parameter.
     *
     * @param parameterName The name of the parameter.
     * @param value The value.
     * @throws NoSuchParameterException If there is no such parameter.
     * @throws InvalidDataTypeException If the parameter has another data type.
     */
    void setBoolean(String parameterName, boolean value) throws NoSuchParameterException, InvalidDataTypeException;

    /**
     * Sets the value of the parameter.
     *
     * @param parameterName The name of the parameter.
     * @param value The value.
     * @throws NoSuchParameterException If there is no such parameter.
     * @throws InvalidDataTypeException If the parameter has another data type.
     */
    void setString(String parameterName, String value) throws NoSuchParameterException, InvalidDataTypeException;

    /**
     * Sets the value of the parameter.
     *
     * @param parameterName The name of the parameter.
     * @param value The value.
     * @throws NoSuchParameterException If there is no such parameter.
     * @throws InvalidDataTypeException If the parameter has another data type.
     */
    void setDate(String parameterName, Date value) throws NoSuchParameterException, InvalidDataTypeException;

    /**
     * Sets the value of the parameter.
     *
     * @param parameterName The name of the parameter.
     * @param value The value.
     * @throws NoSuchParameterException If there is no such parameter.
     * @throws InvalidDataTypeException If the parameter has another data type.
     */
    void setURI(String parameterName, URI value) throws NoSuchParameterException, InvalidDataTypeException;

    /**
     * Sets the value of the parameter.
     *
     * @param parameterName The name of the parameter.
     * @param value The value.
     * @throws NoSuchParameterException If there is no such parameter.
     * @throws InvalidDataTypeException If the parameter has another data type.
     */
    void setUDT(String parameterName, UDTValue value) throws NoSuchParameterException, InvalidDataTypeException;
}
