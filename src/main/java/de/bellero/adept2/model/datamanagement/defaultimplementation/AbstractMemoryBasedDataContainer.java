/*
 * Keeps typed input and output parameters in four in-memory maps guarded by one read-write lock,
 * and checks existence and type on every typed read or write. Reads take the read lock and return
 * copies or single values, with UDT values wrapped by CloseIgnoringWrapper. Writes take the write
 * lock, store a clone of any UDT value and close the replaced value only after the lock is
 * released. A registered MbDcCleanup task holds the container's own value maps and closes all
 * values on close(). Cloning and deserialisation rebuild the lock and the cleanup registration,
 * since these are transient or must not be shared.
 */
package de.bellero.adept2.model.datamanagement.defaultimplementation;

import de.bellero.adept2.model.common.PluginData;
import de.bellero.adept2.model.common.defaultimplementation.CloseIgnoringWrapper;
import de.bellero.adept2.model.common.defaultimplementation.SerialisablePluginDataContainer;
import de.bellero.adept2.model.datamanagement.ADEPT2UDTValue;
import de.bellero.adept2.model.datamanagement.ArchiveDataContainer;
import de.bellero.adept2.model.datamanagement.InputDataContainer;
import de.bellero.adept2.model.datamanagement.InvalidDataTypeException;
import de.bellero.adept2.model.datamanagement.NoSuchParameterException;
import de.bellero.adept2.model.datamanagement.UDTValue;
import de.bellero.adept2.model.globals.ProcessConstants.AdeptDataType;
import de.bellero.adept2.util.Cleanup;
import de.bellero.adept2.util.CleanupTask;
import de.bellero.adept2.util.HashCalc;
import de.bellero.adept2.util.LoggerTools;
import de.bellero.adept2.util.StreamTools;
import de.bellero.adept2.util.io.IoTools;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.logging.Logger;

/**
 * Base class of the data containers which keep the types and values of their input and output parameters in memory.
 * A parameter whose value is <code>null</code> counts as null (input) or ignored (output). A parameter of unknown
 * type has a <code>null</code> type and always a <code>null</code> value. UDT values are cloned when they are put
 * into the container, and closed when they are replaced or when the container is closed; they are handed out only
 * wrapped in a {@link CloseIgnoringWrapper}.
 */
public abstract class AbstractMemoryBasedDataContainer extends SerialisablePluginDataContainer implements ArchiveDataContainer, Cloneable
{
	private static final long serialVersionUID = 3358924516716210331L;

	/** The name of the cleanup task closing the parameter values. */
	protected static final String CLEANUP_NAME = "MemoryBasedDataContainerParamValueClosing";

	/** The logger for failures while closing values; recreated after deserialisation. */
	protected transient Logger logger;
	/** Closes the parameter values when the container is closed or becomes unreachable. */
	protected transient Cleanup<RuntimeException> cleanup;
	/** Guards the parameter maps. It must be reentrant, since subclasses nest locking. */
	protected transient ReentrantReadWriteLock valueLock;

	/**
	 * Type per parameter name; its key set defines which input parameters exist, and a null type
	 * marks an unknown type.
	 */
	private HashMap<String, AdeptDataType> inParamTypes;
	/**
	 * Value per input parameter name; a missing key and a null value both read as null, and after
	 * construction it holds only names that have a type.
	 */
	private HashMap<String, Serializable> inParamValues;
	/**
	 * Type per output parameter name; its key set defines which output parameters exist.
	 */
	private HashMap<String, AdeptDataType> outParamTypes;
	/**
	 * Value per output name; unlike the input map it may also hold names without a type, which the
	 * public getters never return because they iterate the type keys.
	 */
	private HashMap<String, Serializable> outParamValues;

	/**
	 * Creates a container without any parameters.
	 *
	 * @param logger the logger to use in case any closing of resources fails; if <code>null</code>, a default logger is used
	 */
	protected AbstractMemoryBasedDataContainer(Logger logger)
	{
		this(null, null, null, null, null, null, null, logger);
	}

