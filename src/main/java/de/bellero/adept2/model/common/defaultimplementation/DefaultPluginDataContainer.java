/*
 * Holds, on top of user attributes, which plug-ins each extension point supports and the plug-in
 * data by plug-in ID. All constructors lead to the three-map constructor, which copies the
 * supported plug-ins deeply and the data map shallowly. The getters return copies made the same
 * way, so state changes only through addSupportedPlugin and removeSupportedPlugin. equals and
 * hashCode delegate to subEquals and subHashCode; a subclass that adds fields keeps value equality
 * by overriding those two and calling the superclass versions first.
 */
package de.bellero.adept2.model.common.defaultimplementation;

import de.bellero.adept2.model.common.PluginData;
import de.bellero.adept2.model.common.PluginDataContainer;
import de.bellero.adept2.util.ArgChecks;
import de.bellero.adept2.util.HashCalc;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/**
 * Map based implementation of {@link PluginDataContainer}, carrying user attributes as well. Equality
 * is defined by {@link #subEquals(Object)} and {@link #subHashCode()}, which subclasses extend by
 * their own fields.
 */
public class DefaultPluginDataContainer extends DefaultUserAttributeContainer implements PluginDataContainer
{
	private static final long serialVersionUID = 1L;

	/** The IDs of the supported plug-ins by their extension point. */
	protected HashMap<String, Set<String>> supportedPlugins;
	/** The plug-in data by the ID of their plug-in. */
	protected HashMap<String, PluginData> pluginDatas;

	public DefaultPluginDataContainer()
	{
		this((Map<String, Set<String>>) null, null, null);
	}

	/**
	 * @param template
	 *          the container whose plug-in data is copied, may be <code>null</code>
	 */
	public DefaultPluginDataContainer(PluginDataContainer template)
	{
		this(template, null);
	}

	/**
	 * @param template
	 *          the container whose plug-in data is copied, may be <code>null</code>
	 * @param userAttributes
	 *          the user attributes, copied; may be <code>null</code>
	 */
	public DefaultPluginDataContainer(PluginDataContainer template, Map<String, String> userAttributes)
	{
		// A null template yields empty maps; otherwise its getters supply the maps, and the
		// three-map constructor copies them again.
		this(template == null ? null : template.getSupportedPlugins(), template == null ? null : template.getPluginDatas(),
				userAttributes);
	}

	/**
	 * @param supportedPlugins
	 *          the IDs of the supported plug-ins by their extension point, copied; may be <code>null</code>
	 * @param pluginDatas
	 *          the plug-in data by the ID of their plug-in, copied; may be <code>null</code>
	 * @param userAttributes
	 *          the user attributes, copied; may be <code>null</code>
	 */
	public DefaultPluginDataContainer(Map<String, Set<String>> supportedPlugins, Map<String, PluginData> pluginDatas,
			Map<String, String> userAttributes)
	{
		super(userAttributes);
		this.supportedPlugins = copySupportedPlugins(supportedPlugins);
		// Only the map is copied; the PluginData objects themselves are shared with the caller.
		this.pluginDatas = pluginDatas == null ? new HashMap<>() : new HashMap<>(pluginDatas);
	}

	/**
	 * @return a deep copy of the given supported plug-ins, an empty map for <code>null</code>
	 */
	static HashMap<String, Set<String>> copySupportedPlugins(Map<String, Set<String>> supportedPlugins)
	{
		HashMap<String, Set<String>> ret = new HashMap<>();
		if (supportedPlugins != null)
		{
			for (Map.Entry<String, Set<String>> e : supportedPlugins.entrySet())
				ret.put(e.getKey(), e.getValue() == null ? new HashSet<>() : new HashSet<>(e.getValue()));
		}
		return ret;
	}

	/**
	 * Adds the plug-in to the supported plug-ins of the extension point and sets its data.
	 *
	 * @param pluginData
	 *          the data of the plug-in, <code>null</code> to keep its current data
	 */
	public void addSupportedPlugin(String extensionPoint, String pluginID, PluginData pluginData)
	{
		ArgChecks.notNull(extensionPoint, "extensionPoint");
		ArgChecks.notNull(pluginID, "pluginID");
		// The extension point gets a new set on first use; adding an ID that is already present
		// changes nothing.
		supportedPlugins.computeIfAbsent(extensionPoint, k -> new HashSet<>()).add(pluginID);
		if (pluginData != null)
			pluginDatas.put(pluginID, pluginData);
	}

	/**
	 * Removes the plug-in from the supported plug-ins of all extension points and removes its data.
	 */
	public void removeSupportedPlugin(String pluginID)
	{
		for (Iterator<Set<String>> it = supportedPlugins.values().iterator(); it.hasNext();)
		{
			Set<String> ids = it.next();
			// Extension points left without any plug-in are dropped, e.g. removing p from {a=[p],
			// b=[p, q]} leaves {b=[q]}; removing through the iterator avoids a
			// ConcurrentModificationException.
			ids.remove(pluginID);
			if (ids.isEmpty())
				it.remove();
		}
		pluginDatas.remove(pluginID);
	}

	@Override
	public Map<String, Set<String>> getSupportedPlugins()
	{
		return copySupportedPlugins(supportedPlugins);
	}

	@Override
	public PluginData getPluginData(String pluginID)
	{
		return pluginDatas.get(pluginID);
	}

	@Override
	public Map<String, PluginData> getPluginDatas()
	{
		return new HashMap<>(pluginDatas);
	}

	/**
	 * Compares the fields of this class with those of the given object, which must be of the same
	 * class.
	 */
	public boolean subEquals(Object obj)
	{
		// Requiring the exact same class means objects of different subclasses never compare
		// equal, even if all shared fields match.
		boolean ret = obj != null && getClass().equals(obj.getClass());
		if (!ret)
			return ret;
		DefaultPluginDataContainer other = (DefaultPluginDataContainer) obj;
		ret &= Objects.equals(userAttributes, other.userAttributes);
		ret &= Objects.equals(supportedPlugins, other.supportedPlugins);
		ret &= Objects.equals(pluginDatas, other.pluginDatas);
		return ret;
	}

	/**
	 * @return the hash code of the fields compared by {@link #subEquals(Object)}
	 */
	public int subHashCode()
	{
		HashCalc hash = new HashCalc(getClass());
		hash.feed(userAttributes);
		hash.feed(supportedPlugins);
		hash.feed(pluginDatas);
		return hash.hashCode();
	}

	@Override
	public boolean equals(Object obj)
	{
		return this == obj || subEquals(obj);
	}

	@Override
	public int hashCode()
	{
		// Hashing goes through subHashCode, so a subclass that overrides it alongside subEquals
		// keeps both consistent.
		return subHashCode();
	}
}
