/*
 * Wraps another DataContainer and adds parameters held in the memory-based superclass. Identity,
 * savepoint and session-state calls go straight to the delegate. Typed retrieve, store and stored
 * calls try the delegate first and fall back to this layer's input or output maps only when the
 * delegate throws NoSuchParameterException; any other exception from the delegate propagates
 * unchanged. Parameters enter this layer only through injectVirtualParameter, so a fallback can
 * find a name only after it has been injected. The delegate is registered with the inherited
 * cleanup under a fixed task name in the constructor, after deserialization and on clone.
 */
package de.bellero.adept2.model.datamanagement.defaultimplementation;

import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.model.datamanagement.DataContainer;
import de.bellero.adept2.model.datamanagement.InvalidDataTypeException;
import de.bellero.adept2.model.datamanagement.NoSuchParameterException;
import de.bellero.adept2.model.datamanagement.UDTValue;
import de.bellero.adept2.model.globals.ActivityConstants.AccessType;
import de.bellero.adept2.model.globals.ProcessConstants.AdeptDataType;
import de.bellero.adept2.util.HashCalc;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.net.URI;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.logging.Logger;

/**
 * Basic decorator for {@link DataContainer}s to introduce new runtime parameters.
 * To this end, the methods may be overwritten in a sub class in order to introduce
 * new runtime parameters without having to implement the whole DataContainer interface again.
 * The parameters not known by this implementation will be directly
 * forwarded to the the given implementation of the DataContainer interface.
 *
 */
public class ExtendableDataContainer extends AbstractMemoryBasedDataContainer implements DataContainer
{
    private static final long serialVersionUID = -1727301794103893704L;

    //****************************************************************************************************************//
    // instance variables
    //****************************************************************************************************************//

    /** The data container to fall back on. */
    private DataContainer     delegate;

    //****************************************************************************************************************//
    // static variables
    //****************************************************************************************************************//

    /** The name of this container for the purpose of cleanup. */
    protected static final String CLEANUP_TASK_NAME = "ExtendableDataContainerParamValueClosing";

    //****************************************************************************************************************//
    // constructors
    //****************************************************************************************************************//

    /**
     * Constructor.
     *
     * @param pdc  The DataContainer to fall back on.
     */
    @Deprecated(since = "15.0.0", forRemoval = true)
    public ExtendableDataContainer(DataContainer pdc)
    {
        // Passes a null logger to the main constructor, so what a null logger means is decided by
        // the superclass constructor.
        this(pdc, null);
    }

    /**
     * Constructor.
     *
     * @param pdc  The DataContainer to fall back on.
     * @param lgr  A logger to log internal messages.
     */
    public ExtendableDataContainer(DataContainer pdc, Logger lgr)
    {
        // Java requires the superclass constructor to run first; it sets up the inherited state,
        // including the cleanup object used two lines below.
        super(lgr);

        delegate = pdc;
        // Registers the wrapped container under CLEANUP_TASK_NAME with the inherited cleanup.
        // readObject and clone repeat this registration, so a container made by either route also
        // has its delegate registered.
        cleanup.addTask(CLEANUP_TASK_NAME, pdc);
    }

    //****************************************************************************************************************//
    // DataContainer - implemented methods
    //****************************************************************************************************************//

    @Override
    public boolean isReadOnly()
    {
        // Returns false on every call and never asks the delegate for its own read-only state.
        return false;
    }

    @Override
    public UUID getInstanceID()
    {
        // The identity accessors below return the delegate's values unchanged, because this layer
        // keeps no instance, node or iteration identity of its own.
        return delegate.getInstanceID();
    }

    @Override
    public int getNodeID()
    {
        return delegate.getNodeID();
    }

    @Override
    public int getNodeIteration()
    {
        return delegate.getNodeIteration();

    }

