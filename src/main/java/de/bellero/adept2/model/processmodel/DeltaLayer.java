/*
 * Answers queries about the changed parts of a graph, each restricted by a DeltaScope: the nodes,
 * data elements, edges and data edges in the scope, and the predecessors and successors filtered
 * by edge types. For a single element it reports which properties changed, as arrays of the same
 * property enums that the update methods of ChangePrimitives take.
 */
package de.bellero.adept2.model.processmodel;

import de.bellero.adept2.model.globals.ActivityConstants.AccessType;
import de.bellero.adept2.model.globals.ProcessConstants.DataEdgeProperty;
import de.bellero.adept2.model.globals.ProcessConstants.DataElementProperty;
import de.bellero.adept2.model.globals.ProcessConstants.DeltaScope;
import de.bellero.adept2.model.globals.ProcessConstants.EdgeProperty;
import de.bellero.adept2.model.globals.ProcessConstants.EdgeType;
import de.bellero.adept2.model.globals.ProcessConstants.ExecutableBusinessProcessProperty;
import de.bellero.adept2.model.globals.ProcessConstants.NodeProperty;

import java.io.Serializable;
import java.util.Set;

/**
 * The structural changes of a process graph compared to the graph it was derived from.
 */
public interface DeltaLayer extends Serializable {

	int[] getPredByEdgeType(DeltaScope scope, int nodeID, EdgeType... edgeTypes);

	int[] getSuccByEdgeType(DeltaScope scope, int nodeID, EdgeType... edgeTypes);

	int[] getNodes(DeltaScope scope);

	Set<StructuredEdge> getEdges(DeltaScope scope, EdgeType... edgeTypes);

	Set<StructuredDataEdge> getDataEdges(DeltaScope scope);

	int[] getDataElements(DeltaScope scope);

	NodeProperty[] getChangedNodeProperties(int nodeID);

	ExecutableBusinessProcessProperty[] getChangedEBPProperties(int nodeID);

	EdgeProperty[] getChangedEdgeProperties(int sourceNodeID, int destinationNodeID, EdgeType edgeType);

	/**
	 * This overloads the edge variant through its parameter types; a data edge is keyed by node
	 * ID, data element ID and access type, as in ChangePrimitives.
	 */
	DataEdgeProperty[] getChangedEdgeProperties(int nodeID, int dataElementID, AccessType type);

	DataElementProperty[] getChangedDataElementProperties(int dataElementID);
}
