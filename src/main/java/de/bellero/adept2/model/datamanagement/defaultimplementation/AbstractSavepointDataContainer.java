package de.bellero.adept2.model.datamanagement.defaultimplementation;

import de.bellero.adept2.model.common.PluginData;
import de.bellero.adept2.model.datamanagement.ADEPT2UDTValue;
import de.bellero.adept2.model.datamanagement.InputDataContainer;
import de.bellero.adept2.model.datamanagement.UDTValue;
import de.bellero.adept2.model.globals.ProcessConstants;
import de.bellero.adept2.util.ArgChecks;
import de.bellero.adept2.util.CleanupTask;
import de.bellero.adept2.util.HashCalc;
import de.bellero.adept2.util.StreamTools;
import de.bellero.adept2.util.io.IoTools;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.BiFunction;
import java.util.logging.Logger;

/**
 * Abstract class of data containers supporting savepoints of output parameter values and session states.
 *
 *
 */
public abstract class AbstractSavepointDataContainer extends AbstractMemoryBasedDataContainer
{

	private static final long serialVersionUID = -5755846985553478594L;

	//--------------------- Instance variables --------------------------------------------------------------------------------------------------------
	private ArrayList<String>                 savepoints;
	private HashMap<String, Map<String, Serializable>> spOutParamValues;
	private byte[]                             currentSessionState;
	private HashMap<String, byte[]>            spSessionStates;
	private HashSet<String>                   savedSavepoints;
	//-------------------------------------------------------------------------------------------------------------------------------------------------

	/**
	 * Constructor for a new data container. All input and output parameters are uninitialized.
	 *
	 * @deprecated Use {@link #AbstractSavepointDataContainer(Logger)} instead.
	 */
	@Deprecated(since = "15.0.0", forRemoval = true)
	protected AbstractSavepointDataContainer()
	{
		this(null);
	}

	/**
	 * Constructor for a new data container. All input and output parameters are uninitialized.
	 *
	 * @param logger The logger to use in case any closing of resources fail. If <code>null</code>, errors are not logged.
	 */
	protected AbstractSavepointDataContainer(Logger logger)
	{
		super(logger);
		initialise();
		cleanup.addTask(new SpDcCleanup(this));
	}

	protected final void initialise()
	{
		savepoints = new ArrayList<>();
		spOutParamValues = new HashMap<>();
		currentSessionState = null;
		spSessionStates = new HashMap<>();
		savedSavepoints = new HashSet<>();
	}

	/**
	 * Constructor for a data container with custom parameter types.
	 *
	 * @param inParamTypes   Input parameter types. Mapping of parameter name to data type.
	 * @param inParamValues  Input parameter values. Mapping of parameter name to value. Must contain values for all given input parameters.
	 * @param outParamTypes  Output parameter types. Mapping of parameter name to data type.
	 * @param outParamValues Output parameter values. Mapping of parameter name to value. Must contain values for all given output parameters. Can contain values for one additional output parameter, 
	 *                       if this parameter is an ignored output parameter.
	 * @param userAttributes A mapping from name to value of further user-defined attributes. This must not be <code>null</code>, but can be empty.
	 *                       For plugin-provided attributes, build the name from the returned {@link Plugin Plugin's} {@link Plugin#getProviderIdentifier() provider identifier} followed
	 *                       by {@link ProcessConstants#NAMESPACE_SEPARATOR} and the attribute name itself, e.g. <code>"org.example.plugins.MonitoringPlugin&lt;period"</code>
	 *                       This allows to choose any attribute name, even reserved ones like {@code AUDITING_LOG}.
	 * @deprecated Use {@link #AbstractSavepointDataContainer(Map, Map, Map, Map, Map, Logger)} instead.
	 */
	@Deprecated(since = "15.0.0", forRemoval = true)
	protected AbstractSavepointDataContainer(Map<String, ProcessConstants.AdeptDataType> inParamTypes,
	                                         Map<String, Serializable> inParamValues, Map<String, ProcessConstants.AdeptDataType> outParamTypes, Map<String, Serializable> outParamValues,
	                                         Map<String, String> userAttributes)
	{
		this(inParamTypes, inParamValues, outParamTypes, outParamValues, userAttributes, null);
	}