	/**
	 * Creates a container with the given parameters and no user attributes.
	 */
	protected AbstractMemoryBasedDataContainer(Map<String, AdeptDataType> inParamTypes, Map<String, Serializable> inParamValues,
			Map<String, AdeptDataType> outParamTypes, Map<String, Serializable> outParamValues, Logger logger)
	{
		this(inParamTypes, inParamValues, outParamTypes, outParamValues, null, null, null, logger);
	}

	/**
	 * Creates a container with the given parameters and user attributes.
	 */
	protected AbstractMemoryBasedDataContainer(Map<String, AdeptDataType> inParamTypes, Map<String, Serializable> inParamValues,
			Map<String, AdeptDataType> outParamTypes, Map<String, Serializable> outParamValues, Map<String, String> userAttributes,
			Logger logger)
	{
		this(inParamTypes, inParamValues, outParamTypes, outParamValues, null, null, userAttributes, logger);
	}

	/**
	 * Creates a container with the given parameters, plug-in data and user attributes. All maps are copied, UDT
	 * values are cloned; any map may be <code>null</code>.
	 *
	 * @param inParamTypes     input parameter types by name
	 * @param inParamValues    input parameter values by name; a missing or <code>null</code> value means null
	 * @param outParamTypes    output parameter types by name
	 * @param outParamValues   output parameter values by name; a missing or <code>null</code> value means ignored
	 * @param supportedPlugins the IDs of the supported plug-ins by their extension point
	 * @param pluginData       the plug-in data by plug-in ID
	 * @param userAttributes   the user attributes
	 * @param logger           the logger to use in case any closing of resources fails
	 */
	protected AbstractMemoryBasedDataContainer(Map<String, AdeptDataType> inParamTypes, Map<String, Serializable> inParamValues,
			Map<String, AdeptDataType> outParamTypes, Map<String, Serializable> outParamValues, Map<String, Set<String>> supportedPlugins,
			Map<String, PluginData> pluginData, Map<String, String> userAttributes, Logger logger)
	{
		super(supportedPlugins, pluginData, userAttributes);
		// A null logger falls back to one from LoggerTools; it must be set before registerCleanup,
		// because MbDcCleanup reads dc.logger.
		this.logger = logger != null ? logger : LoggerTools.getLogger(this);
		this.valueLock = new ReentrantReadWriteLock();
		// The type maps are copied first because copyValues filters the input values against the
		// copied input names.
		this.inParamTypes = inParamTypes == null ? new HashMap<>() : new HashMap<>(inParamTypes);
		this.outParamTypes = outParamTypes == null ? new HashMap<>() : new HashMap<>(outParamTypes);
		// Example: types {a} and values {a=1, b=2} keep only a=1, so no input value is stored for
		// a name without a type.
		this.inParamValues = copyValues(inParamValues, this.inParamTypes.keySet());
		// Values of names without a type are kept: they may belong to an ignored output parameter.
		this.outParamValues = copyValues(outParamValues, null);
		// Runs last so that MbDcCleanup captures the final value maps; if a map were replaced
		// later without registering again, the cleanup would go on closing the old one.
		registerCleanup();
	}

	/**
	 * Builds a new map and leaves the caller's map untouched; UDT values are replaced by clones
	 * from ADEPT2UDTValue.cloneUnchecked, while other values are shared. With names null, every
	 * entry is kept.
	 */
	private static HashMap<String, Serializable> copyValues(Map<String, Serializable> values, Set<String> names)
	{
		HashMap<String, Serializable> ret = new HashMap<>();
		if (values != null)
		{
			for (Map.Entry<String, Serializable> e : values.entrySet())
			{
				if (names != null && !names.contains(e.getKey()))
					continue;
				Serializable v = e.getValue();
				ret.put(e.getKey(), v instanceof UDTValue ? ADEPT2UDTValue.cloneUnchecked((UDTValue) v, true) : v);
			}
		}
		return ret;
	}