    @Override
    public void setSavepoint(SessionToken sessionToken, String savepointid)
    {
        // Savepoints are handled entirely by the delegate. The unsaved-types, unsaved-values and
        // savepoint accessors that follow return only the delegate's data, so values held in this
        // layer's own maps never appear in them.
        delegate.setSavepoint(sessionToken, savepointid);

    }

    @Override
    public Map<String, AdeptDataType> getUnsavedTypes()
    {
        return delegate.getUnsavedTypes();
    }

    @Override
    public Collection<String> getUnsavedIgnoredParameters(String savepointid)
    {
        return delegate.getUnsavedIgnoredParameters(savepointid);
    }

    @Override
    public Map<String, Serializable> getUnsavedValues(String savepointid)
    {
        return delegate.getUnsavedValues(savepointid);
    }

    @Override
    public byte[] getUnsavedSessionState(String savepointid)
    {
        return delegate.getUnsavedSessionState(savepointid);
    }

    @Override
    public List<String> getUnsavedSavepoints()
    {
        return delegate.getUnsavedSavepoints();
    }

    @Override
    public void savedSavepoints(String[] savepointids)
    {
        delegate.savedSavepoints(savepointids);

    }

    @Override
    public String getLastSavepoint(SessionToken sessionToken)
    {
        return delegate.getLastSavepoint(sessionToken);
    }

    @Override
    public List<String> getSavepoints(SessionToken token)
    {
        return delegate.getSavepoints(token);
    }

    @Override
    public boolean isNull(SessionToken sessionToken, String paramName) throws NoSuchParameterException
    {
        // The interface form always passes READ, so a name the delegate does not know is looked up
        // among this layer's input parameters and never among its outputs.
        return isNull(sessionToken, paramName, AccessType.READ);
    }

    /**
     * Asks the delegate first. Only when the delegate throws NoSuchParameterException does it
     * check this layer's maps, with the input maps for READ or SYSTEM_READ and the output maps for
     * WRITE or SYSTEM_WRITE. A name known to the delegate is always answered by the delegate.
     */
    public boolean isNull(SessionToken sessionToken, String paramName, AccessType accessType) throws NoSuchParameterException
    {
        boolean isNull;
        try
        {
            isNull = delegate.isNull(sessionToken, paramName);
        }
        catch (final NoSuchParameterException e1)
        {
            // now check parameters, which are managed by this container
            Map<String, AdeptDataType> parameterNameToTypeMapping;
            Map<String, Serializable> parameterNameToValueMapping;
            // The default branch is reached only by AccessType constants other than the four
            // listed, and it fails with AssertionError instead of returning an answer.
            switch (accessType)
            {
                case READ:
                case SYSTEM_READ:
                    parameterNameToTypeMapping = getInputParameterTypes();
                    parameterNameToValueMapping = getInputParameterValues();
                    break;
                case WRITE:
                case SYSTEM_WRITE:
                    parameterNameToTypeMapping = getOutputParameterTypes();
                    parameterNameToValueMapping = getOutputParameterValues();
                    break;
                default:
                    throw new AssertionError("An unknown access type was found!");
            }
            // Whether the name exists is decided by the type map alone. A name missing there
            // raises a new NoSuchParameterException, and the delegate's exception e1 is not
            // attached to it.
            if (!parameterNameToTypeMapping.containsKey(paramName))
            {
                final String msg = String.format("There is no parameter '%s'!", paramName);
                throw new NoSuchParameterException(msg, paramName);
            }
            // Map.get returns null for an absent key, so the parameter counts as null when its
            // type or its value is missing. For example, a name with type INTEGER and no value
            // entry gives true, and a name with type INTEGER and value 5L gives false.
            isNull = (parameterNameToTypeMapping.get(paramName) == null) || (parameterNameToValueMapping.get(paramName) == null);
        }
        return isNull;
    }

    @Override
    public byte[] restoreSessionState(SessionToken sessionToken, String savepointid)
    {
        return delegate.restoreSessionState(sessionToken, savepointid);
    }

