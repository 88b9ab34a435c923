/*
 * Holds a process template as an in-memory graph. Nodes are keyed by ID, and their structural data
 * (node type, topological ID, branch ID, split node and corresponding block node) is kept in a
 * separate map. Control, sync and constraint edges are held in one list and also indexed under
 * both of their end nodes, while data edges link nodes to data elements through connector IDs.
 * Package-level insert, add and set methods fill this state, and the public getters answer
 * structural questions such as successors, predecessors, transitive predecessors and the smallest
 * enclosing block. Every structural query needs the node's structural data to exist, and
 * topological lookups also need the topological IDs to have been assigned first.
 */
package de.bellero.adept2.model.processmodel.defaultimplementation;

import de.bellero.adept2.base.sessionmanagement.QualifiedAgent;
import de.bellero.adept2.model.common.Configuration;
import de.bellero.adept2.model.common.ConfigurationDescription;
import de.bellero.adept2.model.common.defaultimplementation.DefaultConfiguration;
import de.bellero.adept2.model.common.defaultimplementation.DefaultConfigurationDescription;
import de.bellero.adept2.model.common.defaultimplementation.SerialisablePluginDataContainer;
import de.bellero.adept2.model.common.i18n.LocalisationFactory;
import de.bellero.adept2.model.globals.ActivityConstants.AccessType;
import de.bellero.adept2.model.globals.CommonConstants;
import de.bellero.adept2.model.globals.ProcessConstants.EdgeType;
import de.bellero.adept2.model.globals.ProcessConstants.NodeType;
import de.bellero.adept2.model.processmodel.Activity;
import de.bellero.adept2.model.processmodel.DataEdge;
import de.bellero.adept2.model.processmodel.DataElement;
import de.bellero.adept2.model.processmodel.Edge;
import de.bellero.adept2.model.processmodel.ExecutableBusinessProcess;
import de.bellero.adept2.model.processmodel.Node;
import de.bellero.adept2.model.processmodel.ProcessModelFactory.StructuralNodeData;
import de.bellero.adept2.model.processmodel.ProcessModelParameter;
import de.bellero.adept2.model.processmodel.StructuredDataEdge;
import de.bellero.adept2.model.processmodel.StructuredEdge;
import de.bellero.adept2.model.processmodel.ConstraintEdge;
import de.bellero.adept2.model.processmodel.StructuredConstraintEdge;
import de.bellero.adept2.model.processmodel.Template;
import de.bellero.adept2.model.processmodel.TemplateDeltaLayer;
import de.bellero.adept2.model.processmodel.tools.ProcessGraphPredicates;
import de.bellero.adept2.model.processmodel.tools.ProcessModelTools;
import de.bellero.adept2.util.ArgChecks;
import de.bellero.adept2.util.ArrayTools;
import de.bellero.adept2.util.HashCalc;
import de.bellero.adept2.util.StringTools;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

/**
 * Most graph fields have package access, so other classes in this package can read and fill them
 * directly.
 */
public class DefaultTemplate extends SerialisablePluginDataContainer implements Template {

	private static final long									serialVersionUID		= 8764055409395539242L;

	/**
	 * Stays UUID_NOT_EXISTING until setID runs; the deprecated no-argument constructor never sets
	 * it and also leaves the three configurations null.
	 */
	private UUID														id								= CommonConstants.UUID_NOT_EXISTING;

	private String														name							= "";

	private String														description					= "";

	private ConfigurationDescription						configurationDescription;

	private Configuration										configuration;

	private Configuration										testConfiguration;

	private String														processType					= "";

	/**
	 * Has no default, so it is null until setInstanceNameTemplate is called.
	 */
	private String														instanceNameTemplate;

	/**
	 * Template-level parameters; addInputParameters and addOutputParameters swap in new set
	 * objects instead of filling these ones.
	 */
	private HashSet<ProcessModelParameter>			inputParameters			= new HashSet<>();

	private HashSet<ProcessModelParameter>			outputParameters			= new HashSet<>();

	/**
	 * Only the node objects; insertNode also fills nodeStructure, but addNodes does not, so
	 * structural data must then come from addNodeStructure.
	 */
	HashMap<Integer, Node>							nodes							= new HashMap<>();

	/**
	 * Disabled connector IDs per node ID; a missing key means the node has no disabled connectors.
	 */
	HashMap<Integer, List<Integer>>				nodeDisabledConnectors	= new HashMap<>();

	HashMap<Integer, StructuralNodeData>		nodeStructure				= new HashMap<>();

	HashMap<Integer, DataElement>					dataElements				= new HashMap<>();

