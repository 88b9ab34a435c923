/*
 * Read-only view of a process template: identity and descriptive data, configurations, process
 * parameters, the delta layer against the parent template and the graph itself. Nodes, data
 * elements and edges are addressed by int IDs. Most structural queries return those IDs in int
 * arrays rather than objects, and callers resolve them through getNode or getDataElement. Edges
 * are looked up by source and destination node IDs plus an edge type, and data edges by node, data
 * element and access type. So one pair of nodes, or one node and one data element, may be linked
 * several times with different types.
 */
package de.bellero.adept2.model.processmodel;

import de.bellero.adept2.base.sessionmanagement.QualifiedAgent;
import de.bellero.adept2.model.common.Configuration;
import de.bellero.adept2.model.common.ConfigurationDescription;
import de.bellero.adept2.model.common.PluginDataContainer;
import de.bellero.adept2.model.common.UserAttributeContainer;
import de.bellero.adept2.model.common.i18n.Localised;
import de.bellero.adept2.model.common.i18n.LocalisedString;
import de.bellero.adept2.model.common.systemdata.SystemDataConsumer;
import de.bellero.adept2.model.globals.ActivityConstants.AccessType;
import de.bellero.adept2.model.globals.ProcessConstants.EdgeType;
import de.bellero.adept2.model.globals.ProcessConstants.NodeType;

import java.io.Serializable;
import java.util.Set;
import java.util.UUID;

/**
 * A process template: a block-structured graph of nodes connected by control, synchronisation and loop edges, with
 * data elements connected to the nodes by data edges.
 */
public interface Template extends PluginDataContainer, UserAttributeContainer, LocalisedString, Serializable {

	UUID getID();

	@Localised("Name")
	String getName();

	@Localised("Description")
	String getDescription();

	String getVersion();

	String getProcessType();

	@Localised("InstanceNameTemplate")
	@SystemDataConsumer
	String getInstanceNameTemplate();

	QualifiedAgent getSupervisorAgent();

	ConfigurationDescription getConfigurationDescription();

	Configuration getConfiguration();

	Configuration getTestConfiguration();

	/**
	 * @param accessType {@link AccessType#READ} for the input and {@link AccessType#WRITE} for the output parameters
	 * @return the process parameters
	 */
	Set<ProcessModelParameter> getParameters(AccessType accessType);

	/**
	 * @return the changes of the template compared to the template it was derived from (may be <code>null</code>)
	 */
	TemplateDeltaLayer getDeltaLayer();

	Node getNode(int nodeID);

	Node getStartNode();

	Node getEndNode();

	Set<Node> getNodes();

	NodeType getNodeType(int nodeID);

	int getNodeTopologicalID(int nodeID);

	int getNodeIDForTopologicalID(int topologicalNodeID);

	int getNodeBranchID(int nodeID);

	int getNodeSplitNodeID(int nodeID);

	int getNodeCorrespondingBlockNodeID(int nodeID);

	Edge getEdge(int srcNodeID, int destNodeID, EdgeType type);

	Set<StructuredEdge> getEdgeStructure(EdgeType... edgeTypes);

	ConstraintEdge getConstraintEdge(int srcNodeID, int destNodeID);

	Set<StructuredConstraintEdge> getConstraintEdgeStructure();

	DataElement getDataElement(int dataElementID);

	/**
	 * This overload has two ints: the first is a node ID and the second a connector of that node,
	 * the same pairing that getConnector and getUnconnectedConnectors work with.
	 */
	DataElement getDataElement(int nodeID, int connector);

	Set<DataElement> getDataElements();

	DataEdge getDataEdge(int nodeID, int dataElementID, AccessType type);

	Set<StructuredDataEdge> getDataEdgeStructure();

	/**
	 * Takes zero or more access types through varargs, like the edge-type queries below;
	 * getNodesForDataElement is the reverse lookup from a data element to node IDs.
	 */
	int[] getDataElementsForNode(int nodeID, AccessType... accessType);

	int[] getNodesForDataElement(int dataElementID, AccessType... accessType);

	int[] getNodeIDsWithActivityTemplate(UUID activityTemplateVersionID);

	int[] getSuccByEdgeType(int nodeID, EdgeType... type);

	int[] getPredByEdgeType(int nodeID, EdgeType... type);

	boolean isTransPredOf(int currentNodeID, int potentialPredecessorID, EdgeType... edgeType);

	/**
	 * @param nodes a set of nodes
	 * @return the start and end node ID of the smallest block containing the nodes
	 */
	int[] getMinBlock(Set<Node> nodes);

	int[] getNodeIDsInArea(int first, int last, boolean includeBlocks);

	int getConnector(int nodeID, int dataElementID, AccessType accessType);

	int[] getUnconnectedConnectors(int nodeID, AccessType accessType);

	int[] getDisabledConnectors(int nodeID, AccessType accessType);
}