	/**
	 * Constructor for a data container with custom parameter types.
	 *
	 * @param inParamTypes   Input parameter types. Mapping of parameter name to data type.
	 * @param inParamValues  Input parameter values. Mapping of parameter name to value. Must contain values for all given input parameters.
	 * @param outParamTypes  Output parameter types. Mapping of parameter name to data type.
	 * @param outParamValues Output parameter values. Mapping of parameter name to value. Must contain values for all given output parameters. Can contain values for one additional output parameter, 
	 *                       if this parameter is an ignored output parameter.
	 * @param userAttributes A mapping from name to value of further user-defined attributes. This must not be <code>null</code>, but can be empty.
	 *                       For plugin-provided attributes, build the name from the returned {@link Plugin Plugin's} {@link Plugin#getProviderIdentifier() provider identifier} followed
	 *                       by {@link ProcessConstants#NAMESPACE_SEPARATOR} and the attribute name itself, e.g. <code>"org.example.plugins.MonitoringPlugin&lt;period"</code>
	 *                       This allows to choose any attribute name, even reserved ones like {@code AUDITING_LOG}.
	 * @param logger         The logger to use in case any closing of resources fail. If <code>null</code>, errors are not logged.
	 */
	protected AbstractSavepointDataContainer(Map<String, ProcessConstants.AdeptDataType> inParamTypes,
	                                         Map<String, Serializable> inParamValues, Map<String, ProcessConstants.AdeptDataType> outParamTypes, Map<String, Serializable> outParamValues,
	                                         Map<String, String> userAttributes, Logger logger)
	{
		super(inParamTypes, inParamValues, outParamTypes, outParamValues, userAttributes, logger);
		savepoints           = new ArrayList<>();
		spOutParamValues     = new HashMap<>();
		currentSessionState  = null;
		spSessionStates      = new HashMap<>();
		savedSavepoints      = new HashSet<>();
		cleanup.addTask(new SpDcCleanup(this));
	}

	/**
	 * Constructor for a data container with custom parameter types and initial savepoint data.
	 *
	 * @param inParamTypes   Input parameter types. Mapping of parameter name to data type.
	 * @param inParamValues  Input parameter values. Mapping of parameter name to value. Must contain values for all given input parameters.
	 * @param outParamTypes  Output parameter types. Mapping of parameter name to data type.
	 * @param outParamValues Output parameter values. Mapping of parameter name to value. Must contain values for all given output parameters. Can contain values for one additional output parameter, 
	 *                       if this parameter is an ignored output parameter.
	 * @param sessionState   The current state of the session if present. Otherwise <code>null</code>.
	 * @param savepoints     Savepoints present at creation of this data container. Used in case of restoring the object.
	 * @param savedSavepoints Savepoints that have already been saved. This can be <code>null</code>.
	 * @param spOutParamValues Mapping from savepoint to output parameter values at this specific savepoint.
	 * @param spSessionStates Mapping from savepoint to session state byte array at this specific savepoint.
	 * @param userAttributes A mapping from name to value of further user-defined attributes. This must not be <code>null</code>, but can be empty.
	 *                       For plugin-provided attributes, build the name from the returned {@link Plugin Plugin's} {@link Plugin#getProviderIdentifier() provider identifier} followed
	 *                       by {@link ProcessConstants#NAMESPACE_SEPARATOR} and the attribute name itself, e.g. <code>"org.example.plugins.MonitoringPlugin&lt;period"</code>
	 *                       This allows to choose any attribute name, even reserved ones like {@code AUDITING_LOG}.
	 * @deprecated Use {@link #AbstractSavepointDataContainer(Map, Map, Map, Map, byte[], List, Collection, Map, Map, Map, Logger)} instead.
	 */
	@Deprecated(since = "15.0.0", forRemoval = true)
	protected AbstractSavepointDataContainer(Map<String, ProcessConstants.AdeptDataType> inParamTypes,
	                                         Map<String, Serializable> inParamValues, Map<String, ProcessConstants.AdeptDataType> outParamTypes, Map<String, Serializable> outParamValues,
	                                         byte[] sessionState, List<String> savepoints, Collection<String> savedSavepoints, Map<String, Map<String, Serializable>> spOutParamValues,
	                                         Map<String, byte[]> spSessionStates, Map<String, String> userAttributes)
	{
		this(inParamTypes, inParamValues, outParamTypes, outParamValues, sessionState, savepoints, savedSavepoints, spOutParamValues, spSessionStates, userAttributes,
				null);
	}

