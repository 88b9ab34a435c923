package de.bellero.adept2.model.datamanagement;

import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.model.common.PluginDataContainer;
import de.bellero.adept2.model.common.UserAttributeContainer;
import de.bellero.adept2.model.common.defaultimplementation.CloseIgnoringWrapper;

import java.io.Closeable;
import java.io.Serializable;
import java.net.URI;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BiFunction;

/**
 * <p>
 * <b>The implementations of this interface represent copies whose general contents can be retrieved
 * independently from the process runtime. This means that they could also be changed, but this has no effect
 * on the process runtime!</b>
 * </p>
 * 
 * Provides access to the ADEPT2 parameters that specify the input data of the process instance for an activity
 * node. The runtime environment uses this upon activity launch, and the returned data is then the content of
 * the incoming data edges for this activity node.
 * 
 * <p>
 * <b>Note that only the data container for an activity {@link ActivityNode} instance may get managed by the
 * PEE for the duration of the execution of the activity's configured {@link ActivityHandler}. <i>There are
 * dedicated methods to tell the PEE when the data container should be used again, and implementing classes
 * will prevent you from accessing PEE-managed instances outside of the restricted timeframe.</i></b>
 * </p>
 * 
 * <p>
 * <b>Activity handlers will never receive a persisted instance! Therefore persistence-specific features such
 * as {@link IdHinting} are not implemented and supported for input data containers.</b>
 * </p> 
 * <p>
 * Please note that the order of the elements, e.g. of corresponding Maps, is not specified.
 * </p>
 *
 */
