package de.bellero.adept2.model.runtimeenvironment.defaultimplementation;

import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.model.common.PluginData;
import de.bellero.adept2.model.common.defaultimplementation.CloseIgnoringWrapper;
import de.bellero.adept2.model.datamanagement.ADEPT2UDTValue;
import de.bellero.adept2.model.datamanagement.DataContainer;
import de.bellero.adept2.model.datamanagement.InvalidDataTypeException;
import de.bellero.adept2.model.datamanagement.NoSuchParameterException;
import de.bellero.adept2.model.datamanagement.UDTValue;
import de.bellero.adept2.model.execution.ExecutableBusinessProcessInstance;
import de.bellero.adept2.model.execution.defaultimplementation.DefaultParameterDataContext;
import de.bellero.adept2.model.globals.ActivityConstants.AccessType;
import de.bellero.adept2.model.globals.ProcessConstants.AdeptDataType;
import de.bellero.adept2.model.processmodel.ProcessModelParameter;
import de.bellero.adept2.model.runtimeenvironment.SerialisableDataContext;
import de.bellero.adept2.util.Cleanup.CollectionCloseTask;
import de.bellero.adept2.util.HashCalc;
import de.bellero.adept2.util.LoggerTools;
import de.bellero.adept2.util.io.IoTools;
import de.bellero.adept2.util.types.Pair;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.net.URI;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.function.BiFunction;
import java.util.logging.Logger;

/**
 * Data context for an activity instance. As an implementation of the data context, it is entirely stored in-memory.
 */
public class MemoryBasedDataContext extends DefaultParameterDataContext implements SerialisableDataContext
{

	/**
	 * For serialisation. Increase when incompatibly changing.
	 */
	private static final long serialVersionUID = 3921772200812846070L;

	/**
	 * Name of cleanup tasks.
	 */
	protected static final String CLEANUP_NAME = "MemoryDataContextValueClosing";

	/**
	 * Whether this context is read only.
	 */
	protected final boolean readOnly;

	/**
	 * Logger to report errors.
	 */
	protected transient Logger logger;

	/**
	 * A lock for the values.
	 */
	private transient ReadWriteLock valueLock;

	/**
	 * The types of the output parameters of the activity. Keys are parameter names, values are the types.
	 */
	private final HashMap<String, AdeptDataType> outputTypes;

	/**
	 * The values of the output parameters. Keys are the names, values are the actual values. If the AG has ignored a
	 * parameter value explicitly, the value will be <b>null</b>.
	 */
	private final HashMap<String, Serializable> outputValues;

	/**
	 * Creates the DataContext.
	 *
	 * @param readOnly        Whether this context is read only.
	 * @param inputTypes      The types of the input parameters. Keys are the parameter names, values are the types.
	 * @param inputValues     The values of the input parameters. Keys are the parameter names, values are the actual
	 *                        values.
	 * @param outputTypes     The types of the output parameters. Keys are the parameter names, values are the types.
	 * @param outputValues    The values of the output parameters. Keys are the parameter names, values are the actual
	 *                        values. If the AG has ignored a parameter value explicity, the mapped value must be
	 *                        <b>null</b>.
	 * @deprecated Use {@link MemoryBasedDataContext#MemoryBasedDataContext(boolean, Map, Map, Map, Map, Map, Map, Map, Logger)} instead.
	 */
	@Deprecated
	public MemoryBasedDataContext(boolean readOnly, Map<String, AdeptDataType> inputTypes, Map<String, Serializable> inputValues,
		Map<String, AdeptDataType> outputTypes, Map<String, Serializable> outputValues)
	{
		// Passes null plugin data and user attributes and, through the next constructor, a null
		// logger, so the LoggerTools logger is used.
		this(readOnly, inputTypes, inputValues, outputTypes, outputValues, null, null, null);
	}