	/**
	 * Constructor for a data container with custom parameter types and initial savepoint data.
	 *
	 * @param inParamTypes   Input parameter types. Mapping of parameter name to data type.
	 * @param inParamValues  Input parameter values. Mapping of parameter name to value. Must contain values for all given input parameters.
	 * @param outParamTypes  Output parameter types. Mapping of parameter name to data type.
	 * @param outParamValues Output parameter values. Mapping of parameter name to value. Must contain values for all given output parameters. Can contain values for one additional output parameter, 
	 *                       if this parameter is an ignored output parameter.
	 * @param sessionState   The current state of the session if present. Otherwise <code>null</code>.
	 * @param savepoints     Savepoints present at creation of this data container. Used in case of restoring the object.
	 * @param savedSavepoints Savepoints that have already been saved. This can be <code>null</code>.
	 * @param spOutParamValues Mapping from savepoint to output parameter values at this specific savepoint.
	 * @param spSessionStates Mapping from savepoint to session state byte array at this specific savepoint.
	 * @param userAttributes A mapping from name to value of further user-defined attributes. This must not be <code>null</code>, but can be empty.
	 *                       For plugin-provided attributes, build the name from the returned {@link Plugin Plugin's} {@link Plugin#getProviderIdentifier() provider identifier} followed
	 *                       by {@link ProcessConstants#NAMESPACE_SEPARATOR} and the attribute name itself, e.g. <code>"org.example.plugins.MonitoringPlugin&lt;period"</code>
	 *                       This allows to choose any attribute name, even reserved ones like {@code AUDITING_LOG}.
	 * @param logger         The logger to use in case any closing of resources fail. If <code>null</code>, errors are not logged.
	 */
	protected AbstractSavepointDataContainer(Map<String, ProcessConstants.AdeptDataType> inParamTypes,
	                                         Map<String, Serializable> inParamValues, Map<String, ProcessConstants.AdeptDataType> outParamTypes, Map<String, Serializable> outParamValues,
	                                         byte[] sessionState, List<String> savepoints, Collection<String> savedSavepoints, Map<String, Map<String, Serializable>> spOutParamValues,
	                                         Map<String, byte[]> spSessionStates, Map<String, String> userAttributes, Logger logger)
	{
		super(inParamTypes, inParamValues, outParamTypes, outParamValues, userAttributes, logger);
		// Savepoint state starts empty and is filled through addSavepoint below, so the given
		// collections are copied rather than kept.
		this.savepoints       = new ArrayList<>();
		this.spOutParamValues = new HashMap<>();
		this.spSessionStates = new HashMap<>();
		this.savedSavepoints = new HashSet<>();

		// Savepoints are replayed in list order, so the last list entry becomes the last
		// savepoint. A name listed twice is moved to the end. When savepoints is non-null,
		// spSessionStates and spOutParamValues must be non-null, because they are read for every
		// entry.
		if (savepoints != null)
		{
			for (String savepoint : savepoints)
			{
				addSavepoint(savepoint, spSessionStates.get(savepoint), spOutParamValues.get(savepoint));
			}
		}
		// This must follow the replay loop, because addSavepoint removes each replayed name from
		// savedSavepoints and would undo these flags.
		if (savedSavepoints != null && savedSavepoints.size() > 0)
		{
			this.savedSavepoints.addAll(savedSavepoints);
		}

		// This must follow the replay loop, because addSavepoint overwrites currentSessionState
		// with the state of each replayed savepoint.
		currentSessionState = sessionState;
		cleanup.addTask(new SpDcCleanup(this));
	}