    @Override
    public boolean retrieveBoolean(SessionToken sessionToken, String paramName)
            throws NoSuchParameterException, InvalidDataTypeException
    {
        // The two-argument retrieve methods all default to READ, so they fall back to input
        // parameters, as isNull does.
        return retrieveBoolean(sessionToken, paramName, AccessType.READ);
    }

    /**
     * Asks the delegate first. On NoSuchParameterException, it reads the local input or output
     * parameter with the expected type BOOLEAN. The cast unboxes the returned object, so a null
     * stored value ends in NullPointerException rather than false.
     */
    public boolean retrieveBoolean(SessionToken sessionToken, String paramName, AccessType accessType)
            throws NoSuchParameterException, InvalidDataTypeException
    {
        boolean value;
        try
        {
            value = delegate.retrieveBoolean(sessionToken, paramName);
        }
        catch (final NoSuchParameterException e1)
        {
            switch (accessType)
            {
                case READ:
                case SYSTEM_READ:
                    // The expected type is passed along with the name, so the type check is done
                    // by getInParam rather than by this method.
                    value = (boolean) getInParam(paramName, AdeptDataType.BOOLEAN);
                    break;
                case WRITE:
                case SYSTEM_WRITE:
                    value = (boolean) getOutParam(paramName, AdeptDataType.BOOLEAN);
                    break;
                default:
                    throw new AssertionError("An unknown access type was found!");
            }
        }

        return value;
    }

    @Override
    public Date retrieveDate(SessionToken sessionToken, String paramName)
            throws NoSuchParameterException, InvalidDataTypeException
    {
        return retrieveDate(sessionToken, paramName, AccessType.READ);
    }

    /**
     * Follows the same delegate-first pattern with DATE as the expected type. Date is a reference
     * type, so a null local value is returned as null.
     */
    public Date retrieveDate(SessionToken sessionToken, String paramName, AccessType accessType)
            throws NoSuchParameterException, InvalidDataTypeException
    {
        Date value;
        try
        {
            value = delegate.retrieveDate(sessionToken, paramName);
        }
        catch (final NoSuchParameterException e1)
        {
            switch (accessType)
            {
                case READ:
                case SYSTEM_READ:
                    value = (Date) getInParam(paramName, AdeptDataType.DATE);
                    break;
                case WRITE:
                case SYSTEM_WRITE:
                    value = (Date) getOutParam(paramName, AdeptDataType.DATE);
                    break;
                default:
                    throw new AssertionError("An unknown access type was found!");
            }
        }

        return value;
    }

    @Override
    public double retrieveFloat(SessionToken sessionToken, String paramName)
            throws NoSuchParameterException, InvalidDataTypeException
    {
        return retrieveFloat(sessionToken, paramName, AccessType.READ);
    }

    /**
     * Follows the same delegate-first pattern with FLOAT. The cast to double works only on a
     * Double object, so a stored Float would cause ClassCastException and a null value would cause
     * NullPointerException.
     */
    public double retrieveFloat(SessionToken sessionToken, String paramName, AccessType accessType)
            throws NoSuchParameterException, InvalidDataTypeException
    {
        double value;
        try
        {
            value = delegate.retrieveFloat(sessionToken, paramName);
        }
        catch (final NoSuchParameterException e1)
        {
            switch (accessType)
            {
                case READ:
                case SYSTEM_READ:
                    value = (double) getInParam(paramName, AdeptDataType.FLOAT);
                    break;
                case WRITE:
                case SYSTEM_WRITE:
                    value = (double) getOutParam(paramName, AdeptDataType.FLOAT);
                    break;
                default:
                    throw new AssertionError("An unknown access type was found!");
            }
        }

        return value;
    }

    @Override
    public long retrieveInteger(SessionToken sessionToken, String paramName)
            throws NoSuchParameterException, InvalidDataTypeException
    {
        return retrieveInteger(sessionToken, paramName, AccessType.READ);
    }

