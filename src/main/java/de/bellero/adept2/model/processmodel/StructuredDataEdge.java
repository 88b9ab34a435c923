package de.bellero.adept2.model.processmodel;

import de.bellero.adept2.model.globals.ActivityConstants.AccessType;

import java.io.Serializable;

/**
 * A data edge together with the node, connector and data element it connects.
 */
public interface StructuredDataEdge extends Serializable {

	/**
	 * @return the ID of the node
	 */
	int getNodeID();

	/**
	 * @return the connector of the node
	 */
	int getConnectorID();

	/**
	 * @return the ID of the data element
	 */
	int getDataElementID();

	/**
	 * @return the data edge
	 */
	DataEdge getDataEdge();

	/**
	 * @return the access type of the data edge
	 */
	AccessType getDataEdgeType();
}