	/**
	 * Constructor for a data container with custom parameter types and initial savepoint data.
	 *
	 * @param inParamTypes   Input parameter types. Mapping of parameter name to data type.
	 * @param inParamValues  Input parameter values. Mapping of parameter name to value. Must contain values for all given input parameters.
	 * @param outParamTypes  Output parameter types. Mapping of parameter name to data type.
	 * @param outParamValues Output parameter values. Mapping of parameter name to value. Must contain values for all given output parameters. Can contain values for one additional output parameter, 
	 *                       if this parameter is an ignored output parameter.
	 * @param sessionState   The current state of the session if present. Otherwise <code>null</code>.
	 * @param savepoints     Savepoints present at creation of this data container. Used in case of restoring the object.
	 * @param savedSavepoints Savepoints that have already been saved. This can be <code>null</code>.
	 * @param spOutParamValues Mapping from savepoint to output parameter values at this specific savepoint.
	 * @param spSessionStates Mapping from savepoint to session state byte array at this specific savepoint.
	 * @param supportedPlugins  Mapping from data container provider identifier to the supported plugins this data container is controlling on its own.
	 * @param pluginData        Mapping from plugin provider identifier to additional plugin data.
	 * @param userAttributes A mapping from name to value of further user-defined attributes. This must not be <code>null</code>, but can be empty.
	 *                       For plugin-provided attributes, build the name from the returned {@link Plugin Plugin's} {@link Plugin#getProviderIdentifier() provider identifier} followed
	 *                       by {@link ProcessConstants#NAMESPACE_SEPARATOR} and the attribute name itself, e.g. <code>"org.example.plugins.MonitoringPlugin&lt;period"</code>
	 *                       This allows to choose any attribute name, even reserved ones like {@code AUDITING_LOG}.
	 * @deprecated Use {@link #AbstractSavepointDataContainer(Map, Map, Map, Map, byte[], List, Collection, Map, Map, Map, Map, Map, Logger)} instead.
	 */
	@Deprecated(since = "15.0.0", forRemoval = true)
	protected AbstractSavepointDataContainer(Map<String, ProcessConstants.AdeptDataType> inParamTypes,
	                                         Map<String, Serializable> inParamValues, Map<String, ProcessConstants.AdeptDataType> outParamTypes, Map<String, Serializable> outParamValues,
	                                         byte[] sessionState, List<String> savepoints, Collection<String> savedSavepoints, Map<String, Map<String, Serializable>> spOutParamValues,
	                                         Map<String, byte[]> spSessionStates, Map<String, Set<String>> supportedPlugins,
	                                         Map<String, PluginData> pluginData, Map<String, String> userAttributes)
	{
		this(inParamTypes, inParamValues, outParamTypes, outParamValues, sessionState, savepoints, savedSavepoints, spOutParamValues, spSessionStates,
				supportedPlugins, pluginData, userAttributes, null);
	}

	/**
	 * Constructor for a data container with custom parameter types and initial savepoint data.
	 *
	 * @param inParamTypes   Input parameter types. Mapping of parameter name to data type.
	 * @param inParamValues  Input parameter values. Mapping of parameter name to value. Must contain values for all given input parameters.
	 * @param outParamTypes  Output parameter types. Mapping of parameter name to data type.
	 * @param outParamValues Output parameter values. Mapping of parameter name to value. Must contain values for all given output parameters. Can contain values for one additional output parameter, 
	 *                       if this parameter is an ignored output parameter.
	 * @param sessionState   The current state of the session if present. Otherwise <code>null</code>.
	 * @param savepoints     Savepoints present at creation of this data container. Used in case of restoring the object.
	 * @param savedSavepoints Savepoints that have already been saved. This can be <code>null</code>.
	 * @param spOutParamValues Mapping from savepoint to output parameter values at this specific savepoint.
	 * @param spSessionStates Mapping from savepoint to session state byte array at this specific savepoint.
	 * @param supportedPlugins  Mapping from data container provider identifier to the supported plugins this data container is controlling on its own.
	 * @param pluginData        Mapping from plugin provider identifier to additional plugin data.
	 * @param userAttributes A mapping from name to value of further user-defined attributes. This must not be <code>null</code>, but can be empty.
	 *                       For plugin-provided attributes, build the name from the returned {@link Plugin Plugin's} {@link Plugin#getProviderIdentifier() provider identifier} followed
	 *                       by {@link ProcessConstants#NAMESPACE_SEPARATOR} and the attribute name itself, e.g. <code>"org.example.plugins.MonitoringPlugin&lt;period"</code>
	 *                       This allows to choose any attribute name, even reserved ones like {@code AUDITING_LOG}.
	 * @param logger         The logger to use in case any closing of resources fail. If <code>null</code>, errors are not logged.
	 */
	protected AbstractSavepointDataContainer(Map<String, ProcessConstants.AdeptDataType> inParamTypes,
	                                         Map<String, Serializable> inParamValues, Map<String, ProcessConstants.AdeptDataType> outParamTypes, Map<String, Serializable> outParamValues,
	                                         byte[] sessionState, List<String> savepoints, Collection<String> savedSavepoints, Map<String, Map<String, Serializable>> spOutParamValues,
	                                         Map<String, byte[]> spSessionStates, Map<String, Set<String>> supportedPlugins,
	                                         Map<String, PluginData> pluginData, Map<String, String> userAttributes, Logger logger)
	{
		super(inParamTypes, inParamValues, outParamTypes, outParamValues, supportedPlugins, pluginData, userAttributes, logger);
		// Savepoint state starts empty and is filled through addSavepoint below, so the given
		// collections are copied rather than kept.
		this.savepoints       = new ArrayList<>();
		this.spOutParamValues = new HashMap<>();
		this.spSessionStates  = new HashMap<>();
		this.savedSavepoints  = new HashSet<>();
		// Savepoints are replayed in list order, so the last list entry becomes the last
		// savepoint. When savepoints is non-null, spSessionStates and spOutParamValues must be
		// non-null.
		if (savepoints != null)
		{
			for (String savepoint : savepoints)
			{
				addSavepoint(savepoint, spSessionStates.get(savepoint), spOutParamValues.get(savepoint));
			}
		}
		// This must follow the replay loop, because addSavepoint clears the saved flag of every
		// replayed name.
		if (savedSavepoints != null && savedSavepoints.size() > 0)
		{
			this.savedSavepoints.addAll(savedSavepoints);
		}
		// This must follow the replay loop, because addSavepoint overwrites currentSessionState
		// for each replayed savepoint.
		currentSessionState   = sessionState;
		cleanup.addTask(new SpDcCleanup(this));
	}

