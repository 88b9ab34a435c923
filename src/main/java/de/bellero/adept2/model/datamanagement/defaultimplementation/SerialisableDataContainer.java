/*
 * Implements DataContainer on top of the in-memory parameter and savepoint handling of its
 * superclasses, adding a read-only flag and the instance, node and iteration the data belong to.
 * Input reads map to typed getInParam calls and cast the result; output writes box primitives and
 * go through setOutParam, and every writing method first calls checkWritable. The SessionToken
 * arguments are not used, and savepoint and session-state calls delegate to the inherited methods.
 * Equality and hashing extend the superclass results by the four extra fields.
 */
package de.bellero.adept2.model.datamanagement.defaultimplementation;

import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.model.datamanagement.DataContainer;
import de.bellero.adept2.model.datamanagement.InvalidDataTypeException;
import de.bellero.adept2.model.datamanagement.NoSuchParameterException;
import de.bellero.adept2.model.datamanagement.UDTValue;
import de.bellero.adept2.model.globals.ProcessConstants.AdeptDataType;
import de.bellero.adept2.util.HashCalc;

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
 * A data container that carries all its data (input and output parameters, session state and savepoints) in memory,
 * so that it can be serialised and sent to another process, e.g. a client executing an activity. A read-only
 * container rejects all writing calls with an {@link UnsupportedOperationException}.
 */
public class SerialisableDataContainer extends AbstractSavepointDataContainer implements DataContainer
{
	private static final long serialVersionUID = 2717934108153349785L;

	/**
	 * Fixed at construction; it only affects the methods that call checkWritable, while the
	 * protected setters of the superclasses still write.
	 */
	private final boolean readOnly;
	/**
	 * These identify where the data belong; they are only stored, returned and compared, never
	 * checked.
	 */
	private final UUID instanceID;
	private final int nodeID;
	private final int nodeIteration;

	/**
	 * @param readOnly         whether writing is rejected
	 * @param instanceID       the ID of the instance the data belong to
	 * @param nodeID           the ID of the node the data belong to
	 * @param nodeIteration    the iteration of the node
	 * @param inParamTypes     input parameter types by name
	 * @param inParamValues    input parameter values by name
	 * @param outParamTypes    output parameter types by name
	 * @param outParamValues   output parameter values by name
	 * @param sessionState     the current session state, may be <code>null</code>
	 * @param savepoints       the savepoints in their order, may be <code>null</code>
	 * @param spOutParamValues the output parameter values per savepoint, may be <code>null</code> if there are no savepoints
	 * @param spSessionStates  the session states per savepoint, may be <code>null</code> if there are no savepoints
	 * @param userAttributes   the user attributes, may be <code>null</code>
	 * @param logger           the logger for failures while closing values, may be <code>null</code>
	 */
	public SerialisableDataContainer(boolean readOnly, UUID instanceID, int nodeID, int nodeIteration,
			Map<String, AdeptDataType> inParamTypes, Map<String, Serializable> inParamValues, Map<String, AdeptDataType> outParamTypes,
			Map<String, Serializable> outParamValues, byte[] sessionState, List<String> savepoints,
			Map<String, Map<String, Serializable>> spOutParamValues, Map<String, byte[]> spSessionStates, Map<String, String> userAttributes,
			Logger logger)
	{
		super(inParamTypes, inParamValues, outParamTypes, outParamValues, sessionState, savepoints, null, spOutParamValues,
				spSessionStates, userAttributes, logger);
		this.readOnly = readOnly;
		this.instanceID = instanceID;
		this.nodeID = nodeID;
		this.nodeIteration = nodeIteration;
	}

	/**
	 * Runs before any lookup, so a read-only container throws UnsupportedOperationException even
	 * for an unknown parameter name.
	 */
	private void checkWritable()
	{
		if (readOnly)
			throw new UnsupportedOperationException("The data container is read-only.");
	}

	@Override
	public boolean isReadOnly()
	{
		return readOnly;
	}

	@Override
	public UUID getInstanceID()
	{
		return instanceID;
	}

	@Override
	public int getNodeID()
	{
		return nodeID;
	}

	@Override
	public int getNodeIteration()
	{
		return nodeIteration;
	}

	// -- input ------------------------------------------------------------------------------------------------------

	@Override
	public boolean isNull(SessionToken session, String parameterName) throws NoSuchParameterException
	{
		// A missing name gives NoSuchParameterException; a null value, including that of an
		// unknown-type parameter, gives true.
		return getInParamNull(parameterName);
	}

