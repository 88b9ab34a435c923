package de.bellero.adept2.model.processmodel.tools;

import de.bellero.adept2.model.common.ActivityConfiguration;
import de.bellero.adept2.model.common.ChangeableActivityConfiguration;
import de.bellero.adept2.model.common.Parameter;
import de.bellero.adept2.model.common.PluginData;
import de.bellero.adept2.model.common.PluginDataContainer;
import de.bellero.adept2.model.globals.ActivityConstants;
import de.bellero.adept2.model.globals.ActivityConstants.AccessType;
import de.bellero.adept2.model.globals.EBPType;
import de.bellero.adept2.model.globals.ProcessConstants;
import de.bellero.adept2.model.globals.ProcessConstants.EdgeType;
import de.bellero.adept2.model.globals.ProcessConstants.NodeType;
import de.bellero.adept2.model.globals.ProcessConstants.TemplateBuildtimeState;
import de.bellero.adept2.model.processmodel.DataElement;
import de.bellero.adept2.model.processmodel.EmbeddedProcess;
import de.bellero.adept2.model.processmodel.ExecutableBusinessProcess;
import de.bellero.adept2.model.processmodel.Instance;
import de.bellero.adept2.model.processmodel.InstanceStatus;
import de.bellero.adept2.model.processmodel.Node;
import de.bellero.adept2.model.processmodel.ProcessModelFactory;
import de.bellero.adept2.model.processmodel.ProcessModelParameter;
import de.bellero.adept2.model.processmodel.ReferencedProcess;
import de.bellero.adept2.model.processmodel.StructuredEdge;
import de.bellero.adept2.model.processmodel.Template;
import de.bellero.adept2.model.processmodel.TemplateStatus;
import de.bellero.adept2.model.processmodel.VariableParallelismEBP;
import de.bellero.adept2.model.processmodel.xml.ProcessModelXMLExport;
import de.bellero.adept2.model.processmodel.xml.ProcessModelXMLImport;
import de.bellero.adept2.util.types.Pair;
import de.bellero.adept2.util.xml.XMLFormatException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.w3c.dom.Document;

/**
 * This class supplies some tools that are needed when working with ProcessModels. Its methods have int arrays instead of
 * {@link Set}s of Integers or {@link List}s of Integers as parameters/return values when reasonable.
 * 
 */
public class ProcessModelTools {

	/**
	 * This method determines all nodes within a given topological area of a template that are source or destination of
	 * <tt>synchronisation edges</tt>.
	 * 
	 * @param template
	 *            the template on which to do the computation
	 * @param firstID
	 *            the ID of the first node in the area under consideration
	 * @param lastID
	 *            the ID of the last node in the area under consideration
	 * @param includingInnerSyncEdges
	 *            states if the method should recognize inner sync edges (ie, between nodes in the same area as the source node)
	 * @return an array of all nodeIDs within the given area which are source or destination of the relevant sync edges
	 */
	public static int[] nodesWithSyncEdgesInArea(Template template, int firstID, int lastID, boolean includingInnerSyncEdges) {
		Set<StructuredEdge> syncEdges = template.getEdgeStructure(EdgeType.ET_SYNC);
		Set<Node> resultSet = new HashSet<Node>();
		// get the topological node order:
		int firstTopID = template.getNodeTopologicalID(firstID);
		int lastTopID = template.getNodeTopologicalID(lastID);
		for (StructuredEdge syncEdge : syncEdges) {
			// get the topological sort orders
			int srcTopID = template.getNodeTopologicalID(syncEdge.getSourceNodeID());
			int destTopID = template.getNodeTopologicalID(syncEdge.getDestinationNodeID());

			// A sync edge counts once, by the first end found inside the area: the source is
			// tested before the destination. Example with the area spanning topological IDs 5 to
			// 9: edge 6→12 adds node 6, edge 3→7 adds node 7, and edge 6→8 adds node 6 only when
			// inner edges are requested. The destination of an inner edge is never added through
			// that edge.
			if ((srcTopID >= firstTopID) && (srcTopID <= lastTopID)) {
				// An edge is inner when both ends fall within the topological range of first and
				// last. Such edges are skipped unless includingInnerSyncEdges is set.
				if (includingInnerSyncEdges || (!((destTopID >= firstTopID) && (destTopID <= lastTopID)))) {
					// source is within bounds!
					resultSet.add(template.getNode(syncEdge.getSourceNodeID()));
				}
			} else if ((destTopID >= firstTopID) && (destTopID <= lastTopID)) {
				// destination is within bounds!
				resultSet.add(template.getNode(syncEdge.getDestinationNodeID()));
			}
		}
		return intArrayNode(resultSet);
	}

	/** Returns an int array of IDs representing the nodes in a Set. */
	public static int[] intArrayNode(Set<Node> set) {
		int[] array = new int[set.size()];
		int index = 0;
		// The array order follows the set's iteration order, so it is unspecified for a HashSet.
		for (Node node : set) {
			array[index++] = node.getID();
		}
		return array;
	}

