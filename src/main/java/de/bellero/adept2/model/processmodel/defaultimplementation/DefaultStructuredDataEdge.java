/*
 * Describes one data edge by its node, connector and data element IDs plus its access type, which
 * are the only fields used for equality and hashing. The wrapped DataEdge is optional: a real edge
 * is built with the first constructor, and a search key with no edge is built with the second.
 * Because equality is by value, such a key matches the stored edge in a set or map.
 */
package de.bellero.adept2.model.processmodel.defaultimplementation;

import de.bellero.adept2.model.globals.ActivityConstants.AccessType;
import de.bellero.adept2.model.processmodel.DataEdge;
import de.bellero.adept2.model.processmodel.StructuredDataEdge;

import java.util.Objects;

/**
 * A data edge with its node, connector and data element. Two structured data edges are equal if they connect the same
 * node, connector and data element with the same access type; an instance without data edge serves as key for look
 * ups.
 */
public class DefaultStructuredDataEdge implements StructuredDataEdge
{

	private static final long	serialVersionUID	= -5049370135532279342L;

	private final DataEdge		dataEdge;
	private final int			nodeID;
	private int					connectorID;
	private final int			dataElementID;
	private final AccessType	accessType;

	public DefaultStructuredDataEdge(DataEdge dataEdge, int nodeID, int connectorID, int dataElementID)
	{
		this.dataEdge = dataEdge;
		this.nodeID = nodeID;
		this.connectorID = connectorID;
		this.dataElementID = dataElementID;
		// The access type is read from the edge once, so dataEdge must not be null here, and a
		// later change to the edge's type is not reflected.
		this.accessType = dataEdge.getType();
	}

	/**
	 * Builds a search key: getDataEdge returns null for such an instance.
	 */
	public DefaultStructuredDataEdge(int nodeID, int connectorID, int dataElementID, AccessType accessType)
	{
		this.dataEdge = null;
		this.nodeID = nodeID;
		this.connectorID = connectorID;
		this.dataElementID = dataElementID;
		this.accessType = accessType;
	}

	@Override
	public int getNodeID()
	{
		return nodeID;
	}

	@Override
	public int getConnectorID()
	{
		return connectorID;
	}

	/**
	 * Re-maps the data edge to another connector of its node.
	 *
	 * @param connectorID the new connector
	 */
	void setConnectorID(int connectorID)
	{
		// The connector ID is part of equals and hashCode, so an instance held in a hash-based
		// collection must be removed before it is re-mapped and then added again.
		this.connectorID = connectorID;
	}

	@Override
	public int getDataElementID()
	{
		return dataElementID;
	}

	@Override
	public DataEdge getDataEdge()
	{
		return dataEdge;
	}

	@Override
	public AccessType getDataEdgeType()
	{
		return accessType;
	}

	@Override
	public boolean equals(Object obj)
	{
		if (this == obj)
			return true;
		// Any StructuredDataEdge implementation is compared through its getters, and the wrapped
		// DataEdge is ignored, so a key built without an edge equals the real one.
		if (!(obj instanceof StructuredDataEdge))
			return false;
		StructuredDataEdge other = (StructuredDataEdge) obj;
		return nodeID == other.getNodeID() && connectorID == other.getConnectorID() && dataElementID == other.getDataElementID()
				&& accessType == other.getDataEdgeType();
	}

	@Override
	public int hashCode()
	{
		// Hashes the same four fields that equals compares, keeping the two consistent.
		return Objects.hash(nodeID, connectorID, dataElementID, accessType);
	}

	@Override
	public String toString()
	{
		// For node 3, connector 1 and data element 7, this gives "node 3/connector 1 -T- data
		// element 7", where T is the access type's string form.
		return String.format("node %d/connector %d -%s- data element %d", nodeID, connectorID, accessType, dataElementID);
	}
}
