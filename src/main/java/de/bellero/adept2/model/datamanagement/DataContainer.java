package de.bellero.adept2.model.datamanagement;

import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.model.globals.ProcessConstants.AdeptDataType;

import java.io.Serializable;
import java.net.URI;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * The data container of an activity node instance: it provides the input parameters of the node
 * (see {@link InputDataContainer}) and takes the values written to its output parameters, together
 * with the savepoints and session states of the activity.
 * <p>
 * Values are stored with a session ({@code store*}) and read back without one ({@code stored*}).
 * The {@code getUnsaved*} methods provide what has not been persisted yet; {@link #savedSavepoints(String[])}
 * marks savepoints as persisted.
 * </p>
 */
public interface DataContainer extends InputDataContainer, Cloneable {

    /**
     * @return The ID of the process instance this data container belongs to.
     */
    UUID getInstanceID();

    /**
     * @return The ID of the node this data container belongs to.
     */
    int getNodeID();

    /**
     * @return The iteration of the node this data container belongs to.
     */
    int getNodeIteration();

    /**
     * @return Whether the output parameters of this container cannot be written.
     */
    boolean isReadOnly();

    /**
     * Marks the output parameter as not written: its value is ignored.
     *
     * @param session The session writing the container.
     * @param parameterName The name of the output parameter.
     * @throws NoSuchParameterException If there is no such output parameter.
     */
    void ignoreValue(SessionToken session, String parameterName) throws NoSuchParameterException;

    /**
     * @param parameterName The name of the output parameter.
     * @return Whether the value of the output parameter is ignored.
     * @throws NoSuchParameterException If there is no such output parameter.
     */
    boolean ignoredValue(String parameterName) throws NoSuchParameterException;

    /**
     * Writes the value of an output parameter.
     *
     * @param session The session writing the container.
     * @param parameterName The name of the output parameter.
     * @param value The value.
     * @throws NoSuchParameterException If there is no such output parameter.
     * @throws InvalidDataTypeException If the output parameter has another data type.
     */
    void storeInteger(SessionToken session, String parameterName, long value)
            throws NoSuchParameterException, InvalidDataTypeException;

    /**
     * @param parameterName The name of the output parameter.
     * @return The value written to the output parameter.
     * @throws NoSuchParameterException If there is no such output parameter.
     * @throws InvalidDataTypeException If the output parameter has another data type.
     */
    long storedInteger(String parameterName) throws NoSuchParameterException, InvalidDataTypeException;

    /**
     * Writes the value of an output parameter.
     *
     * @param session The session writing the container.
     * @param parameterName The name of the output parameter.
     * @param value The value.
     * @throws NoSuchParameterException If there is no such output parameter.
     * @throws InvalidDataTypeException If the output parameter has another data type.
     */
    void storeFloat(SessionToken session, String parameterName, double value)
            throws NoSuchParameterException, InvalidDataTypeException;

    /**
     * @param parameterName The name of the output parameter.
     * @return The value written to the output parameter.
     * @throws NoSuchParameterException If there is no such output parameter.
     * @throws InvalidDataTypeException If the output parameter has another data type.
     */
    double storedFloat(String parameterName) throws NoSuchParameterException, InvalidDataTypeException;

    /**
     * Writes the value of an output parameter.
     *
     * @param session The session writing the container.
     * @param parameterName The name of the output parameter.
     * @param value The value.
     * @throws NoSuchParameterException If there is no such output parameter.
     * @throws InvalidDataTypeException If the output parameter has another data type.
     */
    void storeBoolean(SessionToken session, String parameterName, boolean value)
            throws NoSuchParameterException, InvalidDataTypeException;

    /**
     * @param parameterName The name of the output parameter.
     * @return The value written to the output parameter.
     * @throws NoSuchParameterException If there is no such output parameter.
     * @throws InvalidDataTypeException If the output parameter has another data type.
     */
    boolean storedBoolean(String parameterName) throws NoSuchParameterException, InvalidDataTypeException;

    /**
     * Writes the value of an output parameter.
     *
     * @param session The session writing the container.
     * @param parameterName The name of the output parameter.
     * @param value The value.
     * @throws NoSuchParameterException If there is no such output parameter.
     * @throws InvalidDataTypeException If the output parameter has another data type.
     */
    void storeString(SessionToken session, String parameterName, String value)
            throws NoSuchParameterException, InvalidDataTypeException;

    /**
     * @param parameterName The name of the output parameter.
     * @return The value written to the output parameter.
     * @throws NoSuchParameterException If there is no such output parameter.
     * @throws InvalidDataTypeException If the output parameter has another data type.
     */
    String storedString(String parameterName) throws NoSuchParameterException, InvalidDataTypeException;

    /**
     * Writes the value of an output parameter.
     *
     * @param session The session writing the container.
     * @param parameterName The name of the output parameter.
     * @param value The value.
     * @throws NoSuchParameterException If there is no such output parameter.
     * @throws InvalidDataTypeException If the output parameter has another data type.
     */
    void storeDate(SessionToken session, String parameterName, Date value)
            throws NoSuchParameterException, InvalidDataTypeException;

    /**
     * @param parameterName The name of the output parameter.
     * @return The value written to the output parameter.
     * @throws NoSuchParameterException If there is no such output parameter.
     * @throws InvalidDataTypeException If the output parameter has another data type.
     */
    Date storedDate(String parameterName) throws NoSuchParameterException, InvalidDataTypeException;

    /**
     * Writes the value of an output parameter.
     *
     * @param session The session writing the container.
     * @param parameterName The name of the output parameter.
     * @param value The value.
     * @throws NoSuchParameterException If there is no such output parameter.
     * @throws InvalidDataTypeException If the output parameter has another data type.
     */
    void storeURI(SessionToken session, String parameterName, URI value)
            throws NoSuchParameterException, InvalidDataTypeException;

    /**
     * @param parameterName The name of the output parameter.
     * @return The value written to the output parameter.
     * @throws NoSuchParameterException If there is no such output parameter.
     * @throws InvalidDataTypeException If the output parameter has another data type.
     */
    URI storedURI(String parameterName) throws NoSuchParameterException, InvalidDataTypeException;

    /**
     * Writes the value of an output parameter.
     *
     * @param session The session writing the container.
     * @param parameterName The name of the output parameter.
     * @param value The value.
     * @throws NoSuchParameterException If there is no such output parameter.
     * @throws InvalidDataTypeException If the output parameter has another data type.
     */
    void storeUDT(SessionToken session, String parameterName, UDTValue value)
            throws NoSuchParameterException, InvalidDataTypeException;

    /**
     * @param parameterName The name of the output parameter.
     * @return The value written to the output parameter.
     * @throws NoSuchParameterException If there is no such output parameter.
     * @throws InvalidDataTypeException If the output parameter has another data type.
     */
    UDTValue storedUDT(String parameterName) throws NoSuchParameterException, InvalidDataTypeException;

    /**
     * Stores the session state of the activity for the current savepoint.
     *
     * @param session The session of the activity.
     * @param sessionState The session state.
     */
    void storeSessionState(SessionToken session, byte[] sessionState);

    /**
     * Sets a savepoint: the values written so far and the session state are kept under its ID.
     *
     * @param session The session of the activity.
     * @param savepoint The ID of the savepoint.
     */
    void setSavepoint(SessionToken session, String savepoint);

    /**
     * @param session The session of the activity.
     * @param savepoint The ID of the savepoint.
     * @return The session state stored for the savepoint.
     */
    byte[] restoreSessionState(SessionToken session, String savepoint);

    /**
     * @param session The session of the activity.
     * @return The IDs of all savepoints, in the order they have been set.
     */
    List<String> getSavepoints(SessionToken session);

    /**
     * @param session The session of the activity.
     * @return The ID of the last savepoint, null if there is none.
     */
    String getLastSavepoint(SessionToken session);

    /**
     * @return The savepoints not persisted yet.
     */
    List<String> getUnsavedSavepoints();

    /**
     * @param savepoint The ID of a savepoint not persisted yet.
     * @return The session state of the savepoint.
     */
    byte[] getUnsavedSessionState(String savepoint);

    /**
     * @param savepoint The ID of a savepoint not persisted yet.
     * @return The output parameters ignored at the savepoint.
     */
    Collection<String> getUnsavedIgnoredParameters(String savepoint);

    /**
     * @param savepoint The ID of a savepoint not persisted yet.
     * @return The values of the output parameters written at the savepoint.
     */
    Map<String, Serializable> getUnsavedValues(String savepoint);

    /**
     * @return The data types of the output parameters.
     */
    Map<String, AdeptDataType> getUnsavedTypes();

    /**
     * Marks the given savepoints as persisted.
     *
     * @param savepoints The IDs of the persisted savepoints.
     */
    void savedSavepoints(String[] savepoints);

    /**
     * @return A copy of this data container.
     */
    DataContainer clone();
}
