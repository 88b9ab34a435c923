/*
 * Keeps values in three kinds of tiers: the whole set, each executable component, and each
 * operation of a component. putLevel stores one tier under a string built by key and records
 * component and operation names in the order they were first put. Every getter finds its tier
 * through level and, when the tier was never put, falls back to a new empty object, or null for a
 * staff rule. The shorter getter overloads pass null for the names they lack.
 */
package de.bellero.adept2.model.activitymodel.defaultimplementation;

import de.bellero.adept2.model.activitymodel.StorageConfiguration;
import de.bellero.adept2.model.activitymodel.StorageConfigurationDescription;
import de.bellero.adept2.model.activitymodel.StorageConfigurationSet;
import de.bellero.adept2.model.activitymodel.StorageParameterTemplate;
import de.bellero.adept2.model.common.ConfigurationDescription.ConfigurationEntry;
import de.bellero.adept2.model.common.PluginDataContainer;
import de.bellero.adept2.model.common.State;
import de.bellero.adept2.model.common.defaultimplementation.SerialisablePluginDataContainer;
import de.bellero.adept2.util.ArgChecks;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Storage form of a configuration set: configuration descriptions, configurations, test
 * configurations and parameter templates for the whole set, for executable components and for
 * their operations, and staff assignment rules for the set and its operations. The levels are
 * added by {@link #putLevel}; the descriptions and configurations of a level are never
 * <code>null</code> (empty if not given or if the level was not added).
 */
public class DefaultStorageConfigurationSet extends SerialisablePluginDataContainer implements StorageConfigurationSet
{
	private static final long serialVersionUID = 1L;

	/** The values of one level (set, executable component or operation). */
	private static final class Level implements Serializable
	{
		private static final long serialVersionUID = 1L;

		private StorageConfigurationDescription configurationDescription;
		private StorageConfiguration configuration;
		private StorageConfiguration testConfiguration;
		private Map<String, StorageParameterTemplate> parameterTemplates;
		private String staffAssignmentRule;
	}

	private final String name;
	private final String developerDescription;
	private final long revision;
	private final State state;
	/** the levels by key, see {@link #key} */
	private final Map<String, Level> levels = new HashMap<String, Level>();
	/**
	 * Maps each component, in the order first put, to its operation names without duplicates. A
	 * component appears as soon as any of its tiers is put, even with no operation.
	 */
	private final Map<String, Collection<String>> operationNames = new LinkedHashMap<String, Collection<String>>();

	public DefaultStorageConfigurationSet(String name, String developerDescription, long revision, State state,
			PluginDataContainer pluginData, Map<String, String> userAttributes)
	{
		super(pluginData, userAttributes);
		this.name = ArgChecks.notNull(name, "name");
		this.developerDescription = developerDescription;
		this.revision = revision;
		this.state = ArgChecks.notNull(state, "state");
	}

	/**
	 * Sets the values of one level.
	 *
	 * @param ecName
	 *          <code>null</code> for the set
	 * @param opName
	 *          <code>null</code> for the set or the executable component
	 */
	public void putLevel(String ecName, String opName, StorageConfigurationDescription configurationDescription,
			StorageConfiguration configuration, StorageConfiguration testConfiguration,
			Map<String, StorageParameterTemplate> parameterTemplates, String staffAssignmentRule)
	{
		// An operation tier is keyed through its component, so an operation name without one is
		// rejected; a component with a null operation is the component's own tier.
		if (ecName == null && opName != null)
			throw new IllegalArgumentException("An operation needs the name of its executable component.");
		Level level = new Level();
		level.configurationDescription = configurationDescription == null ? emptyDescription() : configurationDescription;
		level.configuration = configuration == null ? emptyConfiguration() : configuration;
		level.testConfiguration = testConfiguration == null ? emptyConfiguration() : testConfiguration;
		// The template map is copied, whereas the description and both configurations are stored
		// as given.
		level.parameterTemplates = parameterTemplates == null ? new HashMap<String, StorageParameterTemplate>()
				: new HashMap<String, StorageParameterTemplate>(parameterTemplates);
		level.staffAssignmentRule = staffAssignmentRule;
		// Putting the same tier again replaces all of its values, including ones left null this
		// time.
		levels.put(key(ecName, opName), level);
		if (ecName != null)
		{
			// computeIfAbsent registers the component on its first put, and the contains check
			// stops an operation put twice from being listed twice.
			Collection<String> ops = operationNames.computeIfAbsent(ecName, k -> new ArrayList<String>());
			if (opName != null && !ops.contains(opName))
				ops.add(opName);
		}
	}

	private static StorageConfigurationDescription emptyDescription()
	{
		// Builds a new object on every call, so two lookups of missing tiers never return the same
		// instance.
		return new DefaultStorageConfigurationDescription(new HashMap<String, ConfigurationEntry>());
	}

	private static StorageConfiguration emptyConfiguration()
	{
		return new DefaultStorageConfiguration(new HashMap<String, String>(), new HashSet<String>());
	}

	private static String key(String ecName, String opName)
	{
		// The set tier uses the empty string. No component key can equal it, because every
		// component key starts with a length and a slash, even "0/" for an empty name.
		if (ecName == null)
			return "";
		// '/' separates the parts; the lengths keep names containing it apart
		return ecName.length() + "/" + ecName + (opName == null ? "" : "/" + opName);
	}

	private Level level(String ecName, String opName)
	{
		return levels.get(key(ecName, opName));
	}

	@Override
	public String getName()
	{
		return name;
	}

	@Override
	public String getDeveloperDescription()
	{
		return developerDescription;
	}

	public long getRevision()
	{
		return revision;
	}

	@Override
	public State getState()
	{
		return state;
	}

	@Override
	public Map<String, Collection<String>> getOperationNames()
	{
		// Returns the map itself rather than a copy or view, so changes made through it alter the
		// set's listing.
		return operationNames;
	}

	@Override
	public StorageConfigurationDescription getConfigurationDescription()
	{
		return getConfigurationDescription(null, null);
	}

	@Override
	public StorageConfigurationDescription getConfigurationDescription(String ecName)
	{
		return getConfigurationDescription(ecName, null);
	}

	@Override
	public StorageConfigurationDescription getConfigurationDescription(String ecName, String opName)
	{
		Level level = level(ecName, opName);
		// key ignores opName whenever ecName is null, so a lookup with only an operation name
		// returns the set tier.
		return level == null ? emptyDescription() : level.configurationDescription;
	}

	@Override
	public StorageConfiguration getConfiguration()
	{
		return getConfiguration(null, null);
	}

	@Override
	public StorageConfiguration getConfiguration(String ecName)
	{
		return getConfiguration(ecName, null);
	}

	@Override
	public StorageConfiguration getConfiguration(String ecName, String opName)
	{
		Level level = level(ecName, opName);
		return level == null ? emptyConfiguration() : level.configuration;
	}

	@Override
	public StorageConfiguration getTestConfiguration()
	{
		return getTestConfiguration(null, null);
	}

	@Override
	public StorageConfiguration getTestConfiguration(String ecName)
	{
		return getTestConfiguration(ecName, null);
	}

	@Override
	public StorageConfiguration getTestConfiguration(String ecName, String opName)
	{
		Level level = level(ecName, opName);
		return level == null ? emptyConfiguration() : level.testConfiguration;
	}

	@Override
	public Map<String, StorageParameterTemplate> getParameterTemplates()
	{
		return getParameterTemplates(null, null);
	}

	@Override
	public Map<String, StorageParameterTemplate> getParameterTemplates(String ecName)
	{
		return getParameterTemplates(ecName, null);
	}

	@Override
	public Map<String, StorageParameterTemplate> getParameterTemplates(String ecName, String opName)
	{
		Level level = level(ecName, opName);
		// An existing tier returns its stored map, so changes through it stay in the set; a
		// missing tier returns a new, unattached map.
		return level == null ? new HashMap<String, StorageParameterTemplate>() : level.parameterTemplates;
	}

	@Override
	public String getStaffAssignmentRule()
	{
		return getStaffAssignmentRule(null, null);
	}

	@Override
	public String getStaffAssignmentRule(String ecName, String opName)
	{
		Level level = level(ecName, opName);
		// Returns null both for a missing tier and for a tier put without a rule.
		return level == null ? null : level.staffAssignmentRule;
	}
}