	@Override
	public long retrieveInteger(SessionToken session, String parameterName) throws NoSuchParameterException, InvalidDataTypeException
	{
		// Callers must check isNull first, because a null value makes the unboxing to long throw a
		// NullPointerException.
		return (Long) getInParam(parameterName, AdeptDataType.INTEGER);
	}

	@Override
	public double retrieveFloat(SessionToken session, String parameterName) throws NoSuchParameterException, InvalidDataTypeException
	{
		// As with retrieveInteger, a null value fails when unboxed.
		return (Double) getInParam(parameterName, AdeptDataType.FLOAT);
	}

	@Override
	public boolean retrieveBoolean(SessionToken session, String parameterName) throws NoSuchParameterException, InvalidDataTypeException
	{
		// Same rule for a null Boolean.
		return (Boolean) getInParam(parameterName, AdeptDataType.BOOLEAN);
	}

	@Override
	public String retrieveString(SessionToken session, String parameterName) throws NoSuchParameterException, InvalidDataTypeException
	{
		// Object results need no unboxing, so a null value comes back as null here and in
		// retrieveDate, retrieveURI and retrieveUDT.
		return (String) getInParam(parameterName, AdeptDataType.STRING);
	}

	@Override
	public Date retrieveDate(SessionToken session, String parameterName) throws NoSuchParameterException, InvalidDataTypeException
	{
		return (Date) getInParam(parameterName, AdeptDataType.DATE);
	}

	@Override
	public URI retrieveURI(SessionToken session, String parameterName) throws NoSuchParameterException, InvalidDataTypeException
	{
		return (URI) getInParam(parameterName, AdeptDataType.URI);
	}

	@Override
	public UDTValue retrieveUDT(SessionToken session, String parameterName) throws NoSuchParameterException, InvalidDataTypeException
	{
		// The result is the CloseIgnoringWrapper made by getInParam, not the stored UDT itself.
		return (UDTValue) getInParam(parameterName, AdeptDataType.USERDEFINED);
	}

	// -- output -----------------------------------------------------------------------------------------------------

	@Override
	public void ignoreValue(SessionToken session, String parameterName) throws NoSuchParameterException
	{
		checkWritable();
		// Keeps the name with a null value, which ignoredValue and getIgnoredOutputParameters then
		// report.
		setOutParamNull(parameterName);
	}

	@Override
	public boolean ignoredValue(String parameterName) throws NoSuchParameterException
	{
		// This and the stored methods take no session and skip checkWritable, so they also work on
		// a read-only container.
		return getOutParamNull(parameterName);
	}

	@Override
	public void storeInteger(SessionToken session, String parameterName, long value) throws NoSuchParameterException, InvalidDataTypeException
	{
		checkWritable();
		// Boxed to Long, which typeOf maps to INTEGER, so the type check passes for an INTEGER
		// parameter and storedInteger can cast back.
		setOutParam(parameterName, Long.valueOf(value));
	}

	@Override
	public long storedInteger(String parameterName) throws NoSuchParameterException, InvalidDataTypeException
	{
		// An ignored output returns null from getOutParam, which fails when unboxed to long, so
		// callers should check ignoredValue first.
		return (Long) getOutParam(parameterName, AdeptDataType.INTEGER);
	}

	@Override
	public void storeFloat(SessionToken session, String parameterName, double value) throws NoSuchParameterException, InvalidDataTypeException
	{
		checkWritable();
		// Boxed to Double, which typeOf maps to FLOAT.
		setOutParam(parameterName, Double.valueOf(value));
	}

	@Override
	public double storedFloat(String parameterName) throws NoSuchParameterException, InvalidDataTypeException
	{
		return (Double) getOutParam(parameterName, AdeptDataType.FLOAT);
	}

	@Override
	public void storeBoolean(SessionToken session, String parameterName, boolean value) throws NoSuchParameterException, InvalidDataTypeException
	{
		checkWritable();
		setOutParam(parameterName, Boolean.valueOf(value));
	}

	@Override
	public boolean storedBoolean(String parameterName) throws NoSuchParameterException, InvalidDataTypeException
	{
		return (Boolean) getOutParam(parameterName, AdeptDataType.BOOLEAN);
	}

	@Override
	public void storeString(SessionToken session, String parameterName, String value) throws NoSuchParameterException, InvalidDataTypeException
	{
		checkWritable();
		// A null string is not type-checked: setOutParam routes it to setOutParamNull, so the
		// output becomes ignored; the same holds for storeDate, storeURI and storeUDT.
		setOutParam(parameterName, value);
	}