    /**
     * Follows the same delegate-first pattern with INTEGER. The cast to long needs a Long object:
     * for example, a stored Integer 5 causes ClassCastException instead of widening to 5L, and a
     * null value causes NullPointerException.
     */
    public long retrieveInteger(SessionToken sessionToken, String paramName, AccessType accessType)
            throws NoSuchParameterException, InvalidDataTypeException
    {
        long value;
        try
        {
            value = delegate.retrieveInteger(sessionToken, paramName);
        }
        catch (final NoSuchParameterException e1)
        {
            switch (accessType)
            {
                case READ:
                case SYSTEM_READ:
                    value = (long) getInParam(paramName, AdeptDataType.INTEGER);
                    break;
                case WRITE:
                case SYSTEM_WRITE:
                    value = (long) getOutParam(paramName, AdeptDataType.INTEGER);
                    break;
                default:
                    throw new AssertionError("An unknown access type was found!");
            }
        }

        return value;
    }

    @Override
    public String retrieveString(SessionToken sessionToken, String paramName)
            throws NoSuchParameterException, InvalidDataTypeException
    {
        return retrieveString(sessionToken, paramName, AccessType.READ);
    }

    /**
     * Follows the same delegate-first pattern with STRING as the expected type. A null local value
     * passes through as null.
     */
    public String retrieveString(SessionToken sessionToken, String paramName, AccessType accessType)
            throws NoSuchParameterException, InvalidDataTypeException
    {
        String value;
        try
        {
            value = delegate.retrieveString(sessionToken, paramName);
        }
        catch (final NoSuchParameterException e1)
        {
            switch (accessType)
            {
                case READ:
                case SYSTEM_READ:
                    value = (String) getInParam(paramName, AdeptDataType.STRING);
                    break;
                case WRITE:
                case SYSTEM_WRITE:
                    value = (String) getOutParam(paramName, AdeptDataType.STRING);
                    break;
                default:
                    throw new AssertionError("An unknown access type was found!");
            }
        }

        return value;
    }

    @Override
    public UDTValue retrieveUDT(SessionToken sessionToken, String paramName)
            throws NoSuchParameterException, InvalidDataTypeException, NoSuchParameterException
    {
        return retrieveUDT(sessionToken, paramName, AccessType.READ);
    }

    /**
     * Follows the same delegate-first pattern with USERDEFINED as the expected type, and casts the
     * result to UDTValue.
     */
    public UDTValue retrieveUDT(SessionToken sessionToken, String paramName, AccessType accessType)
            throws NoSuchParameterException, InvalidDataTypeException

    {
        UDTValue value;
        try
        {
            value = delegate.retrieveUDT(sessionToken, paramName);
        }
        catch (final NoSuchParameterException e1)
        {
            switch (accessType)
            {
                case READ:
                case SYSTEM_READ:
                    value = (UDTValue) getInParam(paramName, AdeptDataType.USERDEFINED);
                    break;
                case WRITE:
                case SYSTEM_WRITE:
                    value = (UDTValue) getOutParam(paramName, AdeptDataType.USERDEFINED);
                    break;
                default:
                    throw new AssertionError("An unknown access type was found!");
            }
        }

        return value;
    }

    @Override
    public URI retrieveURI(SessionToken sessionToken, String paramName)
            throws NoSuchParameterException, InvalidDataTypeException
    {
        return retrieveURI(sessionToken, paramName, AccessType.READ);
    }

    /**
     * Follows the same delegate-first pattern with URI as the expected type. A null local value
     * passes through as null.
     */
    public URI retrieveURI(SessionToken sessionToken, String paramName, AccessType accessType)
            throws NoSuchParameterException, InvalidDataTypeException
    {
        URI value;
        try
        {
            value = delegate.retrieveURI(sessionToken, paramName);
        }
        catch (final NoSuchParameterException e1)
        {
            switch (accessType)
            {
                case READ:
                case SYSTEM_READ:
                    value = (URI) getInParam(paramName, AdeptDataType.URI);
                    break;
                case WRITE:
                case SYSTEM_WRITE:
                    value = (URI) getOutParam(paramName, AdeptDataType.URI);
                    break;
                default:
                    throw new AssertionError("An unknown access type was found!");
            }
        }

        return value;
    }

