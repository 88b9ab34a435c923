package de.bellero.adept2.model.datamanagement.defaultimplementation;

import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.model.datamanagement.DataContainer;
import de.bellero.adept2.model.datamanagement.InvalidDataTypeException;
import de.bellero.adept2.model.datamanagement.NoSuchParameterException;
import de.bellero.adept2.model.datamanagement.UDTValue;
import de.bellero.adept2.model.globals.ProcessConstants;
import de.bellero.adept2.model.globals.ProcessConstants.AdeptDataType;
import de.bellero.adept2.util.ArgChecks;
import de.bellero.adept2.util.HashCalc;

import java.io.Serializable;
import java.net.URI;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.logging.Logger;

/**
 * Implements a default, readable data container. This data container stores
 * the values in memory (see
 * {@link AbstractMemoryBasedDataContainer}).
 * All modifying operations are unsupported.
 */
public class DefaultReadableDataContainer extends AbstractMemoryBasedDataContainer implements DataContainer {
	
	private static final long serialVersionUID = -26609075255779669L;


	// **********************
	// * DATA
	// **********************
	
	/**
	 * the instance ID of the data container
	 */
	private final UUID instanceID;
	
	/**
	 * the node ID
	 */
	private final int nodeID;
	
	/**
	 * the node iteration
	 */
	private final int nodeIteration;
	
	
	// scratch savepoint data
	
	/**
	 * the ID of the last savepoint
	 */
	private String lastSavepoint;
	
	/**
	 * the last session state, as stored in the last savepoint
	 */
	private byte[] sessionState;
	
	
	// **********************
	// * CONSTRUCTION
	// **********************
	
	/**
	 * creates the DefaultReadableDataContainer
	 * 
	 * @param inParamTypes
	 *            the input parameter types
	 * @param inParamValues
	 *            the input parameter values
	 * @param outParamTypes
	 *            the output parameter types
	 * @param outParamValues
	 *            the output parameter values
	 * @param instanceID
	 *            the instance ID
	 * @param nodeID
	 *            the node ID
	 * @param nodeIteration
	 *            the iteration of the node instance
	 * @deprecated has been deprecated, since use
	 *             {@link #DefaultReadableDataContainer(Map, Map, Map, Map, UUID, int, int, String, byte[], Logger)}
	 */
	@Deprecated( since="15.0.0", forRemoval = true )
	public DefaultReadableDataContainer(Map<String, ProcessConstants.AdeptDataType> inParamTypes,
			Map<String, Serializable> inParamValues, Map<String, ProcessConstants.AdeptDataType> outParamTypes,
			Map<String, Serializable> outParamValues, UUID instanceID,
			int nodeID, int nodeIteration)
	{
		// Passes a null logger; this also leaves the savepoint and the session state null.
		this(inParamTypes, inParamValues, outParamTypes, outParamValues, instanceID, nodeID, nodeIteration, null);
	}
	
	
	/**
	 * creates the DefaultReadableDataContainer
	 * 
	 * @param inParamTypes
	 *            the input parameter types
	 * @param inParamValues
	 *            the input parameter values
	 * @param outParamTypes
	 *            the output parameter types
	 * @param outParamValues
	 *            the output parameter values
	 * @param instanceID
	 *            the instance ID
	 * @param nodeID
	 *            the node ID
	 * @param nodeIteration
	 *            the iteration of the node instance
	 * @param logger
	 *            the logger (optional)
	 */
	public DefaultReadableDataContainer(Map<String, ProcessConstants.AdeptDataType> inParamTypes,
			Map<String, Serializable> inParamValues, Map<String, ProcessConstants.AdeptDataType> outParamTypes,
			Map<String, Serializable> outParamValues, UUID instanceID,
			int nodeID, int nodeIteration, Logger logger)
	{
		// No savepoint and no session state are set, so restoreSessionState always returns null
		// for such a container.
		this(inParamTypes, inParamValues, outParamTypes, outParamValues, instanceID, nodeID, nodeIteration, null, null, logger);
	}
	
	
	/**
	 * creates the DefaultReadableDataContainer
	 * 
	 * @param inParamTypes
	 *            the input parameter types
	 * @param inParamValues
	 *            the input parameter values
	 * @param outParamTypes
	 *            the output parameter types
	 * @param outParamValues
	 *            the output parameter values
	 * @param instanceId
	 *            the instance ID
	 * @param nodeId
	 *            the node ID
	 * @param nodeIteration
	 *            the iteration of the node instance
	 * @param lastSavepoint
	 *            ID of the last savepoint
	 * @param sessionState
	 *            the last session state, as stored in the last savepoint
	 * @deprecated has been deprecated, since use
	 *             {@link #DefaultReadableDataContainer(Map, Map, Map, Map, UUID, int, int, String, byte[], Logger)}
	 */
	@Deprecated( since="15.0.0", forRemoval = true )
	public DefaultReadableDataContainer(Map<String, ProcessConstants.AdeptDataType> inParamTypes,
			Map<String, Serializable> inParamValues, Map<String, ProcessConstants.AdeptDataType> outParamTypes,
			Map<String, Serializable> outParamValues, UUID instanceId,
			int nodeId, int nodeIteration, String lastSavepoint, byte[] sessionState)
	{
		// Delegates with a null logger, which the main constructor accepts as optional.
		this(inParamTypes, inParamValues, outParamTypes, outParamValues, instanceId, nodeId, nodeIteration, lastSavepoint, sessionState, null);
	}
	
	
	/**
	 * creates the DefaultReadableDataContainer
	 * 
	 * @param inParamTypes
	 *            the input parameter types
	 * @param inParamValues
	 *            the input parameter values
	 * @param outParamTypes
	 *            the output parameter types
	 * @param outParamValues
	 *            the output parameter values
	 * @param instanceId
	 *            the instance ID
	 * @param nodeId
	 *            the node ID
	 * @param nodeIteration
	 *            the iteration of the node instance
	 * @param lastSavepoint
	 *            ID of the last savepoint
	 * @param sessionState
	 *            the last session state, as stored in the last savepoint
	 * @param logger
	 *            the logger (optional)
	 */
	public DefaultReadableDataContainer(Map<String, ProcessConstants.AdeptDataType> inParamTypes,
			Map<String, Serializable> inParamValues, Map<String, ProcessConstants.AdeptDataType> outParamTypes,
			Map<String, Serializable> outParamValues, UUID instanceId,
			int nodeId, int nodeIteration, String lastSavepoint, byte[] sessionState, Logger logger)
	{
		// The parameter types and values are handled by the superclass; this class adds only the
		// node identity and the savepoint data.
		super(inParamTypes, inParamValues, outParamTypes, outParamValues, logger);
		this.instanceID = instanceId;
		this.nodeID = nodeId;
		this.nodeIteration = nodeIteration;
		this.lastSavepoint = lastSavepoint;
		// The array is copied so that later changes by the caller to the passed array do not reach
		// this container; a null state stays null.
		if ( sessionState != null ) {
			this.sessionState = sessionState.clone();
		}
		else {
			this.sessionState = null;
		}
	}
	
	
	// **********************
	// * INTERFACE
	// **********************
	