	/**
	 * Determines all split nodes of a node.
	 * 
	 * @param template
	 *            the template on which to do the computation
	 * @param nodeID
	 *            the ID of the node
	 * @return <code>List</code> of node IDs (Integer objects)
	 */
	public static List<Integer> getSplitNodes(Template template, int nodeID) {
		LinkedList<Integer> splitNodeIDs = new LinkedList<Integer>();
		int currentID = nodeID;
		// The list starts with nodeID itself and then follows the enclosing split nodes outward
		// until getNodeSplitNodeID yields Integer.MIN_VALUE. Example: node 7 in a branch of split
		// 4, which sits in a branch of split 2, gives [7, 4, 2].
		do {
			splitNodeIDs.add(Integer.valueOf(currentID));
			currentID = template.getNodeSplitNodeID(currentID);
		} while (currentID != Integer.MIN_VALUE);
		return splitNodeIDs;
	}

	/**
	 * Finds a common split node of two nodes.
	 * 
	 * @param template
	 * @param node1ID
	 * @param node2ID
	 * @return the common split node ID or <code>Integer.MIN_VALUE</code> if there is no common split node; STARTFLOW and ENDFLOW
	 *         nodes are rejected with an {@link IllegalArgumentException}
	 */
	public static int getCommonSplitNode(Template template, int node1ID, int node2ID) {
		NodeType type1 = template.getNodeType(node1ID);
		NodeType type2 = template.getNodeType(node2ID);
		if ((type1 == NodeType.NT_STARTFLOW || type1 == NodeType.NT_ENDFLOW) || (type2 == NodeType.NT_STARTFLOW || type2 == NodeType.NT_ENDFLOW)) {
			throw new IllegalArgumentException("Error: START/ENDFLOW nodes used to find common split node");
		} else {
			List<Integer> splitNodes1 = getSplitNodes(template, node1ID);
			int splitNodeID = node2ID;
			// This walks node2's split chain outward and returns the first entry that is also on
			// node1's chain, which is the innermost shared one. Both chains include the start
			// nodes themselves, so a node that encloses the other is its own answer.
			do {
				if (splitNodes1.contains(splitNodeID)) {
					return splitNodeID;
				}
				splitNodeID = template.getNodeSplitNodeID(splitNodeID);
			} while (splitNodeID != Integer.MIN_VALUE);
			// With assertions enabled, a missing common split node fails here. Otherwise
			// Integer.MIN_VALUE is returned.
			assert false : "getCommonSplitNodes called on nodes without a common split node";
		}
		return Integer.MIN_VALUE;
	}

	/**
	 * Finds the last node on the branch with the given branch ID that leads to the join node corresponding to the given split node.
	 * 
	 * @param template
	 * @param splitNodeID
	 *            the split node
	 * @param branchID
	 *            the ID of the relevant branch
	 * @return node ID; an {@link IllegalArgumentException} is thrown if there is no branch with the given ID
	 */
	public static int getBranchEndNode(Template template, int splitNodeID, int branchID) {
		// The branch end is searched among the control predecessors of the join node that closes
		// the split. The predecessor whose branch ID matches is returned.
		int joinNodeID = template.getNodeCorrespondingBlockNodeID(splitNodeID);
		int[] preds = template.getPredByEdgeType(joinNodeID, EdgeType.ET_CONTROL);
		for (int pred : preds) {
			if (template.getNodeBranchID(pred) == branchID) {
				return pred;
			}
		}
		throw new IllegalArgumentException("branchID is not one of the branches leaving splitNode");
	}

	/**
	 * Finds all node IDs in between the nodeIDs first and last.
	 * 
	 * @param t
	 *            the template
	 * @param first
	 *            the first node for the calculation (exclusive!)
	 * @param last
	 *            the last node (exclusive!)
	 * @param includeBlocks
	 *            states whether to include nodes in blocks in the resulting ID array
	 * @param inTransaction
	 *            indicates if the template in the calling transaction has been changed since creation
	 * @return <code>int[]</code> containing all nodes
	 */
	public static int[] getNodesInArea(int first, int last, boolean includeBlocks, Template t, boolean inTransaction) {
		if ((t.getNodeBranchID(first) != t.getNodeBranchID(last)) && (!t.getStartNode().equals(t.getNode(first)))
				&& (!t.getEndNode().equals(t.getNode(last)))) {
			throw new IllegalArgumentException("Programming error (first and last are not on the same block-level)");
		}
		Set<Integer> result;
		// Topological IDs are only read by findNodes. In a transaction the graph walk is used
		// instead, because it only follows control edges and block links.
		if (inTransaction) {
			result = findNodesSlow(first, last, includeBlocks, t);
		} else {
			result = findNodes(first, last, includeBlocks, t);
		}
		// Both finders include first in their result, and findNodesRecursive also pulls in nested
		// join nodes. Removing first and last here is what makes both bounds exclusive, as the
		// contract states.
		result.remove(Integer.valueOf(first));
		result.remove(Integer.valueOf(last));
		return integerToIntArray(result);
	}

