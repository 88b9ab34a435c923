/*
 * Stores one plug-in's string entries under its plug-in ID. The map is copied on construction and
 * on every getPluginData call, so neither the caller's map nor a returned map is shared with the
 * object.
 */
package de.bellero.adept2.model.common.defaultimplementation;

import de.bellero.adept2.model.common.PluginData;
import de.bellero.adept2.util.ArgChecks;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

/**
 * Map based implementation of {@link PluginData}.
 */
public class DefaultPluginData implements PluginData
{
	private static final long serialVersionUID = 1L;

	protected String pluginID;
	protected HashMap<String, String> pluginData;

	/**
	 * Creates empty plug-in data.
	 */
	public DefaultPluginData(String pluginID)
	{
		this(pluginID, null);
	}

	/**
	 * @param pluginID
	 *          the ID of the plug-in
	 * @param pluginData
	 *          the entries, copied; may be <code>null</code>
	 */
	public DefaultPluginData(String pluginID, Map<String, String> pluginData)
	{
		this.pluginID = ArgChecks.notNull(pluginID, "pluginID");
		this.pluginData = pluginData == null ? new HashMap<>() : new HashMap<>(pluginData);
	}

	@Override
	public String getPluginID()
	{
		return pluginID;
	}

	@Override
	public Map<String, String> getPluginData()
	{
		return new HashMap<>(pluginData);
	}

	@Override
	public String getPluginDataEntry(String name)
	{
		return pluginData.get(name);
	}

	@Override
	public boolean equals(Object obj)
	{
		if (this == obj)
			return true;
		// Requiring the exact same class means a subclass instance never equals a
		// DefaultPluginData; the class is also part of hashCode, so the two agree.
		if (obj == null || !getClass().equals(obj.getClass()))
			return false;
		DefaultPluginData other = (DefaultPluginData) obj;
		return Objects.equals(pluginID, other.pluginID) && Objects.equals(pluginData, other.pluginData);
	}

	@Override
	public int hashCode()
	{
		return Objects.hash(getClass(), pluginID, pluginData);
	}

	@Override
	public String toString()
	{
		// The ID is followed directly by the map's text, e.g. ID p with entry a=b gives p{a=b}.
		return pluginID + pluginData;
	}
}