public interface InputDataContainer extends Serializable, UserAttributeContainer, PluginDataContainer,
        Closeable {

    /**
     * As an interface field this is implicitly public, static and final. Serialization reads the
     * field declared by each implementing class itself, so implementations still need their own.
     */
    static final long serialVersionUID = -4312001807149337108L;

    /**
     * <p>
     * Returns whether the parameter's value is NULL.
     * </p>
     * 
     * @param sess
     *            The session token to be used for retrieving the parameter's value.
     * @param parameterName
     *            See {@link AdeptDataParameter#getName()}.
     * @return true if NULL.
     * @throws NoSuchParameterException
     *             Thrown if this method is used for a parameter that it doesn't know.
     */
    boolean isNull(SessionToken sess, String parameterName) throws NoSuchParameterException;

    /**
     * Retrieves the value a given parameter contains. This property is immutable since it represents the
     * input data of a process instance at a given time.
     * 
     * @param sess
     *            The session token to be used for retrieving the parameter's value.
     * @param parameterName
     *            See {@link AdeptDataParameter#getName()}.
     * @return The desired value of the given parameter.
     * @throws NoSuchParameterException
     *             Thrown if this method is used for a parameter that it doesn't know.
     * @throws InvalidDataTypeException
     *             Thrown if the data type of the returned value doesn't conform to the specified data type of
     *             the respective parameter.
     */
    long retrieveInteger(SessionToken sess, String parameterName) throws NoSuchParameterException,
            InvalidDataTypeException;

    /**
     * Retrieves the value a given parameter contains. This property is immutable since it represents the
     * input data of a process instance at a given time.
     * 
     * @param sess
     *            The session token to be used for retrieving the parameter's value.
     * @param parameterName
     *            See {@link AdeptDataParameter#getName()}.
     * @return The desired value of the given parameter.
     * @throws NoSuchParameterException
     *             Thrown if this method is used for a parameter that it doesn't know.
     * @throws InvalidDataTypeException
     *             Thrown if the data type of the returned value doesn't conform to the specified data type of
     *             the respective parameter.
     */
    double retrieveFloat(SessionToken sess, String parameterName) throws NoSuchParameterException,
            InvalidDataTypeException;

    /**
     * Retrieves the value a given parameter contains. This property is immutable since it represents the
     * input data of a process instance at a given time.
     * 
     * @param sess
     *            The session token to be used for retrieving the parameter's value.
     * @param parameterName
     *            See {@link AdeptDataParameter#getName()}.
     * @return The desired value of the given parameter.
     * @throws NoSuchParameterException
     *             Thrown if this method is used for a parameter that it doesn't know.
     * @throws InvalidDataTypeException
     *             Thrown if the data type of the returned value doesn't conform to the specified data type of
     *             the respective parameter.
     */
    boolean retrieveBoolean(SessionToken sess, String parameterName) throws NoSuchParameterException,
            InvalidDataTypeException;

    /**
     * Retrieves the value a given parameter contains. This property is immutable since it represents the
     * input data of a process instance at a given time.
     * 
     * @param sess
     *            The session token to be used for retrieving the parameter's value.
     * @param parameterName
     *            See {@link AdeptDataParameter#getName()}.
     * @return The desired value of the given parameter.
     * @throws NoSuchParameterException
     *             Thrown if this method is used for a parameter that it doesn't know.
     * @throws InvalidDataTypeException
     *             Thrown if the data type of the returned value doesn't conform to the specified data type of
     *             the respective parameter.
     */
    String retrieveString(SessionToken sess, String parameterName) throws NoSuchParameterException,
            InvalidDataTypeException;

    /**
     * Retrieves the value a given parameter contains. This property is immutable since it represents the
     * input data of a process instance at a given time.
     * 
     * @param sess
     *            The session token to be used for retrieving the parameter's value.
     * @param parameterName
     *            See {@link AdeptDataParameter#getName()}.
     * @return The desired value of the given parameter.
     * @throws NoSuchParameterException
     *             Thrown if this method is used for a parameter that it doesn't know.
     * @throws InvalidDataTypeException
     *             Thrown if the data type of the returned value doesn't conform to the specified data type of
     *             the respective parameter.
     */
    Date retrieveDate(SessionToken sess, String parameterName) throws NoSuchParameterException,
            InvalidDataTypeException;

    /**
     * Retrieves the value a given parameter contains. This property is immutable since it represents the
     * input data of a process instance at a given time.
     * 
     * @param sess
     *            The session token to be used for retrieving the parameter's value.
     * @param parameterName
     *            See {@link AdeptDataParameter#getName()}.
     * @return The desired value of the given parameter.
     * @throws NoSuchParameterException
     *             Thrown if this method is used for a parameter that it doesn't know.
     * @throws InvalidDataTypeException
     *             Thrown if the data type of the returned value doesn't conform to the specified data type of
     *             the respective parameter.
     */
    URI retrieveURI(SessionToken sess, String parameterName) throws NoSuchParameterException,
            InvalidDataTypeException;

    /**
     * Reads the value a given parameter contains. If this UDT value is given to
     * {@link DataContainer#updateUDT(de.bellero.adept2.base.sessionmanagement.SessionToken, String, UDTValue)}
     * from the same session that has retrieved it, and if this <code>InputDataContainer</code> represents the
     * same PEE-managable container, or if this <code>InputDataContainer</code> represents a modifiable clone
     * (for which {@link EditableDataContainer} is the return type of {@link #toWritableCopy()}), the original
     * parameter value can be kept in memory and should not be retrieved and written again!
     * 
     * 
     * @param sess
     *            The session token to be used for retrieving the parameter's value.
     * @param parameterName
     *            See {@link AdeptDataParameter#getName()}.
     * @return The desired value of the given parameter. The actual type of this will be an
     *         {@link ADEPT2UDTValue} clone if this represents an input data container, and it may be a local
     *         instance if the {@link DataContainer} implementation represents a clone of the actual runtime
     *         instance, e.g. a snapshot used for data flow analysis.
     * @throws NoSuchParameterException
     *             Thrown if this method is used for a parameter that it doesn't know.
     * @throws InvalidDataTypeException
     *             Thrown if the data type of the returned value doesn't conform to the specified data type of
     *             the respective parameter.
     */
    UDTValue retrieveUDT(SessionToken sess, String parameterName) throws NoSuchParameterException,
            InvalidDataTypeException;

    /**
     * Makes a copy of a map for use with {@link InputDataContainer}. If that map is a map of
     * {@link ADEPT2UDTValue}s, it is wrapped such that if an input data container is closed, UDT value objects
     * that have been retrieved from that container can still be used in child containers.
     * @param m A map containing data types natively supported by ADEPT2 together with UDT values. Must not
     *   contain null keys or values. If it does, it may not yet throw an exception.
     * @return A "properly" copied map for use with input data containers.
     */
    public static Map<String, Serializable> copyMapWrapUdts(Map<String, Serializable> m) {
        // A null map gives null, not an empty map.
        Map<String, Serializable> ret = null;
        if (m != null) {
            // A shallow copy: later changes to m do not reach the result, but the value objects
            // themselves are shared unless they are wrapped below. HashMap accepts null keys and
            // values, so a map breaking the documented rule passes here without an exception.
            ret = new HashMap<>(m);
            BiFunction<? super String, ? super Serializable, ? extends Serializable> udtRepl =
                    (k, v) -> {
                        Serializable s = v;
                        // Only UDT values are wrapped. Natively supported values such as Long,
                        // String, Date or URI are kept as the same instances.
                        if (v instanceof UDTValue) {
                            // Each UDT value gets its own wrapper in this copy, so closing the
                            // source container does not affect values that were handed on to child
                            // containers.
                            s = CloseIgnoringWrapper.wrap((UDTValue) v);
                        }
                        return s;
                    };
            // This has to happen before the map is made unmodifiable; after that, replaceAll would
            // throw UnsupportedOperationException.
            ret.replaceAll(udtRepl);
            // The result is read-only, and any attempt to modify it throws
            // UnsupportedOperationException. As with any HashMap, the iteration order is
            // unspecified, as the interface states.
            ret = Collections.unmodifiableMap(ret);
        }
        return ret;
    }
}
