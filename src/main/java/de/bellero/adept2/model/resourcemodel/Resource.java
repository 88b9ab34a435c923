package de.bellero.adept2.model.resourcemodel;

import java.io.Serializable;
import java.util.Map;

/**
 * A resource of the resource model: a named node carrying attributes and sub resources.
 */
public interface Resource extends Serializable
{
	/** @return the ID of the resource */
	String getId();

	/** @return the name of the resource, unique among its siblings */
	String getName();

	/** @return the description of the resource or <code>null</code> */
	String getDescription();

	/** @return the sub resources by their name */
	Map<String, Resource> getSubresources();

	/** @return the attributes by their name */
	Map<String, Attribute> getAttributes();
}