    /**
     * Has no access-type parameter. A name the delegate lacks is marked null only on the output
     * side, through setOutParamNull.
     */
    @Override
    public void ignoreValue(SessionToken sessionToken, String paramName) throws NoSuchParameterException
    {
        try
        {
            delegate.ignoreValue(sessionToken, paramName);
        }
        catch (final NoSuchParameterException e1)
        {
            // If the output side does not know the name either, whatever setOutParamNull does in
            // that case decides the outcome, and the delegate's exception is not rethrown here.
            setOutParamNull(paramName);
        }
    }

    /**
     * The store methods write through the delegate when it knows the name, so an injected
     * parameter with the same name is never written. Otherwise the value goes to this layer's
     * output parameters. InvalidDataTypeException from the delegate is not caught, so it reaches
     * the caller.
     */
    @Override
    public void storeBoolean(SessionToken sessionToken, String paramName, boolean value)
            throws NoSuchParameterException, InvalidDataTypeException
    {
        try
        {
            delegate.storeBoolean(sessionToken, paramName, value);
        }
        catch (final NoSuchParameterException e1)
        {
            // Writes always go to the output side, even if the name was injected only as an input
            // parameter. Whether that is accepted is decided by setOutParam.
            setOutParam(paramName, value);
        }
    }

    @Override
    public void storeDate(SessionToken sessionToken, String paramName, Date value)
            throws NoSuchParameterException, InvalidDataTypeException
    {
        try
        {
            delegate.storeDate(sessionToken, paramName, value);
        }
        catch (final NoSuchParameterException e1)
        {
            setOutParam(paramName, value);
        }
    }

    @Override
    public void storeFloat(SessionToken sessionToken, String paramName, double value)
            throws NoSuchParameterException, InvalidDataTypeException
    {
        try
        {
            delegate.storeFloat(sessionToken, paramName, value);
        }
        catch (final NoSuchParameterException e1)
        {
            setOutParam(paramName, value);
        }
    }

    @Override
    public void storeInteger(SessionToken sessionToken, String paramName, long value)
            throws NoSuchParameterException, InvalidDataTypeException
    {
        try
        {
            delegate.storeInteger(sessionToken, paramName, value);
        }
        catch (final NoSuchParameterException e1)
        {
            setOutParam(paramName, value);
        }
    }

    @Override
    public void storeSessionState(SessionToken sessionToken, byte[] value)
    {
        // Session state is stored only in the delegate. This layer adds nothing to it.
        delegate.storeSessionState(sessionToken, value);
    }

    @Override
    public void storeString(SessionToken sessionToken, String paramName, String value)
            throws NoSuchParameterException, InvalidDataTypeException
    {
        try
        {
            delegate.storeString(sessionToken, paramName, value);
        }
        catch (final NoSuchParameterException e1)
        {
            setOutParam(paramName, value);
        }
    }

    @Override
    public void storeUDT(SessionToken sessionToken, String paramName, UDTValue value)
            throws NoSuchParameterException, InvalidDataTypeException
    {
        try
        {
            delegate.storeUDT(sessionToken, paramName, value);
        }
        catch (final NoSuchParameterException e1)
        {
            setOutParam(paramName, value);
        }
    }

    @Override
    public void storeURI(SessionToken sessionToken, String paramName, URI value)
            throws NoSuchParameterException, InvalidDataTypeException
    {
        try
        {
            delegate.storeURI(sessionToken, paramName, value);
        }
        catch (final NoSuchParameterException e1)
        {
            setOutParam(paramName, value);
        }
    }