	/**
	 * Fast implementation for finding nodes in a certain non empty part of the process. Does not work in transaction, so use something
	 * else then!
	 */
	protected static Set<Integer> findNodes(int first, int last, boolean includeBlocks, Template template) {
		Set<Integer> resultSet;
		int i;
		resultSet = new HashSet<Integer>();
		// Every node whose topological ID lies strictly between those of first and last is taken,
		// including nodes inside nested blocks. The range is empty when last directly follows
		// first.
		i = template.getNodeTopologicalID(first) + 1;
		while (i < template.getNodeTopologicalID(last)) {
			int nodeID = template.getNodeIDForTopologicalID(i);
			resultSet.add(Integer.valueOf(nodeID));
			i++;
		}
		// Nodes nested in blocks are dropped by comparing their branch ID with that of first, not
		// by walking the graph.
		if (!includeBlocks) {
			// keep only the nodes on the branch of the first node
			int branchID = template.getNodeBranchID(first);
			for (Iterator<Integer> it = resultSet.iterator(); it.hasNext();) {
				if (template.getNodeBranchID(it.next().intValue()) != branchID) {
					it.remove();
				}
			}
		}
		return resultSet;
	}

	/**
	 * Slower version of findNodes, needed in transactions.
	 */
	protected static Set<Integer> findNodesSlow(int first, int last, boolean includeBlocks, Template template) {
		// easy case - use a recursive approach to include all blocks
		Set<Integer> resultSet;
		if (includeBlocks) {
			resultSet = findNodesRecursive(first, last, template);
		} else {
			resultSet = new HashSet<Integer>();
			int currentNodeID = first;
			do {
				resultSet.add(Integer.valueOf(currentNodeID));
				// Block-opening nodes jump straight to their corresponding block node, so block
				// contents are skipped while that node is still collected on the next pass. All
				// other nodes advance along their first control successor, and the loop ends only
				// when last is reached. first itself is collected on the first pass.
				switch (template.getNodeType(currentNodeID)) {
					case NT_AND_SPLIT:
					case NT_XOR_SPLIT:
					case NT_STARTLOOP:
					case NT_DFRD_XOR_SPLIT:// do "n := blockend(n)" - we don't want
											// the block contents!
						currentNodeID = template.getNodeCorrespondingBlockNodeID(currentNodeID);
						break;
					default:// do "n++"
						currentNodeID = template.getSuccByEdgeType(currentNodeID, EdgeType.ET_CONTROL)[0];
						break;
				}
			} while (currentNodeID != last);
		}
		return resultSet;
	}

	protected static Set<Integer> findNodesRecursive(int startID, int endID, Template template) {
		Set<Integer> resultSet = new HashSet<Integer>();
		int currentNode = startID;
		while (true) {
			if (currentNode == endID) {
				break;
			}
			resultSet.add(Integer.valueOf(currentNode));
			// Only splits open a recursion here. A loop start follows its first control successor
			// like an ordinary node, so loop bodies are gathered in sequence.
			switch (template.getNodeType(currentNode)) {
				case NT_AND_SPLIT:
				case NT_XOR_SPLIT:
				case NT_DFRD_XOR_SPLIT:
					int correspondingBlockNodeID = template.getNodeCorrespondingBlockNodeID(currentNode);
					int[] successors = template.getSuccByEdgeType(currentNode, ProcessConstants.EdgeType.ET_CONTROL);
					for (int successor : successors) {
						// Each branch is collected from its first node up to the join, excluding
						// the join. The join itself is added by the next iteration after the jump
						// below.
						resultSet.addAll(findNodesRecursive(successor, correspondingBlockNodeID, template));
					}
					currentNode = correspondingBlockNodeID;
					break;
				default:
					currentNode = template.getSuccByEdgeType(currentNode, ProcessConstants.EdgeType.ET_CONTROL)[0];
					break;
			}
		}
		return resultSet;
	}

	/**
	 * Determines if nodeID lies in a parallel branch (between a parallel split and join) withing the given template
	 */
	public static boolean isInParallelBranch(Template template, int nodeID) {
		boolean ret = false;
		Node current = template.getNode(nodeID);
		// iterate upwards through the nodes of the template to find a parallel branch node
		while ((current != null) && (template.getNodeType(current.getID()) != NodeType.NT_STARTFLOW)) {
			if (template.getNodeType(current.getID()) == NodeType.NT_AND_SPLIT) {
				ret = true;
				break;
			}
			current = template.getNode(template.getNodeSplitNodeID(current.getID()));
		}
		return ret;
	}

	/**
	 * Determines the data elements written (normally or by the system) by a nodeID and returns them in a Map of data element IDs to
	 * data element names.
	 * 
	 * @param template
	 *            the Template on to do the computation with
	 * @param nodeID
	 * @return a Map of data element IDs to the corresponding data element names or an empty Map if no DataElements are written
	 */
	public static Map<Integer, String> getWrittenDataElements(Template template, int nodeID) {
		Map<Integer, String> ret = new HashMap<Integer, String>();
		int[] deIDs = template.getDataElementsForNode(nodeID, AccessType.WRITE);
		for (int i = 0; i < deIDs.length; i++) {
			int id = deIDs[i];
			ret.put(id, template.getDataElement(id).getName());
		}
		// System writes are merged into the same map. An element reached by both access types
		// appears once, with the same name.
		deIDs = template.getDataElementsForNode(nodeID, AccessType.SYSTEM_WRITE);
		for (int i = 0; i < deIDs.length; i++) {
			int id = deIDs[i];
			ret.put(id, template.getDataElement(id).getName());
		}
		return ret;
	}