	/**
	 * Records a snapshot under the given name. It also makes the snapshot's session state the
	 * current one. Re-adding an existing name replaces its snapshot and marks it as unsaved again.
	 */
	protected void addSavepoint(String savepoint, byte[] sessionState, Map<String, Serializable> outParamValues)
	{
		valueLock.writeLock().lock();
		try
		{
			// Remove-then-add moves an existing name to the end, so the list stays ordered by
			// recency and holds no duplicates. For example, [a, b] with "a" added becomes [b, a].
			savepoints.remove(savepoint);
			savepoints.add(savepoint);
			savedSavepoints.remove(savepoint);

			//clone inputs to avoid aliasing
			if (outParamValues != null && outParamValues.size() > 0)
			{
				// A deep copy is made so that later changes to the caller's map or its UDT values
				// cannot alter the stored snapshot.
				outParamValues = new HashMap<>(outParamValues);
				BiFunction<? super String, ? super Serializable, ? extends Serializable> udtRepl = (k, v) -> {
					Serializable ret = v;
					if (ret instanceof UDTValue)
					{
						ret = ADEPT2UDTValue.cloneUnchecked((UDTValue) ret, true);
					}
					return ret;
				};
				outParamValues.replaceAll(udtRepl);
			}
			else
			{
				// Both null and empty input are stored as an empty map, so a known savepoint never
				// maps to null.
				outParamValues = Collections.emptyMap();
			}

			Map<String, Serializable> prev = spOutParamValues.put(savepoint, outParamValues);
			// AutoCloseable values of a replaced snapshot are closed here, because nothing else
			// references them afterwards.
			closeValues(prev, logger);
			// Each side gets its own copy, so the caller's array, the snapshot and the current
			// state never share an array.
			spSessionStates.put(savepoint, sessionState != null ? sessionState.clone() : null);
			currentSessionState = sessionState != null ? sessionState.clone() : null;
		}
		finally
		{
			valueLock.writeLock().unlock();
		}
	}

	/**
	 * Compares the current output values and session state with the most recent savepoint. With no
	 * savepoint at all, any output value or a non-null session state counts as a change.
	 * Arrays.equals treats two null states as equal.
	 */
	protected boolean hasChanged()
	{
		valueLock.readLock().lock();
		try
		{
			boolean           ret;
			Map<String, Serializable> currValues = getOutputParameterValues();
			if (savepoints.size() > 0)
			{
				String lastSp = savepoints.get(savepoints.size() - 1);
				Map<String, Serializable> spValues = spOutParamValues.get(lastSp);
				byte[] spState = spSessionStates.get(lastSp);
				ret = !currValues.equals(spValues) || !Arrays.equals(spState, currentSessionState);
			}
			else
			{
				ret = currValues.size() > 0 || currentSessionState != null;
			}
			return ret;
		}
		finally
		{
			valueLock.readLock().unlock();
		}
	}

