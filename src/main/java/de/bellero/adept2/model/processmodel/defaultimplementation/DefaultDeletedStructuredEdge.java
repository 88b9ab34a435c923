/*
 * Builds a structured edge from only a source node ID, a destination node ID and an edge type,
 * with no edge object, by passing these three values to the superclass constructor.
 */
package de.bellero.adept2.model.processmodel.defaultimplementation;

import de.bellero.adept2.model.globals.ProcessConstants.EdgeType;

/**
 * A structured edge without edge object, made up of source, destination and edge type only. It
 * serves as key for deleted and changed edges in a delta layer.
 */
public class DefaultDeletedStructuredEdge extends DefaultStructuredEdge
{

	private static final long	serialVersionUID	= -3198127604530957461L;

	public DefaultDeletedStructuredEdge(int sourceNodeID, int destinationNodeID, EdgeType edgeType)
	{
		super(sourceNodeID, destinationNodeID, edgeType);
	}
}