	/**
	 * Helper method to get a set of the IDs of data elements for the specified names within a template. An {@link IllegalArgumentException}
	 * is thrown if any data element does not exist in the template.
	 */
	public static Set<Integer> getDataElementIDsByName(Template template, Set<String> names) {
		Set<Integer> res = new HashSet<Integer>(names.size());
		for (String name : names) {
			boolean found = false;
			for (DataElement dataElement : template.getDataElements()) {
				// The first data element with a matching name wins. Duplicate names in the input
				// collapse into one ID. The exception aborts the whole lookup, so no partial set
				// is returned.
				if (dataElement.getName().equals(name)) {
					res.add(dataElement.getID());
					found = true;
					break;
				}
			}
			if (!found) {
				throw new IllegalArgumentException(String.format("The data element with the name '%s' does not exist in the given template!",
						name));
			}
		}
		return res;
	}

	/**
	 * Get the {@link Parameter} and the name of one connector as a {@link Pair}. Try to get the {@link Parameter} from the
	 * {@link Parameter} that should be mapped to a {@link Parameter} ({@link ExecutableBusinessProcess}) or to one {@link Parameter}
	 * ({@link Node}).
	 * 
	 * @param connectorId
	 *            The connector
	 * @param node
	 *            The node.
	 * @return The parameter name and its {@link Parameter}.
	 */
	public static Pair<String, ProcessModelParameter> getConnNameParameter(int connectorId, Node node, AccessType accessType) {
		String connName = node.getParameterName(connectorId);
		ProcessModelParameter param = getProcessModelParameter(connName, node, accessType);
		return new Pair<String, ProcessModelParameter>(connName, param);
	}

	/**
	 * Get the {@link Parameter} of one connector. Try to get the {@link Parameter} from the {@link ExecutableBusinessProcess} that should
	 * be mapped to a {@link Parameter} ({@link ExecutableBusinessProcess}) or to one {@link Parameter} ({@link Node}).
	 * 
	 * @param connectorId
	 *            The connector
	 * @param node
	 *            The node.
	 * @return The parameter.
	 */
	public static ProcessModelParameter getProcessModelParameter(int connectorId, Node node, AccessType accessType) {
		return getProcessModelParameter(node.getParameterName(connectorId), node, accessType);
	}

	/**
	 * Get the {@link Parameter} of one connector. Try to get the {@link Parameter} from the {@link ExecutableBusinessProcess} that should
	 * be mapped to a {@link Parameter} ({@link ExecutableBusinessProcess}) or to one {@link Parameter} ({@link Node}).
	 * 
	 * @param name
	 *            The name of the {@link Parameter} (connector).
	 * @param node
	 *            The node.
	 * @return The parameter.
	 */
	public static ProcessModelParameter getProcessModelParameter(String name, Node node, AccessType accessType) {
		ProcessModelParameter ret;
		// Activity-related access types are resolved on the node's executable business process and
		// yield null when the node has none. All other access types use the node's own system
		// parameters.
		if (AccessType.isActivityRelatedValue(accessType)) {
			ExecutableBusinessProcess ebp = node.getExecutableBusinessProcess();
			if (ebp != null) {
				ret = ebp.getParameter(name, accessType);
			} else {
				ret = null;
			}
		} else {
			ret = node.getSystemParameter(name, accessType);
		}
		return ret;
	}

	/**
	 * This method gets the resulting Parameter-name for a possible connector for SysRead-dataEdges corresponding to the given
	 * DataElement.
	 */
	public static String getSysReadParamNameFor(Node node, DataElement de1, Template templ) {
		int conn = templ.getConnector(node.getID(), de1.getID(), AccessType.SYSTEM_READ);
		String ret;
		// Integer.MIN_VALUE means no SYSTEM_READ connector exists, in which case the data
		// element's name serves as the parameter name.
		if (Integer.MIN_VALUE == conn) {
			ret = de1.getName();
		} else {
			ret = node.getParameterName(conn);
		}
		return ret;
	}

	/**
	 * Returns the {@link DataElement} with which the given {@link Parameter} is connected or null, if no {@link DataElement} is
	 * connected.
	 */
	public static DataElement hasDataEdge(Template templ, Node node, Parameter param, AccessType at) {
		DataElement ret = null;
		int connId = node.getConnector(param.getName(), at);
		// does a connector for this parameter exist?
		if (Integer.MIN_VALUE != connId) {
			ret = templ.getDataElement(node.getID(), connId);
			// is as dataEdge present for this connector?
			if (ret != null && templ.getDataEdge(node.getID(), ret.getID(), at) == null) {
				ret = null;
			}
		}
		return ret;
	}