	/**
	 * Creates the DataContext.
	 *
	 * @param readOnly         	   Whether this context is read only.
	 * @param inputTypes           The types of the input parameters. Keys are the parameter names, values are the types.
	 * @param inputValues          The values of the input parameters. Keys are the parameter names, values are the actual
	 *                             values.
	 * @param outputTypes          The types of the output parameters. Keys are the parameter names, values are the types.
	 * @param outputValues         The values of the output parameters. Keys are the parameter names, values are the actual
	 *                             values. If the AG has ignored a parameter value explicity, the mapped value must be
	 *                             <b>null</b>.
	 * @param supportedPlugins     An unmodifiable mapping from supported JSONB schemas to the plugins that supply those
	 *                             schemas.
	 * @param pluginData           An unmodifiable mapping from plugin IDs to their plugin data.
	 * @param userAttributes	   The (new) user attributes.
	 * @deprecated Use {@link MemoryBasedDataContext#MemoryBasedDataContext(boolean, Map, Map, Map, Map, Map, Map, Map, Logger)} instead.
	 */
	@Deprecated(since = "15.0.0", forRemoval = true)
	public MemoryBasedDataContext(final boolean readOnly,
		final Map<String, AdeptDataType> inputTypes,
		final Map<String, Serializable> inputValues,
		final Map<String, AdeptDataType> outputTypes,
		final Map<String, Serializable> outputValues,
		final Map<String, Set<String>> supportedPlugins,
		final Map<String, PluginData> pluginData,
		final Map<String, String> userAttributes)
	{
		this(readOnly, inputTypes, inputValues, outputTypes, outputValues, supportedPlugins, pluginData, userAttributes, null);
	}

	/**
	 * Creates the DataContext.
	 *
	 * @param readOnly         	   Whether this context is read only.
	 * @param inputTypes           The types of the input parameters. Keys are the parameter names, values are the types.
	 * @param inputValues          The values of the input parameters. Keys are the parameter names, values are the actual
	 *                             values.
	 * @param outputTypes          The types of the output parameters. Keys are the parameter names, values are the types.
	 * @param outputValues         The values of the output parameters. Keys are the parameter names, values are the actual
	 *                             values. If the AG has ignored a parameter value explicity, the mapped value must be
	 *                             <b>null</b>.
	 * @param supportedPlugins     An unmodifiable mapping from supported JSONB schemas to the plugins that supply those
	 *                             schemas.
	 * @param pluginData           An unmodifiable mapping from plugin IDs to their plugin data.
	 * @param userAttributes	   The (new) user attributes.
	 * @param logger			   A logger to log to.
	 */
	public MemoryBasedDataContext(final boolean readOnly,
		final Map<String, AdeptDataType> inputTypes,
		final Map<String, Serializable> inputValues,
		final Map<String, AdeptDataType> outputTypes,
		final Map<String, Serializable> outputValues,
		final Map<String, Set<String>> supportedPlugins,
		final Map<String, PluginData> pluginData,
		final Map<String, String> userAttributes,
		final Logger logger)
	{
		super(inputTypes, inputValues, supportedPlugins, pluginData, userAttributes, logger);

		// A null logger falls back to a class logger, so this.logger is never null.
		this.logger = logger != null ? logger : LoggerTools.getLogger(this);
		this.readOnly = readOnly;
		this.valueLock = new ReentrantReadWriteLock();

		if(outputTypes == null)
		{
			this.outputTypes = new HashMap<>();
		}
		else
		{
			// The maps are copied, so the caller's maps may be changed or reused later without
			// affecting this context. A null map gives an empty context rather than a failure.
			this.outputTypes = new HashMap<>(outputTypes);
		}
		if(outputValues == null)
		{
			this.outputValues = new HashMap<>();
		}
		else
		{
			this.outputValues = new HashMap<>(outputValues);

			// Every UDT value is cloned so the context never shares a UDT with the caller's map.
			// Null entries, meaning explicitly ignored values, are not UDTValue instances and stay
			// null.
			final BiFunction<? super String, ? super Serializable, ? extends Serializable> udtRepl = (k,v) ->
			{
				Serializable ret = v;

				if(ret instanceof UDTValue)
				{
					ret = ADEPT2UDTValue.cloneUnchecked((UDTValue) ret, true);
				}

				return ret;
			};

			// replaceAll keeps every key, including those mapped to null, so ignored outputs stay
			// ignored after the copy.
			this.outputValues.replaceAll(udtRepl);
		}

		// values() is a live view of the map, so values stored later are covered by the same task.
		// Entries removed by ignoreValue or replaced by storeUDTParameterValue drop out of it,
		// which is why those methods close the old value themselves.
		this.cleanup.addTask(new CollectionCloseTask(CLEANUP_NAME, logger, this.outputValues.values()));
	}

