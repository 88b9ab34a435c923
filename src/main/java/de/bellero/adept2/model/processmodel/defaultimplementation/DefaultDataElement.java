/*
 * Holds a data element of a template. The ID and icon ID are fixed; name, type, user-defined type
 * name, description, identifier and the public and virtual flags can be changed through protected
 * setters. The constructor takes user attributes and registers plugin data for supported plugins.
 * subEquals and subHashCode compare and hash only these own fields, not plugin data or user
 * attributes.
 */
package de.bellero.adept2.model.processmodel.defaultimplementation;

import de.bellero.adept2.model.common.PluginData;
import de.bellero.adept2.model.common.defaultimplementation.SerialisablePluginDataContainer;
import de.bellero.adept2.model.globals.ProcessConstants.AdeptDataType;
import de.bellero.adept2.model.processmodel.DataElement;
import de.bellero.adept2.util.HashCalc;

import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

/**
 * The default implementation of a data element.
 */
public class DefaultDataElement extends SerialisablePluginDataContainer implements DataElement
{

	private static final long	serialVersionUID	= 6622017450178215437L;

	private final int			id;
	private String		name;
	private AdeptDataType	dataType;
	private String		udtName;
	private String		description;
	private final UUID			iconID;
	private UUID			identifierID;
	private boolean		isPublic;
	private boolean		isVirtual;

	/**
	 * Supported plugins without plugin data are skipped.
	 */
	public DefaultDataElement(int id, String name, AdeptDataType dataType, String udtName, String description, UUID iconID,
			UUID identifierID, boolean isPublic, boolean isVirtual, Map<String, Set<String>> supportedPlugins,
			Map<String, PluginData> pluginData, Map<String, String> userAttributes)
	{
		// Both plugin arguments to the superclass are null; plugin data is added only through the
		// loop below, which filters by pluginData.
		super(null, null, userAttributes);
		this.id = id;
		this.name = name;
		this.dataType = dataType;
		this.udtName = udtName;
		this.description = description;
		this.iconID = iconID;
		this.identifierID = identifierID;
		this.isPublic = isPublic;
		this.isVirtual = isVirtual;
		// Example: supportedPlugins {"x" -> {"p1", "p2"}} with pluginData holding only "p1"
		// registers ("x", "p1", data of p1) and skips p2. A plugin ID listed under two keys is
		// registered under both with the same data. If either map is null nothing is registered,
		// and a null ID set in supportedPlugins throws NullPointerException.
		if (supportedPlugins != null && pluginData != null)
		{
			for (Map.Entry<String, Set<String>> entry : supportedPlugins.entrySet())
			{
				for (String pluginID : entry.getValue())
				{
					if (pluginData.containsKey(pluginID))
						addSupportedPlugin(entry.getKey(), pluginID, pluginData.get(pluginID));
				}
			}
		}
	}

	@Override
	public int getID()
	{
		return id;
	}

	@Override
	public String getName()
	{
		return name;
	}

	@Override
	public AdeptDataType getDataType()
	{
		return dataType;
	}

	@Override
	public String getUDTName()
	{
		return udtName;
	}

	@Override
	public String getDescription()
	{
		return description;
	}

	@Override
	public UUID getIconID()
	{
		return iconID;
	}

	@Override
	public UUID getIdentifierID()
	{
		return identifierID;
	}

	@Override
	public boolean isPublic()
	{
		return isPublic;
	}

	@Override
	public boolean isVirtual()
	{
		return isVirtual;
	}

	protected void setName(String name)
	{
		this.name = name;
	}

	protected void setDescription(String description)
	{
		this.description = description;
	}

	protected void setType(AdeptDataType dataType)
	{
		this.dataType = dataType;
	}

	protected void setUserDefinedType(String udtName)
	{
		this.udtName = udtName;
	}

	protected void setIdentifierID(UUID identifierID)
	{
		this.identifierID = identifierID;
	}

	protected void setPublic(boolean isPublic)
	{
		this.isPublic = isPublic;
	}

	protected void setVirtual(boolean isVirtual)
	{
		this.isVirtual = isVirtual;
	}

	@Override
	public String toString()
	{
		return new StringBuilder(getClass().getSimpleName()).append(" [").append(id).append(", ").append(name).append("]").toString();
	}

	public boolean subEquals(Object obj)
	{
		// Requires exactly the same class, so a subclass instance never equals a
		// DefaultDataElement, and superclass state is not compared.
		if (obj == null || !getClass().equals(obj.getClass()))
			return false;
		DefaultDataElement other = (DefaultDataElement) obj;
		return id == other.id && Objects.equals(name, other.name) && dataType == other.dataType && Objects.equals(udtName, other.udtName)
				&& Objects.equals(description, other.description) && Objects.equals(iconID, other.iconID)
				&& Objects.equals(identifierID, other.identifierID) && isPublic == other.isPublic && isVirtual == other.isVirtual;
	}

	public int subHashCode()
	{
		// Feeds only id, name, dataType, udtName and identifierID, a subset of the fields
		// subEquals compares, so equal elements still hash alike.
		HashCalc hash = new HashCalc(getClass());
		hash.feed(id);
		hash.feed(name);
		hash.feed(dataType);
		hash.feed(udtName);
		hash.feed(identifierID);
		return hash.hashCode();
	}
}