	/**
	 * Returns an int array out of a Collection of <code>Integer</code>s.
	 * 
	 * @param integerArray
	 *            the Collection containing the IDs
	 * @return an int[] containing IDs
	 */
	public static int[] integerToIntArray(Collection<Integer> integerArray) {
		int[] intArray = new int[integerArray.size()];
		int counter = 0;
		for (Integer i : integerArray) {
			intArray[counter] = i.intValue();
			counter++;
		}
		return intArray;
	}

	/**
	 * Returns a List of Integers out of an int array
	 * 
	 * @param intArray
	 * @return the List containing IDs as Integers
	 */
	public static List<Integer> intArrayToInteger(int[] intArray) {
		List<Integer> integer = new LinkedList<Integer>();
		for (int i = 0; i < intArray.length; i++) {
			integer.add(Integer.valueOf(intArray[i]));
		}
		return integer;
	}

	/** Returns an int array of IDs representing the DataElements in a Set. */
	public static int[] intArrayDataElement(Set<DataElement> set) {
		int[] array = new int[set.size()];
		int index = 0;
		for (DataElement de1 : set) {
			array[index++] = de1.getID();
		}
		return array;
	}

	/**
	 * Create a deep copy of a template, by storing it in an XML Dom document first, then reading it back in.
	 * 
	 * @param template
	 *            the template to be cloned
	 * @param factory
	 *            for creating all kinds of objects
	 * @return the cloned template
	 */
	public static Template cloneTemplate(Template template, ProcessModelFactory factory) {
		// use the XML layer for this operation
		ProcessModelXMLExport xmlExport = new ProcessModelXMLExport();
		ProcessModelXMLImport xmlImport = new ProcessModelXMLImport(factory);
		Document document;
		// create clone by converting the template to an XML "document" and then
		// feeding it into the XMLImporter
		try {
			// Export and import are kept in separate try blocks so the wrapped message tells which
			// half of the round trip failed. Both failures surface as unchecked RuntimeException.
			document = xmlExport.getDocumentForTemplate(template);
		} catch (XMLFormatException e) {
			e.printStackTrace();
			String msg = "Cloning the template failed due to a failed validation of an XML document!";
			throw new RuntimeException(msg, e);
		}
		try {
			Template clonedTemplate = xmlImport.getTemplateFromDocument(document);
			return clonedTemplate;
		} catch (IOException ioe) {
			String msg = "Cloning the template failed due to re-reading the XML document failed!";
			throw new RuntimeException(msg, ioe);
		}
	}

	/**
	 * Create a deep copy of an instance, by storing it in an XML Dom document first, then reading it back in.
	 * 
	 * @param instance
	 *            the instance to be cloned
	 * @param factory
	 *            for creating all kinds of objects
	 * @return the cloned instance
	 */
	public static Instance cloneInstance(Instance instance, ProcessModelFactory factory) {
		// use the XML layer for this operation
		ProcessModelXMLExport xmlExport = new ProcessModelXMLExport();
		ProcessModelXMLImport xmlImport = new ProcessModelXMLImport(factory);
		// create clone by converting the instance to an XML "document" and then
		// feeding it into the XMLImporter
		Document document;
		try {
			document = xmlExport.getDocumentForInstance(instance);
		} catch (XMLFormatException e) {
			e.printStackTrace();
			String msg = "Cloning the instance failed due to a failed validation of an XML document!";
			throw new RuntimeException(msg, e);
		}
		try {
			Instance clonedInstance = xmlImport.getInstanceFromDocument(document, null);
			return clonedInstance;
		} catch (IOException ioe) {
			String msg = "Cloning the instance failed due to re-reading the XML document failed!";
			throw new RuntimeException(msg, ioe);
		}
	}

	/**
	 * Create a clone of the given TemplateStatus instance.
	 * 
	 * @param status
	 *            the template status to be cloned
	 * @param factory
	 *            to use for cloning
	 * @return the cloned template status instance
	 */
	public static TemplateStatus cloneTemplateStatus(TemplateStatus status, ProcessModelFactory factory) {
		// The arguments must stay in the factory's parameter order. Each boolean-parameterised
		// getter is read for both false and true so that both variants are carried over.
		// updateTemplateStatus repeats this list and must be kept in step.
		return factory.createTemplateStatus(status.getTemplateID(), status.getBuildtimeState(), status.getUsageAsSubprocess(), status.isTopLevelUsable(),
				status.isDerivable(), status.getDerivableComment(), status.isOutdated(false), status.getOutdatedComment(false),
				status.isOutdated(true), status.getOutdatedComment(true), status.isInstantiable(false), status.getInstantiableComment(false),
				status.isInstantiable(true), status.getInstantiableComment(true), status.areInstancesMigratableTo(false),
				status.getInstancesMigratableToComment(false), status.areInstancesMigratableTo(true),
				status.getInstancesMigratableToComment(true), status.areInstancesChangeable(false), status.getInstancesChangeableComment(false),
				status.areInstancesChangeable(true), status.getInstancesChangeableComment(true), status.getStarterRule());
	}

