/*
 * Describes a resource as seen at one place in the tree. It gives the path of names from the root,
 * its own sub resources, and the attributes merged from every resource on that path.
 */
package de.bellero.adept2.model.resourcemodel;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

/**
 * A resource with all attributes inherited along its path from the root resource.
 */
public interface ResourceInstance extends Serializable
{
	/** @return the names of the resources from the root to this resource */
	List<String> getPath();

	/**
	 * Returns the name of this resource, the last element of the path.
	 */
	String getName();

	/**
	 * Returns the description of this resource or null.
	 */
	String getDescription();

	/** @return the sub resources by their name */
	Map<String, Resource> getSubresources();

	/** @return the own and inherited attributes by their name */
	Map<String, Attribute> getAllAttributes();
}
