package de.bellero.adept2.model.resourcemodel;

/**
 * An attribute holding the ID of a referenced resource.
 */
public interface ResourceRefAttribute extends Attribute
{
	/** @return the the ID of a referenced resource */
	String getResourceRef();
}