	@Override
	public boolean isReadOnly()
	{
		// Matches the store, ignore and savepoint-writing methods below, which all throw
		// UnsupportedOperationException.
		return true;
	}
	
	
	@Override
	public boolean ignoredValue(String parameterName) throws NoSuchParameterException
	{
		ArgChecks.notBlank(parameterName, "parameterName");
		// An output parameter whose value is null counts as ignored. Since nothing can be stored,
		// this only reflects the values passed at construction.
		if (getOutParamUnchecked(parameterName) == null)
			return true;
		else
			return false;
	}
	
	
	@Override
	public long storedInteger(String parameterName) throws NoSuchParameterException, InvalidDataTypeException
	{
		ArgChecks.notBlank(parameterName, "parameterName");
		// Unboxing throws NullPointerException if the output value is null, so callers should
		// check ignoredValue first. The same holds for storedFloat and storedBoolean.
		return (Long) getOutParam(parameterName, AdeptDataType.INTEGER);
	}
	
	
	@Override
	public double storedFloat(String parameterName) throws NoSuchParameterException, InvalidDataTypeException
	{
		ArgChecks.notBlank(parameterName, "parameterName");
		return (Double) getOutParam(parameterName, AdeptDataType.FLOAT);
	}
	
	
	@Override
	public boolean storedBoolean(String parameterName) throws NoSuchParameterException, InvalidDataTypeException
	{
		ArgChecks.notBlank(parameterName, "parameterName");
		return (Boolean) getOutParam(parameterName, AdeptDataType.BOOLEAN);
	}
	
	
	@Override
	public String storedString(String parameterName) throws NoSuchParameterException, InvalidDataTypeException
	{
		ArgChecks.notBlank(parameterName, "parameterName");
		return (String) getOutParam(parameterName, AdeptDataType.STRING);
	}
	
	
	@Override
	public Date storedDate(String parameterName) throws NoSuchParameterException, InvalidDataTypeException
	{
		ArgChecks.notBlank(parameterName, "parameterName");
		return (Date) getOutParam(parameterName, AdeptDataType.DATE);
	}
	
	
	@Override
	public URI storedURI(String parameterName) throws NoSuchParameterException, InvalidDataTypeException
	{
		ArgChecks.notBlank(parameterName, "parameterName");
		return (URI) getOutParam(parameterName, AdeptDataType.URI);
	}
	
	
	@Override
	public UDTValue storedUDT(String parameterName) throws NoSuchParameterException, InvalidDataTypeException
	{
		ArgChecks.notBlank(parameterName, "parameterName");
		return (UDTValue) getOutParam(parameterName, AdeptDataType.USERDEFINED);
	}
	
	
	@Override
	public boolean isNull(SessionToken session, String parameterName) throws NoSuchParameterException
	{
		ArgChecks.notBlank(parameterName, "parameterName");
		// The session is not consulted; input values come solely from the maps passed at
		// construction, and a null value counts as null here.
		if (getInParamUnchecked(parameterName) == null)
			return true;
		else
			return false;
	}
	
	
	@Override
	public long retrieveInteger(SessionToken session, String parameterName) throws NoSuchParameterException, InvalidDataTypeException
	{
		ArgChecks.notBlank(parameterName, "parameterName");
		// Unboxing throws NullPointerException if the input value is null, so callers should check
		// isNull first. The same holds for retrieveFloat and retrieveBoolean.
		return (Long) getInParam(parameterName, AdeptDataType.INTEGER);
	}
	
	
	@Override
	public double retrieveFloat(SessionToken session, String parameterName) throws NoSuchParameterException, InvalidDataTypeException
	{
		ArgChecks.notBlank(parameterName, "parameterName");
		return (Double) getInParam(parameterName, AdeptDataType.FLOAT);
	}
	
	
	@Override
	public boolean retrieveBoolean(SessionToken session, String parameterName) throws NoSuchParameterException, InvalidDataTypeException
	{
		ArgChecks.notBlank(parameterName, "parameterName");
		return (Boolean) getInParam(parameterName, AdeptDataType.BOOLEAN);
	}
	
	
	@Override
	public String retrieveString(SessionToken session, String parameterName) throws NoSuchParameterException, InvalidDataTypeException
	{
		ArgChecks.notBlank(parameterName, "parameterName");
		return (String) getInParam(parameterName, AdeptDataType.STRING);
	}
	
	
	@Override
	public Date retrieveDate(SessionToken session, String parameterName) throws NoSuchParameterException, InvalidDataTypeException
	{
		ArgChecks.notBlank(parameterName, "parameterName");
		return (Date) getInParam(parameterName, AdeptDataType.DATE);
	}
	
	
	@Override
	public URI retrieveURI(SessionToken session, String parameterName) throws NoSuchParameterException, InvalidDataTypeException
	{
		ArgChecks.notBlank(parameterName, "parameterName");
		return (URI) getInParam(parameterName, AdeptDataType.URI);
	}
	
	
	@Override
	public UDTValue retrieveUDT(SessionToken session, String parameterName) throws NoSuchParameterException, InvalidDataTypeException
	{
		ArgChecks.notBlank(parameterName, "parameterName");
		return (UDTValue) getInParam(parameterName, AdeptDataType.USERDEFINED);
	}
	
	
	@Override
	public void ignoreValue(SessionToken session, String parameterName) throws NoSuchParameterException {
		// Every modifying operation throws, because this container is read-only.
		throw new UnsupportedOperationException();
	}
	