	/**
	 * Every structured edge, one entry per add call, so adding the same edge twice leaves it here
	 * twice but only once in each per-node set.
	 */
	ArrayList<StructuredEdge>						edges							= new ArrayList<>();

	/**
	 * Each edge is stored under both its source and its destination, so a node's set mixes
	 * incoming and outgoing edges and every lookup filters by direction.
	 */
	HashMap<Integer, Set<StructuredEdge>>		nodeToEdge					= new HashMap<>();

	/**
	 * Data edges have no per-node index, so every data query scans this whole list.
	 */
	ArrayList<StructuredDataEdge>					dataEdges					= new ArrayList<>();

	private QualifiedAgent							supervisorAgent;

	private TemplateDeltaLayer						deltaLayer;

	/**
	 * Both IDs default to 0 until setStartNodeID and setEndNodeID run.
	 */
	int												startNodeID;

	int												endNodeID;

	private String														version						= "";

	/**
	 * Index is the topological ID and the value is the node ID; null until setTopologicalID or
	 * addNodeStructure creates it.
	 */
	int[] topIDToNodeID;

	/**
	 * The configuration setters check their argument for null, so null configuration arguments are
	 * replaced by empty default configurations before they are set.
	 */
	public DefaultTemplate(UUID id, String name, String description, ConfigurationDescription configurationDescription, Configuration configuration, Configuration testConfiguration) {

		setID(id);
		setName(name);
		setDescription(description);
		if (configurationDescription != null) {
			setConfigurationDescription(configurationDescription);
		} else {
			setConfigurationDescription(new DefaultConfigurationDescription(new HashMap<>()));
		}
		if (configuration != null) {
			setConfiguration(configuration);
		} else {
			setConfiguration(new DefaultConfiguration(new HashMap<>(), new HashSet<>()));
		}
		if (testConfiguration != null) {
			setTestConfiguration(testConfiguration);
		} else {
			setTestConfiguration(new DefaultConfiguration(new HashMap<>(), new HashSet<>()));
		}
	}

	@Deprecated
	public DefaultTemplate() {

	}

	@Override
	public UUID getID() {
		return this.id;
	}

	void setID(UUID id) {
		this.id = id;
	}

	@Override
	public String getName() {
		return this.name;
	}

	void setName(String name) {
		this.name = name;
	}

	@Override
	public String getDescription() {
		return this.description;
	}

	void setDescription(String description) {
		this.description = description;
	}

	@Override
	public ConfigurationDescription getConfigurationDescription() {
		return this.configurationDescription;
	}

	void setConfigurationDescription(ConfigurationDescription desc) {
		ArgChecks.notNull(desc, "configurationDescription");
		this.configurationDescription = desc;
	}

	@Override
	public Configuration getConfiguration() {
		return this.configuration;
	}

	void setConfiguration(Configuration conf) {
		ArgChecks.notNull(conf, "configuration");
		this.configuration = conf;
	}

	@Override
	public Configuration getTestConfiguration() {
		return this.testConfiguration;
	}

	void setTestConfiguration(Configuration conf) {
		ArgChecks.notNull(conf, "testConfiguration");
		this.testConfiguration = conf;
	}

	@Override
	public String getProcessType() {
		return this.processType;
	}

	/**
	 * Interning makes equal process type strings share one instance; readObject calls this again
	 * after deserialization.
	 */
	void setProcessType(String processType) {

		this.processType = StringTools.intern(processType);
	}

	@Override
	public QualifiedAgent getSupervisorAgent() {
		return this.supervisorAgent;
	}

	void setSupervisorAgent(QualifiedAgent supervisorAgent) {
		this.supervisorAgent = supervisorAgent;
	}

	@Override
	public TemplateDeltaLayer getDeltaLayer() {
		return this.deltaLayer;
	}

	void setDeltaLayer(TemplateDeltaLayer deltaLayer) {
		this.deltaLayer = deltaLayer;
	}

	@Override
	public Node getNode(int nodeID) {
		return this.nodes.get(nodeID);
	}

	/**
	 * Throws IllegalArgumentException for unknown IDs, so every structural getter built on it
	 * throws instead of returning null.
	 */
	StructuralNodeData getStructureNode(int nodeID) {
		if (!this.nodeStructure.containsKey(nodeID)) {
			throw new IllegalArgumentException("Invalid nodeID: " + nodeID);
		}
		return this.nodeStructure.get(nodeID);
	}