	/**
	 * The array is copied, so later edits by the caller do not change the stored state.
	 */
	protected void storeSessionState(byte[] sessionState)
	{
		valueLock.writeLock().lock();
		try
		{
			currentSessionState = sessionState != null ? sessionState.clone() : null;
		}
		finally
		{
			valueLock.writeLock().unlock();
		}
	}

	/**
	 * A null savepoint means the current state. An unknown savepoint yields null. A copy is
	 * returned, so callers cannot modify stored states.
	 */
	protected byte[] restoreSessionState(String savepoint)
	{
		valueLock.readLock().lock();
		try
		{
			byte[] ret;
			if (savepoint != null)
			{
				ret = spSessionStates.get(savepoint);
			}
			else
			{
				ret = currentSessionState;
			}
			return ret != null ? ret.clone() : null;
		}
		finally
		{
			valueLock.readLock().unlock();
		}
	}

	/**
	 * The write lock is taken here and again inside addSavepoint, so the lock must allow a writer
	 * to re-acquire it.
	 */
	protected void setSavepoint(String savepoint)
	{
		ArgChecks.notEmpty(savepoint, "savepoint");
		valueLock.writeLock().lock();
		try
		{
			// The current state and output values become the new savepoint, which is appended as
			// the last one.
			addSavepoint(savepoint, currentSessionState, getOutputParameterValues());
		}
		finally
		{
			valueLock.writeLock().unlock();
		}
	}

	protected List<String> getSavepoints()
	{
		valueLock.readLock().lock();
		try
		{
			// This is a read-only view of the live list, not a copy. It reflects savepoints added
			// or moved later.
			return Collections.unmodifiableList(savepoints);
		}
		finally
		{
			valueLock.readLock().unlock();
		}
	}

	/**
	 * Returns the most recently added or re-added savepoint, or null if there is none.
	 */
	protected String getLastSavepoint()
	{
		String ret = null;
		valueLock.readLock().lock();
		try
		{
			if (savepoints.size() > 0)
			{
				ret = savepoints.get(savepoints.size() - 1);
			}
			return ret;
		}
		finally
		{
			valueLock.readLock().unlock();
		}
	}

	/**
	 * A null savepoint means the current outputs. For a savepoint, the ignored parameters are the
	 * declared output parameters that have no value in its snapshot. An unknown savepoint yields
	 * null.
	 */
	protected Collection<String> getIgnoredParameters(String savepoint)
	{
		valueLock.readLock().lock();
		try
		{
			Collection<String> ret;
			if (savepoint != null)
			{
				if (spOutParamValues.containsKey(savepoint))
				{
					ret = new HashSet<>(getOutputParameterTypes().keySet());
					ret.removeAll(spOutParamValues.get(savepoint).keySet());
				}
				else
				{
					ret = null;
				}
			}
			else
			{
				ret = getIgnoredOutputParameters();
			}
			return ret;
		}
		finally
		{
			valueLock.readLock().unlock();
		}
	}

	/**
	 * A null savepoint means the current output values. For a savepoint, its snapshot is copied,
	 * so callers cannot change the stored values.
	 */
	protected Map<String, Serializable> getParameterValues(String savepoint)
	{
		valueLock.readLock().lock();
		try
		{
			Map<String, Serializable> ret;
			if (savepoint != null)
			{
				ret = InputDataContainer.copyMapWrapUdts(spOutParamValues.get(savepoint));
			}
			else
			{
				ret = getOutputParameterValues();
			}
			return ret;
		}
		finally
		{
			valueLock.readLock().unlock();
		}
	}

	/**
	 * A savepoint already marked as saved yields an empty set. An unknown savepoint also yields an
	 * empty set, rather than null.
	 */
	protected Collection<String> getUnsavedIgnoredParameters(String savepoint)
	{
		valueLock.readLock().lock();
		try
		{
			Collection<String> ret;
			if (savedSavepoints.contains(savepoint))
			{
				ret = Collections.emptySet();
			}
			else
			{
				ret = getIgnoredParameters(savepoint);
				if (ret != null)
				{
					ret = Collections.unmodifiableCollection(ret);
				}
				else
				{
					ret = Collections.emptySet();
				}
			}
			return ret;
		}
		finally
		{
			valueLock.readLock().unlock();
		}
	}