    /**
     * Reports whether a value was ignored. It asks the delegate first and, for a name the delegate
     * lacks, answers from this layer's output null marker.
     */
    @Override
    public boolean ignoredValue(String name)
            throws NoSuchParameterException
    {
        try
        {
            return delegate.ignoredValue(name);
        }
        catch (final NoSuchParameterException e)
        {
            return getOutParamNull(name);
        }
    }

    /**
     * The stored methods read back values that a store call wrote. For names the delegate lacks
     * they consult only the output parameters, because stores never write to the input side. The
     * same unboxing rules as in the retrieve methods apply to long, double and boolean.
     */
    @Override
    public long storedInteger(String name)
            throws NoSuchParameterException, InvalidDataTypeException
    {
        try
        {
            return delegate.storedInteger(name);
        }
        catch (final NoSuchParameterException e)
        {
            // The cast needs a Long object. A null value or a value of another boxed type throws
            // instead of being converted.
            return (long) getOutParam(name, AdeptDataType.INTEGER);
        }
    }

    @Override
    public double storedFloat(String name)
            throws NoSuchParameterException, InvalidDataTypeException
    {
        try
        {
            return delegate.storedFloat(name);
        }
        catch (final NoSuchParameterException e)
        {
            return (double) getOutParam(name, AdeptDataType.FLOAT);
        }
    }

    @Override
    public boolean storedBoolean(String name)
            throws NoSuchParameterException, InvalidDataTypeException
    {
        try
        {
            return delegate.storedBoolean(name);
        }
        catch (final NoSuchParameterException e)
        {
            return (boolean) getOutParam(name, AdeptDataType.BOOLEAN);
        }
    }

    @Override
    public String storedString(String name)
            throws NoSuchParameterException, InvalidDataTypeException
    {
        try
        {
            return delegate.storedString(name);
        }
        catch (final NoSuchParameterException e)
        {
            return (String) getOutParam(name, AdeptDataType.STRING);
        }
    }

    @Override
    public Date storedDate(String name)
            throws NoSuchParameterException, InvalidDataTypeException
    {
        try
        {
            return delegate.storedDate(name);
        }
        catch (final NoSuchParameterException e)
        {
            return (Date) getOutParam(name, AdeptDataType.DATE);
        }
    }

    @Override
    public URI storedURI(String name)
            throws NoSuchParameterException, InvalidDataTypeException
    {
        try
        {
            return delegate.storedURI(name);
        }
        catch (final NoSuchParameterException e)
        {
            return (URI) getOutParam(name, AdeptDataType.URI);
        }
    }

    @Override
    public UDTValue storedUDT(String name)
            throws NoSuchParameterException, InvalidDataTypeException
    {
        try
        {
            return delegate.storedUDT(name);
        }
        catch (final NoSuchParameterException e)
        {
            return (UDTValue) getOutParam(name, AdeptDataType.USERDEFINED);
        }
    }

    //****************************************************************************************************************//
    // ExtendableDataContainer - implemented methods
    //****************************************************************************************************************//

