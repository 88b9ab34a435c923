/*
 * Factory contract for the common model value objects. Plain configurations are built from string
 * values keyed by entry name, together with the set of fixed entry names. Activity configurations
 * additionally take two maps naming, for each entry, the input parameter or the process
 * configuration entry it draws its value from. Changeable variants are made either from the same
 * maps or as copies of an existing read-only instance. Entry descriptions and plug-in data are
 * built first and then handed to the factory methods that create their containers.
 */
package de.bellero.adept2.model.common;

import de.bellero.adept2.model.globals.ProcessConstants;

import java.util.Map;
import java.util.Set;

/**
 * Creates the common model objects: configurations, configuration descriptions and plug-in data.
 */
public interface CommonModelFactory
{
	/**
	 * @param values
	 *          the values by entry name
	 * @param fixed
	 *          the names of the fixed entries
	 */
	public Configuration createConfiguration(Map<String, String> values, Set<String> fixed);

	/**
	 * @param values
	 *          the values by entry name
	 * @param fixed
	 *          the names of the fixed entries
	 * @param configurationIDs
	 *          the IDs of the origins of the values by entry name, may be <code>null</code>
	 */
	public Configuration createConfiguration(Map<String, String> values, Set<String> fixed, Map<String, String> configurationIDs);

	/**
	 * @return a changeable copy of the given configuration
	 */
	public ChangeableConfiguration createChangeableConfiguration(Configuration template);

	/**
	 * @param values
	 *          the values by entry name
	 * @param fromParameters
	 *          the input parameters the entries take their values from by entry name
	 * @param fromConfigurations
	 *          the process configuration entries the entries take their values from by entry name
	 * @param fixed
	 *          the names of the fixed entries
	 */
	public ActivityConfiguration createActivityConfiguration(Map<String, String> values, Map<String, String> fromParameters,
			Map<String, String> fromConfigurations, Set<String> fixed);

	/**
	 * As {@link #createActivityConfiguration(Map, Map, Map, Set)} with the IDs of the origins of the
	 * values by entry name.
	 */
	public ActivityConfiguration createActivityConfiguration(Map<String, String> values, Map<String, String> fromParameters,
			Map<String, String> fromConfigurations, Set<String> fixed, Map<String, String> configurationIDs);

	/**
	 * As {@link #createActivityConfiguration(Map, Map, Map, Set)}, but changeable.
	 */
	public ChangeableActivityConfiguration createChangeableActivityConfiguration(Map<String, String> values,
			Map<String, String> fromParameters, Map<String, String> fromConfigurations, Set<String> fixed);

	/**
	 * @return a changeable copy of the given activity configuration
	 */
	public ChangeableActivityConfiguration createChangeableActivityConfiguration(ActivityConfiguration template);

	/**
	 * @param entries
	 *          the entries by their name
	 */
	public ConfigurationDescription createConfigurationDescription(Map<String, ConfigurationDescription.ConfigurationEntry> entries);

	/**
	 * Restrictions come as a string array and plug-in data as a whole container, so build that
	 * container with createPluginDataContainer before calling this.
	 */
	public ConfigurationDescription.ConfigurationEntry createConfigurationEntry(String name, String description,
			ProcessConstants.AdeptDataType dataType, boolean isOptional, String[] restrictions, PluginDataContainer pluginData,
			Map<String, String> userAttributes);

	/**
	 * The plug-in data is a flat string map for one plug-in ID; to attach it, put the result into
	 * the pluginDatas map of createPluginDataContainer under that same ID.
	 */
	public PluginData createPluginData(String pluginID, Map<String, String> pluginData);

	/**
	 * @param supportedPlugins
	 *          the IDs of the supported plug-ins by their extension point
	 * @param pluginDatas
	 *          the plug-in data by the ID of their plug-in
	 */
	public PluginDataContainer createPluginDataContainer(Map<String, Set<String>> supportedPlugins, Map<String, PluginData> pluginDatas);
}
