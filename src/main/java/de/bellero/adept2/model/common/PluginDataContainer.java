package de.bellero.adept2.model.common;

import java.util.Map;
import java.util.Set;

/**
 * An object carrying {@link PluginData}.
 */
public interface PluginDataContainer
{
	/**
	 * @return the supported plug-ins: the IDs of the plug-ins by the extension point they belong to
	 */
	public Map<String, Set<String>> getSupportedPlugins();

	/**
	 * @return the plug-in data of the given plug-in or <code>null</code> if there is none
	 */
	public PluginData getPluginData(String pluginID);

	/**
	 * @return all plug-in data by the ID of their plug-in
	 */
	public Map<String, PluginData> getPluginDatas();
}
