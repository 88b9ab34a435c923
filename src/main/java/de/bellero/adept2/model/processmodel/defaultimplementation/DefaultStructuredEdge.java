/*
 * Wraps a process edge together with the IDs of its source and destination nodes. Equality and
 * hash code use only the two node IDs and the edge type, never the wrapped edge. So a key built
 * with the second constructor, which has no edge, equals a full instance and finds it in hash
 * based collections.
 */
package de.bellero.adept2.model.processmodel.defaultimplementation;

import de.bellero.adept2.model.globals.ProcessConstants.EdgeType;
import de.bellero.adept2.model.processmodel.Edge;
import de.bellero.adept2.model.processmodel.StructuredEdge;

import java.util.Objects;

/**
 * An edge with its source and destination node. Two structured edges are equal if they connect the same nodes with
 * the same edge type; an instance without edge serves as key for look ups.
 */
public class DefaultStructuredEdge implements StructuredEdge
{

	private static final long	serialVersionUID	= 4518772383436474155L;

	private final Edge			edge;
	private final int			sourceNodeID;
	private final int			destinationNodeID;
	private final EdgeType		edgeType;

	public DefaultStructuredEdge(Edge edge, int sourceNodeID, int destinationNodeID)
	{
		this.edge = edge;
		this.sourceNodeID = sourceNodeID;
		this.destinationNodeID = destinationNodeID;
		// The type is read from the edge once, so the edge must not be null here.
		this.edgeType = edge.getType();
	}

	public DefaultStructuredEdge(int sourceNodeID, int destinationNodeID, EdgeType edgeType)
	{
		// A lookup key: getEdge returns null for instances built this way.
		this.edge = null;
		this.sourceNodeID = sourceNodeID;
		this.destinationNodeID = destinationNodeID;
		this.edgeType = edgeType;
	}

	@Override
	public int getSourceNodeID()
	{
		return sourceNodeID;
	}

	@Override
	public int getDestinationNodeID()
	{
		return destinationNodeID;
	}

	@Override
	public Edge getEdge()
	{
		return edge;
	}

	@Override
	public EdgeType getEdgeType()
	{
		return edgeType;
	}

	@Override
	public boolean equals(Object obj)
	{
		if (this == obj)
			return true;
		// Any StructuredEdge implementation can be equal to this one, compared through its
		// getters.
		if (!(obj instanceof StructuredEdge))
			return false;
		StructuredEdge other = (StructuredEdge) obj;
		// The wrapped edge is left out of the comparison, so a key without edge equals the
		// instance that holds the edge.
		return sourceNodeID == other.getSourceNodeID() && destinationNodeID == other.getDestinationNodeID()
				&& edgeType == other.getEdgeType();
	}

	@Override
	public int hashCode()
	{
		// Hashes exactly the three values equals compares, so equal instances get equal hash
		// codes.
		return Objects.hash(sourceNodeID, destinationNodeID, edgeType);
	}

	@Override
	public String toString()
	{
		// Source 3 and destination 7 print as "3 -" followed by the edge type, then "-> 7".
		return String.format("%d -%s-> %d", sourceNodeID, edgeType, destinationNodeID);
	}
}
