/*
 * Adds no state or behaviour to DefaultPluginDataContainer; each constructor passes its arguments
 * straight to the matching superclass constructor. Copying, null handling and the equality built
 * on subEquals and subHashCode are therefore all inherited.
 */
package de.bellero.adept2.model.common.defaultimplementation;

import de.bellero.adept2.model.common.PluginData;
import de.bellero.adept2.model.common.PluginDataContainer;

import java.util.Map;
import java.util.Set;

/**
 * Base class of serialisable model objects carrying plug-in data and user attributes. Equality is
 * defined by {@link #subEquals(Object)} and {@link #subHashCode()} of
 * {@link DefaultPluginDataContainer}, which subclasses extend by their own fields.
 */
public class SerialisablePluginDataContainer extends DefaultPluginDataContainer
{
	private static final long serialVersionUID = 1L;

	public SerialisablePluginDataContainer()
	{
		super();
	}

	/**
	 * @param pluginData
	 *          the plug-in data to copy, may be <code>null</code>
	 * @param userAttributes
	 *          the user attributes, copied; may be <code>null</code>
	 */
	public SerialisablePluginDataContainer(PluginDataContainer pluginData, Map<String, String> userAttributes)
	{
		// A null container gives empty supported plug-in and plug-in data maps, because the
		// superclass substitutes them.
		super(pluginData, userAttributes);
	}

	/**
	 * @param supportedPlugins
	 *          the IDs of the supported plug-ins by their extension point, copied; may be <code>null</code>
	 * @param pluginData
	 *          the plug-in data by the ID of their plug-in, copied; may be <code>null</code>
	 * @param userAttributes
	 *          the user attributes, copied; may be <code>null</code>
	 */
	public SerialisablePluginDataContainer(Map<String, Set<String>> supportedPlugins, Map<String, PluginData> pluginData,
			Map<String, String> userAttributes)
	{
		// The superclass copies the three maps, so the caller may keep changing its own maps.
		super(supportedPlugins, pluginData, userAttributes);
	}
}