	private void registerCleanup()
	{
		// Registers this container with Cleanup and adds the task that closes its values; this
		// overwrites the cleanup reference that clone copies from the original.
		this.cleanup = Cleanup.register(this);
		this.cleanup.addTask(new MbDcCleanup(this));
	}

	// -- reading ----------------------------------------------------------------------------------------------------

	/** @return a copy of the input parameter types by name */
	public Map<String, AdeptDataType> getInputParameterTypes()
	{
		valueLock.readLock().lock();
		try
		{
			return new HashMap<>(inParamTypes);
		}
		finally
		{
			valueLock.readLock().unlock();
		}
	}

	/** @return a read-only copy of the non-null input parameter values, UDTs wrapped against closing */
	public Map<String, Serializable> getInputParameterValues()
	{
		valueLock.readLock().lock();
		try
		{
			// nonNull drops parameters whose value is null, so null inputs show up only in
			// getNullInputParameters.
			return InputDataContainer.copyMapWrapUdts(nonNull(inParamValues, inParamTypes.keySet()));
		}
		finally
		{
			valueLock.readLock().unlock();
		}
	}

	/** @return a copy of the output parameter types by name */
	public Map<String, AdeptDataType> getOutputParameterTypes()
	{
		valueLock.readLock().lock();
		try
		{
			return new HashMap<>(outParamTypes);
		}
		finally
		{
			valueLock.readLock().unlock();
		}
	}

	/** @return a read-only copy of the non-null output parameter values, UDTs wrapped against closing */
	public Map<String, Serializable> getOutputParameterValues()
	{
		valueLock.readLock().lock();
		try
		{
			return InputDataContainer.copyMapWrapUdts(nonNull(outParamValues, outParamTypes.keySet()));
		}
		finally
		{
			valueLock.readLock().unlock();
		}
	}

	/**
	 * Walks the parameter names, not the value map, so a value stored under a name without a type
	 * is never returned; null values are left out.
	 */
	private static HashMap<String, Serializable> nonNull(Map<String, Serializable> values, Set<String> names)
	{
		HashMap<String, Serializable> ret = new HashMap<>();
		for (String name : names)
		{
			Serializable v = values.get(name);
			if (v != null)
				ret.put(name, v);
		}
		return ret;
	}

	/** @return the names of the input parameters whose value is null */
	public Collection<String> getNullInputParameters()
	{
		valueLock.readLock().lock();
		try
		{
			return nullNames(inParamTypes.keySet(), inParamValues);
		}
		finally
		{
			valueLock.readLock().unlock();
		}
	}

	/** @return the names of the output parameters whose value is null, that is which are ignored */
	public Collection<String> getIgnoredOutputParameters()
	{
		valueLock.readLock().lock();
		try
		{
			return nullNames(outParamTypes.keySet(), outParamValues);
		}
		finally
		{
			valueLock.readLock().unlock();
		}
	}

	/**
	 * Collects names whose value is absent or null, so an unknown-type parameter with its null
	 * value is counted here too; the result is a new list, not a view.
	 */
	private static Collection<String> nullNames(Set<String> names, Map<String, Serializable> values)
	{
		Collection<String> ret = new ArrayList<>();
		for (String name : names)
		{
			if (values.get(name) == null)
				ret.add(name);
		}
		return ret;
	}

	/** @return whether an input parameter of that name exists */
	protected boolean hasInParam(String name)
	{
		valueLock.readLock().lock();
		try
		{
			return inParamTypes.containsKey(name);
		}
		finally
		{
			valueLock.readLock().unlock();
		}
	}

	/** @return whether an output parameter of that name exists */
	protected boolean hasOutParam(String name)
	{
		valueLock.readLock().lock();
		try
		{
			return outParamTypes.containsKey(name);
		}
		finally
		{
			valueLock.readLock().unlock();
		}
	}

