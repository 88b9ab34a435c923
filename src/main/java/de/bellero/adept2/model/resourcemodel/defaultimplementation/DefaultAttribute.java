package de.bellero.adept2.model.resourcemodel.defaultimplementation;

import de.bellero.adept2.util.ArgChecks;

import java.io.Serializable;

/**
 * Base class of the attributes and attribute builders: holds the name and the description.
 */
public class DefaultAttribute implements Serializable
{
	private static final long serialVersionUID = 1L;

	private String name;
	private String description;

	public String getName()
	{
		return name;
	}

	public String getDescription()
	{
		return description;
	}

	/** Sets the name, which must not be blank. */
	protected void setNameInternal(String name)
	{
		this.name = ArgChecks.notBlank(name, "name");
	}

	/** Sets the description; <code>null</code> removes it. */
	protected void setDescriptionInternal(String description)
	{
		this.description = description;
	}
}
