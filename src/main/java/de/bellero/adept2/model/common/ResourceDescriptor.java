package de.bellero.adept2.model.common;

import java.io.Serializable;
import java.util.UUID;

/**
 * Describes a resource of the activity repository (e.g. a library or an icon).
 */
public interface ResourceDescriptor extends PluginDataContainer, UserAttributeContainer, Serializable
{
	/**
	 * @return the ID of the resource
	 */
	public UUID getID();

	/**
	 * @return the name of the resource
	 */
	public String getName();

	/**
	 * @return the description of the resource
	 */
	public String getDescription();
}
