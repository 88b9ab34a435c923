package de.bellero.adept2.model.processmodel;

import de.bellero.adept2.model.globals.ProcessConstants.EdgeType;

import java.io.Serializable;

/**
 * An edge together with the nodes it connects.
 */
public interface StructuredEdge extends Serializable {

	/**
	 * @return the ID of the source node
	 */
	int getSourceNodeID();

	/**
	 * @return the ID of the destination node
	 */
	int getDestinationNodeID();

	/**
	 * @return the edge
	 */
	Edge getEdge();

	/**
	 * @return the type of the edge
	 */
	EdgeType getEdgeType();
}