	@Override
	public Edge getEdge(int srcNodeID, int destNodeID, EdgeType type) {
		// getEdgeSet stores an empty set for a node it has not seen, so a lookup with an unknown
		// ID still adds an entry to nodeToEdge.
		for (StructuredEdge edge : getEdgeSet(srcNodeID)) {
			if (edge.getSourceNodeID() == srcNodeID && edge.getDestinationNodeID() == destNodeID && edge.getEdge().getType() == type) {
				return edge.getEdge();
			}
		}
		return null;
	}

	@Override
	public DataElement getDataElement(int dataElementID) {
		if (this.dataElements.containsKey(dataElementID)) {
			return this.dataElements.get(dataElementID);
		}
		return null;
	}

	@Override
	public DataEdge getDataEdge(int nodeID, int dataElementID, AccessType type) {
		// Matches node, data element and access type together; null when no data edge has all
		// three.
		StructuredDataEdge sde = getStructuredDataEdge(nodeID, dataElementID, type);
		if (sde == null) {
			return null;
		}
		return sde.getDataEdge();
	}

	@Override
	public DataElement getDataElement(int nodeID, int connector) {
		for (StructuredDataEdge edge : this.dataEdges) {
			if (edge.getNodeID() == nodeID && edge.getConnectorID() == connector) {
				return getDataElement(edge.getDataElementID());
			}
		}
		return null;
	}

	@Override
	public Node getStartNode() {
		return getNode(this.startNodeID);
	}

	void setEndNodeID(int endNodeID) {
		this.endNodeID = endNodeID;
	}

	@Override
	public Node getEndNode() {
		return getNode(this.endNodeID);
	}

	void setStartNodeID(int startNodeID) {
		this.startNodeID = startNodeID;

	}

	@Override
	public Set<Node> getNodes() {
		// A new set on each call, so adding to or removing from it leaves the template unchanged,
		// but the Node objects are the ones held here.
		return new HashSet<>(this.nodes.values());
	}

	@Override
	public Set<DataElement> getDataElements() {
		return new HashSet<>(this.dataElements.values());
	}

	@Override
	public NodeType getNodeType(int nodeID) {
		return getStructureNode(nodeID).getNodeType();
	}

	@Override
	public int getNodeTopologicalID(int nodeID) {
		return getStructureNode(nodeID).getTopologicalID();
	}

	/**
	 * The array is sized from nodeStructure.size() on the first call, so all nodes must be
	 * inserted before any topological ID is set, and IDs must lie in 0..size-1. With five nodes
	 * the array has length 5, and setting ID 5 would throw ArrayIndexOutOfBoundsException.
	 */
	void setTopologicalID(int nodeID, int topologicalID) {
		((DefaultStructuralNodeData) getStructureNode(nodeID)).setTopologicalID(topologicalID);
		if (this.topIDToNodeID == null) {
			this.topIDToNodeID = new int[this.nodeStructure.size()];
		}
		this.topIDToNodeID[topologicalID] = nodeID;
	}

	@Override
	public int getNodeIDForTopologicalID(int topologicalNodeID) {
		// If no topological ID was ever assigned, the array is still null and this throws
		// NullPointerException.
		return this.topIDToNodeID[topologicalNodeID];
	}

	@Override
	public int getNodeBranchID(int nodeID) {
		return getStructureNode(nodeID).getBranchID();
	}

	void setBranchID(int nodeID, int branchID) {
		((DefaultStructuralNodeData) getStructureNode(nodeID)).setBranchID(branchID);
	}

	@Override
	public int getNodeSplitNodeID(int nodeID) {
		// The start and end nodes have no enclosing split, so both return the Integer.MIN_VALUE
		// sentinel without reading their structural data.
		if (nodeID == this.startNodeID || nodeID == this.endNodeID) {
			return Integer.MIN_VALUE;
		}
		return getStructureNode(nodeID).getSplitNodeID();
	}

	void setSplitNode(int nodeID, int splitNodeID) {
		((DefaultStructuralNodeData) getStructureNode(nodeID)).setSplitNodeID(splitNodeID);
	}

	@Override
	public int getNodeCorrespondingBlockNodeID(int nodeID) {
		return getStructureNode(nodeID).getCorrespondingBlockNodeID();
	}

	/**
	 * The link is written in both directions, so both IDs must be in nodeStructure; linking split
	 * 4 with join 9 stores 9 on node 4 and 4 on node 9.
	 */
	void setCorrespondingBlockNode(int nodeID, int correspondingNodeID) {
		((DefaultStructuralNodeData) getStructureNode(nodeID)).setCorrespondingBlockNodeID(correspondingNodeID);
		((DefaultStructuralNodeData) getStructureNode(correspondingNodeID)).setCorrespondingBlockNodeID(nodeID);
	}

