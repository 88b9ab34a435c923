package de.bellero.adept2.model.common.defaultimplementation;

import de.bellero.adept2.model.common.PluginData;
import de.bellero.adept2.model.common.PluginDataContainer;
import de.bellero.adept2.util.HashCalc;

import java.util.Map;
import java.util.Objects;
import java.util.Set;

/**
 * Base class of serialisable model objects carrying plug-in data and user attributes. Equality is
 * defined by {@link #subEquals(Object)} and {@link #subHashCode()}, which subclasses extend by
 * their own fields.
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
		super(supportedPlugins, pluginData, userAttributes);
	}

	/**
	 * Compares the fields of this class with those of the given object, which must be of the same
	 * class.
	 */
	public boolean subEquals(Object obj)
	{
		boolean ret = obj != null && getClass().equals(obj.getClass());
		if (!ret)
			return ret;
		SerialisablePluginDataContainer other = (SerialisablePluginDataContainer) obj;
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
		return subHashCode();
	}
}