	/**
	 * @return the value of the input parameter, UDTs wrapped against closing; <code>null</code> for a null value
	 * @throws NoSuchParameterException if there is no such input parameter
	 * @throws InvalidDataTypeException if the parameter is of another type
	 */
	protected Serializable getInParam(String name, AdeptDataType type) throws NoSuchParameterException, InvalidDataTypeException
	{
		return getParam(name, type, inParamTypes, inParamValues, "input");
	}

	/**
	 * @return the value of the output parameter, UDTs wrapped against closing; <code>null</code> if ignored
	 * @throws NoSuchParameterException if there is no such output parameter
	 * @throws InvalidDataTypeException if the parameter is of another type
	 */
	protected Serializable getOutParam(String name, AdeptDataType type) throws NoSuchParameterException, InvalidDataTypeException
	{
		return getParam(name, type, outParamTypes, outParamValues, "output");
	}

	/**
	 * Shared by the typed reads: existence is checked before the type, so a missing name gives
	 * NoSuchParameterException even when the type would also mismatch.
	 */
	private Serializable getParam(String name, AdeptDataType type, Map<String, AdeptDataType> types, Map<String, Serializable> values,
			String kind) throws NoSuchParameterException, InvalidDataTypeException
	{
		valueLock.readLock().lock();
		try
		{
			checkExists(name, types, kind);
			AdeptDataType actual = types.get(name);
			// Compared by identity on the enum; an unknown-type parameter has a null type, so any
			// read of it with a non-null type throws InvalidDataTypeException.
			if (actual != type)
				throw new InvalidDataTypeException(name, type, actual);
			// A null value passes through wrap unchanged, so a null input or ignored output
			// returns null rather than throwing.
			return wrap(values.get(name));
		}
		finally
		{
			valueLock.readLock().unlock();
		}
	}

	/**
	 * @return the value of the input parameter whatever its type, UDTs wrapped against closing
	 * @throws NoSuchParameterException if there is no such input parameter
	 */
	protected Serializable getInParamUnchecked(String name) throws NoSuchParameterException
	{
		valueLock.readLock().lock();
		try
		{
			checkExists(name, inParamTypes, "input");
			// Skips the type check, so it also reads parameters of unknown type.
			return wrap(inParamValues.get(name));
		}
		finally
		{
			valueLock.readLock().unlock();
		}
	}

	/**
	 * @return the value of the output parameter whatever its type, UDTs wrapped against closing
	 * @throws NoSuchParameterException if there is no such output parameter
	 */
	protected Serializable getOutParamUnchecked(String name) throws NoSuchParameterException
	{
		valueLock.readLock().lock();
		try
		{
			checkExists(name, outParamTypes, "output");
			return wrap(outParamValues.get(name));
		}
		finally
		{
			valueLock.readLock().unlock();
		}
	}

	/**
	 * @return whether the input parameter is null
	 * @throws NoSuchParameterException if there is no such input parameter
	 */
	protected boolean getInParamNull(String name) throws NoSuchParameterException
	{
		// Goes through the unchecked read; wrap keeps a UDT non-null, so only a value that is
		// actually null yields true.
		return getInParamUnchecked(name) == null;
	}

	/**
	 * @return whether the output parameter is null, that is ignored
	 * @throws NoSuchParameterException if there is no such output parameter
	 */
	protected boolean getOutParamNull(String name) throws NoSuchParameterException
	{
		return getOutParamUnchecked(name) == null;
	}

	/**
	 * Only the key is tested, so a parameter with a null value or a null type still counts as
	 * existing.
	 */
	private static void checkExists(String name, Map<String, AdeptDataType> types, String kind) throws NoSuchParameterException
	{
		if (!types.containsKey(name))
			throw new NoSuchParameterException(String.format("There is no %s parameter '%s'!", kind, name), name);
	}

