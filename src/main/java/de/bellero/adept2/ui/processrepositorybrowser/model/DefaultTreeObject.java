/*
 * Stores the mutable name, parent link and optional template UUID that tree nodes share.
 * Subclasses only supply getObject, which getAdapter uses, and toString returns the stored name.
 */
package de.bellero.adept2.ui.processrepositorybrowser.model;

import java.util.UUID;

/**
 * Base implementation of {@link TreeObject} that keeps name, parent and id. Subclasses provide the
 * represented object.
 */
public abstract class DefaultTreeObject implements TreeObject
{
	/** Name shown for this node. */
	private String name;

	/** Parent node, <code>null</code> for a top-level node. */
	private TreeParent parent;

	/** Template id, if this node stands for a template. */
	private UUID id;


	/**
	 * Creates a node with the given name.
	 * 
	 * @param name
	 *            Name of the node
	 */
	public DefaultTreeObject(String name)
	{
		// Parent and id stay null until setParent and setId are called.
		this.name = name;
	}


	@Override
	@SuppressWarnings("rawtypes")
	public Object getAdapter(Class adapter)
	{
		// the represented object is handed out, if it is of the requested type
		Object obj = getObject();
		// Example: if getObject returns a String, getAdapter(String.class) returns it and any
		// other type gets null; a null object always gives null.
		return adapter.isInstance(obj) ? obj : null;
	}


	@Override
	public String getName()
	{
		return name;
	}


	@Override
	public void setName(String name)
	{
		this.name = name;
	}


	@Override
	public TreeParent getParent()
	{
		return parent;
	}


	@Override
	public void setParent(TreeParent parent)
	{
		this.parent = parent;
	}


	@Override
	public UUID getId()
	{
		return id;
	}


	@Override
	public void setId(UUID uuid)
	{
		this.id = uuid;
	}


	@Override
	public String toString()
	{
		// Label providers that fall back to toString show the node's name.
		return getName();
	}
}
