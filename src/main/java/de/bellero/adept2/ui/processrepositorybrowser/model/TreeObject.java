package de.bellero.adept2.ui.processrepositorybrowser.model;

import java.util.UUID;

import org.eclipse.core.runtime.IAdaptable;

/**
 * Node of the process repository tree. It wraps the repository object returned by getObject and
 * can be adapted to other types through the Eclipse IAdaptable mechanism. A null parent marks a
 * top-level node.
 */
public interface TreeObject extends IAdaptable
{

	/**
	 * {@inheritDoc}
	 *
	 * @see org.eclipse.core.runtime.IAdaptable#getAdapter(java.lang.Class)
	 */
	@SuppressWarnings("rawtypes")
	Object getAdapter(Class adapter);


	/**
	 * Returns the name of the TreeObject.
	 * 
	 * @return the name of the TreeObject
	 */
	String getName();


	/**
	 * Sets the name of the TreeObject.
	 * 
	 * @param name
	 *            Name of the TreeObject
	 */
	void setName(String name);


	/**
	 * Returns the parent of this TreeObject.
	 * 
	 * @return TreeParent object or <code>null</code>, if no parent exists
	 */
	TreeParent getParent();


	/**
	 * Sets the content of the parent TreeParent.
	 * 
	 * @param parent
	 *            TreeParent object or <code>null</code>, if no parent exists
	 */
	void setParent(TreeParent parent);


	/**
	 * String representation of this object.
	 * 
	 * @return the string representation of the object
	 */
	@Override
	String toString();


	/**
	 * Returns the actual object represented by this object.
	 * 
	 * @return object this TreeObject represents
	 */
	Object getObject();


	/**
	 * Get the UUID if this Process Element is a template.
	 * 
	 * @return The template UUID
	 */
	UUID getId();


	/**
	 * Set the UUID of this ProcessElement, only has an effect if the process element is a template.
	 * 
	 * @param uuid
	 *            the uuid to set.
	 */
	void setId(UUID uuid);
}
