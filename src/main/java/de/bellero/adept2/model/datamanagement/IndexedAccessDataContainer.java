package de.bellero.adept2.model.datamanagement;

import de.bellero.adept2.base.sessionmanagement.SessionToken;

import java.net.URI;
import java.util.Date;

/**
 * Provides indexed access to the list-valued parameters of a wrapped {@link DataContainer}, for
 * example for the branches of a multi-instance activity: each index reads one element of the
 * indexed input parameters and writes one element of the output parameters. The written values are
 * transferred into the wrapped container by {@link #flush(SessionToken)}.
 */
public interface IndexedAccessDataContainer extends InputDataContainer {

    /**
     * @return The data container whose list-valued parameters are accessed.
     */
    DataContainer getWrappedDataContainer();

    /**
     * @param session The session reading the container.
     * @param parameterName The name of the input parameter.
     * @param index The index of the element.
     * @return Whether the element is NULL.
     * @throws NoSuchParameterException If there is no such parameter or index.
     */
    boolean isNull(SessionToken session, String parameterName, int index) throws NoSuchParameterException;

    /**
     * Marks the element of the output parameter as not written.
     *
     * @param session The session writing the container.
     * @param parameterName The name of the output parameter.
     * @param index The index of the element.
     * @throws NoSuchParameterException If there is no such parameter or index.
     */
    void ignoreValue(SessionToken session, String parameterName, int index) throws NoSuchParameterException;

    /**
     * @param parameterName The name of the output parameter.
     * @param index The index of the element.
     * @return Whether the element of the output parameter is ignored.
     * @throws NoSuchParameterException If there is no such parameter or index.
     */
    boolean ignoredValue(String parameterName, int index) throws NoSuchParameterException;

    /**
     * @param session The session reading the container.
     * @param parameterName The name of the input parameter.
     * @param index The index of the element.
     * @return The element of the input parameter.
     * @throws NoSuchParameterException If there is no such parameter or index.
     * @throws InvalidDataTypeException If the parameter has another data type.
     */
    long retrieveInteger(SessionToken session, String parameterName, int index)
            throws NoSuchParameterException, InvalidDataTypeException;

    /**
     * Writes the element of an output parameter.
     *
     * @param session The session writing the container.
     * @param parameterName The name of the output parameter.
     * @param index The index of the element.
     * @param value The value.
     * @throws NoSuchParameterException If there is no such parameter or index.
     * @throws InvalidDataTypeException If the parameter has another data type.
     */
    void storeInteger(SessionToken session, String parameterName, int index, long value)
            throws NoSuchParameterException, InvalidDataTypeException;

    /**
     * @param parameterName The name of the output parameter.
     * @param index The index of the element.
     * @return The element written to the output parameter.
     * @throws NoSuchParameterException If there is no such parameter or index.
     * @throws InvalidDataTypeException If the parameter has another data type.
     */
    long storedInteger(String parameterName, int index) throws NoSuchParameterException, InvalidDataTypeException;

    /**
     * @param session The session reading the container.
     * @param parameterName The name of the input parameter.
     * @param index The index of the element.
     * @return The element of the input parameter.
     * @throws NoSuchParameterException If there is no such parameter or index.
     * @throws InvalidDataTypeException If the parameter has another data type.
     */
    double retrieveFloat(SessionToken session, String parameterName, int index)
            throws NoSuchParameterException, InvalidDataTypeException;

    /**
     * Writes the element of an output parameter.
     *
     * @param session The session writing the container.
     * @param parameterName The name of the output parameter.
     * @param index The index of the element.
     * @param value The value.
     * @throws NoSuchParameterException If there is no such parameter or index.
     * @throws InvalidDataTypeException If the parameter has another data type.
     */
    void storeFloat(SessionToken session, String parameterName, int index, double value)
            throws NoSuchParameterException, InvalidDataTypeException;

    /**
     * @param parameterName The name of the output parameter.
     * @param index The index of the element.
     * @return The element written to the output parameter.
     * @throws NoSuchParameterException If there is no such parameter or index.
     * @throws InvalidDataTypeException If the parameter has another data type.
     */
    double storedFloat(String parameterName, int index) throws NoSuchParameterException, InvalidDataTypeException;

    /**
     * @param session The session reading the container.
     * @param parameterName The name of the input parameter.
     * @param index The index of the element.
     * @return The element of the input parameter.
     * @throws NoSuchParameterException If there is no such parameter or index.
     * @throws InvalidDataTypeException If the parameter has another data type.
     */
    boolean retrieveBoolean(SessionToken session, String parameterName, int index)
            throws NoSuchParameterException, InvalidDataTypeException;

    /**
     * Writes the element of an output parameter.
     *
     * @param session The session writing the container.
     * @param parameterName The name of the output parameter.
     * @param index The index of the element.
     * @param value The value.
     * @throws NoSuchParameterException If there is no such parameter or index.
     * @throws InvalidDataTypeException If the parameter has another data type.
     */
    void storeBoolean(SessionToken session, String parameterName, int index, boolean value)
            throws NoSuchParameterException, InvalidDataTypeException;

    /**
     * @param parameterName The name of the output parameter.
     * @param index The index of the element.
     * @return The element written to the output parameter.
     * @throws NoSuchParameterException If there is no such parameter or index.
     * @throws InvalidDataTypeException If the parameter has another data type.
     */
    boolean storedBoolean(String parameterName, int index) throws NoSuchParameterException, InvalidDataTypeException;