	/**
	 * Concrete context.
	 *
	 * @param session The session to use.
	 * @param context The context to copy relevant data from.
	 * @param ebp     The EBP that owns the data context.
	 * @throws NoSuchParameterException   If a parameter does not exist in the container.
	 * @throws InvalidDataTypeException   If a parameter has an unsupported data type.
	 * @deprecated Use {@link MemoryBasedDataContext#MemoryBasedDataContext(SessionToken, DataContainer, ExecutableBusinessProcessInstance, Logger)} instead.
	 */
	@Deprecated(since = "15.0.0", forRemoval = true)
	public MemoryBasedDataContext(SessionToken session, DataContainer context, ExecutableBusinessProcessInstance ebp) throws NoSuchParameterException, InvalidDataTypeException
	{
		this(session, context, ebp, null);
	}

	/**
	 * Concrete context.
	 *
	 * @param session The session to use.
	 * @param context The context to copy relevant data from.
	 * @param ebp     The EBP that owns the data context.
	 * @param logger  A logger to log to.
	 * @throws NoSuchParameterException   If a parameter does not exist in the container.
	 * @throws InvalidDataTypeException   If a parameter has an unsupported data type.
	 */
	public MemoryBasedDataContext(SessionToken session, DataContainer context, ExecutableBusinessProcessInstance ebp, final Logger logger) throws NoSuchParameterException,
	InvalidDataTypeException
	{
		// getInputParameters is static because it has to run before the super constructor.
		super(getInputParameters(session, ebp.getParameters(AccessType.READ), context), context.getSupportedPlugins(), context.getPluginDatas(), context.getUserAttributes(), logger);

		this.logger = logger != null ? logger : LoggerTools.getLogger(this);
		this.readOnly = context.isReadOnly();

		// Outputs that the container reports as ignored are left out of the values map but keep
		// their type, so ignoredValue returns true for them here as well.
		final Pair<HashMap<String, AdeptDataType>, HashMap<String, Serializable>> outputParams = getOutputParameters(
			ebp.getParameters(AccessType.WRITE), context);
		this.valueLock = new ReentrantReadWriteLock();
		this.outputTypes = outputParams.getFirst();
		this.outputValues = outputParams.getSecond();
		this.cleanup.addTask(new CollectionCloseTask(CLEANUP_NAME, logger, this.outputValues.values()));
	}

	@Override
	public Map<String, AdeptDataType> getOutputParameters()
	{
		this.valueLock.readLock().lock();

		try
		{
			// The returned map is a read-only view backed by outputTypes; the read lock covers
			// only creating the view, not later reads through it.
			return Collections.unmodifiableMap(this.outputTypes);
		}
		finally
		{
			this.valueLock.readLock().unlock();
		}
	}

	@Override
	public boolean isReadOnly()
	{
		return this.readOnly;
	}

	@Override
	public void ignoreValue(String parameterName) throws NoSuchParameterException
	{
		// The read-only check happens before taking the lock; readOnly is final, so it cannot
		// change in between.
		if(this.readOnly)
		{
			throw new UnsupportedOperationException();
		}

		Serializable prev;

		this.valueLock.writeLock().lock();

		try
		{
			if(!this.outputTypes.containsKey(parameterName))
			{
				String msg = "Output parameter '%s' does not exist.";
				msg = String.format(msg, parameterName);

				throw new NoSuchParameterException(msg, parameterName);
			}

			// Removing the entry, instead of mapping it to null, is enough to mark the value as
			// ignored, because ignoredValue only tests for null.
			prev = this.outputValues.remove(parameterName);
		}
		finally
		{
			this.valueLock.writeLock().unlock();
		}

		// The removed value is closed only after the write lock is released, so a slow close never
		// blocks other readers or writers.
		if(prev instanceof AutoCloseable)
		{
			IoTools.closeLogged(this.logger, (AutoCloseable) prev);
		}
	}