	/**
	 * Creates a copy of a ProcessModel Node using the factory, with copied connector mappings.
	 * 
	 * @param node
	 *            the ProcessModel Node to be cloned
	 * @param pmf
	 *            for creating all kinds of objects
	 * @return the cloned ProcessModel Node
	 */
	public static Node cloneNode(Node node, ProcessModelFactory pmf) {
		// clone connector mapping
		Map<AccessType, Map<String, Integer>> parameterConnectorMapping = new HashMap<AccessType, Map<String, Integer>>();
		// Connector mappings are copied into fresh HashMaps, one for every AccessType value, so
		// the maps built here are not the node's own.
		for (AccessType accessType : AccessType.values()) {
			parameterConnectorMapping.put(accessType, new HashMap<String, Integer>(node.getConnectorMapping(accessType)));
		}

		// clone the System parameters
		Map<AccessType, Set<ProcessModelParameter>> nodeParameters = new HashMap<AccessType, Set<ProcessModelParameter>>();
		// System parameters are collected only for system-related access types. Activity-related
		// parameters live on the executable business process, which is handed over below as
		// returned by the node.
		for (AccessType accessType : AccessType.systemRelatedValues()) {
			nodeParameters.put(accessType, node.getSystemParameters(accessType));
		}

		return pmf.createNode(node.getID(), node.getName(), node.getDescription(), node.getStaffAssignmentRule(),
				node.getExecutableBusinessProcess(), node.isAutoStartEnabled(), node.getIconID(), node.getGroupName(),
				node.getGroupExecutionContext(), parameterConnectorMapping, nodeParameters, node.getSupportedPlugins(), node.getPluginDatas(),
				node.getUserAttributes());
	}

	/**
	 * Creates a clone of a ProcessModel Paramater, using the Factory to create the actual object.
	 * 
	 * @param param
	 *            the ProcessModel Parameter to be cloned
	 * @param pmf
	 *            for creating all kinds of objects
	 * @return the cloned ProcessModel Parameter
	 */
	public static ProcessModelParameter cloneProcessModelParameter(ProcessModelParameter param, ProcessModelFactory pmf) {
		// clone configuration
		Map<String, String> values = new HashMap<String, String>();
		Map<String, String> fromParameters = new HashMap<String, String>();
		Map<String, String> fromConfigurations = new HashMap<String, String>();
		Set<String> fixed = new HashSet<String>();
		ActivityConfiguration conf = param.getConfiguration();
		for (String entry : conf.getAllEntries()) {
			if (conf.isFixed(entry)) {
				fixed.add(entry);
			}
			// Each configuration entry is classified in a fixed order: input parameter, then
			// process configuration, then literal string. An entry with none of these is dropped,
			// although its fixed flag is still recorded.
			if (conf.fromInputParameter(entry) != null) {
				fromParameters.put(entry, conf.fromInputParameter(entry));
			} else if (conf.fromProcessConfiguration(entry) != null) {
				fromConfigurations.put(entry, conf.fromProcessConfiguration(entry));
			} else if (conf.getString(entry) != null) {
				values.put(entry, conf.getString(entry));
			}
		}

		ChangeableActivityConfiguration configuration = pmf.createChangeableActivityConfiguration(values, fromParameters, fromConfigurations,
				fixed);

		// clone the plugin data
		Map<String, Set<String>> supportedPlugins = new HashMap<String, Set<String>>();
		for (Map.Entry<String, Set<String>> pdc : param.getSupportedPlugins().entrySet()) {
			supportedPlugins.put(pdc.getKey(), new HashSet<String>(pdc.getValue()));
		}
		Map<String, PluginData> pluginData = new HashMap<String, PluginData>();
		// The map is new, but the PluginData values are the same objects the parameter returns.
		// The supported-plugin sets above, by contrast, are copied.
		for (Map.Entry<String, PluginData> pd : param.getPluginDatas().entrySet()) {
			pluginData.put(pd.getKey(), pd.getValue());
		}
		PluginDataContainer pdc = pmf.createPluginDataContainer(supportedPlugins, pluginData);
		Map<String, String> userAttributes = new HashMap<String, String>(param.getUserAttributes());

		return pmf.createProcessModelParameter(param.getName(), param.getDescription(), param.getDataType(), param.getUDTName(),
				param.getIdentifierID(), param.isOptional(), param.isVirtual(), param.isFailure(), param.getDefaultValue(), configuration,
				pdc, userAttributes);
	}

	/**
	 * Checks whether the specified node type denotes a null node, i.e. a node not executing an activity. XOR splits and loop ends are
	 * not considered null nodes.
	 */
	public static boolean isNullNode(NodeType type) {
		switch (type) {
			case NT_STARTFLOW:
			case NT_ENDFLOW:
			case NT_AND_SPLIT:
			case NT_AND_JOIN:
			case NT_XOR_JOIN:
			case NT_STARTLOOP:
			case NT_DFRD_XOR_SPLIT:
				return true;
			default:
				return false;
		}
	}

