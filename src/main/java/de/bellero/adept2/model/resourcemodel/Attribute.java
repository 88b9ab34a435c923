package de.bellero.adept2.model.resourcemodel;

import java.io.Serializable;

/**
 * A named attribute of a resource.
 */
public interface Attribute extends Serializable
{
	/** @return the name of the attribute, unique within its resource or list */
	String getName();

	/** @return the description of the attribute or <code>null</code> */
	String getDescription();
}
