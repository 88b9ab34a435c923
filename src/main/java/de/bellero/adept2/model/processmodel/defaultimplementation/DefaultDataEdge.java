/*
 * Holds a data edge's access type, fixed at construction, and its optional flag, which subclasses
 * and package code can change through the protected setter; user attributes come from the
 * superclass.
 */
package de.bellero.adept2.model.processmodel.defaultimplementation;

import de.bellero.adept2.model.common.defaultimplementation.SerialisableUserAttributeContainer;
import de.bellero.adept2.model.globals.ActivityConstants.AccessType;
import de.bellero.adept2.model.processmodel.DataEdge;

/**
 * A data edge, made up of its access type and whether the access is optional.
 */
public class DefaultDataEdge extends SerialisableUserAttributeContainer implements DataEdge
{

	private static final long	serialVersionUID	= -3317269830521489630L;

	protected AccessType			accessType;
	protected boolean				optional;

	public DefaultDataEdge(AccessType accessType, boolean optional)
	{
		this.accessType = accessType;
		this.optional = optional;
	}

	@Override
	public AccessType getType()
	{
		return accessType;
	}

	@Override
	public boolean isOptional()
	{
		return optional;
	}

	protected void setOptional(boolean optional)
	{
		this.optional = optional;
	}

	@Override
	public String toString()
	{
		// Example: an optional READ edge prints as "DefaultDataEdge [READ, optional]" and a
		// mandatory one as "DefaultDataEdge [READ]"; subclasses print their own simple name.
		return new StringBuilder(getClass().getSimpleName()).append(" [").append(accessType).append(optional ? ", optional]" : "]").toString();
	}
}