	/**
	 * Updates the buildtime state within a given TemplateStatus
	 * 
	 * @param status
	 *            the given Status
	 * @param buildtimeState
	 *            the new buildtime state to be set
	 * @param pmf
	 *            factory for the construction
	 * @return the new template status with all attributes unchanged except for the buildtime state
	 */
	public static TemplateStatus updateTemplateStatus(TemplateStatus status, TemplateBuildtimeState buildtimeState, ProcessModelFactory pmf) {
		// This is identical to cloneTemplateStatus except that the buildtime state is replaced by
		// the given one.
		return pmf.createTemplateStatus(status.getTemplateID(), buildtimeState, status.getUsageAsSubprocess(), status.isTopLevelUsable(),
				status.isDerivable(), status.getDerivableComment(), status.isOutdated(false), status.getOutdatedComment(false),
				status.isOutdated(true), status.getOutdatedComment(true), status.isInstantiable(false), status.getInstantiableComment(false),
				status.isInstantiable(true), status.getInstantiableComment(true), status.areInstancesMigratableTo(false),
				status.getInstancesMigratableToComment(false), status.areInstancesMigratableTo(true),
				status.getInstancesMigratableToComment(true), status.areInstancesChangeable(false), status.getInstancesChangeableComment(false),
				status.areInstancesChangeable(true), status.getInstancesChangeableComment(true), status.getStarterRule());
	}

	/**
	 * Determines if a given {@link DataElement} is a system data element depending whether it is only system related.
	 * 
	 * @param template
	 *            Template where the {@link DataElement} with the given id is contained
	 * @param dataElementID
	 *            named id of the data element
	 * @return true if the given {@link DataElement} is a system {@link DataElement}
	 */
	public static boolean isSystemDataElement(Template template, int dataElementID) {
		// An element is a system data element only if at least one node reads or writes it through
		// system access and no node reads or writes it normally.
		if (((template.getNodesForDataElement(dataElementID, ActivityConstants.AccessType.SYSTEM_READ).length != 0) || (template
				.getNodesForDataElement(dataElementID, ActivityConstants.AccessType.SYSTEM_WRITE).length != 0))
				&& ((template.getNodesForDataElement(dataElementID, ActivityConstants.AccessType.READ).length == 0) && (template
						.getNodesForDataElement(dataElementID, ActivityConstants.AccessType.WRITE).length == 0))) {
			return true;
		}
		return false;
	}