	@Override
	public int[] getDataElementsForNode(int nodeId, AccessType... accessType) {
		Set<DataElement> set = new HashSet<>();
		for (StructuredDataEdge edge : this.dataEdges) {
			if (edge.getNodeID() == nodeId && ArrayTools.contains(accessType, edge.getDataEdgeType())) {
				set.add(getDataElement(edge.getDataElementID()));
			}
		}
		return ProcessModelTools.intArrayDataElement(set);
	}

	@Override
	public int[] getNodesForDataElement(int deId, AccessType... accessType) {
		Set<Node> set = new HashSet<>();
		for (StructuredDataEdge edge : this.dataEdges) {
			if (edge.getDataElementID() == deId && ArrayTools.contains(accessType, edge.getDataEdgeType())) {
				set.add(getNode(edge.getNodeID()));
			}
		}
		return ProcessModelTools.intArrayNode(set);
	}

	@Override
	public int[] getNodeIDsWithActivityTemplate(UUID activityTemplateVersionID) {
		Set<Node> set = new HashSet<>();
		for (Node node : this.nodes.values()) {
			ExecutableBusinessProcess proc = node.getExecutableBusinessProcess();
			if (proc instanceof Activity) {
				if (((Activity) proc).getID().equals(activityTemplateVersionID)) {
					set.add(node);
				}
			}
		}
		return ProcessModelTools.intArrayNode(set);
	}

	@Override
	public int[] getSuccByEdgeType(int node, EdgeType... type) {
		Set<Integer> succNodes = new HashSet<>();
		for (StructuredEdge edge : getEdgeSet(node)) {
			if (edge.getSourceNodeID() == node && typeMatches(edge.getEdge(), type)) {
				succNodes.add(edge.getDestinationNodeID());
			}
		}
		return ProcessModelTools.integerToIntArray(succNodes);
	}

	Set<StructuralNodeData> getSuccStructureNodes(int node, EdgeType... types) {
		Set<StructuralNodeData> set = new HashSet<>();
		for (StructuredEdge edge : getEdgeSet(node)) {
			if (edge.getSourceNodeID() == node && typeMatches(edge.getEdge(), types)) {
				set.add(getStructureNode(edge.getDestinationNodeID()));
			}
		}
		return set;
	}

	/**
	 * If no types are passed, nothing matches, so the successor and predecessor queries return
	 * empty results.
	 */
	boolean typeMatches(Edge element, EdgeType... types) {
		for (EdgeType et : types) {
			if (element.getType() == et) {
				return true;
			}
		}
		return false;
	}

	@Override
	public int[] getPredByEdgeType(int nodeID, EdgeType... type) {
		Set<Integer> predNodeSet = new HashSet<>();
		for (StructuredEdge edge : getEdgeSet(nodeID)) {
			if (edge.getDestinationNodeID() == nodeID && typeMatches(edge.getEdge(), type)) {
				predNodeSet.add(edge.getSourceNodeID());
			}
		}
		return ProcessModelTools.integerToIntArray(predNodeSet);
	}

	Set<StructuralNodeData> getPredStructureNodes(int node, EdgeType... types) {
		Set<StructuralNodeData> set = new HashSet<>();
		for (StructuredEdge edge : getEdgeSet(node)) {
			if (edge.getDestinationNodeID() == node && typeMatches(edge.getEdge(), types)) {
				set.add(getStructureNode(edge.getSourceNodeID()));
			}
		}
		return set;
	}