	@Override
	public boolean ignoredValue(String parameterName) throws NoSuchParameterException
	{
		this.valueLock.readLock().lock();

		try
		{
			if(!this.outputTypes.containsKey(parameterName))
			{
				String msg = "Output parameter '%s' does not exist.";
				msg = String.format(msg, parameterName);

				throw new NoSuchParameterException(msg, parameterName);
			}

			// A missing key and a key mapped to null both count as ignored, so an output that was
			// never stored reports true here.
			return this.outputValues.get(parameterName) == null;
		}
		finally
		{
			this.valueLock.readLock().unlock();
		}
	}

	@Override
	public void storeIntegerParameterValue(String parameterName, long value) throws NoSuchParameterException, InvalidDataTypeException
	{
		if(this.readOnly)
		{
			throw new UnsupportedOperationException();
		}

		this.valueLock.writeLock().lock();

		try
		{
			this.checkParameter(parameterName, AdeptDataType.INTEGER);
			this.outputValues.put(parameterName, value);
		}
		finally
		{
			this.valueLock.writeLock().unlock();
		}
	}

	@Override
	public void storeFloatParameterValue(String parameterName, double value) throws NoSuchParameterException, InvalidDataTypeException
	{
		if(this.readOnly)
		{
			throw new UnsupportedOperationException();
		}

		this.valueLock.writeLock().lock();

		try
		{
			this.checkParameter(parameterName, AdeptDataType.FLOAT);
			this.outputValues.put(parameterName, value);
		}
		finally
		{
			this.valueLock.writeLock().unlock();
		}
	}

	@Override
	public void storeStringParameterValue(String parameterName, String value) throws NoSuchParameterException, InvalidDataTypeException
	{

		if(this.readOnly)
		{
			throw new UnsupportedOperationException();
		}

		this.valueLock.writeLock().lock();

		try
		{
			this.checkParameter(parameterName, AdeptDataType.STRING);
			this.outputValues.put(parameterName, value);
		}
		finally
		{
			this.valueLock.writeLock().unlock();
		}
	}

	@Override
	public void storeBooleanParameterValue(String parameterName, boolean value) throws NoSuchParameterException, InvalidDataTypeException
	{
		if(this.readOnly)
		{
			throw new UnsupportedOperationException();
		}

		this.valueLock.writeLock().lock();

		try
		{
			this.checkParameter(parameterName, AdeptDataType.BOOLEAN);
			this.outputValues.put(parameterName, value);
		}
		finally
		{
			this.valueLock.writeLock().unlock();
		}
	}

	@Override
	public void storeDateParameterValue(String parameterName, Date value) throws NoSuchParameterException, InvalidDataTypeException
	{
		if(this.readOnly)
		{
			throw new UnsupportedOperationException();
		}

		this.valueLock.writeLock().lock();

		try
		{
			this.checkParameter(parameterName, AdeptDataType.DATE);
			this.outputValues.put(parameterName, value);
		}
		finally
		{
			this.valueLock.writeLock().unlock();
		}
	}

	@Override
	public void storeURIParameterValue(String parameterName, URI value) throws NoSuchParameterException, InvalidDataTypeException
	{
		if(this.readOnly)
		{
			throw new UnsupportedOperationException();
		}

		this.valueLock.writeLock().lock();

		try
		{
			this.checkParameter(parameterName, AdeptDataType.URI);
			this.outputValues.put(parameterName, value);
		}
		finally
		{
			this.valueLock.writeLock().unlock();
		}
	}

	@Override
	public void storeUDTParameterValue(String parameterName, UDTValue newValue) throws NoSuchParameterException, InvalidDataTypeException
	{
		if(this.readOnly)
		{
			throw new UnsupportedOperationException();
		}

		Serializable prev;

		this.valueLock.writeLock().lock();

		try
		{
			this.checkParameter(parameterName, AdeptDataType.USERDEFINED);

			// The UDT is cloned before it is put in the map, so later changes the caller makes to
			// its own instance do not leak into the context. The old value is closed after the
			// lock is released, as in ignoreValue.
			newValue = ADEPT2UDTValue.cloneUnchecked(newValue, true);
			prev = this.outputValues.put(parameterName, newValue);
		}
		finally
		{
			this.valueLock.writeLock().unlock();
		}

		if(prev instanceof AutoCloseable)
		{
			IoTools.closeLogged(this.logger, (AutoCloseable) prev);
		}
	}

