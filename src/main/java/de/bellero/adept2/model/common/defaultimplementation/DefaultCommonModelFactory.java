/*
 * Builds the default implementations of the common model objects. Each create method passes its
 * arguments unchanged to the constructor of the matching Default class and returns the new object.
 * The factory keeps no state, so one instance can serve any number of calls, and both constructors
 * produce identical factories.
 */
package de.bellero.adept2.model.common.defaultimplementation;

import de.bellero.adept2.model.common.ActivityConfiguration;
import de.bellero.adept2.model.common.ChangeableActivityConfiguration;
import de.bellero.adept2.model.common.ChangeableConfiguration;
import de.bellero.adept2.model.common.CommonModelFactory;
import de.bellero.adept2.model.common.Configuration;
import de.bellero.adept2.model.common.ConfigurationDescription;
import de.bellero.adept2.model.common.PluginData;
import de.bellero.adept2.model.common.PluginDataContainer;
import de.bellero.adept2.model.globals.ProcessConstants;

import java.util.Map;
import java.util.Set;

/**
 * Creates the default implementations of the common model objects.
 */
public class DefaultCommonModelFactory implements CommonModelFactory
{
	public DefaultCommonModelFactory()
	{
	}

	/**
	 * Constructor for the model factory registry; the common objects need no settings.
	 */
	public DefaultCommonModelFactory(org.apache.commons.configuration2.Configuration configuration)
	{
		// The Apache Commons Configuration argument is never read; delegating to the no-argument
		// constructor makes both ways of construction yield the same factory.
		this();
	}

	@Override
	public Configuration createConfiguration(Map<String, String> values, Set<String> fixed)
	{
		// The overloads without configurationIDs pass no ID map; the other overloads hand their
		// map of IDs on unchanged.
		return new DefaultConfiguration(values, fixed);
	}

	@Override
	public Configuration createConfiguration(Map<String, String> values, Set<String> fixed, Map<String, String> configurationIDs)
	{
		return new DefaultConfiguration(values, fixed, configurationIDs);
	}

	@Override
	public ChangeableConfiguration createChangeableConfiguration(Configuration template)
	{
		// The changeable variant is built from a template Configuration, not from raw maps, so a
		// caller holding raw maps first creates a Configuration and then passes it here.
		return new DefaultChangeableConfiguration(template);
	}

	@Override
	public ActivityConfiguration createActivityConfiguration(Map<String, String> values, Map<String, String> fromParameters,
			Map<String, String> fromConfigurations, Set<String> fixed)
	{
		// fromParameters and fromConfigurations are handed over together with the plain values and
		// fixed names; DefaultActivityConfiguration decides how they are combined.
		return new DefaultActivityConfiguration(values, fromParameters, fromConfigurations, fixed);
	}

	@Override
	public ActivityConfiguration createActivityConfiguration(Map<String, String> values, Map<String, String> fromParameters,
			Map<String, String> fromConfigurations, Set<String> fixed, Map<String, String> configurationIDs)
	{
		return new DefaultActivityConfiguration(values, fromParameters, fromConfigurations, fixed, configurationIDs);
	}

	@Override
	public ChangeableActivityConfiguration createChangeableActivityConfiguration(Map<String, String> values,
			Map<String, String> fromParameters, Map<String, String> fromConfigurations, Set<String> fixed)
	{
		return new DefaultChangeableActivityConfiguration(values, fromParameters, fromConfigurations, fixed);
	}

	@Override
	public ChangeableActivityConfiguration createChangeableActivityConfiguration(ActivityConfiguration template)
	{
		return new DefaultChangeableActivityConfiguration(template);
	}

	@Override
	public ConfigurationDescription createConfigurationDescription(Map<String, ConfigurationDescription.ConfigurationEntry> entries)
	{
		return new DefaultConfigurationDescription(entries);
	}

	@Override
	public ConfigurationDescription.ConfigurationEntry createConfigurationEntry(String name, String description,
			ProcessConstants.AdeptDataType dataType, boolean isOptional, String[] restrictions, PluginDataContainer pluginData,
			Map<String, String> userAttributes)
	{
		return new DefaultConfigurationEntry(name, description, dataType, isOptional, restrictions, pluginData, userAttributes);
	}

	@Override
	public PluginData createPluginData(String pluginID, Map<String, String> pluginData)
	{
		return new DefaultPluginData(pluginID, pluginData);
	}

	@Override
	public PluginDataContainer createPluginDataContainer(Map<String, Set<String>> supportedPlugins, Map<String, PluginData> pluginDatas)
	{
		// User attributes are passed as null, so a container made here starts with none; the
		// container constructor copies the supported plug-ins and the data map, so later changes
		// to the caller's maps don't reach it.
		return new DefaultPluginDataContainer(supportedPlugins, pluginDatas, null);
	}
}