	private static Serializable wrap(Serializable value)
	{
		// UDT values are handed out inside a CloseIgnoringWrapper; every other value, null
		// included, is returned as it is.
		return value instanceof UDTValue ? CloseIgnoringWrapper.wrap((UDTValue) value) : value;
	}

	// -- writing ----------------------------------------------------------------------------------------------------

	/**
	 * Sets the value of an existing input parameter; the value must match the parameter's type.
	 */
	protected void setInParam(String name, Serializable value) throws NoSuchParameterException, InvalidDataTypeException
	{
		setParam(name, value, inParamTypes, inParamValues, "input");
	}

	/**
	 * Sets the value of an existing output parameter; the value must match the parameter's type.
	 */
	protected void setOutParam(String name, Serializable value) throws NoSuchParameterException, InvalidDataTypeException
	{
		setParam(name, value, outParamTypes, outParamValues, "output");
	}

	/** Sets an existing input parameter to null. */
	protected void setInParamNull(String name) throws NoSuchParameterException
	{
		setNull(name, inParamTypes, inParamValues, "input");
	}

	/** Sets an existing output parameter to null, that is ignores it. */
	protected void setOutParamNull(String name) throws NoSuchParameterException
	{
		setNull(name, outParamTypes, outParamValues, "output");
	}

	/**
	 * A null value takes the setNull path before any type check, so storing null into a parameter
	 * of any type is accepted.
	 */
	private void setParam(String name, Serializable value, Map<String, AdeptDataType> types, Map<String, Serializable> values, String kind)
			throws NoSuchParameterException, InvalidDataTypeException
	{
		if (value == null)
		{
			setNull(name, types, values, kind);
			return;
		}
		Serializable prev;
		valueLock.writeLock().lock();
		try
		{
			checkExists(name, types, kind);
			AdeptDataType expected = types.get(name);
			// typeOf maps the runtime class, for example an Integer 5 gives INTEGER; a value of no
			// ADEPT2 type gives null and fails against any known type.
			AdeptDataType actual = typeOf(value);
			if (expected != actual)
				throw new InvalidDataTypeException(name, expected, actual);
			if (value instanceof UDTValue)
				value = ADEPT2UDTValue.cloneUnchecked((UDTValue) value, true);
			prev = values.put(name, value);
		}
		finally
		{
			valueLock.writeLock().unlock();
		}
		// Closing runs after the write lock is released, so a slow or failing close does not keep
		// readers waiting.
		closeReplaced(prev, value);
	}

	private void setNull(String name, Map<String, AdeptDataType> types, Map<String, Serializable> values, String kind)
			throws NoSuchParameterException
	{
		Serializable prev;
		valueLock.writeLock().lock();
		try
		{
			checkExists(name, types, kind);
			// The key stays with a null value, so the parameter still exists and reads as null or
			// ignored.
			prev = values.put(name, null);
		}
		finally
		{
			valueLock.writeLock().unlock();
		}
		closeReplaced(prev, null);
	}

	private void closeReplaced(Serializable prev, Serializable now)
	{
		// The identity check keeps a value from being closed when the very same object is stored
		// again; null and values that cannot be closed are skipped.
		if (prev != now && prev instanceof AutoCloseable)
			IoTools.closeLogged(logger, (AutoCloseable) prev);
	}

	/**
	 * @return the data type of the given value, <code>null</code> for a value of no ADEPT2 data type
	 */
	protected static AdeptDataType typeOf(Serializable value)
	{
		// All four integral wrapper types count as INTEGER and both floating types as FLOAT, so
		// for example a Short passes the check for an INTEGER parameter.
		if (value instanceof Long || value instanceof Integer || value instanceof Short || value instanceof Byte)
			return AdeptDataType.INTEGER;
		if (value instanceof Double || value instanceof Float)
			return AdeptDataType.FLOAT;
		if (value instanceof String)
			return AdeptDataType.STRING;
		if (value instanceof Boolean)
			return AdeptDataType.BOOLEAN;
		if (value instanceof Date)
			return AdeptDataType.DATE;
		if (value instanceof URI)
			return AdeptDataType.URI;
		if (value instanceof UDTValue)
			return AdeptDataType.USERDEFINED;
		// Also reached for a null value, since instanceof is false on null.
		return null;
	}