	@Override
	public long storedIntegerParameterValue(String parameterName) throws NoSuchParameterException, InvalidDataTypeException
	{
		this.valueLock.readLock().lock();

		try
		{
			this.checkParameter(parameterName, AdeptDataType.INTEGER);
			this.checkIgnored(parameterName);
			// checkParameter guarantees the declared type is INTEGER, and
			// storeIntegerParameterValue boxes its long into a Long, so this cast matches what was
			// stored.
			return (Long) this.outputValues.get(parameterName);
		}
		finally
		{
			this.valueLock.readLock().unlock();
		}
	}

	@Override
	public double storedFloatParameterValue(String parameterName) throws NoSuchParameterException, InvalidDataTypeException
	{
		this.valueLock.readLock().lock();

		try
		{
			this.checkParameter(parameterName, AdeptDataType.FLOAT);
			this.checkIgnored(parameterName);
			return (Double) this.outputValues.get(parameterName);
		}
		finally
		{
			this.valueLock.readLock().unlock();
		}
	}

	@Override
	public String storedStringParameterValue(String parameterName) throws NoSuchParameterException, InvalidDataTypeException
	{
		this.valueLock.readLock().lock();

		try
		{
			this.checkParameter(parameterName, AdeptDataType.STRING);
			this.checkIgnored(parameterName);
			return (String) this.outputValues.get(parameterName);
		}
		finally
		{
			this.valueLock.readLock().unlock();
		}
	}

	@Override
	public boolean storedBooleanParameterValue(String parameterName) throws NoSuchParameterException, InvalidDataTypeException
	{
		this.valueLock.readLock().lock();

		try
		{
			this.checkParameter(parameterName, AdeptDataType.BOOLEAN);
			this.checkIgnored(parameterName);
			return (Boolean) this.outputValues.get(parameterName);
		}
		finally
		{
			this.valueLock.readLock().unlock();
		}
	}

	@Override
	public Date storedDateParameterValue(String parameterName) throws NoSuchParameterException, InvalidDataTypeException
	{
		this.valueLock.readLock().lock();

		try
		{
			this.checkParameter(parameterName, AdeptDataType.DATE);
			this.checkIgnored(parameterName);
			return (Date) this.outputValues.get(parameterName);
		}
		finally
		{
			this.valueLock.readLock().unlock();
		}
	}

	@Override
	public URI storedURIParameterValue(String parameterName) throws NoSuchParameterException, InvalidDataTypeException
	{
		this.valueLock.readLock().lock();

		try
		{
			this.checkParameter(parameterName, AdeptDataType.URI);
			this.checkIgnored(parameterName);
			return (URI) this.outputValues.get(parameterName);
		}
		finally
		{
			this.valueLock.readLock().unlock();
		}
	}

	@Override
	public UDTValue storedUDTParameterValue(String parameterName) throws NoSuchParameterException, InvalidDataTypeException
	{
		this.valueLock.readLock().lock();

		try
		{
			this.checkParameter(parameterName, AdeptDataType.USERDEFINED);
			this.checkIgnored(parameterName);
			// The stored UDT stays in the map and is closed by the cleanup task, so callers get it
			// wrapped in a CloseIgnoringWrapper instead of the instance itself.
			return CloseIgnoringWrapper.wrap((UDTValue) this.outputValues.get(parameterName));
		}
		finally
		{
			this.valueLock.readLock().unlock();
		}
	}

	private void checkParameter(String parameterName, AdeptDataType expectedType) throws InvalidDataTypeException, NoSuchParameterException
	{
		// Runs while the store methods already hold the write lock. This works only because
		// ReentrantReadWriteLock lets the write-lock holder also take the read lock; with a
		// non-reentrant lock every store call would deadlock here.
		this.valueLock.readLock().lock();

		try
		{
			if(!this.outputTypes.containsKey(parameterName))
			{
				String msg = String.format("Output parameter '%s' of type %s does not exist.", parameterName, expectedType);
				throw new NoSuchParameterException(msg, parameterName);
			}

			if(this.outputTypes.get(parameterName) != expectedType)
			{
				throw new InvalidDataTypeException(parameterName, expectedType, this.outputTypes.get(parameterName));
			}
		}
		finally
		{
			this.valueLock.readLock().unlock();
		}
	}