    /**
     * Introduces a new virtual parameter into this data container.
     * This manipulation is applied solely at this layer; please refer to the {@link DataContainer} interface for further explanation.
     *
     * @param parameterName  Name of the parameter.
     * @param parameterType  {@link AdeptDataType} of the parameter. Is allowed to be passed as null in case the given value is also null. See implementation details for further explanation.
     * @param accessType     An access type. Valid values are  {@link AccessType#READ}, {@link AccessType#WRITE}, {@link AccessType#SYSTEM_READ} and {@link AccessType#SYSTEM_WRITE}.
     * @param value          Value of the parameter.
     *
     * @implNote For ensuring the correct maintenance of the null parameters set the following rules are applied to this method:
     *           <ul>
     *             <li>
     *               If parameterType is not null the parameter has to be considered as null when the given value is null.
     *             </li>
     *             <li>
     *               If parameterType is null also the given value has to be null, for otherwise an exception is thrown.
     *               The parameter has to be considered as null.
     *             </li>
     *           </ul>
     *
     * @throws IllegalArgumentException In case parameterType is null while the given value is not null.
     */
    public void injectVirtualParameter(String parameterName, AdeptDataType parameterType, AccessType accessType, Serializable value)
    {
        // Checked before the switch, so no map is changed when the arguments are rejected. A null
        // type is accepted only together with a null value.
        if ((parameterType == null) && (value != null))
        {
            final String errorMessage = String.format("You must specify the ADEPTType for the given parameter '%s', that corresponds to the passed value, or "
                    + "you must pass 'null' as the value in order to set the given parameter to Null!", parameterName);
            throw new IllegalArgumentException(errorMessage);
        }

        // Decides between three cases. A null type registers the name as unknown, a null value
        // registers it as null with the given type, and otherwise the value is stored. For
        // example, ("x", null, WRITE, null) calls addOutParamUnknown("x"), and ("x", STRING, READ,
        // null) calls addInParamNull("x", STRING). The delegate is not consulted, so if it already
        // knows "x", retrieve and store calls will still answer from the delegate.
        switch (accessType)
        {
            case READ:
            case SYSTEM_READ:
                if (parameterType == null)
                {
                    addInParamUnknown(parameterName);
                }
                else if (value == null)
                {
                    addInParamNull(parameterName, parameterType);
                }
                else
                {
                    addInParam(parameterName, parameterType, value);
                }
                break;
            case WRITE:
            case SYSTEM_WRITE:
                if (parameterType == null)
                {
                    addOutParamUnknown(parameterName);
                }
                else if (value == null)
                {
                    addOutParamNull(parameterName, parameterType);
                }
                else
                {
                    addOutParam(parameterName, parameterType, value);
                }
                break;
            default:
                // Reached only by access types outside the four listed. No map has been changed by
                // then.
                throw new AssertionError("An unknown access type was found!");
        }
    }

    //****************************************************************************************************************//
    // Cloneable - overridden methods
    //****************************************************************************************************************//

    private void readObject(ObjectInputStream in)
            throws IOException, ClassNotFoundException
    {
        // Restores the fields, including the delegate, and then registers the restored delegate
        // with cleanup, as the constructor does, so a deserialized container matches a newly built
        // one.
        in.defaultReadObject();
        cleanup.addTask(CLEANUP_TASK_NAME, delegate);
    }

    @Override
    public ExtendableDataContainer clone()
    {
        // The superclass clone copies the inherited state. The next line gives the copy its own
        // clone of the delegate, so stores on the copy reach a different delegate from stores on
        // this container.
        ExtendableDataContainer ret = (ExtendableDataContainer) super.clone();
        ret.delegate = ret.delegate.clone();
        // Registers the cloned delegate under the same task name, as the constructor does for the
        // original delegate.
        cleanup.addTask(CLEANUP_TASK_NAME, ret.delegate);
        return ret;
    }

    /**
     * See AbstractMemoryBasedDataContainer.subEquals
     */
    @Override
    public boolean subEquals(final Object obj)
    {
        // The superclass comparison runs first. The early return skips the cast below whenever
        // that comparison fails.
        boolean ret = super.subEquals(obj);
        if (!ret)
        {
            return ret;
        }

        // The cast relies on the superclass check having passed for obj. Objects.equals treats two
        // null delegates as equal and a single null delegate as unequal.
        ExtendableDataContainer other = (ExtendableDataContainer) obj;
        ret &= Objects.equals(delegate, other.delegate);

        return ret;
    }

    /**
     * See AbstractMemoryBasedDataContainer.subHashCode
     */
    @Override
    public int subHashCode()
    {
        // Seeds the hash with the runtime class and then adds the superclass hash and the
        // delegate. These are the same two parts that subEquals compares, so equal containers get
        // equal hashes.
        HashCalc hash = new HashCalc(getClass());
        hash.feed(super.subHashCode());
        hash.feed(delegate);
        return hash.hashCode();
    }

}
