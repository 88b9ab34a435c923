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
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.logging.Logger;

/**
 * This is the default implementation of a persisted, read-only {@link DataContainer}. When setting new values or
 * new session states this default implementation will throw UnsupportedOperationExceptions.
 *
 * @see DataContainer
 */
public class DefaultPersistedDataContainer extends AbstractSavepointDataContainer
		implements DataContainer
{

	/**
	 * Changing this value breaks deserialization of instances serialized with the old value.
	 */
	private static final long serialVersionUID = -3171056647515590696L;

	/**
	 * Instance ID, node ID and node iteration are fixed at construction. They take part in
	 * subEquals and subHashCode.
	 */
	private final UUID		 instanceID;
	private final int		 nodeID;
	private final int		 nodeIteration;


	/**
	 * Create a DefaultPersistedDataContainer with all specified parameters as given and without any logger instance.
	 * 
	 * @param instanceID         the UUID value of the process instance id of this container
	 * @param nodeID             the node id of this container 
	 * @param nodeIteration      the node iteration of this container
	 * @param outParamTypes   	 the map of types for each output parameter of this container
	 * @param outParamValues     the map of values for each output/ignored parameter of this container
	 * @param sessionState       the session state of this container
	 * @param savepoints         the list of savepoint ids of this container
	 * @param spOutParamValues   the map of savepoint ids associated with the parameter values to be set at the savepoint
	 * @param spSessionStates    the map of savepoint ids associated with the session states to be set at the savepoint
	 * @param userAttributes     the attributes of this container
	 * @deprecated use {@link #DefaultPersistedDataContainer(UUID, int, int, Map, Map, byte[], List, Map, Map, Map, Logger)} instead
	 */
	@Deprecated(since = "15.0.0", forRemoval = true)
	public DefaultPersistedDataContainer(UUID instanceID, int nodeID, int nodeIteration,
										Map<String, AdeptDataType> outParamTypes,
										Map<String, Serializable> outParamValues, byte[] sessionState, List<String> savepoints,
										Map<String, Map<String, Serializable>> spOutParamValues,
										Map<String, byte[]> spSessionStates,
										Map<String, String> userAttributes)
	{
		this(instanceID, nodeID, nodeIteration, outParamTypes, outParamValues, sessionState, savepoints, spOutParamValues, spSessionStates, userAttributes, null);
	}
	
	
	/**
	 * Create a DefaultPersistedDataContainer with all specified parameters and logger.
	 * 
	 * @param instanceID         the UUID value of the process instance id of this container
	 * @param nodeID             the node id of this container 
	 * @param nodeIteration      the node iteration of this container
	 * @param outParamTypes   	 the map of types for each output parameter of this container
	 * @param outParamValues     the map of values for each output/ignored parameter of this container
	 * @param sessionState       the session state of this container
	 * @param savepoints         the list of savepoint ids of this container
	 * @param spOutParamValues   the map of savepoint ids associated with the parameter values to be set at the savepoint
	 * @param spSessionStates    the map of savepoint ids associated with the session states to be set at the savepoint
	 * @param userAttributes     the attributes of this container
	 * @param eventLogger        optional event logger, may be null
	 */
	public DefaultPersistedDataContainer(UUID instanceID, int nodeID, int nodeIteration,
										Map<String, AdeptDataType> outParamTypes,
										Map<String, Serializable> outParamValues, byte[] sessionState, List<String> savepoints,
										Map<String, Map<String, Serializable>> spOutParamValues,
										Map<String, byte[]> spSessionStates,
										Map<String, String> userAttributes, Logger eventLogger)
	{
		// A persisted container holds only output parameters, so both input maps are empty. Every
		// input lookup therefore finds nothing, and the retrieve methods throw instead.
		super(new HashMap<>(0), new HashMap<>(0), outParamTypes, outParamValues, sessionState, savepoints,
			null, spOutParamValues, spSessionStates, userAttributes, eventLogger);
		this.instanceID = instanceID;
		this.nodeID = nodeID;
		this.nodeIteration = nodeIteration;
	}


	@Override
	public boolean isReadOnly()
	{
		return true;
	}


	@Override
	public boolean isNull(SessionToken session, String parameterName)
		throws NoSuchParameterException
	{
		// There are no input parameters to inspect, so every input accessor fails with
		// UnsupportedOperationException.
		throw new UnsupportedOperationException();
	}


	@Override
	public boolean retrieveBoolean(SessionToken session, String parameterName)
		throws NoSuchParameterException, InvalidDataTypeException
	{
		throw new UnsupportedOperationException();
	}


	@Override
	public Date retrieveDate(SessionToken session, String parameterName)
		throws NoSuchParameterException, InvalidDataTypeException
	{
		throw new UnsupportedOperationException();
	}


	@Override
	public double retrieveFloat(SessionToken session, String parameterName)
		throws NoSuchParameterException, InvalidDataTypeException
	{
		throw new UnsupportedOperationException();
	}


	@Override
	public long retrieveInteger(SessionToken session, String parameterName)
		throws NoSuchParameterException, InvalidDataTypeException
	{
		throw new UnsupportedOperationException();
	}


	@Override
	public String retrieveString(SessionToken session, String parameterName)
		throws NoSuchParameterException, InvalidDataTypeException
	{
		throw new UnsupportedOperationException();
	}


	@Override
	public UDTValue retrieveUDT(SessionToken session, String parameterName)
		throws NoSuchParameterException, InvalidDataTypeException
	{
		throw new UnsupportedOperationException();
	}


	@Override
	public URI retrieveURI(SessionToken session, String parameterName)
		throws NoSuchParameterException, InvalidDataTypeException
	{
		throw new UnsupportedOperationException();
	}


	@Override
	public void ignoreValue(SessionToken session, String parameterName)
		throws NoSuchParameterException
	{
		// The container is read-only, matching isReadOnly. Every store* and ignoreValue call fails
		// with UnsupportedOperationException.
		throw new UnsupportedOperationException();
	}


	@Override
	public void storeBoolean(SessionToken session, String parameterName, boolean value)
		throws NoSuchParameterException, InvalidDataTypeException
	{
		throw new UnsupportedOperationException();
	}


	@Override
	public void storeDate(SessionToken session, String parameterName, Date value)
		throws NoSuchParameterException, InvalidDataTypeException
	{
		throw new UnsupportedOperationException();
	}


	@Override
	public void storeFloat(SessionToken session, String parameterName, double value)
		throws NoSuchParameterException, InvalidDataTypeException
	{
		throw new UnsupportedOperationException();
	}


	@Override
	public void storeInteger(SessionToken session, String parameterName, long value)
		throws NoSuchParameterException, InvalidDataTypeException
	{
		throw new UnsupportedOperationException();
	}


	@Override
	public void storeString(SessionToken session, String parameterName, String value)
		throws NoSuchParameterException, InvalidDataTypeException
	{
		throw new UnsupportedOperationException();
	}


	@Override
	public void storeUDT(SessionToken session, String parameterName, UDTValue value)
		throws NoSuchParameterException, InvalidDataTypeException
	{
		throw new UnsupportedOperationException();
	}


	@Override
	public void storeURI(SessionToken session, String parameterName, URI value)
		throws NoSuchParameterException, InvalidDataTypeException
	{
		throw new UnsupportedOperationException();
	}


	@Override
	public boolean ignoredValue(String parameterName)
		throws NoSuchParameterException
	{
		// Checking existence first means an unknown name throws NoSuchParameterException. A null
		// result below can then only mean a known output that was ignored.
		if (!hasOutParam(parameterName))
		{
			String msg = String.format(
				"An output parameter with the name '%s' does not exist!", parameterName);
			throw new NoSuchParameterException(msg, parameterName);
		}
		else
		{
			// Ignored outputs are kept as null values, so null is taken to mean ignored.
			if (getOutParamUnchecked(parameterName) == null)
			{
				return true;
			}
		}

		return false;
	}


	@Override
	public boolean storedBoolean(String parameterName)
		throws NoSuchParameterException, InvalidDataTypeException
	{
		// The cast unboxes, so a null (ignored) output throws a NullPointerException here. Callers
		// should check ignoredValue first.
		return (Boolean) getOutParam(parameterName, AdeptDataType.BOOLEAN);
	}


	@Override
	public Date storedDate(String parameterName)
		throws NoSuchParameterException, InvalidDataTypeException
	{
		return (Date) getOutParam(parameterName, AdeptDataType.DATE);
	}


	@Override
	public double storedFloat(String parameterName)
		throws NoSuchParameterException, InvalidDataTypeException
	{
		return (Double) getOutParam(parameterName, AdeptDataType.FLOAT);
	}


	@Override
	public long storedInteger(String parameterName)
		throws NoSuchParameterException, InvalidDataTypeException
	{
		return (Long) getOutParam(parameterName, AdeptDataType.INTEGER);
	}


	@Override
	public String storedString(String parameterName)
		throws NoSuchParameterException, InvalidDataTypeException
	{
		return (String) getOutParam(parameterName, AdeptDataType.STRING);
	}


	@Override
	public UDTValue storedUDT(String parameterName)
		throws NoSuchParameterException, InvalidDataTypeException
	{
		return (UDTValue) getOutParam(parameterName, AdeptDataType.USERDEFINED);
	}


	@Override
	public URI storedURI(String parameterName)
		throws NoSuchParameterException, InvalidDataTypeException
	{
		return (URI) getOutParam(parameterName, AdeptDataType.URI);
	}


	@Override
	public void storeSessionState(SessionToken session, byte[] sessionState)
	{
		// Writing a session state or setting a savepoint would change persisted data. Both are
		// rejected.
		throw new UnsupportedOperationException();
	}


	@Override
	public byte[] restoreSessionState(SessionToken session, String savepoint)
	{
		// Reading a saved session state is allowed even though the container is read-only. The
		// session token is not used.
		return restoreSessionState(savepoint);
	}


	@Override
	public void setSavepoint(SessionToken session, String savepoint)
	{
		throw new UnsupportedOperationException();
	}


	@Override
	public List<String> getSavepoints(SessionToken session)
	{
		// The session token is not used. The savepoints given at construction are returned.
		return getSavepoints();
	}


	@Override
	public String getLastSavepoint(SessionToken session)
	{
		return getLastSavepoint();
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


	@Override
	public Map<String, AdeptDataType> getUnsavedTypes()
	{
		// for a persisted data container, the data is only identified by the output data
		return getOutputParameterTypes();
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
	public byte[] getUnsavedSessionState(String savepoint)
	{
		return super.getUnsavedSessionState(savepoint);
	}


	@Override
	public List<String> getUnsavedSavepoints()
	{
		return super.getUnsavedSavepoints();
	}


	@Override
	public void savedSavepoints(String[] savepointV)
	{
		super.savedSavepoints(savepointV);
	}
	
	//Override method to narrow the return type
	@Override
	public DefaultPersistedDataContainer clone()
	{
		return (DefaultPersistedDataContainer) super.clone();
	}
	
	@Override
	public boolean subEquals(Object obj)
	{
		// The cast below runs only after super.subEquals accepted obj. That check must reject
		// anything that is not a DataContainer, or the cast throws ClassCastException.
		boolean ret = super.subEquals(obj);
		if (!ret)
		{
			return ret;
		}
		DataContainer other = (DataContainer) obj;
		// The instance ID may be null, so it is compared with Objects.equals.
		ret &= Objects.equals(getInstanceID(), other.getInstanceID());
		ret &= getNodeID() == other.getNodeID();
		ret &= getNodeIteration() == other.getNodeIteration();
		return ret;
	}


	@Override
	public int subHashCode()
	{
		// This hashes exactly the fields compared in subEquals, so equal containers get equal
		// hashes. Adding a field to one method requires adding it to the other.
		HashCalc hash = new HashCalc(getClass());
		hash.feed(super.subHashCode());
		hash.feed(getInstanceID());
		hash.feed(getNodeID());
		hash.feed(getNodeIteration());
		return hash.hashCode();
	}


}