	/**
	 * The start flow node precedes every node. With exactly ET_CONTROL the answer comes from block
	 * structure alone: a higher topological ID rules the node out, and a shared branch ID with a
	 * lower or equal topological ID means it is a predecessor, so a node counts as its own
	 * predecessor. Any other type combination, including none, falls back to the full transitive
	 * predecessor set from ProcessGraphPredicates.
	 */
	@Override
	public boolean isTransPredOf(int currentNodeID, int potentialPredecessorID, EdgeType... edgeType) {
		if (edgeType.length > 2) {
			throw new IllegalArgumentException("Edge type combination not supported");
		}

		// only control and sync edges are supported
		for (EdgeType e : edgeType) {
			if (!(e.equals(EdgeType.ET_CONTROL) || e.equals(EdgeType.ET_SYNC))) {
				throw new IllegalArgumentException("Edge type not supported");
			}
		}

		boolean isPredOf = false;
		if (getNodeType(potentialPredecessorID).equals(NodeType.NT_STARTFLOW)) {
			return true;
		} else if (edgeType.length == 1
				&& edgeType[0].equals(EdgeType.ET_CONTROL)) {
			if (getNodeTopologicalID(potentialPredecessorID) > getNodeTopologicalID(currentNodeID)) {
				return false;
			} else {
				if (getNodeBranchID(currentNodeID) == getNodeBranchID(potentialPredecessorID)) {
					return true;
				} else {
					// nodes in different branches
					Map<Integer, Integer> splitNodesOfCurrentNodeID = new HashMap<>();
					int branchID, currentSplitNode = currentNodeID;
					do {
						branchID = getNodeBranchID(currentSplitNode);
						// The end flow node has no split node; it lies in the top-level branch of
						// the start flow node.
						currentSplitNode = currentSplitNode == this.endNodeID ? this.startNodeID : getNodeSplitNodeID(currentSplitNode);
						if (currentSplitNode == potentialPredecessorID) {
							return true;
						}
						splitNodesOfCurrentNodeID.put(currentSplitNode, branchID);
					} while (!getNodeType(currentSplitNode).equals(NodeType.NT_STARTFLOW));

					// Walks upward from the potential predecessor until it hits a split node that
					// is also above currentNodeID. Example: AND split 3 has node 5 in branch 1 and
					// node 7 in branch 2; for current 7 and candidate 5 the map holds 3 with
					// branch 2, and the candidate reaches 3 from branch 1, so the result is false.
					currentSplitNode = potentialPredecessorID;
					do {
						branchID = getNodeBranchID(currentSplitNode);
						currentSplitNode = getNodeSplitNodeID(currentSplitNode);
						if (splitNodesOfCurrentNodeID.containsKey(currentSplitNode)) {
							// search the split node in the map and see from which
							// branch the current node reached that split node. If it
							// is the branch starting with potentialPredecessorID,
							// then this node is reachable.
							int branchIDSplitWasReachedFrom = splitNodesOfCurrentNodeID.get(currentSplitNode);

							if (branchIDSplitWasReachedFrom != branchID) {
								return false;
							} else {
								return true;
							}
						}
					} while (!getNodeType(currentSplitNode).equals(NodeType.NT_STARTFLOW));
				}
			}
		} else {
			Set<Integer> transPreds = ProcessGraphPredicates.pred_trans(this, currentNodeID);
			if (transPreds.contains(potentialPredecessorID)) {
				return true;
			}
		}
		// Still false here when the second walk reaches the start flow node without meeting a
		// shared split node, or when pred_trans does not contain the candidate.
		return isPredOf;
	}