	/**
	 * A savepoint already marked as saved yields an empty map. Otherwise the result is a read-only
	 * copy of the values at that savepoint, or of the current values for null.
	 */
	protected Map<String, Serializable> getUnsavedValues(String savepoint)
	{
		valueLock.readLock().lock();
		try
		{
			Map<String, Serializable> ret;
			if (savedSavepoints.contains(savepoint))
			{
				ret = Collections.emptyMap();
			}
			else
			{
				ret = getParameterValues(savepoint);
				if (ret != null)
				{
					ret = Collections.unmodifiableMap(ret);
				}
				else
				{
					ret = Collections.emptyMap();
				}
			}
			return ret;
		}
		finally
		{
			valueLock.readLock().unlock();
		}
	}

	/**
	 * Null is returned both for a saved savepoint and for one without a session state.
	 */
	protected byte[] getUnsavedSessionState(String savepoint)
	{
		byte[] ret = null;
		valueLock.readLock().lock();
		try
		{
			if (!savedSavepoints.contains(savepoint))
			{
				ret = restoreSessionState(savepoint);
			}
			return ret;
		}
		finally
		{
			valueLock.readLock().unlock();
		}
	}

	/**
	 * Lists the savepoints not yet marked as saved, in order. A trailing null stands for the
	 * current state when it differs from the last savepoint. hasChanged takes the read lock again
	 * while it is already held.
	 */
	protected List<String> getUnsavedSavepoints()
	{
		valueLock.readLock().lock();
		try
		{
			List<String> ret = new ArrayList<>(getSavepoints());
			ret.removeAll(savedSavepoints);
			if (hasChanged())
			{
				ret.add(null);
			}
			return ret;
		}
		finally
		{
			valueLock.readLock().unlock();
		}
	}

	/**
	 * Names must be non-empty. Marking is undone for a name when that savepoint is added again.
	 */
	protected void savedSavepoints(String[] savedSps)
	{
		ArgChecks.noEmptys(savedSps, "savedSps");
		valueLock.writeLock().lock();
		try
		{
			savedSavepoints.addAll(Arrays.asList(savedSps));
		}
		finally
		{
			valueLock.writeLock().unlock();
		}
	}

	/**
	 * Deserialisation runs no constructor, so the cleanup task for the restored snapshot map is
	 * registered here, as the constructors do.
	 */
	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException
	{
		in.defaultReadObject();

		cleanup.addTask(new SpDcCleanup(this));
	}

	/**
	 * super.clone copies field references only. Each savepoint collection, snapshot map and byte
	 * array is therefore replaced by a copy, so that changes or closing on one instance do not
	 * affect the other.
	 */
	@Override
	public AbstractSavepointDataContainer clone()
	{
		valueLock.readLock().lock();
		try
		{
			AbstractSavepointDataContainer ret = (AbstractSavepointDataContainer) super.clone();

			ret.savepoints = (ArrayList<String>) ret.savepoints.clone();
			BiFunction<? super String, ? super Serializable, ? extends Serializable> udtRepl = (k, v) -> {
				Serializable s = v;
				if (s instanceof UDTValue)
				{
					// UDT values are cloned with false here, unlike addSavepoint, which passes
					// true.
					s = ADEPT2UDTValue.cloneUnchecked((UDTValue) s, false);
				}
				return s;
			};
			BiFunction<? super String, ? super Map<String, Serializable>, ? extends Map<String, Serializable>> mapClone = (k, v) -> {
				Map<String, Serializable> map = new HashMap<>(v);
				map.replaceAll(udtRepl);
				return map;
			};
			ret.spOutParamValues = (HashMap<String, Map<String, Serializable>>) ret.spOutParamValues.clone();
			ret.spOutParamValues.replaceAll(mapClone);
			final byte[] bytes = ret.currentSessionState;
			if (bytes != null)
			{
				ret.currentSessionState = bytes.clone();

			}
			ret.spSessionStates   = (HashMap<String, byte[]>) ret.spSessionStates.clone();
			BiFunction<? super String, byte[], byte[]> arrClone = (k, v) -> {
				byte[]   arr = v;
				if (v != null)
				{
					arr = v.clone();
				}
				return arr;
			};
			ret.spSessionStates.replaceAll(arrClone);
			ret.savedSavepoints   = (HashSet<String>) ret.savedSavepoints.clone();
			// The clone gets its own cleanup task, bound to its own copied snapshot map.
			ret.cleanup.addTask(new SpDcCleanup(ret));
			return ret;
		}
		finally
		{
			valueLock.readLock().unlock();
		}
	}