    /**
     * @param session The session reading the container.
     * @param parameterName The name of the input parameter.
     * @param index The index of the element.
     * @return The element of the input parameter.
     * @throws NoSuchParameterException If there is no such parameter or index.
     * @throws InvalidDataTypeException If the parameter has another data type.
     */
    String retrieveString(SessionToken session, String parameterName, int index)
            throws NoSuchParameterException, InvalidDataTypeException;

    /**
     * Writes the element of an output parameter.
     *
     * @param session The session writing the container.
     * @param parameterName The name of the output parameter.
     * @param index The index of the element.
     * @param value The value.
     * @throws NoSuchParameterException If there is no such parameter or index.
     * @throws InvalidDataTypeException If the parameter has another data type.
     */
    void storeString(SessionToken session, String parameterName, int index, String value)
            throws NoSuchParameterException, InvalidDataTypeException;

    /**
     * @param parameterName The name of the output parameter.
     * @param index The index of the element.
     * @return The element written to the output parameter.
     * @throws NoSuchParameterException If there is no such parameter or index.
     * @throws InvalidDataTypeException If the parameter has another data type.
     */
    String storedString(String parameterName, int index) throws NoSuchParameterException, InvalidDataTypeException;

    /**
     * @param session The session reading the container.
     * @param parameterName The name of the input parameter.
     * @param index The index of the element.
     * @return The element of the input parameter.
     * @throws NoSuchParameterException If there is no such parameter or index.
     * @throws InvalidDataTypeException If the parameter has another data type.
     */
    Date retrieveDate(SessionToken session, String parameterName, int index)
            throws NoSuchParameterException, InvalidDataTypeException;

    /**
     * Writes the element of an output parameter.
     *
     * @param session The session writing the container.
     * @param parameterName The name of the output parameter.
     * @param index The index of the element.
     * @param value The value.
     * @throws NoSuchParameterException If there is no such parameter or index.
     * @throws InvalidDataTypeException If the parameter has another data type.
     */
    void storeDate(SessionToken session, String parameterName, int index, Date value)
            throws NoSuchParameterException, InvalidDataTypeException;

    /**
     * @param parameterName The name of the output parameter.
     * @param index The index of the element.
     * @return The element written to the output parameter.
     * @throws NoSuchParameterException If there is no such parameter or index.
     * @throws InvalidDataTypeException If the parameter has another data type.
     */
    Date storedDate(String parameterName, int index) throws NoSuchParameterException, InvalidDataTypeException;

    /**
     * @param session The session reading the container.
     * @param parameterName The name of the input parameter.
     * @param index The index of the element.
     * @return The element of the input parameter.
     * @throws NoSuchParameterException If there is no such parameter or index.
     * @throws InvalidDataTypeException If the parameter has another data type.
     */
    URI retrieveURI(SessionToken session, String parameterName, int index)
            throws NoSuchParameterException, InvalidDataTypeException;

    /**
     * Writes the element of an output parameter.
     *
     * @param session The session writing the container.
     * @param parameterName The name of the output parameter.
     * @param index The index of the element.
     * @param value The value.
     * @throws NoSuchParameterException If there is no such parameter or index.
     * @throws InvalidDataTypeException If the parameter has another data type.
     */
    void storeURI(SessionToken session, String parameterName, int index, URI value)
            throws NoSuchParameterException, InvalidDataTypeException;

    /**
     * @param parameterName The name of the output parameter.
     * @param index The index of the element.
     * @return The element written to the output parameter.
     * @throws NoSuchParameterException If there is no such parameter or index.
     * @throws InvalidDataTypeException If the parameter has another data type.
     */
    URI storedURI(String parameterName, int index) throws NoSuchParameterException, InvalidDataTypeException;

    /**
     * @param session The session reading the container.
     * @param parameterName The name of the input parameter.
     * @param index The index of the element.
     * @return The element of the input parameter.
     * @throws NoSuchParameterException If there is no such parameter or index.
     * @throws InvalidDataTypeException If the parameter has another data type.
     */
    UDTValue retrieveUDT(SessionToken session, String parameterName, int index)
            throws NoSuchParameterException, InvalidDataTypeException;

    /**
     * Writes the element of an output parameter.
     *
     * @param session The session writing the container.
     * @param parameterName The name of the output parameter.
     * @param index The index of the element.
     * @param value The value.
     * @throws NoSuchParameterException If there is no such parameter or index.
     * @throws InvalidDataTypeException If the parameter has another data type.
     */
    void storeUDT(SessionToken session, String parameterName, int index, UDTValue value)
            throws NoSuchParameterException, InvalidDataTypeException;

    /**
     * @param parameterName The name of the output parameter.
     * @param index The index of the element.
     * @return The element written to the output parameter.
     * @throws NoSuchParameterException If there is no such parameter or index.
     * @throws InvalidDataTypeException If the parameter has another data type.
     */
    UDTValue storedUDT(String parameterName, int index) throws NoSuchParameterException, InvalidDataTypeException;

    /**
     * Validates the values written for the given index, that is whether all mandatory output
     * parameters have been written.
     *
     * @param session The session writing the container.
     * @param index The index.
     * @throws ValidationFailedException If a mandatory output parameter has not been written.
     */
    void validateWrittenValues(SessionToken session, int index) throws ValidationFailedException;

    /**
     * @return Whether the values of all indexes have been validated.
     */
    boolean validatedAll();

    /**
     * Transfers the written values into the wrapped data container.
     *
     * @param session The session writing the container.
     * @throws InvalidDataContainerException If the values cannot be written to the wrapped container.
     */
    void flush(SessionToken session) throws InvalidDataContainerException;
}