	@Override
	public int[] getMinBlock(Set<Node> nodes) {

		int[] result = new int[] { -1, -1 };

		if (nodes.isEmpty()) {
			return new int[] {};
		}

		int maxNodeID = nodes.iterator().next().getID(), minNodeID = maxNodeID;
		// search for max and min NodeID
		for (Iterator<Node> iter = nodes.iterator(); iter.hasNext();) {
			Node node = iter.next();
			if (getNodeTopologicalID(node.getID()) > getNodeTopologicalID(maxNodeID)) {
				maxNodeID = node.getID();
			}
			if (getNodeTopologicalID(node.getID()) < getNodeTopologicalID(minNodeID)) {
				minNodeID = node.getID();
			}
		}
		// start- or endflow node
		if (minNodeID == 0 || maxNodeID == 1) {
			result[0] = 0;
			result[1] = 1;
		} else {
			// In one branch the range is only widened at its ends, so that a join or loop end at
			// the front and a split or loop start at the back pull in their whole blocks.
			if (getNodeBranchID(minNodeID) == getNodeBranchID(maxNodeID)) {
				// nodes in same branch
				NodeType type = getNodeType(minNodeID);
				// if the first node closes a block, start at the corresponding block node
				if (type.equals(NodeType.NT_AND_JOIN) || type.equals(NodeType.NT_XOR_JOIN) || type.equals(NodeType.NT_ENDLOOP)) {
					result[0] = getNodeCorrespondingBlockNodeID(minNodeID);
				} else {
					result[0] = minNodeID;
				}
				// if the last node opens a block, end at the corresponding block node
				type = getNodeType(maxNodeID);

				if (NodeType.NT_AND_SPLIT == type || NodeType.NT_XOR_SPLIT == type || NodeType.NT_DFRD_XOR_SPLIT == type || NodeType.NT_STARTLOOP == type) {
					result[1] = getNodeCorrespondingBlockNodeID(maxNodeID);
				} else {
					result[1] = maxNodeID;
				}

			} else {
				// nodes in different branches

				Map<Integer, Integer> splitNodesOfMinNodeID = new HashMap<>();
				// splitNodesOfMinNodeID maps each split node above minNodeID to the branch it was
				// reached from; branchIDsOfSplitNodes maps each such split node's own branch ID
				// back to the split node.
				int branchID, currentSplitNode = minNodeID;
				Map<Integer, Integer> branchIDsOfSplitNodes = new HashMap<>();

				do {
					branchID = getNodeBranchID(currentSplitNode);
					currentSplitNode = getNodeSplitNodeID(currentSplitNode);
					splitNodesOfMinNodeID.put(currentSplitNode, branchID);
					branchIDsOfSplitNodes.put(getNodeBranchID(currentSplitNode), currentSplitNode);
				} while (!getNodeType(currentSplitNode).equals(NodeType.NT_STARTFLOW));

				// Walks upward from maxNodeID. The first case covers a split that sits in
				// minNodeID's branch, which ends the block at that split's join. The second case
				// covers a node in the same branch as one of minNodeID's splits, which starts the
				// block there. The third case covers a split shared by both chains, whose whole
				// block is used. Example: with min 5 and max 7 in branches 1 and 2 of split 3
				// whose join is 9, the third case gives {3, 9}.
				currentSplitNode = maxNodeID;
				do {
					int oldSplitNode = currentSplitNode;
					currentSplitNode = getNodeSplitNodeID(currentSplitNode);

					if (getNodeBranchID(minNodeID) == getNodeBranchID(currentSplitNode)) {
						result[0] = minNodeID;
						result[1] = getNodeCorrespondingBlockNodeID(currentSplitNode);
						break;
					} else if (branchIDsOfSplitNodes.containsKey(getNodeBranchID(oldSplitNode))) {
						result[0] = branchIDsOfSplitNodes.get(getNodeBranchID(oldSplitNode));

						// If maxNodeID itself is the node sharing the branch, the block ends at
						// maxNodeID; otherwise it ends at that split's corresponding block node.
						if (maxNodeID == oldSplitNode) {
							result[1] = oldSplitNode;
						} else {
							result[1] = getNodeCorrespondingBlockNodeID(oldSplitNode);
						}
						break;
					} else if (splitNodesOfMinNodeID.containsKey(currentSplitNode)) {
						result[0] = currentSplitNode;
						result[1] = getNodeCorrespondingBlockNodeID(currentSplitNode);
						break;
					}

				} while (!getNodeType(currentSplitNode).equals(NodeType.NT_STARTFLOW));
			}
		}

		return result;
	}

	void removeInputParameter(ProcessModelParameter parameter) {
		this.inputParameters.remove(parameter);
	}

	void removeOutputParameter(ProcessModelParameter parameter) {
		this.outputParameters.remove(parameter);
	}

	/**
	 * The new structural data holds the node ID and type, and the other four numeric values start
	 * at zero; the structural setters fill them in later.
	 */
	void insertNode(Node node, NodeType type) {
		StructuralNodeData structureNode = new DefaultStructuralNodeData(node.getID(), type, 0, 0, 0, 0);
		this.nodes.put(node.getID(), node);
		this.nodeStructure.put(node.getID(), structureNode);
	}

	/**
	 * The edge is registered under both end nodes so that getSuccByEdgeType and getPredByEdgeType
	 * can find it from either side.
	 */
	void addEdge(Edge edge, int sourceID, int destinationID) {
		StructuredEdge structureEdge = new DefaultStructuredEdge(edge, sourceID, destinationID);
		this.edges.add(structureEdge);
		getEdgeSet(sourceID).add(structureEdge);
		getEdgeSet(destinationID).add(structureEdge);
	}

	/**
	 * Creates and stores the set on first use, because callers add edges straight into the
	 * returned set and storing it keeps those additions.
	 */
	Set<StructuredEdge> getEdgeSet(int nodeID) {
		if (this.nodeToEdge.containsKey(nodeID)) {
			return this.nodeToEdge.get(nodeID);
		}
		HashSet<StructuredEdge> set = new HashSet<>();
		this.nodeToEdge.put(nodeID, set);
		return set;
	}

	void insertDataElement(DataElement dataElement) {
		this.dataElements.put(dataElement.getID(), dataElement);
	}

	/**
	 * DefaultStructuredDataEdge takes connectorID before dataElementID, the reverse of this
	 * method's parameter order.
	 */
	void addDataEdge(DataEdge dataEdge, int nodeID, int dataElementID, int connectorID) {
		StructuredDataEdge structureEdge = new DefaultStructuredDataEdge(dataEdge, nodeID, connectorID, dataElementID);
		this.dataEdges.add(structureEdge);
	}