	private void checkIgnored(String parameterName) throws NoSuchParameterException
	{
		// Goes through ignoredValue, which takes the read lock again while the caller already
		// holds it, so this also relies on the lock being reentrant. An output that was never
		// stored has no map entry either, so reading it fails here with IllegalStateException just
		// like an explicitly ignored one.
		if(this.ignoredValue(parameterName))
		{
			String msg = "The value for '%s' is null and cannot be returned";
			msg = String.format(msg, parameterName);
			throw new IllegalStateException(msg);
		}
	}

	/**
	 * Gets the defined input parameters for an activity and fills them with the values of the container which are not
	 * null.
	 *
	 * @param session The session to use.
	 * @param params  The parameters to use.
	 * @param context The context to use.
	 * @return The tuple of types to values.
	 * @throws NoSuchParameterException   If a parameter does not exist in the container.
	 * @throws InvalidDataTypeException   If a parameter has an unsupported data type.
	 */
	protected static Pair<Map<String, AdeptDataType>, Map<String, Serializable>> getInputParameters(SessionToken session, Collection<ProcessModelParameter> params, DataContainer context)
		throws NoSuchParameterException, InvalidDataTypeException
	{
		Map<String, AdeptDataType> types = new HashMap<>(params.size());
		Map<String, Serializable> values = new HashMap<>(params.size());
		Pair<Map<String, AdeptDataType>, Map<String, Serializable>> ret = new Pair<>(types, values);

		for(ProcessModelParameter param : params)
		{
			String name = param.getName();
			Serializable value;

			switch(param.getDataType())
			{
			case INTEGER:
				types.put(name, AdeptDataType.INTEGER);

				if(!context.isNull(session, name))
				{
					value = context.retrieveInteger(session, name);
					values.put(name, value);
				}

				break;
			case FLOAT:
				types.put(name, AdeptDataType.FLOAT);

				if(!context.isNull(session, name))
				{
					value = context.retrieveFloat(session, name);
					values.put(name, value);
				}

				break;
			case STRING:
				types.put(name, AdeptDataType.STRING);

				if(!context.isNull(session, name))
				{
					value = context.retrieveString(session, name);
					values.put(name, value);
				}

				break;
			case BOOLEAN:
				types.put(name, AdeptDataType.BOOLEAN);

				if(!context.isNull(session, name))
				{
					value = context.retrieveBoolean(session, name);
					values.put(name, value);
				}

				break;
			case DATE:
				types.put(name, AdeptDataType.DATE);

				if(!context.isNull(session, name))
				{
					value = context.retrieveDate(session, name);
					values.put(name, value);
				}

				break;
			case URI:
				types.put(name, AdeptDataType.URI);

				if(!context.isNull(session, name))
				{
					value = context.retrieveURI(session, name);
					values.put(name, value);
				}

				break;
			case USERDEFINED:
				types.put(name, AdeptDataType.USERDEFINED);

				// A null value in the container is left out of the values map while its type is
				// still recorded. The UDT is cloned so this context does not share it with the
				// container.
				if(!context.isNull(session, name))
				{
					value = context.retrieveUDT(session, name);
					value = ADEPT2UDTValue.cloneUnchecked((UDTValue) value, true);
					values.put(name, value);
				}

				break;
			default:
				// No expected type is passed because any type other than the seven handled above
				// is rejected.
				throw new InvalidDataTypeException(name, (AdeptDataType) null, param.getDataType());
			}
		}

		return ret;
	}