	/** Adds (or replaces) an input parameter with the given type and value. */
	protected void addInParam(String name, AdeptDataType type, Serializable value)
	{
		addParam(name, type, value, inParamTypes, inParamValues);
	}

	/** Adds (or replaces) an input parameter of the given type with a null value. */
	protected void addInParamNull(String name, AdeptDataType type)
	{
		addParam(name, type, null, inParamTypes, inParamValues);
	}

	/** Adds (or replaces) an input parameter of unknown type; its value is null. */
	protected void addInParamUnknown(String name)
	{
		addParam(name, null, null, inParamTypes, inParamValues);
	}

	/** Adds (or replaces) an output parameter with the given type and value. */
	protected void addOutParam(String name, AdeptDataType type, Serializable value)
	{
		addParam(name, type, value, outParamTypes, outParamValues);
	}

	/** Adds (or replaces) an output parameter of the given type with a null value. */
	protected void addOutParamNull(String name, AdeptDataType type)
	{
		addParam(name, type, null, outParamTypes, outParamValues);
	}

	/** Adds (or replaces) an output parameter of unknown type; its value is null. */
	protected void addOutParamUnknown(String name)
	{
		addParam(name, null, null, outParamTypes, outParamValues);
	}

	/**
	 * Unlike setParam, this checks neither existence nor type: it creates the parameter or
	 * overwrites its type and value, and closes a replaced value afterwards.
	 */
	private void addParam(String name, AdeptDataType type, Serializable value, Map<String, AdeptDataType> types,
			Map<String, Serializable> values)
	{
		if (value instanceof UDTValue)
			value = ADEPT2UDTValue.cloneUnchecked((UDTValue) value, true);
		Serializable prev;
		valueLock.writeLock().lock();
		try
		{
			types.put(name, type);
			prev = values.put(name, value);
		}
		finally
		{
			valueLock.writeLock().unlock();
		}
		closeReplaced(prev, value);
	}

	// -- life cycle -------------------------------------------------------------------------------------------------

	/**
	 * Closes all parameter values of this container.
	 */
	public void close()
	{
		// Delegates to the registered Cleanup and its MbDcCleanup task; the parameters keep
		// existing afterwards, with null values.
		cleanup.clean();
	}

	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException
	{
		// The value maps, UDT values included, come from the stream; logger, lock and cleanup are
		// transient and null at this point, so they are recreated, with a default logger because
		// the original one is not serialised.
		in.defaultReadObject();
		this.logger = LoggerTools.getLogger(this);
		this.valueLock = new ReentrantReadWriteLock();
		registerCleanup();
	}

	/**
	 * Deep copy: the maps are copied and the UDT values cloned, so closing one container leaves the other intact.
	 */
	@Override
	public AbstractMemoryBasedDataContainer clone()
	{
		valueLock.readLock().lock();
		try
		{
			// Object cloning copies fields shallowly, so the maps, the lock and the cleanup are
			// all replaced below; otherwise both containers would share one lock, and closing one
			// would close the other's values.
			AbstractMemoryBasedDataContainer ret = (AbstractMemoryBasedDataContainer) super.clone();
			ret.valueLock = new ReentrantReadWriteLock();
			ret.userAttributes = new HashMap<>(userAttributes);
			ret.supportedPlugins = new HashMap<>(getSupportedPlugins());
			ret.pluginDatas = new HashMap<>(pluginDatas);
			ret.inParamTypes = new HashMap<>(inParamTypes);
			ret.outParamTypes = new HashMap<>(outParamTypes);
			ret.inParamValues = cloneValues(inParamValues);
			ret.outParamValues = cloneValues(outParamValues);
			// Must follow the map assignments so that the new MbDcCleanup holds the clone's maps,
			// not the original's.
			ret.registerCleanup();
			return ret;
		}
		catch (CloneNotSupportedException e)
		{
			throw new AssertionError(e);
		}
		finally
		{
			valueLock.readLock().unlock();
		}
	}

