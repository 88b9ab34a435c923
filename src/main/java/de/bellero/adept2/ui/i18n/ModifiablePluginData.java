/*
 * Plug-in data backed by its own HashMap. The constructor copies the given entries and
 * getPluginData hands out a copy, while getModifiablePluginData exposes the map itself for editing
 * in place. Changes made through that map show up in later calls to getPluginData and
 * getPluginDataEntry.
 */
package de.bellero.adept2.ui.i18n;

import de.bellero.adept2.model.common.PluginData;

import java.util.HashMap;
import java.util.Map;

/**
 * Plug-in data whose entries can be changed through {@link #getModifiablePluginData()}, e.g. by
 * the translation editor.
 */
public class ModifiablePluginData implements PluginData
{
	private static final long serialVersionUID = -5528913702455237213L;

	protected final String pluginID;

	protected final HashMap<String, String> pluginData;

	/**
	 * Creates empty plug-in data.
	 */
	public ModifiablePluginData(String pluginID)
	{
		this(pluginID, null);
	}

	/**
	 * @param pluginData
	 *        the entries, copied; may be null
	 */
	public ModifiablePluginData(String pluginID, Map<String, String> pluginData)
	{
		this.pluginID = pluginID;
		// A null map gives empty data, and the copy keeps later changes by the caller out of this
		// object.
		this.pluginData = pluginData == null ? new HashMap<String, String>() : new HashMap<>(pluginData);
	}

	@Override
	public String getPluginID()
	{
		return pluginID;
	}

	/**
	 * @return a copy of the entries
	 */
	@Override
	public Map<String, String> getPluginData()
	{
		// Each call builds a fresh copy, so changes to the result never reach this object.
		return new HashMap<>(pluginData);
	}

	@Override
	public String getPluginDataEntry(String name)
	{
		return pluginData.get(name);
	}

	/**
	 * @return the entries themselves; changes apply to this object
	 */
	public Map<String, String> getModifiablePluginData()
	{
		return pluginData;
	}
}