	@Override
	public boolean subEquals(Object obj)
	{
		// The cast below relies on super.subEquals returning true only for a compatible type. Only
		// this instance's lock is held while the other instance's fields are read.
		boolean ret = super.subEquals(obj);
		if (!ret)
		{
			return ret;
		}
		AbstractSavepointDataContainer other = (AbstractSavepointDataContainer) obj;
		valueLock.readLock().lock();
		try
		{
			ret &= Objects.equals(spOutParamValues, other.spOutParamValues);
			if (!ret)
			{
				return ret;
			}
			ret &= Arrays.equals(currentSessionState, other.currentSessionState);
			if (!ret)
			{
				return ret;
			}
			ret &= sessionStatesEqual(spSessionStates, other.spSessionStates);
			if (!ret)
			{
				return ret;
			}
			ret &= Objects.equals(savedSavepoints, other.savedSavepoints);
			return ret;
		}
		finally
		{
			valueLock.readLock().unlock();
		}
	}

	private static boolean sessionStatesEqual(Map<String, byte[]> a, Map<String, byte[]> b)
	{
		if (a == b)
		{
			return true;
		}
		if (a == null || b == null || a.size() != b.size())
		{
			return false;
		}
		for (Map.Entry<String, byte[]> e : a.entrySet())
		{
			if (!b.containsKey(e.getKey()) || !Arrays.equals(e.getValue(), b.get(e.getKey())))
			{
				return false;
			}
		}
		return true;
	}

	@Override
	public int subHashCode()
	{
		valueLock.readLock().lock();
		try
		{
			HashCalc hash = new HashCalc(getClass());
			hash.feed(super.subHashCode());
			hash.feed(savepoints);
			hash.feed(spOutParamValues);
			hash.feed(currentSessionState);
			// By content, as in subEquals.
			int spHash = 0;
			for (Map.Entry<String, byte[]> e : spSessionStates.entrySet())
			{
				spHash += Objects.hashCode(e.getKey()) ^ Arrays.hashCode(e.getValue());
			}
			hash.feed(spHash);
			hash.feed(savedSavepoints);
			return hash.hashCode();
		}
		finally
		{
			valueLock.readLock().unlock();
		}
	}

	
	/**
	 * Closes every AutoCloseable value in the map. Failures are logged to the given logger. A null
	 * or empty map is a no-op.
	 */
	protected static void closeValues(Map<String, ? extends Serializable> map, Logger logger)
	{
		if (map == null || map.isEmpty())
		{
			return;
		}

		for (Serializable value : map.values())
		{
			if (value instanceof AutoCloseable)
			{
				IoTools.closeLogged(logger, (AutoCloseable) value);
			}
		}
	}

	
	//----------------------------------------------------------------------------------------------------------------------------------------------------

	/**
	 * A cleanup task for the {@link AbstractSavepointDataContainer}.
	 *
	 *
	 */
	protected static final class SpDcCleanup extends CleanupTask.AbstractCleanupTask<RuntimeException>
	{

		/**
		 * This is the container's own map instance, not a copy, so the task also sees savepoints
		 * added after it was registered.
		 */
		protected final Map<String, Map<String, Serializable>> spOutParamValues;

		/**
		 * The logger and snapshot map are taken from the container, so its spOutParamValues must
		 * already be set when the task is created.
		 */
		protected SpDcCleanup(AbstractSavepointDataContainer adc)
		{
			super("IndexedAccessDataContainerParamValueClosing", adc.logger);
			this.spOutParamValues = adc.spOutParamValues;
		}


		@Override
		public void cleanup(boolean plan) throws RuntimeException
		{
			// Closing is skipped entirely when StreamTools.skipClosing() says so.
			if (!StreamTools.skipClosing())
			{
				for (Map<String, Serializable> spValues : this.spOutParamValues.values())
				{
					closeValues(spValues, logger);
				}
				try
				{
					// The map is cleared after closing, so a second cleanup run finds nothing and
					// closes no value twice.
					this.spOutParamValues.clear();
				}
				catch (UnsupportedOperationException ex)
				{
					// unmodifiable maps cannot be cleared, ignore
				}
			}
		}

	}

}