	/**
	 * Determines if a given {@link DataElement} is a decision data element, i.e. it is written only by XOR splits or loop ends and not
	 * read by any node.
	 * 
	 * @param template
	 *            Template where the {@link DataElement} with the given id is contained
	 * @param dataElementID
	 *            named id of the data element
	 * @return true if the given {@link DataElement} is a decision {@link DataElement}
	 */
	public static boolean isDecisionDataElement(Template template, int dataElementID) {
		int[] writeNodeIDs = template.getNodesForDataElement(dataElementID, ActivityConstants.AccessType.WRITE);
		// Only normal WRITE and READ accesses are considered. Every writer must be an XOR split or
		// a loop end, and an element with no writer is never a decision element.
		if ((writeNodeIDs.length != 0) && (template.getNodesForDataElement(dataElementID, ActivityConstants.AccessType.READ).length == 0)) {
			for (int writeNodeID : writeNodeIDs) {
				if (!((template.getNodeType(writeNodeID) == NodeType.NT_XOR_SPLIT) || (template.getNodeType(writeNodeID) == NodeType.NT_ENDLOOP))) {
					return false;
				}
			}
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Compute all direct child templates of a parent.
	 * 
	 * @param parent
	 *            the direct parent template
	 * @param embeddedOnly
	 *            if set, only embedded child templates will be recognized and non embedded processes will be ignored
	 * @return the IDs of the direct child templates
	 */
	@Deprecated
	public static Set<UUID> getDirectChildTemplates(Template parent, boolean embeddedOnly) {
		Set<UUID> ret = new HashSet<UUID>();
		for (Node node : parent.getNodes()) {
			ExecutableBusinessProcess ebp = node.getExecutableBusinessProcess();
			// Only lightweight process EBPs can point to child templates. A variable parallelism
			// EBP is first unwrapped to the lightweight process it runs.
			if (ebp != null && (ebp.getType() == EBPType.LWP)) {
				if (ebp instanceof VariableParallelismEBP) {
					ebp = ((VariableParallelismEBP) ebp).getLightWeightProcess();
				}
				if (ebp instanceof EmbeddedProcess) {
					ret.add(((EmbeddedProcess) ebp).getTemplateID());
				} else if (!embeddedOnly && ebp instanceof ReferencedProcess) {
					ret.add(((ReferencedProcess) ebp).getTemplateID());
				}

			}
		}

		return ret;

	}

	/**
	 * Compute all direct child templates of a parent and at the same time all corresponding nodes.
	 * 
	 * @param parent
	 *            the direct parent template
	 * @param embeddedOnly
	 *            if set, only embedded child templates will be recognized and non embedded processes will be ignored
	 */
	public static Map<UUID, Collection<Integer>> getDirectChildTemplateNodes(Template parent, boolean embeddedOnly) {
		Map<UUID, Collection<Integer>> ret = new HashMap<UUID, Collection<Integer>>();

		for (Node node : parent.getNodes()) {
			ExecutableBusinessProcess ebp = node.getExecutableBusinessProcess();
			UUID templId = null;
			if (ebp != null && (EBPType.LWP == ebp.getType())) {
				if (ebp instanceof VariableParallelismEBP) {
					ebp = ((VariableParallelismEBP) ebp).getLightWeightProcess();
				}

				if (ebp instanceof EmbeddedProcess) {
					templId = ((EmbeddedProcess) ebp).getTemplateID();
				} else if (!embeddedOnly && ebp instanceof ReferencedProcess) {
					templId = ((ReferencedProcess) ebp).getTemplateID();
				}

				// Nodes without a qualifying child template are skipped. Several nodes that share
				// one child template are grouped under the same ID.
				if (templId != null) {
					Collection<Integer> nodes;
					if (ret.containsKey(templId)) {
						nodes = ret.get(templId);
					} else {
						nodes = new HashSet<Integer>();
						ret.put(templId, nodes);
					}
					nodes.add(node.getID());
				}
			}
		}

		return ret;
	}

	/**
	 * Retrieve a list of nodes with embedded sub processes that are not embedded in the original template.
	 * 
	 * @param current
	 * @param originalTemplate
	 * @return the nodes with new embedded sub processes
	 */
	public static List<Node> getEmbdTmplNodesFromDeltaLayer(Template current, Template originalTemplate) {
		List<Node> ret = new ArrayList<Node>();
		// baseChildren: all embedded ids
		Set<UUID> baseChildren = getDirectChildTemplates(originalTemplate, true);
		for (Node node : current.getNodes()) {
			ExecutableBusinessProcess ebp = node.getExecutableBusinessProcess();
			if (ebp != null && ebp.getType() == EBPType.LWP) {
				if (ebp instanceof VariableParallelismEBP) {
					ebp = ((VariableParallelismEBP) ebp).getLightWeightProcess();
				}
				if (ebp instanceof EmbeddedProcess) {
					UUID embdID = ((EmbeddedProcess) ebp).getTemplateID();
					// An embedded process without a template ID is also reported as new.
					if (embdID == null || !baseChildren.contains(embdID)) {
						// embdID is not part of the original template
						ret.add(node);
					}
				}

			}
		}
		return ret;
	}

	/**
	 * Compute all direct child templates of a delta.
	 * 
	 * @param current
	 *            the current delta template (or trunk)
	 * @param originalTemplate
	 *            the original template of a delta
	 * @return a pair of the direct child template IDs of the original template and the direct child template IDs of the current
	 *         template that are not children of the original template
	 */
	public static Pair<Set<UUID>, Set<UUID>> getDirectChildTemplateIDsFromDeltaLayer(Template current, Template originalTemplate,
			boolean embeddedOnly) {
		Set<UUID> deltaChildren = new HashSet<UUID>();
		Set<UUID> baseChildren = getDirectChildTemplates(originalTemplate, embeddedOnly);

		for (Node node : current.getNodes()) {
			ExecutableBusinessProcess ebp = node.getExecutableBusinessProcess();
			if (ebp != null) {
				if (ebp.getType() == EBPType.LWP) {
					if (ebp instanceof VariableParallelismEBP) {
						ebp = ((VariableParallelismEBP) ebp).getLightWeightProcess();
					}
					UUID templateID;

					if (ebp instanceof EmbeddedProcess) {
						templateID = ((EmbeddedProcess) ebp).getTemplateID();
					} else if (!embeddedOnly && ebp instanceof ReferencedProcess) {
						templateID = ((ReferencedProcess) ebp).getTemplateID();
					} else {
						templateID = null;
					}
					if (templateID != null) {
						if (!baseChildren.contains(templateID)) {
							deltaChildren.add(templateID);
							baseChildren.remove(templateID);
						}

					}
				}
			}

		}
		// The first set holds the original template's children, the second the children of current
		// that the original does not have.
		return new Pair<Set<UUID>, Set<UUID>>(baseChildren, deltaChildren);
	}

	public static EBPType getEBPType(ExecutableBusinessProcess ebp) {
		EBPType type;
		// A null EBP is mapped to EBPType.NULL, so callers get a type without a null check.
		if (ebp == null) {
			type = EBPType.NULL;
		} else {
			type = ebp.getType();
		}
		return type;
	}

	/**
	 * Create a deep copy of an instance status
	 * 
	 * @param status
	 *            the instance status to be cloned
	 * @param factory
	 *            to use for cloning
	 * @return the cloned instance status
	 */
	public static InstanceStatus cloneInstanceStatus(InstanceStatus status, ProcessModelFactory factory) {
		return factory.createInstanceStatus(status.getInstanceID(), status.getMigrationStatus(), status.getMigrationStatusDate(),
				status.getMigrationStatusComment(), status.getExecutionStatus(), status.getExecutionStatusDate(), status.getExecutionStatusComment());
	}

}
