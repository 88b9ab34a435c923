/*
 * Holds a control edge's type and a numeric edge code, plus user attributes through its
 * superclass; both values are set in the constructor through protected setters.
 */
package de.bellero.adept2.model.processmodel.defaultimplementation;

import de.bellero.adept2.model.common.defaultimplementation.SerialisableUserAttributeContainer;
import de.bellero.adept2.model.globals.ProcessConstants.EdgeType;
import de.bellero.adept2.model.processmodel.Edge;

public class DefaultEdge extends SerialisableUserAttributeContainer implements Edge
{

	private static final long	serialVersionUID	= -154907461371793633L;

	protected EdgeType				edgeType;
	protected long					edgeCode;

	public DefaultEdge(EdgeType edgeType, long edgeCode)
	{
		setType(edgeType);
		setEdgeCode(edgeCode);
	}

	@Override
	public EdgeType getType()
	{
		return edgeType;
	}

	protected void setType(EdgeType edgeType)
	{
		this.edgeType = edgeType;
	}

	protected void setEdgeCode(long edgeCode)
	{
		this.edgeCode = edgeCode;
	}

	@Override
	public long getEdgeCode()
	{
		return edgeCode;
	}

	@Override
	public String toString()
	{
		// For example, a DefaultEdge with code 42 prints as "DefaultEdge [42]"; a subclass prints
		// its own simple name instead.
		return new StringBuilder(getClass().getSimpleName()).append(" [").append(edgeCode).append("]").toString();
	}

}