	@Override
	public Set<StructuredEdge> getEdgeStructure(EdgeType... edgeTypes) {
		Set<StructuredEdge> result = new HashSet<>();
		if (edgeTypes.length == 0) {
			result.addAll(this.edges);
			return result;
		}
		for (StructuredEdge edge : this.edges) {
			for (EdgeType edgeType : edgeTypes) {
				if (edgeType.equals(edge.getEdgeType())) {
					result.add(edge);
				}
			}
		}
		return result;
	}

	@Override
	public ConstraintEdge getConstraintEdge(int srcNodeID, int destNodeID) {
		for (StructuredConstraintEdge edge : getConstraintEdgeStructure()) {
			if (edge.getSourceNodeID() == srcNodeID && edge.getDestinationNodeID() == destNodeID) {
				return edge.getConstraintEdge();
			}
		}
		return null;
	}

	@Override
	public Set<StructuredConstraintEdge> getConstraintEdgeStructure() {
		Set<StructuredConstraintEdge> result = new HashSet<>();
		for (StructuredEdge edge : this.edges) {
			if (edge instanceof StructuredConstraintEdge) {
				result.add((StructuredConstraintEdge) edge);
			}
		}
		return result;
	}

	@Override
	public Set<StructuredDataEdge> getDataEdgeStructure() {
		return new HashSet<>(this.dataEdges);
	}

	@Override
	public String getVersion() {
		return this.version;
	}

	void setVersion(String version) {
		this.version = version;
	}

	void addNodes(Collection<Node> nodes) {
		for (Node node : nodes) {
			this.nodes.put(node.getID(), node);
		}
	}

	void addDataElements(Collection<DataElement> elements) {
		// A null collection clears all data elements; otherwise the elements are merged in, and an
		// element replaces an existing one with the same ID.
		if (elements != null) {
			for (DataElement dataElement : elements) {
				this.dataElements.put(dataElement.getID(), dataElement);
			}
		} else {
			this.dataElements.clear();
		}
	}

	/**
	 * Only DefaultStructuredEdge and DefaultStructuredConstraintEdge instances are taken; any
	 * other kind of StructuredEdge is skipped without an error.
	 */
	void addEdges(Set<StructuredEdge> edges) {
		for (StructuredEdge se : edges) {
			if (se instanceof DefaultStructuredEdge || se instanceof DefaultStructuredConstraintEdge) {
				this.edges.add(se);
				getEdgeSet(se.getSourceNodeID()).add(se);
				getEdgeSet(se.getDestinationNodeID()).add(se);
			}
		}
	}

	void addDataEdges(Set<StructuredDataEdge> edges) {
		// A null set clears all data edges; otherwise only DefaultStructuredDataEdge instances are
		// appended.
		if (edges != null) {
			for (StructuredDataEdge se : edges) {
				if (se instanceof DefaultStructuredDataEdge) {
					this.dataEdges.add(se);
				}
			}
		} else {
			this.dataEdges.clear();
		}
	}

	/**
	 * The entries are merged into nodeStructure, but the topological array is always replaced and
	 * sized to this map. Its topological IDs must therefore be unique and within 0..size-1, or
	 * entries overwrite each other or the index overflows.
	 */
	void addNodeStructure(Map<Integer, StructuralNodeData> structuralNodeData) {
		this.topIDToNodeID = new int[structuralNodeData.size()];
		for (StructuralNodeData node : structuralNodeData.values()) {
			this.nodeStructure.put(node.getNodeID(), node);
			this.topIDToNodeID[node.getTopologicalID()] = node.getNodeID();
		}
	}

	@Override
	public int getConnector(int nodeID, int dataElementID, AccessType dataEdgeType) {
		StructuredDataEdge sde = getStructuredDataEdge(nodeID, dataElementID, dataEdgeType);
		if (sde != null) {
			return sde.getConnectorID();
		}
		return Integer.MIN_VALUE;
	}

	StructuredDataEdge getStructuredDataEdge(int nodeID, int dataElementID, AccessType dataEdgeType) {
		for (StructuredDataEdge edge : this.dataEdges) {
			if (edge.getNodeID() == nodeID && edge.getDataElementID() == dataElementID && edge.getDataEdgeType() == dataEdgeType) {
				return edge;
			}
		}
		return null;
	}