	@Override
	public String storedString(String parameterName) throws NoSuchParameterException, InvalidDataTypeException
	{
		return (String) getOutParam(parameterName, AdeptDataType.STRING);
	}

	@Override
	public void storeDate(SessionToken session, String parameterName, Date value) throws NoSuchParameterException, InvalidDataTypeException
	{
		checkWritable();
		setOutParam(parameterName, value);
	}

	@Override
	public Date storedDate(String parameterName) throws NoSuchParameterException, InvalidDataTypeException
	{
		return (Date) getOutParam(parameterName, AdeptDataType.DATE);
	}

	@Override
	public void storeURI(SessionToken session, String parameterName, URI value) throws NoSuchParameterException, InvalidDataTypeException
	{
		checkWritable();
		setOutParam(parameterName, value);
	}

	@Override
	public URI storedURI(String parameterName) throws NoSuchParameterException, InvalidDataTypeException
	{
		return (URI) getOutParam(parameterName, AdeptDataType.URI);
	}

	@Override
	public void storeUDT(SessionToken session, String parameterName, UDTValue value) throws NoSuchParameterException, InvalidDataTypeException
	{
		checkWritable();
		// The superclass stores a clone of the UDT, so the caller still owns the value it passed
		// and may close it.
		setOutParam(parameterName, value);
	}

	@Override
	public UDTValue storedUDT(String parameterName) throws NoSuchParameterException, InvalidDataTypeException
	{
		return (UDTValue) getOutParam(parameterName, AdeptDataType.USERDEFINED);
	}

	// -- savepoints -------------------------------------------------------------------------------------------------

	@Override
	public void storeSessionState(SessionToken session, byte[] sessionState)
	{
		checkWritable();
		// Calls the inherited overload, which takes no session, once the write check has passed.
		storeSessionState(sessionState);
	}

	@Override
	public void setSavepoint(SessionToken session, String savepoint)
	{
		checkWritable();
		// Setting a savepoint counts as a write and is rejected on a read-only container;
		// restoring and listing below are not.
		setSavepoint(savepoint);
	}

	@Override
	public byte[] restoreSessionState(SessionToken session, String savepoint)
	{
		return restoreSessionState(savepoint);
	}

	@Override
	public List<String> getSavepoints(SessionToken session)
	{
		// getSavepoints and getLastSavepoint ignore the session and return the inherited results.
		return getSavepoints();
	}

	@Override
	public String getLastSavepoint(SessionToken session)
	{
		return getLastSavepoint();
	}

	@Override
	public List<String> getUnsavedSavepoints()
	{
		return super.getUnsavedSavepoints();
	}

	@Override
	public byte[] getUnsavedSessionState(String savepoint)
	{
		return super.getUnsavedSessionState(savepoint);
	}

	@Override
	public Collection<String> getUnsavedIgnoredParameters(String savepoint)
	{
		return super.getUnsavedIgnoredParameters(savepoint);
	}

	@Override
	public Map<String, Serializable> getUnsavedValues(String savepoint)
	{
		return super.getUnsavedValues(savepoint);
	}

	@Override
	public Map<String, AdeptDataType> getUnsavedTypes()
	{
		// Returns the current output parameter types as a copy made by getOutputParameterTypes, so
		// callers may change the result freely.
		return getOutputParameterTypes();
	}

	@Override
	public void savedSavepoints(String[] savepoints)
	{
		super.savedSavepoints(savepoints);
	}

	@Override
	public SerialisableDataContainer clone()
	{
		// Relies on the superclass clone producing an instance of this class; the four final
		// fields are not touched here.
		return (SerialisableDataContainer) super.clone();
	}

	@Override
	public boolean subEquals(Object obj)
	{
		boolean ret = super.subEquals(obj);
		if (!ret)
			return ret;
		// Reached only after super.subEquals returned true; readOnly takes part, so a read-only
		// container never equals a writable one with the same data.
		SerialisableDataContainer other = (SerialisableDataContainer) obj;
		ret &= readOnly == other.readOnly;
		ret &= Objects.equals(instanceID, other.instanceID);
		ret &= nodeID == other.nodeID;
		ret &= nodeIteration == other.nodeIteration;
		return ret;
	}

	@Override
	public int subHashCode()
	{
		// Feeds the same four fields that subEquals compares, on top of the superclass hash, so
		// equal containers hash equally.
		HashCalc hash = new HashCalc(getClass());
		hash.feed(super.subHashCode());
		hash.feed(readOnly);
		hash.feed(instanceID);
		hash.feed(nodeID);
		hash.feed(nodeIteration);
		return hash.hashCode();
	}
}