	/**
	 * Returns all output parameters of an activity with their stored values. Ignored values are left out.
	 *
	 * @param params  The parameters to use.
	 * @param context The context to use.
	 * @return The tuple of types to values.
	 * @throws NoSuchParameterException   If a parameter does not exist in the container.
	 * @throws InvalidDataTypeException   If a parameter has an unsupported data type.
	 */
	protected static Pair<HashMap<String, AdeptDataType>, HashMap<String, Serializable>> getOutputParameters(Collection<ProcessModelParameter> params, DataContainer context)
		throws NoSuchParameterException, InvalidDataTypeException
	{
		HashMap<String, AdeptDataType> types = new HashMap<>(params.size());
		HashMap<String, Serializable> values = new HashMap<>(params.size());
		Pair<HashMap<String, AdeptDataType>, HashMap<String, Serializable>> ret = new Pair<>(types, values);

		for(ProcessModelParameter param : params)
		{
			String name = param.getName();
			Serializable value;

			switch(param.getDataType())
			{
			case INTEGER:
				types.put(name, AdeptDataType.INTEGER);

				// An ignored output keeps its type but gets no entry in values, which is how this
				// class represents "ignored".
				if(!context.ignoredValue(name))
				{
					value = context.storedInteger(name);
					values.put(name, value);
				}

				break;
			case FLOAT:
				types.put(name, AdeptDataType.FLOAT);

				if(!context.ignoredValue(name))
				{
					value = context.storedFloat(name);
					values.put(name, value);
				}

				break;
			case STRING:
				types.put(name, AdeptDataType.STRING);

				if(!context.ignoredValue(name))
				{
					value = context.storedString(name);
					values.put(name, value);
				}

				break;
			case BOOLEAN:
				types.put(name, AdeptDataType.BOOLEAN);

				if(!context.ignoredValue(name))
				{
					value = context.storedBoolean(name);
					values.put(name, value);
				}

				break;
			case DATE:
				types.put(name, AdeptDataType.DATE);

				if(!context.ignoredValue(name))
				{
					value = context.storedDate(name);
					values.put(name, value);
				}

				break;
			case URI:
				types.put(name, AdeptDataType.URI);

				if(!context.ignoredValue(name))
				{
					value = context.storedURI(name);
					values.put(name, value);
				}

				break;
			case USERDEFINED:
				types.put(name, AdeptDataType.USERDEFINED);

				if(!context.ignoredValue(name))
				{
					value = context.storedUDT(name);
					// Cloned so the new context owns its own UDT, separate from the one still held
					// by the source container.
					value = ADEPT2UDTValue.cloneUnchecked((UDTValue) value, true);
					values.put(name, value);
				}

				break;
			default:
				throw new InvalidDataTypeException(name, (AdeptDataType) null, param.getDataType());
			}
		}

		return ret;
	}

	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException
	{
		// The logger and lock are transient and must be recreated before any method touches the
		// lock. The logger given at construction is not kept, so a deserialised context always
		// logs through LoggerTools.
		in.defaultReadObject();

		this.logger = LoggerTools.getLogger(this);
		this.valueLock = new ReentrantReadWriteLock();

		// The cleanup task is registered again for the values read from the stream.
		this.cleanup.addTask(new CollectionCloseTask(CLEANUP_NAME, this.logger, this.outputValues.values()));
	}

	@Override
	public boolean equals(Object obj)
	{
		boolean ret = super.equals(obj);

		if(!ret)
		{
			return ret;
		}

		this.valueLock.readLock().lock();

		try
		{
			// This is reached only when super.equals returned true, and the cast relies on that.
			MemoryBasedDataContext other = (MemoryBasedDataContext) obj;

			ret &= this.readOnly == other.readOnly;
			// The output types are compared first so the output values, which are usually larger,
			// are compared only when everything else already matches.
			ret &= Objects.equals(this.outputTypes, other.outputTypes);

			if(!ret)
			{
				return ret;
			}

			ret &= Objects.equals(this.outputValues, other.outputValues);

			return ret;
		}
		finally
		{
			this.valueLock.readLock().unlock();
		}
	}

	@Override
	public int hashCode()
	{
		this.valueLock.readLock().lock();

		try
		{
			// The class is part of the hash, matching equals, which relies on super.equals before
			// casting to this class.
			HashCalc hash = new HashCalc(this.getClass());

			hash.feed(super.hashCode());
			hash.feed(this.readOnly);
			hash.feed(this.outputTypes);
			hash.feed(this.outputValues);

			return hash.hashCode();
		}
		finally
		{
			this.valueLock.readLock().unlock();
		}
	}

}