	/**
	 * Copies the map and clones every UDT value, passing false to cloneUnchecked where the
	 * constructor and the setters pass true; other values are shared.
	 */
	private static HashMap<String, Serializable> cloneValues(Map<String, Serializable> values)
	{
		HashMap<String, Serializable> ret = new HashMap<>(values);
		ret.replaceAll((k, v) -> v instanceof UDTValue ? ADEPT2UDTValue.cloneUnchecked((UDTValue) v, false) : v);
		return ret;
	}

	@Override
	public boolean subEquals(Object obj)
	{
		// The cast below is reached only after super.subEquals returned true.
		boolean ret = super.subEquals(obj);
		if (!ret)
			return ret;
		AbstractMemoryBasedDataContainer other = (AbstractMemoryBasedDataContainer) obj;
		valueLock.readLock().lock();
		try
		{
			// Map equality tells a key mapped to null from an absent key, so an ignored output
			// with a stored null differs from one never written.
			ret &= Objects.equals(inParamTypes, other.inParamTypes);
			ret &= Objects.equals(outParamTypes, other.outParamTypes);
			ret &= Objects.equals(inParamValues, other.inParamValues);
			ret &= Objects.equals(outParamValues, other.outParamValues);
			return ret;
		}
		finally
		{
			valueLock.readLock().unlock();
		}
	}

	@Override
	public int subHashCode()
	{
		valueLock.readLock().lock();
		try
		{
			// Feeds the same maps that subEquals compares, on top of the superclass hash, so
			// containers that are equal hash equally.
			HashCalc hash = new HashCalc(getClass());
			hash.feed(super.subHashCode());
			hash.feed(inParamTypes);
			hash.feed(inParamValues);
			hash.feed(outParamTypes);
			hash.feed(outParamValues);
			return hash.hashCode();
		}
		finally
		{
			valueLock.readLock().unlock();
		}
	}

	/**
	 * Closes the current input and output values of a container and empties its value maps.
	 */
	protected static final class MbDcCleanup extends CleanupTask.AbstractCleanupTask<RuntimeException>
	{
		/** The container's own value maps, not copies. */
		protected final Map<String, Serializable> inValues;
		protected final Map<String, Serializable> outValues;

		/**
		 * Captures the map references once, so the task works on the maps the container had when
		 * registerCleanup ran; it keeps no reference to the container itself.
		 */
		protected MbDcCleanup(AbstractMemoryBasedDataContainer dc)
		{
			super(CLEANUP_NAME, dc.logger);
			this.inValues = dc.inParamValues;
			this.outValues = dc.outParamValues;
		}

		@Override
		public void cleanup(boolean explicit) throws RuntimeException
		{
			// When StreamTools.skipClosing() is true, nothing is closed and the values stay in
			// place.
			if (!StreamTools.skipClosing())
			{
				// Closes from a snapshot list rather than the live map; null entries and values
				// that cannot be closed are passed along with the rest.
				IoTools.closeLogged(logger, new ArrayList<>(inValues.values()));
				IoTools.closeLogged(logger, new ArrayList<>(outValues.values()));
				// Keys stay with null values, so after cleanup every parameter still exists and
				// reads as null or ignored, and a second cleanup finds nothing left to close.
				inValues.replaceAll((k, v) -> null);
				outValues.replaceAll((k, v) -> null);
			}
		}
	}
}