	@Override
	public void storeInteger(SessionToken session, String parameterName, long value) throws NoSuchParameterException, InvalidDataTypeException {
		throw new UnsupportedOperationException();
	}
	
	
	@Override
	public void storeFloat(SessionToken session, String parameterName, double value) throws NoSuchParameterException, InvalidDataTypeException {
		throw new UnsupportedOperationException();
	}
	
	
	@Override
	public void storeBoolean(SessionToken session, String parameterName, boolean value) throws NoSuchParameterException, InvalidDataTypeException {
		throw new UnsupportedOperationException();
	}
	
	
	@Override
	public void storeString(SessionToken session, String parameterName, String value) throws NoSuchParameterException, InvalidDataTypeException {
		throw new UnsupportedOperationException();
	}
	
	
	@Override
	public void storeDate(SessionToken session, String parameterName, Date value) throws NoSuchParameterException, InvalidDataTypeException {
		throw new UnsupportedOperationException();
	}
	
	
	@Override
	public void storeURI(SessionToken session, String parameterName, URI value) throws NoSuchParameterException, InvalidDataTypeException {
		throw new UnsupportedOperationException();
	}
	
	
	@Override
	public void storeUDT(SessionToken session, String parameterName, UDTValue value) throws NoSuchParameterException, InvalidDataTypeException {
		throw new UnsupportedOperationException();
	}
	
	
	@Override
	public UUID getInstanceID()
	{
		// May be null, as the constructor does not check it.
		return instanceID;
	}
	
	
	@Override
	public int getNodeID()
	{
		return nodeID;
	}
	
	
	@Override
	public int getNodeIteration() {
		return nodeIteration;
	}
	
	
	@Override
	public Map<String, AdeptDataType> getUnsavedTypes()
	{
		// A read-only container never records changes, so there are no unsaved types, values,
		// ignored parameters or savepoints to hand out.
		throw new UnsupportedOperationException();
	}
	
	
	@Override
	public Collection<String> getUnsavedIgnoredParameters(String savepoint)
	{
		throw new UnsupportedOperationException();
	}
	
	
	@Override
	public Map<String, Serializable> getUnsavedValues(String savepoint)
	{
		throw new UnsupportedOperationException();
	}
	
	
	@Override
	public byte[] getUnsavedSessionState(String savepoint)
	{
		throw new UnsupportedOperationException();
	}
	
	
	@Override
	public String getLastSavepoint(SessionToken session)
	{
		// Null when the container was built by a constructor without a savepoint.
		return lastSavepoint;
	}
	
	
	@Override
	public List<String> getSavepoints(SessionToken session)
	{
		// Always a one-element immutable list; if no savepoint was given, that element is null
		// rather than the list being empty.
		return Collections.singletonList(lastSavepoint);
	}
	
	
	@Override
	public byte[] restoreSessionState(SessionToken session, String savepoint)
	{
		// Only the session state of the last savepoint is kept, so any other savepoint ID, a null
		// ID, or a container built without a session state yields null. A match returns a copy, so
		// callers cannot alter the stored bytes.
		byte[] ret = null;
		// only the session state of the last savepoint is available
		if (   ((savepoint != null) && savepoint.equals(lastSavepoint))
			&& (sessionState != null)
		   )
		{
			ret = sessionState.clone();
		}
		return ret;
	}
	
	
	@Override
	public void setSavepoint(SessionToken session, String savepointId)
	{
		throw new UnsupportedOperationException();
	}
	
	
	@Override
	public void storeSessionState(SessionToken session, byte[] sessionState)
	{
		throw new UnsupportedOperationException();
	}
	
	
	@Override
	public List<String> getUnsavedSavepoints()
	{
		throw new UnsupportedOperationException();
	}
	
	
	@Override
	public void savedSavepoints(String[] savepoints)
	{
		throw new UnsupportedOperationException();
	}
	
	
	@Override
	public DefaultReadableDataContainer clone()
	{
		// super.clone() is shallow, so without copying the array the clone and the original would
		// share one mutable session state. The final fields are carried over by super.clone().
		DefaultReadableDataContainer ret = (DefaultReadableDataContainer) super.clone();
		byte[] bytes = ret.sessionState;
		if ( bytes != null ) {
			ret.sessionState = bytes.clone();
		}
		return ret;
	}
	
	
	@Override
	public boolean subEquals(Object obj)
	{
		boolean ret = super.subEquals(obj);
		if ( ! ret ) return ret;
		// The cast is reached only after super.subEquals has returned true.
		DefaultReadableDataContainer other = (DefaultReadableDataContainer) obj;
		ret &= Objects.equals(this.instanceID, other.instanceID);
		ret &= this.nodeID == other.nodeID;
		ret &= this.nodeIteration == other.nodeIteration;
		ret &= Objects.equals(this.lastSavepoint, other.lastSavepoint);
		// Returns early so the array comparison is skipped once a cheaper field differs.
		// Arrays.equals compares contents and treats two null arrays as equal.
		if ( ! ret ) return ret;
		ret &= Arrays.equals(this.sessionState, other.sessionState);
		
		return ret;
	}
	
	
	@Override
	public int subHashCode()
	{
		// Feeds the same fields that subEquals compares, so equal containers hash alike. Keep both
		// methods in step when adding a field.
		HashCalc hash = new HashCalc(getClass());
		hash.feed(super.subHashCode());
		hash.feed(this.instanceID);
		hash.feed(this.nodeID);
		hash.feed(this.nodeIteration);
		hash.feed(this.lastSavepoint);
		hash.feed(this.sessionState);
		return hash.hashCode();
	}
	
}
