package de.bellero.adept2.model.datamanagement.defaultimplementation;

import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.model.common.PluginData;
import de.bellero.adept2.model.datamanagement.InstanceDataContainer;
import de.bellero.adept2.model.datamanagement.InvalidDataTypeException;
import de.bellero.adept2.model.datamanagement.NoSuchParameterException;
import de.bellero.adept2.model.datamanagement.UDTValue;
import de.bellero.adept2.model.globals.ActivityConstants;
import de.bellero.adept2.model.globals.ProcessConstants.AdeptDataType;
import de.bellero.adept2.model.processmodel.ProcessModelParameter;
import de.bellero.adept2.model.processmodel.Template;

import java.io.Serializable;
import java.net.URI;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.logging.Logger;

/**
 * This is the default implementation of an {@link InstanceDataContainer}. It keeps all parameter values in memory
 * and does not support savepoints or session states.
 *
 * @see InstanceDataContainer
 */
public final class DefaultInstanceDataContainer extends AbstractMemoryBasedDataContainer
		implements InstanceDataContainer
{

	/**
	 * Changing this value breaks deserialization of instances serialized with the old value.
	 */
	private static final long serialVersionUID = 6576199461949732356L;


	/**
	 * Constructs a DefaultInstanceDataContainer instance for the given template with null values for all input and
	 * output parameters.
	 * 
	 * @param template the template for which a DefaultInstanceDataContainer instance should be created
	 * @deprecated use {@link #DefaultInstanceDataContainer(Template, Logger)} instead
	 */
	@Deprecated(since = "15.0.0", forRemoval = true)
	public DefaultInstanceDataContainer(Template template)
	{
		this(template, null);
	}


	/**
	 * Constructs a DefaultInstanceDataContainer instance for the given template with null values for all input and
	 * output parameters.
	 * 
	 * @param template    the template for which a DefaultInstanceDataContainer instance should be created
	 * @param eventLogger optional logger, may be null
	 */
	public DefaultInstanceDataContainer(Template template, Logger eventLogger)
	{
		super(eventLogger);
		// READ parameters become the inputs an activity retrieves and WRITE parameters become the
		// outputs it stores. All start as null, so isNull and ignoredValue report true until a
		// value is set.
		for (ProcessModelParameter p : template.getParameters(ActivityConstants.AccessType.READ))
		{
			addInParamNull(p.getName(), p.getDataType());
		}

		// A name that is both READ and WRITE gets an input entry and a separate output entry.
		// Setting one never changes the other.
		for (ProcessModelParameter p : template.getParameters(ActivityConstants.AccessType.WRITE))
		{
			addOutParamNull(p.getName(), p.getDataType());
		}
	}


	/**
	 * Constructs a DefaultInstanceDataContainer instance with the given parameter types and values.
	 *
	 * @param inParamTypes     the types of the input parameters
	 * @param inParamValues    the values of the input parameters
	 * @param outParamTypes    the types of the output parameters
	 * @param outParamValues   the values of the output parameters
	 * @param userAttributes   a mapping of attribute keys to attribute values
	 * @deprecated use {@link #DefaultInstanceDataContainer(Map, Map, Map, Map, Map, Logger)} instead
	 */
	@Deprecated(since = "15.0.0", forRemoval = true)
	public DefaultInstanceDataContainer(Map<String, AdeptDataType> inParamTypes,
			Map<String, Serializable> inParamValues,
			Map<String, AdeptDataType> outParamTypes, Map<String, Serializable> outParamValues,
			Map<String, String> userAttributes)
	{
		this(inParamTypes, inParamValues, outParamTypes, outParamValues, userAttributes, null);
	}


	/**
	 * Constructs a DefaultInstanceDataContainer instance with the given parameter types and values.
	 *
	 * @param inParamTypes     the types of the input parameters
	 * @param inParamValues    the values of the input parameters
	 * @param outParamTypes    the types of the output parameters
	 * @param outParamValues   the values of the output parameters
	 * @param userAttributes   a mapping of attribute keys to attribute values
	 * @param eventLogger      optional logger, may be null
	 */
	public DefaultInstanceDataContainer(Map<String, AdeptDataType> inParamTypes,
										Map<String, Serializable> inParamValues,
										Map<String, AdeptDataType> outParamTypes,
										Map<String, Serializable> outParamValues,
										Map<String, String> userAttributes, Logger eventLogger)
	{
		super(inParamTypes, inParamValues, outParamTypes, outParamValues, userAttributes, eventLogger);
	}
	

	/**
	 * Constructs a DefaultInstanceDataContainer instance with the given parameter types, values and plug-in data.
	 *
	 * @param inParamTypes     the types of the input parameters
	 * @param inParamValues    the values of the input parameters
	 * @param outParamTypes    the types of the output parameters
	 * @param outParamValues   the values of the output parameters
	 * @param supportedPlugins the supported plug-ins
	 * @param pluginData       the plug-in data
	 * @param userAttributes   a mapping of attribute keys to attribute values
	 * @deprecated use {@link #DefaultInstanceDataContainer(Map, Map, Map, Map, Map, Map, Map, Logger)} instead
	 */
	@Deprecated(since = "15.0.0", forRemoval = true)
	public DefaultInstanceDataContainer(Map<String, AdeptDataType> inParamTypes,
			Map<String, Serializable> inParamValues,
			Map<String, AdeptDataType> outParamTypes, Map<String, Serializable> outParamValues,
			Map<String, Set<String>> supportedPlugins,
			Map<String, PluginData> pluginData,
			Map<String, String> userAttributes)
	{
		this(inParamTypes, inParamValues, outParamTypes, outParamValues, supportedPlugins, pluginData, userAttributes,
			null);
	}
	
	
	/**
	 * Constructs a DefaultInstanceDataContainer instance with the given parameter types, values and plug-in data.
	 *
	 * @param inParamTypes     the types of the input parameters
	 * @param inParamValues    the values of the input parameters
	 * @param outParamTypes    the types of the output parameters
	 * @param outParamValues   the values of the output parameters
	 * @param supportedPlugins the supported plug-ins
	 * @param pluginData       the plug-in data
	 * @param userAttributes   a mapping of attribute keys to attribute values
	 * @param eventLogger      optional logger, may be null
	 */
	public DefaultInstanceDataContainer(Map<String, AdeptDataType> inParamTypes,
			Map<String, Serializable> inParamValues,
			Map<String, AdeptDataType> outParamTypes, Map<String, Serializable> outParamValues,
			Map<String, Set<String>> supportedPlugins,
			Map<String, PluginData> pluginData,
			Map<String, String> userAttributes, Logger eventLogger)
	{
		super(inParamTypes, inParamValues, outParamTypes, outParamValues, supportedPlugins, pluginData, userAttributes,
			eventLogger);
	}


	@Override
	public boolean isReadOnly()
	{
		// All set*, store* and ignoreValue methods change values in place.
		return false;
	}


	@Override
	public void setNull(String parameterName) throws NoSuchParameterException
	{
		// The set* methods fill input parameters for the activity to read, while store* and
		// ignoreValue fill output parameters. Mixing them up writes to the wrong map.
		setInParamNull(parameterName);
	}


	@Override
	public void setInteger(String parameterName, long value)
			throws NoSuchParameterException, InvalidDataTypeException
	{
		// Integers are always boxed as Long, because retrieveInteger and storedInteger cast to
		// Long. An Integer put in by another path would fail that cast with a ClassCastException.
		setInParam(parameterName, Long.valueOf(value));
	}


	@Override
	public void setFloat(String parameterName, double value)
			throws NoSuchParameterException, InvalidDataTypeException
	{
		// Floats are boxed as Double to match the Double cast in retrieveFloat and storedFloat.
		setInParam(parameterName, Double.valueOf(value));
	}


	@Override
	public void setBoolean(String parameterName, boolean value)
			throws NoSuchParameterException, InvalidDataTypeException
	{
		setInParam(parameterName, Boolean.valueOf(value));
	}


	@Override
	public void setString(String parameterName, String value)
			throws NoSuchParameterException, InvalidDataTypeException
	{
		setInParam(parameterName, value);
	}


	@Override
	public void setDate(String parameterName, Date value)
			throws NoSuchParameterException, InvalidDataTypeException
	{
		setInParam(parameterName, value);
	}


	@Override
	public void setURI(String parameterName, URI value)
			throws NoSuchParameterException, InvalidDataTypeException
	{
		setInParam(parameterName, value);
	}


	@Override
	public void setUDT(String parameterName, UDTValue value)
			throws NoSuchParameterException, InvalidDataTypeException
	{
		setInParam(parameterName, value);
	}


	@Override
	public boolean isNull(SessionToken session, String parameterName) throws NoSuchParameterException
	{
		// Uses the unchecked getter because a null check needs no data type. A null input of any
		// declared type counts as null.
		if (getInParamUnchecked(parameterName) == null)
		{
			return true;
		}
		return false;
	}


	@Override
	public long retrieveInteger(SessionToken session, String parameterName)
			throws NoSuchParameterException, InvalidDataTypeException
	{
		// The cast unboxes to long, so a null from getInParam turns into a NullPointerException.
		// Callers should check isNull first. The session token is not used by any method of this
		// class.
		return (Long) getInParam(parameterName, AdeptDataType.INTEGER);
	}


	@Override
	public double retrieveFloat(SessionToken session, String parameterName)
			throws NoSuchParameterException, InvalidDataTypeException
	{
		return (Double) getInParam(parameterName, AdeptDataType.FLOAT);
	}


	@Override
	public boolean retrieveBoolean(SessionToken session, String parameterName)
			throws NoSuchParameterException, InvalidDataTypeException
	{
		return (Boolean) getInParam(parameterName, AdeptDataType.BOOLEAN);
	}


	@Override
	public String retrieveString(SessionToken session, String parameterName)
			throws NoSuchParameterException, InvalidDataTypeException
	{
		return (String) getInParam(parameterName, AdeptDataType.STRING);
	}


	@Override
	public Date retrieveDate(SessionToken session, String parameterName)
			throws NoSuchParameterException, InvalidDataTypeException
	{
		return (Date) getInParam(parameterName, AdeptDataType.DATE);
	}


	@Override
	public URI retrieveURI(SessionToken session, String parameterName)
			throws NoSuchParameterException, InvalidDataTypeException
	{
		return (URI) getInParam(parameterName, AdeptDataType.URI);
	}


	@Override
	public UDTValue retrieveUDT(SessionToken session, String parameterName)
			throws NoSuchParameterException, InvalidDataTypeException
	{
		return (UDTValue) getInParam(parameterName, AdeptDataType.USERDEFINED);
	}


	@Override
	public void ignoreValue(SessionToken session, String parameterName) throws NoSuchParameterException
	{
		// An ignored output is stored as null, so ignoredValue cannot tell an ignored parameter
		// from one that holds a null value.
		setOutParamNull(parameterName);
	}


	@Override
	public void storeInteger(SessionToken session, String parameterName, long value)
			throws NoSuchParameterException, InvalidDataTypeException
	{
		setOutParam(parameterName, Long.valueOf(value));
	}


	@Override
	public void storeFloat(SessionToken session, String parameterName, double value)
			throws NoSuchParameterException, InvalidDataTypeException
	{
		setOutParam(parameterName, Double.valueOf(value));
	}


	@Override
	public void storeBoolean(SessionToken session, String parameterName, boolean value)
			throws NoSuchParameterException, InvalidDataTypeException
	{
		setOutParam(parameterName, Boolean.valueOf(value));
	}


	@Override
	public void storeString(SessionToken session, String parameterName, String value)
			throws NoSuchParameterException, InvalidDataTypeException
	{
		setOutParam(parameterName, value);
	}


	@Override
	public void storeDate(SessionToken session, String parameterName, Date value)
			throws NoSuchParameterException, InvalidDataTypeException
	{
		setOutParam(parameterName, value);
	}


	@Override
	public void storeURI(SessionToken session, String parameterName, URI value)
			throws NoSuchParameterException, InvalidDataTypeException
	{
		setOutParam(parameterName, value);
	}


	@Override
	public void storeUDT(SessionToken session, String parameterName, UDTValue value)
			throws NoSuchParameterException, InvalidDataTypeException
	{
		setOutParam(parameterName, value);
	}


	@Override
	public boolean ignoredValue(String parameterName) throws NoSuchParameterException
	{
		// Any null output counts as ignored, including one that was never stored since
		// construction from a template.
		if (getOutParamUnchecked(parameterName) == null)
		{
			return true;
		}
		return false;
	}


	@Override
	public long storedInteger(String parameterName) throws NoSuchParameterException, InvalidDataTypeException
	{
		// The same unboxing rule as the retrieve methods applies: a null output throws a
		// NullPointerException here, so check ignoredValue first.
		return (Long) getOutParam(parameterName, AdeptDataType.INTEGER);
	}


	@Override
	public double storedFloat(String parameterName) throws NoSuchParameterException, InvalidDataTypeException
	{
		return (Double) getOutParam(parameterName, AdeptDataType.FLOAT);
	}


	@Override
	public boolean storedBoolean(String parameterName) throws NoSuchParameterException, InvalidDataTypeException
	{
		return (Boolean) getOutParam(parameterName, AdeptDataType.BOOLEAN);
	}


	@Override
	public String storedString(String parameterName) throws NoSuchParameterException, InvalidDataTypeException
	{
		return (String) getOutParam(parameterName, AdeptDataType.STRING);
	}


	@Override
	public Date storedDate(String parameterName) throws NoSuchParameterException, InvalidDataTypeException
	{
		return (Date) getOutParam(parameterName, AdeptDataType.DATE);
	}


	@Override
	public URI storedURI(String parameterName) throws InvalidDataTypeException, NoSuchParameterException
	{
		return (URI) getOutParam(parameterName, AdeptDataType.URI);
	}


	@Override
	public UDTValue storedUDT(String parameterName) throws NoSuchParameterException, InvalidDataTypeException
	{
		return (UDTValue) getOutParam(parameterName, AdeptDataType.USERDEFINED);
	}

	@Override
	public UUID getInstanceID()
	{
		// This container is not bound to a process instance, so there is no instance ID to return.
		return null;
	}


	@Override
	public int getNodeID()
	{
		// Integer.MIN_VALUE marks that no node is associated. Callers must not treat it as a real
		// node ID.
		return Integer.MIN_VALUE;
	}


	@Override
	public int getNodeIteration()
	{
		// Integer.MIN_VALUE marks that no node iteration is associated.
		return Integer.MIN_VALUE;
	}


	@Override
	public byte[] getUnsavedSessionState(String activityId)
	{
		// can be ignored for such transient data containers
		return null;
	}


	@Override
	public List<String> getUnsavedSavepoints()
	{
		// can be ignored for such transient data containers
		return Collections.emptyList();
	}


	@Override
	public void savedSavepoints(String[] savepointV)
	{
		// ignore: this transient data container does not distinguish between saved and unsaved values
	}


	@Override
	public Map<String, AdeptDataType> getUnsavedTypes()
	{
		// in a transient data container, the data is only identified by the output data
		return getOutputParameterTypes();
	}


	@Override
	public Collection<String> getUnsavedIgnoredParameters(String activityId)
	{
		// There is no savepoint tracking, so every ignored output counts as unsaved. The activity
		// ID is not used.
		return getIgnoredOutputParameters();
	}


	@Override
	public Map<String, Serializable> getUnsavedValues(String activityId)
	{
		// All current output values are reported as unsaved, regardless of the activity ID.
		return getOutputParameterValues();
	}


	@Override
	public String getLastSavepoint(SessionToken session)
	{
		// No savepoints exist in this container. All savepoint and session-state operations fail
		// with UnsupportedOperationException.
		throw new UnsupportedOperationException();
	}


	@Override
	public List<String> getSavepoints(SessionToken session)
	{
		throw new UnsupportedOperationException();
	}


	@Override
	public byte[] restoreSessionState(SessionToken session, String savepoint)
	{
		throw new UnsupportedOperationException();
	}


	@Override
	public void setSavepoint(SessionToken session, String savepoint)
	{
		throw new UnsupportedOperationException();
	}


	@Override
	public void storeSessionState(SessionToken session, byte[] sessionState)
	{
		throw new UnsupportedOperationException();
	}
	
	//Override method to narrow the return type
	@Override
	public DefaultInstanceDataContainer clone()
	{
		return (DefaultInstanceDataContainer) super.clone();
	}


}
