/*
 * Declares the graph operations that changeable templates and changeable instances share: lookups
 * of nodes, edges and data elements, predecessor and successor queries filtered by edge types, and
 * add, update and remove operations for nodes, edges, constraint edges, data elements, data edges,
 * disabled connectors, user attributes and plugin data. Nodes and data elements are addressed by
 * int IDs. Edges are addressed by source ID, destination ID and edge type, and data edges by node
 * ID, data element ID and access type. Each update method takes the new object together with
 * varargs constants of the matching property enum.
 */
package de.bellero.adept2.model.processmodel;

import de.bellero.adept2.model.common.PluginData;
import de.bellero.adept2.model.common.PluginDataContainer;
import de.bellero.adept2.model.common.UserAttributeContainer;
import de.bellero.adept2.model.globals.ActivityConstants.AccessType;
import de.bellero.adept2.model.globals.ProcessConstants.DataEdgeProperty;
import de.bellero.adept2.model.globals.ProcessConstants.DataElementProperty;
import de.bellero.adept2.model.globals.ProcessConstants.EdgeProperty;
import de.bellero.adept2.model.globals.ProcessConstants.EdgeType;
import de.bellero.adept2.model.globals.ProcessConstants.ExecutableBusinessProcessProperty;
import de.bellero.adept2.model.globals.ProcessConstants.NodeProperty;
import de.bellero.adept2.model.globals.ProcessConstants.NodeType;

/**
 * The primitive structural changes of a process graph, common to changeable templates and changeable instances. The
 * change operations are built from these primitives; they also read the graph through the methods declared here.
 */
public interface ChangePrimitives {

	Node getNode(int nodeID);

	Node getStartNode();

	Node getEndNode();

	NodeType getNodeType(int nodeID);

	int getNodeTopologicalID(int nodeID);

	int getNodeBranchID(int nodeID);

	int getNodeSplitNodeID(int nodeID);

	/**
	 * The type is part of the key, so one call returns at most the edge of that type between the
	 * two nodes.
	 */
	Edge getEdge(int srcNodeID, int destNodeID, EdgeType type);

	DataElement getDataElement(int dataElementID);

	int[] getSuccByEdgeType(int nodeID, EdgeType... type);

	int[] getPredByEdgeType(int nodeID, EdgeType... type);

	boolean isTransPredOf(int currentNodeID, int potentialPredecessorID, EdgeType... edgeType);

	Node addNode(Node node);

	Node updateNode(Node node, NodeProperty... nodeProperties);

	void removeNode(int nodeID);

	void addMovedNode(int nodeID);

	void setNodeType(int nodeID, NodeType type);

	void setBranchID(int startNodeID, int endNodeID, boolean newIDNecessary, int existingID);

	void setSplitNodeID(int startNodeID, int endNodeID, int newSplitNodeID);

	void setCorrespondingBlockNode(int nodeID, int correspondingNodeID);

	void updateExecutableBusinessProcess(int nodeID, ExecutableBusinessProcess ebp, ExecutableBusinessProcessProperty... ebpProperties);

	/**
	 * Edge carries only its type and code, so the two node IDs are passed alongside it.
	 */
	Edge addEdge(int srcNodeID, int destNodeID, Edge edge);

	Edge updateEdge(int srcNodeID, int destNodeID, Edge edge, EdgeProperty... edgeProperty);

	/**
	 * The edge type belongs to the key, as in getEdge and updateEdge, so edges of other types
	 * between the same two nodes are addressed separately.
	 */
	void removeEdge(int srcNodeID, int destNodeID, EdgeType edgeType);

	ConstraintEdge addConstraintEdge(int srcNodeID, int destNodeID, ConstraintEdge edge);

	/**
	 * Constraint edges are keyed by the node pair alone, with no edge type.
	 */
	void removeConstraintEdge(int srcNodeID, int destNodeID);

	DataElement addDataElement(DataElement dataElement);

	DataElement updateDataElement(DataElement dataElement, DataElementProperty... dataElementProperties);

	void removeDataElement(int dataElementID);

	void reMapDataElement(int dataElementID, int nodeID, AccessType type, String parameterName);

	/**
	 * This overload names the connector explicitly, while the one below takes none.
	 */
	DataEdge addDataEdge(int nodeID, int connectorID, int dataElementID, DataEdge dataEdge);

	DataEdge addDataEdge(int nodeID, int dataElementID, DataEdge dataEdge);

	DataEdge updateDataEdge(int nodeID, int dataElementID, AccessType accessType, DataEdge dataEdge, DataEdgeProperty... dataEdgeProperties);

	/**
	 * The key is node, data element and access type, so the connector given to addDataEdge is not
	 * needed to remove the data edge.
	 */
	void removeDataEdge(int nodeID, int dataElementID, AccessType accessType);

	void addDisabledConnector(int nodeID, int connectorID);

	void removeDisabledConnector(int nodeID, int connectorID);

	void updateUserAttribute(UserAttributeContainer container, String name, String value);

	void removeUserAttribute(UserAttributeContainer container, String name);

	void updatePluginDataContainer(PluginDataContainer pluginContainer, String extensionPointID, String pluginDataID, PluginData newPluginData);
}