	@Override
	public int[] getUnconnectedConnectors(int nodeID, AccessType dataEdgeType) {
		Node node = getNode(nodeID);
		List<Integer> connectors = new ArrayList<>(node.getConnectorMapping(dataEdgeType).values());
		for (StructuredDataEdge dataEdge : this.dataEdges) {
			if (dataEdge.getNodeID() == nodeID && dataEdge.getDataEdgeType().equals(dataEdgeType)) {
				// Boxing picks List.remove(Object), so the connector value is removed and not the
				// element at that index.
				connectors.remove(Integer.valueOf(dataEdge.getConnectorID()));
			}
		}
		List<Integer> disabledConnectors = this.nodeDisabledConnectors.get(nodeID);
		if (disabledConnectors != null) {
			connectors.removeAll(disabledConnectors);
		}
		return ProcessModelTools.integerToIntArray(connectors);
	}

	@Override
	public int[] getDisabledConnectors(int nodeID, AccessType accessType) {
		List<Integer> disabledConnectors = this.nodeDisabledConnectors.get(nodeID);
		if (disabledConnectors == null) {
			return new int[0];
		}

		Node node = this.nodes.get(nodeID);
		if (AccessType.isActivityRelatedValue(accessType)) {
			// only activity connectors can be disabled
			ExecutableBusinessProcess ebp = node.getExecutableBusinessProcess();
			if (ebp == null) {
				return new int[0];
			}
			Collection<ProcessModelParameter> params = ebp.getParameters(accessType);
			List<Integer> connectors = new ArrayList<>();
			for (ProcessModelParameter param : params) {
				int connectorID = node.getConnector(param.getName(), accessType);
				if (disabledConnectors.contains(connectorID)) {
					connectors.add(connectorID);
				}
			}
			return ProcessModelTools.integerToIntArray(connectors);
		}

		return new int[0];
	}

	@Override
	public Set<ProcessModelParameter> getParameters(AccessType accessType) {
		switch (accessType) {
		case READ:
			return Collections.unmodifiableSet(this.inputParameters);
		case WRITE:
			return Collections.unmodifiableSet(this.outputParameters);
		case SYSTEM_READ:
		case SYSTEM_WRITE:
			String message = String.format("Only activity related values are allowed here, %s may not be used for activities", accessType);
			throw new IllegalArgumentException(message);
		default:
			throw new AssertionError("An unknown access type was found!");
		}
	}

	@Override
	public int[] getNodeIDsInArea(int first, int last, boolean includeBlocks) {
		return ProcessModelTools.getNodesInArea(first, last, includeBlocks, this, false);
	}

	void addNodeDisabledConnectors(Map<Integer, List<Integer>> disabledConnectors) {
		if (disabledConnectors != null) {
			this.nodeDisabledConnectors.putAll(disabledConnectors);
		}
	}

	void setNodeType(int nodeID, NodeType type) {
		((DefaultStructuralNodeData) getStructureNode(nodeID)).setNodeType(type);

	}

	/**
	 * Null empties the current set in place; otherwise the field gets a copy, so later changes to
	 * the caller's set do not reach the template.
	 */
	void addInputParameters(Set<ProcessModelParameter> inputParameters) {
		if (inputParameters == null) {
			this.inputParameters.clear();
		}
		else {
			this.inputParameters = new HashSet<>(inputParameters);
		}
	}

	void addOutputParameters(Set<ProcessModelParameter> outputParameters) {
		if (outputParameters == null) {
			this.outputParameters.clear();
		}
		else {
			this.outputParameters = new HashSet<>(outputParameters);
		}
	}

	@Override
	public String getInstanceNameTemplate() {
		return this.instanceNameTemplate;
	}

	void setInstanceNameTemplate(String instanceNameTemplate) {
		this.instanceNameTemplate = instanceNameTemplate;
	}

	@Override
	public String toString() {
		return getID().toString();
	}

	@Override
	public String toLocalisedString(LocalisationFactory locFac, Locale loc) {

		Template t = this;
		if (locFac != null && loc != null && !Locale.ROOT.equals(loc)) {
			t = locFac.createLocalisedView(Template.class, t, loc);
		}

		return String.format("'%s' (%s)", t.getName(), t.getID());
	}

	@Override
	public boolean subEquals(Object obj) {
		boolean ret = super.subEquals(obj);
		if (!ret) {
			return ret;
		}
		Template other = (Template) obj;
		ret &= Objects.equals(getID(), other.getID());
		return ret;
	}

	@Override
	public int subHashCode() {
		HashCalc hash = new HashCalc(getClass());
		hash.feed(super.subHashCode());
		hash.feed(getID());
		return hash.hashCode();
	}

	/**
	 * Java serialization calls this hook; default field restoration builds fresh String instances,
	 * so the process type is passed through setProcessType again.
	 */
	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		in.defaultReadObject();

		// ensure that constant strings are not duplicated
		setProcessType(getProcessType());
	}
}
