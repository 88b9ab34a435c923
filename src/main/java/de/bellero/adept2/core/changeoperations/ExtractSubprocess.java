package de.bellero.adept2.core.changeoperations;

import de.bellero.adept2.base.service.RTServiceNotKnownException;
import de.bellero.adept2.base.service.ServiceNotKnownException;
import de.bellero.adept2.base.sessionmanagement.QualifiedAgent;
import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.core.updatemanager.UpdateManager;
import de.bellero.adept2.model.ModelFactoryRegistry;
import de.bellero.adept2.model.common.Configuration;
import de.bellero.adept2.model.common.ExecutionControlProperties;
import de.bellero.adept2.model.common.PluginData;
import de.bellero.adept2.model.common.PluginDataContainer;
import de.bellero.adept2.model.common.UserAttributeContainer;
import de.bellero.adept2.model.globals.ActivityConstants.AccessType;
import de.bellero.adept2.model.globals.ProcessConstants;
import de.bellero.adept2.model.globals.ProcessConstants.BlockType;
import de.bellero.adept2.model.globals.ProcessConstants.DataMappingType;
import de.bellero.adept2.model.globals.ProcessConstants.EdgeType;
import de.bellero.adept2.model.globals.ProcessConstants.NodeProperty;
import de.bellero.adept2.model.globals.ProcessConstants.NodeState;
import de.bellero.adept2.model.globals.ProcessConstants.NodeType;
import de.bellero.adept2.model.processmodel.Activity;
import de.bellero.adept2.model.processmodel.ChangePrimitives;
import de.bellero.adept2.model.processmodel.ChangeableInstance;
import de.bellero.adept2.model.processmodel.ChangeableTemplate;
import de.bellero.adept2.model.processmodel.ConstraintEdge;
import de.bellero.adept2.model.processmodel.DataEdge;
import de.bellero.adept2.model.processmodel.DataElement;
import de.bellero.adept2.model.processmodel.DecisionActivity;
import de.bellero.adept2.model.processmodel.DecisionStatement;
import de.bellero.adept2.model.processmodel.EmbeddedProcess;
import de.bellero.adept2.model.processmodel.ExecutableBusinessProcess;
import de.bellero.adept2.model.processmodel.Node;
import de.bellero.adept2.model.processmodel.ProcessModelFactory;
import de.bellero.adept2.model.processmodel.ProcessModelParameter;
import de.bellero.adept2.model.processmodel.ReferencedProcess;
import de.bellero.adept2.model.processmodel.StructuredConstraintEdge;
import de.bellero.adept2.model.processmodel.StructuredDataEdge;
import de.bellero.adept2.model.processmodel.StructuredEdge;
import de.bellero.adept2.model.processmodel.Template;
import de.bellero.adept2.model.processmodel.tools.ProcessElementIdentifierTools;
import de.bellero.adept2.model.processmodel.tools.ProcessModelTools;
import de.bellero.adept2.util.CheckReport;
import de.bellero.adept2.util.CheckReport.ResultType;
import de.bellero.adept2.util.LoggerTools;

import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Objects;
import java.util.Set;
import java.util.logging.Logger;

/**
 * Change operation to extract a subprocess from the original process.<br>
 * <br>
 * The extracted subprocess is inserted as LWP node in the parent Process.
 * Datamappings are set up accordingly.
 * 
 * 
 */
public class ExtractSubprocess {
	/**
	 * The internal name of this class.
	 */
	private static final String MY_INSTANCE_NAME = "ExtractSubprocess";

	/**
	 * The name of the check for the correct extract block branch
	 */
	private static final String CHECK_ID1 = "Extract Sub Process Branch";

	/**
	 * The name of the check for a valid extract block
	 */
	private static final String CHECK_ID2 = "Valid Extract Block";

	/**
	 * The logger
	 */
	protected static final Logger logger = LoggerTools
			.getLogger(ExtractSubprocess.class);

	/**
	 * Checks the preconditions for an extract block operation on a changeable
	 * template.<br>
	 * <br>
	 * The <tt>first</tt> and <tt>last</tt> nodes must not be of type
	 * {@link ProcessConstants.NodeType#NT_STARTFLOW} or
	 * {@link ProcessConstants.NodeType#NT_ENDFLOW} and <tt>first</tt> must not
	 * be of type {@link ProcessConstants.NodeType#NT_AND_JOIN},
	 * {@link ProcessConstants.NodeType#NT_XOR_JOIN} or
	 * {@link ProcessConstants.NodeType#NT_ENDLOOP} and <tt>last</tt> not of
	 * type {@link ProcessConstants.NodeType#NT_AND_SPLIT},
	 * {@link ProcessConstants.NodeType#NT_XOR_SPLIT} or
	 * {@link ProcessConstants.NodeType#NT_STARTLOOP}. Furthermore,
	 * <tt>last</tt> must fulfill the following requirements: Either it has the
	 * same node type as <tt>first</tt> or it is a transitive successor of
	 * <tt>first</tt>. <br>
	 * However, it is not only possible to extract one control edge branch with
	 * exactly one exit edge, but also every block below the correct branch must
	 * be completely part of the extract block. That means, e.g., every block
	 * starting with an AND split must also end with an AND join in the extract
	 * block.
	 * 
	 * @param changeableTemplate
	 *            The changeable template the operation's preconditions are
	 *            checked for
	 * @param first
	 *            The first node of the extract block branch
	 * @param last
	 *            The last node of the extract block branch
	 * @return A boolean indicating if the extract block operation can be
	 *         applied on the given changeable template with the given nodes
	 */
	public static boolean isPossible(ChangeableTemplate changeableTemplate,
			Node first, Node last) {
		return isPossible(changeableTemplate, first, last, null);
	}

	/**
	 * Checks the preconditions for an extract block operation on a template.<br>
	 * <br>
	 * The <tt>first</tt> and <tt>last</tt> nodes must not be of type
	 * {@link ProcessConstants.NodeType#NT_STARTFLOW} or
	 * {@link ProcessConstants.NodeType#NT_ENDFLOW} and <tt>first</tt> must not
	 * be of type {@link ProcessConstants.NodeType#NT_AND_JOIN},
	 * {@link ProcessConstants.NodeType#NT_XOR_JOIN} or
	 * {@link ProcessConstants.NodeType#NT_ENDLOOP} and <tt>last</tt> not of
	 * type {@link ProcessConstants.NodeType#NT_AND_SPLIT},
	 * {@link ProcessConstants.NodeType#NT_XOR_SPLIT} or
	 * {@link ProcessConstants.NodeType#NT_STARTLOOP}. Furthermore,
	 * <tt>last</tt> must fulfill the following requirements: Either it has the
	 * same node type as <tt>first</tt> or it is a transitive successor of
	 * <tt>first</tt>. <br>
	 * However, it is not only possible to extract one control edge branch with
	 * exactly one exit edge, but also every block below the correct branch must
	 * be completely part of the extract block. That means, e.g., every block
	 * starting with an AND split must also end with an AND join in the extract
	 * block.
	 * 
	 * @param changeableTemplate
	 *            The template the operation's preconditions are checked for
	 * @param first
	 *            The first node of the extract block branch
	 * @param last
	 *            The last node of the extract block branch
	 * @param checkReport
	 *            A provided report object to store information on the result of
	 *            the check
	 * @return A boolean indicating if the extract block operation can be
	 *         applied on the given template with the given nodes
	 */
	public static boolean isPossible(Template changeableTemplate,
			Node first, Node last, CheckReport checkReport) {
		// Null nodes or nodes absent from the template fail here before any ID is read.
		if (!enoughParameter(first, last, changeableTemplate,
				checkReport)) {
			return false;
		}

		// Test: The extract block must not contain the first or the last nodes
		// of the template
		if (first.getID() != changeableTemplate.getStartNode().getID()
				&& last.getID() != changeableTemplate.getEndNode().getID()) {

			// Test: Check the preconditions for first and last
			if (first.getID() != last.getID()) {
				// This fails unless first precedes last along control edges. When first and last
				// are the same node, this and the branch check are skipped.
				if (!changeableTemplate.isTransPredOf(last.getID(),
						first.getID(), ProcessConstants.EdgeType.ET_CONTROL)) {
					// last is not a transitive successor of first
					if (checkReport != null) {
						String message = String
								.format("The first node of the extract block '%s' must be a predecessor of the last node '%s' of the extract block, but this is not the case.",
										ChangeOperationTools.getHumanReadableNodeName(first),
										ChangeOperationTools.getHumanReadableNodeName(last));
						URI[] affectedElements = {
								ProcessElementIdentifierTools
										.getNodeIdentifier(checkReport.getBase(), first),
								ProcessElementIdentifierTools
										.getNodeIdentifier(checkReport.getBase(), last) };
						checkReport.addReportEntry(CHECK_ID1,
								ResultType.FAILURE, message, affectedElements);
					}
					return false;
				}
				// Equal branch IDs put both nodes on the same block level; otherwise the fragment
				// would cross a block border.
				if (changeableTemplate.getNodeBranchID(first.getID()) != changeableTemplate
						.getNodeBranchID(last.getID())) {
					// first and last belong to different branches
					if (checkReport != null) {
						String message = String
								.format("The first node of the extract block '%s' must be on the same block level as the last node '%s' of the extract block, but this is not the case.",
										ChangeOperationTools.getHumanReadableNodeName(first),
										ChangeOperationTools.getHumanReadableNodeName(last));
						URI[] affectedElements = {
								ProcessElementIdentifierTools
										.getNodeIdentifier(checkReport.getBase(), first,
												"branchID"),
								ProcessElementIdentifierTools
										.getNodeIdentifier(checkReport.getBase(), last,
												"branchID") };
						checkReport.addReportEntry(CHECK_ID1,
								ResultType.FAILURE, message, affectedElements);
					}

					return false;
				}
				// last is a transitive successor of first, and they are on the
				// same level
			}
			// now check for start/end node type of first/last
			NodeType firstType = changeableTemplate.getNodeType(first.getID());
			NodeType lastType = changeableTemplate.getNodeType(last.getID());
			// A fragment may not start with a block end or end with a block start, as that would
			// cut an unmatched split or join.
			if ((firstType.equals(NodeType.NT_AND_JOIN)
					|| firstType.equals(NodeType.NT_XOR_JOIN)
					|| firstType.equals(NodeType.NT_ENDLOOP)
					|| lastType.equals(NodeType.NT_AND_SPLIT)
					|| lastType.equals(NodeType.NT_XOR_SPLIT) || lastType
						.equals(NodeType.NT_STARTLOOP))) {
				if (checkReport != null) {
					String message = String
							.format("Neither the first node of the extract block '%s' must be a join/loop start node nor the last node of the extract block '%s' must be a split/loop end node.",
									ChangeOperationTools.getHumanReadableNodeName(first),
									ChangeOperationTools.getHumanReadableNodeName(last));
					URI[] affectedElements = {
							ProcessElementIdentifierTools.getNodeIdentifier(
									checkReport.getBase(), first, "NodeType"),
							ProcessElementIdentifierTools.getNodeIdentifier(
									checkReport.getBase(), last, "NodeType") };
					checkReport.addReportEntry(CHECK_ID1, ResultType.FAILURE,
							message, affectedElements);
				}

				return false;
			}
			// either the nodes are both NT_NORMAL, e.g., or the node type of
			// the first node is a split/loop start and the node type
			// of the last node is a join/loop end, resp., or both nodes are
			// split/join

			// Here follows a test to assure that the completeness of control and
			// sync blocks is given

			// find all sync nodes
			int[] syncNodes = ProcessModelTools.nodesWithSyncEdgesInArea(
					changeableTemplate, first.getID(), last.getID(), false);
			// all nodes in this area
			int[] nodesInArea = changeableTemplate.getNodeIDsInArea(
					first.getID(), last.getID(), true);
			// binarySearch below needs the array sorted.
			Arrays.sort(nodesInArea);
			// Every sync edge at a sync node must have both ends in the area, so no sync
			// dependency crosses into or out of the subprocess. These rejections add no report
			// entry.
			for (int syncNode : syncNodes) {

				int[] syncPreds = changeableTemplate.getPredByEdgeType(syncNode,
						ProcessConstants.EdgeType.ET_SYNC);
				for (int syncPred : syncPreds) {
					if (Arrays.binarySearch(nodesInArea, syncPred) < 0) {
						return false;
					}
				}

				int[] syncSuccs = changeableTemplate.getSuccByEdgeType(syncNode,
						ProcessConstants.EdgeType.ET_SYNC);
				for (int syncSucc : syncSuccs) {
					if (Arrays.binarySearch(nodesInArea, syncSucc) < 0) {
						return false;
					}
				}

			}
			// find all constraint nodes
			int[] constraintNodes = nodesWithConstraintEdgesInArea(
					changeableTemplate, first.getID(), last.getID(), false);
			// Sorted for the binary searches below.
			Arrays.sort(constraintNodes);
			// Each constraint neighbour of a sync node must itself be among the constraint nodes
			// found for the area. This rejection adds no report entry either.
			for (int syncNode : syncNodes) { // we need sync nodes again

				// all constraint preds/succs need to be constraint nodes
				int[] constraintPreds = changeableTemplate.getPredByEdgeType(
						syncNode, ProcessConstants.EdgeType.ET_CONSTRAINT);
				for (int syncPred : constraintPreds) {
					if (Arrays.binarySearch(constraintNodes, syncPred) < 0) {
						return false;
					}

				}

				int[] constraintSuccs = changeableTemplate.getSuccByEdgeType(
						syncNode, ProcessConstants.EdgeType.ET_CONSTRAINT);
				for (int syncSucc : constraintSuccs) {
					if (Arrays.binarySearch(constraintNodes, syncSucc) < 0) {
						return false;
					}
				}
			}

		} else {
			// This is reached when first is the template's start node or last its end node.
			if (checkReport != null) {
				String message = "The first extract block node must not be of type NT_STARTFLOW and the last move block node must not be of type NT_ENDFLOW";
				URI[] affectedElements = {
						ProcessElementIdentifierTools.getNodeIdentifier(
								checkReport.getBase(), first, "NodeType"),
						ProcessElementIdentifierTools.getNodeIdentifier(
								checkReport.getBase(), last, "NodeType") };
				checkReport.addReportEntry(CHECK_ID1, ResultType.FAILURE,
						message, affectedElements);
			}
			return false;
		}
		return true;

	}

	/**
	 * Returns the node-IDs of all nodes in the area between <tt>first</tt> and
	 * <tt>last</tt> (with regards to the topological IDs) which are incident
	 * to a constraint edge.<br>
	 * For an edge starting in the area its source node is returned, otherwise
	 * its destination node if that lies in the area.
	 * 
	 * @param template
	 *            The template
	 * @param first
	 *            The ID of the very first node of the area
	 * @param last
	 *            The ID of the very last node of the area
	 * @param includingInnerSyncEdges
	 *            Indicates if inner edges, i.e., edges which have both
	 *            incident nodes in the area between <tt>first</tt> and
	 *            <tt>last</tt> (top-ID-wise), are included in the result
	 * 
	 * @return Node-IDs of all nodes in the area which are connected via
	 *         constraint edges
	 */
	public static int[] nodesWithConstraintEdgesInArea(Template template,
			int first, int last, boolean includingInnerSyncEdges) {
		Set<StructuredConstraintEdge> syncEdges = template
				.getConstraintEdgeStructure();
		Set<Node> resultSet = new HashSet<Node>();

		// Area membership is an inclusive range of topological IDs. Example: area 5..9. An edge
		// 6->12 yields its source and 3->7 its destination. 6->8 is skipped unless
		// includingInnerSyncEdges, and then only its source is added because the else branch is
		// not reached. 3->12 yields nothing.
		int nodeIDMin = template.getNodeTopologicalID(first);
		int nodeIDMax = template.getNodeTopologicalID(last);
		Node node;
		for (StructuredEdge s : syncEdges) {
			int srcNodeID = template.getNodeTopologicalID(s
					.getSourceNodeID());
			int desNodeID = template.getNodeTopologicalID(s
					.getDestinationNodeID());
			if (srcNodeID >= nodeIDMin && srcNodeID <= nodeIDMax) {
				if (!includingInnerSyncEdges
						&& (desNodeID >= nodeIDMin && desNodeID <= nodeIDMax)) {
					continue;
				}
				node = template.getNode(s.getSourceNodeID());
				resultSet.add(node);

			} else if (desNodeID >= nodeIDMin && desNodeID <= nodeIDMax) {
				node = template.getNode(s.getDestinationNodeID());
				resultSet.add(node);
			}
		}
		// Collected in a set, so a node with several such edges appears once.
		return ProcessModelTools.intArrayNode(resultSet);

	}

	/**
	 * Checks the preconditions for an extract block operation on an instance.<br>
	 * <br>
	 * The preconditions to extract a block of nodes of an instance are a bit
	 * more restrictive, because the first node of the block must be in
	 * either {@link NodeState#NS_ACTIVATED} or {@link NodeState#NS_NOT_ACTIVATED}
	 * state. In order to check the other preconditions which are, i.e., related
	 * to the structure of the underlying process template, the correspondigng
	 * isPossible method for the underlying template of the instance
	 * is called. <br>
	 * The preconditions on the process template level for an extract block
	 * operation are described in
	 * {@link #isPossible(ChangeableTemplate, Node, Node)}.
	 * 
	 * @param changeableInstance
	 *            The instance the operation's preconditions are checked on
	 * @param first
	 *            The first node of the extract block branch
	 * @param last
	 *            The last node of the extract block branch
	 * @return A boolean indicating if the extract block operation can be
	 *         applied on the given instance with the given parameters
	 */
	public static boolean isPossible(ChangeableInstance changeableInstance,
			Node first, Node last) {
		return isPossible(changeableInstance, first, last, null);
	}

	/**
	 * Checks the preconditions for an extract block operation on an instance.<br>
	 * <br>
	 * The preconditions to extract a block of nodes of an instance are a bit
	 * more restrictive, because the first node of the block must be in
	 * either {@link NodeState#NS_ACTIVATED} or {@link NodeState#NS_NOT_ACTIVATED}
	 * state. In order to check the other preconditions which are, i.e., related
	 * to the structure of the underlying process template, the corresponding
	 * isPossible method for the underlying template of the instance
	 * is called. <br>
	 * The preconditions on the process template level for an extract block
	 * operation are described in
	 * {@link #isPossible(ChangeableTemplate, Node, Node)}.
	 * 
	 * @param changeableInstance
	 *            The instance the operation's preconditions are checked on
	 * @param first
	 *            The first node of the extract block branch
	 * @param last
	 *            The last node of the extract block branch
	 * @param checkReport
	 *            A provided report object to store information on the result of
	 *            the check
	 * @return A boolean indicating if the extract block operation can be
	 *         applied on the given instance with the given parameters
	 */
	public static boolean isPossible(ChangeableInstance changeableInstance,
			Node first, Node last, CheckReport checkReport) {
		// Test: The node state of the extract block's first node must be in
		// NodeState.NS_ACTIVATED or in NodeState.NS_NOT_ACTIVATED and the
		// underlying process template should allow the extract block operation
		if (!(changeableInstance.getNodeState(first.getID()) == NodeState.NS_ACTIVATED
				|| changeableInstance.getNodeState(first.getID()) == NodeState.NS_NOT_ACTIVATED)) {
			if (checkReport != null) {
				String message = String
						.format("One the nodes '%s' which marks the beginning of the extract block"
										+ "must be ACTIVATED or NOT_ACTIVATED, but it is"
										+ "in state: %s.",
								ChangeOperationTools.getHumanReadableNodeName(first),
								changeableInstance.getNodeState(first.getID())
										.toString());
				URI[] affectedElements = { ProcessElementIdentifierTools
						.getNodeIdentifier(checkReport.getBase(), first,
								"NodeState") };
				checkReport.addReportEntry(CHECK_ID2, ResultType.FAILURE,
						message, affectedElements);
			}
			return false;
		}

		// Here follows the part to check in template
		Template template = changeableInstance.getTemplate();

		if (!enoughParameter(first, last, template, checkReport)) {
			return false;
		}
		// The structural rules are the template's; only the node-state rule is instance-specific.
		return ExtractSubprocess.isPossible(template, first, last, checkReport);

	}

	/**
	 * Performs an extract block operation on a changeable template between
	 * given <tt>first</tt> and its corresponding <tt>last</tt> parameter.<br>
	 * <br>
	 * The <tt>first</tt> and <tt>last</tt> nodes must not be of type
	 * {@link ProcessConstants.NodeType#NT_STARTFLOW} or
	 * {@link ProcessConstants.NodeType#NT_ENDFLOW} and <tt>first</tt> must not
	 * be of type {@link ProcessConstants.NodeType#NT_AND_JOIN},
	 * {@link ProcessConstants.NodeType#NT_XOR_JOIN} or
	 * {@link ProcessConstants.NodeType#NT_ENDLOOP} and <tt>last</tt> not of
	 * type {@link ProcessConstants.NodeType#NT_AND_SPLIT},
	 * {@link ProcessConstants.NodeType#NT_XOR_SPLIT} or
	 * {@link ProcessConstants.NodeType#NT_STARTLOOP}. Furthermore,
	 * <tt>last</tt> must fulfill the following requirements: Either it has the
	 * same node type as <tt>first</tt> or it is a transitive successor of
	 * <tt>first</tt>. <br>
	 * However, it is not only possible to extract one control edge branch with
	 * exactly one exit edge, but also every block below the correct branch must
	 * be completely part of the extract block. That means, e.g., every block
	 * starting with an AND split must also end with an AND join in the extract
	 * block.<br>
	 * <br>
	 * Be careful using this operation with a <tt>changeableTemplate</tt> for
	 * which also instances already exist as it changes the basic process
	 * structure of a process template.
	 * 
	 * @param session
	 *            The session token of the invoking user
	 * @param changeableTemplate
	 *            The changeable template the extract block operation is
	 *            performed on
	 * @param first
	 *            The first node of the extract block branch
	 * @param last
	 *            The last node of the extract block branch
	 */
	public static void performOperation(SessionToken session,
			ChangeableTemplate changeableTemplate, Node first, Node last) {
		performOperation(session, changeableTemplate, first, last, null);
	}

	/**
	 * Performs an extract block operation on a changeable template between
	 * given <tt>first</tt> and its corresponding <tt>last</tt> parameter.<br>
	 * <br>
	 * The <tt>first</tt> and <tt>last</tt> nodes must not be of type
	 * {@link ProcessConstants.NodeType#NT_STARTFLOW} or
	 * {@link ProcessConstants.NodeType#NT_ENDFLOW} and <tt>first</tt> must not
	 * be of type {@link ProcessConstants.NodeType#NT_AND_JOIN},
	 * {@link ProcessConstants.NodeType#NT_XOR_JOIN} or
	 * {@link ProcessConstants.NodeType#NT_ENDLOOP} and <tt>last</tt> not of
	 * type {@link ProcessConstants.NodeType#NT_AND_SPLIT},
	 * {@link ProcessConstants.NodeType#NT_XOR_SPLIT} or
	 * {@link ProcessConstants.NodeType#NT_STARTLOOP}. Furthermore,
	 * <tt>last</tt> must fulfill the following requirements: Either it has the
	 * same node type as <tt>first</tt> or it is a transitive successor of
	 * <tt>first</tt>. <br>
	 * However, it is not only possible to extract one control edge branch with
	 * exactly one exit edge, but also every block below the correct branch must
	 * be completely part of the extract block. That means, e.g., every block
	 * starting with an AND split must also end with an AND join in the extract
	 * block.<br>
	 * <br>
	 * Be careful using this operation with a <tt>changeableTemplate</tt> for
	 * which also instances already exist as it changes the basic process
	 * structure of a process template.
	 * 
	 * @param session
	 *            The session token of the invoking user
	 * @param changeableTemplate
	 *            The changeable template the extract block operation is
	 *            performed on
	 * @param first
	 *            The first node of the extract block branch
	 * @param last
	 *            The last node of the extract block branch
	 * @param updateManager
	 *            The updateManager to fire property changes to
	 */
	public static void performOperation(SessionToken session,
			ChangeableTemplate changeableTemplate, Node first, Node last,
			UpdateManager updateManager) {
		// The cast to ChangePrimitives selects the protected overload. Passed uncast,
		// changeableTemplate would bind back to this same public method and recurse until the
		// stack overflows.
		performOperation(session, (ChangePrimitives) changeableTemplate,
				first, last, updateManager);
	}

	/**
	 * Performs an extract block operation on a changeable instance between
	 * given <tt>first</tt> and its corresponding <tt>last</tt> parameter.<br>
	 * <br>
	 * The <tt>first</tt> and <tt>last</tt> nodes must not be of type
	 * {@link ProcessConstants.NodeType#NT_STARTFLOW} or
	 * {@link ProcessConstants.NodeType#NT_ENDFLOW} and <tt>first</tt> must not
	 * be of type {@link ProcessConstants.NodeType#NT_AND_JOIN},
	 * {@link ProcessConstants.NodeType#NT_XOR_JOIN} or
	 * {@link ProcessConstants.NodeType#NT_ENDLOOP} and <tt>last</tt> not of
	 * type {@link ProcessConstants.NodeType#NT_AND_SPLIT},
	 * {@link ProcessConstants.NodeType#NT_XOR_SPLIT} or
	 * {@link ProcessConstants.NodeType#NT_STARTLOOP}. Furthermore,
	 * <tt>last</tt> must fulfill the following requirements: Either it has the
	 * same node type as <tt>first</tt> or it is a transitive successor of
	 * <tt>first</tt>. <br>
	 * However, it is not only possible to extract one control edge branch with
	 * exactly one exit edge, but also every block below the correct branch must
	 * be completely part of the extract block. That means, e.g., every block
	 * starting with an AND split must also end with an AND join in the extract
	 * block.<br>
	 * <br>
	 * Be careful using this operation on a <tt>changeableInstance</tt> as even
	 * node states might need to be changed.
	 * 
	 * @param session
	 *            The session token of the invoking user
	 * @param changeableInstance
	 *            The changeable instance the extract block operation is
	 *            performed on
	 * @param first
	 *            The first node of the extract block branch
	 * @param last
	 *            The last node of the extract block branch
	 */
	public static void performOperation(SessionToken session,
			ChangeableInstance changeableInstance, Node first, Node last) {
		performOperation(session, changeableInstance, first, last, null);
	}

	/**
	 * Performs an extract block operation on a changeable instance between
	 * given <tt>first</tt> and its corresponding <tt>last</tt> parameter.<br>
	 * <br>
	 * The <tt>first</tt> and <tt>last</tt> nodes must not be of type
	 * {@link ProcessConstants.NodeType#NT_STARTFLOW} or
	 * {@link ProcessConstants.NodeType#NT_ENDFLOW} and <tt>first</tt> must not
	 * be of type {@link ProcessConstants.NodeType#NT_AND_JOIN},
	 * {@link ProcessConstants.NodeType#NT_XOR_JOIN} or
	 * {@link ProcessConstants.NodeType#NT_ENDLOOP} and <tt>last</tt> not of
	 * type {@link ProcessConstants.NodeType#NT_AND_SPLIT},
	 * {@link ProcessConstants.NodeType#NT_XOR_SPLIT} or
	 * {@link ProcessConstants.NodeType#NT_STARTLOOP}. Furthermore,
	 * <tt>last</tt> must fulfill the following requirements: Either it has the
	 * same node type as <tt>first</tt> or it is a transitive successor of
	 * <tt>first</tt>.
	 * However, it is not only possible to extract one control edge branch with
	 * exactly one exit edge, but also every block below the correct branch must
	 * be completely part of the extract block. That means, e.g., every block
	 * starting with an AND split must also end with an AND join in the extract
	 * block.<br>
	 * <br>
	 * Be careful using this operation on a <tt>changeableInstance</tt> as even
	 * node states might need to be changed.
	 * 
	 * @param session
	 *            The session token of the invoking user
	 * @param changeableInstance
	 *            The changeable instance the extract block operation is
	 *            performed on
	 * @param first
	 *            The first node of the extract block branch
	 * @param last
	 *            The last node of the extract block branch
	 * @param updateManager
	 *            The updateManager to fire property changes to
	 */
	public static void performOperation(SessionToken session,
			ChangeableInstance changeableInstance, Node first, Node last,
			UpdateManager updateManager) {
		// The predecessor's state is read before the change, because afterwards a new node sits
		// between that predecessor and first. Index 0 assumes exactly one control predecessor,
		// which the protected overload enforces by throwing.
		int predID = changeableInstance.getTemplate().getPredByEdgeType(
				first.getID(), ProcessConstants.EdgeType.ET_CONTROL)[0];
		NodeState predState = changeableInstance.getNodeState(predID);
		// The predecessor's control successors before the change, to recognise the abstracted node
		// afterwards.
		int[] predSuccsBefore = changeableInstance.getTemplate().getSuccByEdgeType(
				predID, ProcessConstants.EdgeType.ET_CONTROL);
		Arrays.sort(predSuccsBefore);

		// As in the template variant, the cast picks the protected overload; without it the call
		// would bind back to this method.
		performOperation(session, (ChangePrimitives) changeableInstance,
				first, last, updateManager);

		// The abstracted node is the predecessor's new control successor.
		Node abstractedNode = null;
		for (int succID : changeableInstance.getTemplate().getSuccByEdgeType(
				predID, ProcessConstants.EdgeType.ET_CONTROL)) {
			if (Arrays.binarySearch(predSuccsBefore, succID) < 0) {
				abstractedNode = changeableInstance.getTemplate().getNode(succID);
			}
		}

		// Correct start node state (and block state?) of instance
		boolean isLastBlockNode = false;
		// isLastBlockNode is fixed at false here, so only the predecessor state decides. A
		// completed or enquired predecessor leads to the abstracted node being set to not
		// activated and a state event being fired.
		if ((predState == NodeState.NS_COMPLETED || predState == NodeState.NS_ENQUIRED)
				&& !isLastBlockNode && abstractedNode != null) {
			changeableInstance.setNodeState(abstractedNode.getID(),
					NodeState.NS_NOT_ACTIVATED);
			if (updateManager != null) {
				ChangeOperationTools.fireNodeStateChangedEvent(updateManager,
						changeableInstance, abstractedNode);
			}
		}

	}

	/**
	 * This internal method performs the extract block operation.<br>
	 * <br>
	 * This method can be called with a ChangeableTemplate as well as a
	 * ChangeableInstance as both are ChangePrimitives. The template to work on
	 * is retrieved accordingly.
	 * 
	 * @param session
	 *            The session token of the invoking user
	 * @param processGraph
	 *            The process graph the extract block operation is performed on
	 * @param first
	 *            The first node of the extract block branch
	 * @param last
	 *            The last node of the extract block branch
	 * @param updateManager
	 *            The updateManager to fire property changes to
	 */
	protected static void performOperation(SessionToken session,
			ChangePrimitives processGraph, Node first, Node last,
			UpdateManager updateManager) {
		Template template;

		// For an instance the structure is read from its template, while changes go through
		// processGraph.
		if (processGraph instanceof ChangeableInstance) {
			template = ((ChangeableInstance) processGraph).getTemplate();
		} else {
			template = (ChangeableTemplate) processGraph;
		}

		int[] predsOfFirst = template.getPredByEdgeType(first.getID(),
				ProcessConstants.EdgeType.ET_CONTROL);
		int[] succsOfLast = template.getSuccByEdgeType(last.getID(),
				ProcessConstants.EdgeType.ET_CONTROL);

		// The abstracted node takes the fragment's place on a single control edge. first therefore
		// needs exactly one predecessor and last exactly one successor.
		if (predsOfFirst.length != 1) {
			throw new RuntimeException(
					"Error: first must/can only have one predecessor");
		}

		if (succsOfLast.length != 1) {
			throw new RuntimeException(
					"Error: last must/can only have one successor");
		}

		// pred and succ are fetched before removal so the events at the end can still name them.
		Node pred = template.getNode(predsOfFirst[0]);
		Node succ = template.getNode(succsOfLast[0]);

		// get our lwpPMF

		ProcessModelFactory pmf;
		try {
			pmf = ModelFactoryRegistry
					.getModelFactoryRegistry().getProcessModelFactory(
							MY_INSTANCE_NAME);
		} catch (ServiceNotKnownException snke) {
			throw new RTServiceNotKnownException(snke);
		}
		// The cast to ChangeableTemplate in extractSubProcess relies on the factory creating
		// changeable templates.
		pmf.setCreateChangeable(true);
		// The copy is taken before anything is removed, because removal deletes the nodes and data
		// elements being copied.
		SubprocessMapping subprocessMapping = extractSubProcess(session, pmf,
				processGraph, template, first, last);
		Template extractedProcess = subprocessMapping.targetTemplate;

		// insert lwp structure
		Node abstractedNode = InsertNode.performOperation(session,
				processGraph, pred, first, NodeType.NT_NORMAL, null);

		// The new node was inserted between pred and first, so it is left in the fragment's place
		// once first to last are removed.
		Collection<Node> removedNodes = new ArrayList<Node>();
		removeFragment(session, processGraph, template, first, last,
				removedNodes);
		// remove unnecessary data elements
		Collection<DataElement> removedDataElements = new ArrayList<DataElement>();
		// Elements used only by extracted nodes now live in the subprocess and are deleted from
		// the parent; shared elements stay.
		removeDataElements(session, processGraph,
				subprocessMapping.dataElementsToMove, removedDataElements);

		// insert lwp
		EmbeddedProcess ebp = createLWP(pmf, template, extractedProcess);

		Map<AccessType, Map<ProcessModelParameter, DataMappingType>> paramsWithoutExistingDataElements = new HashMap<AccessType, Map<ProcessModelParameter, DataMappingType>>();
		Map<AccessType, Map<ProcessModelParameter, Integer>> paramsWithExistingDataElementsIP = new HashMap<AccessType, Map<ProcessModelParameter, Integer>>();
		Map<AccessType, Map<ProcessModelParameter, Integer>> paramsWithExistingDataElements = subprocessMapping.dataEdgesToBeReconnected;

		// The EBP is assigned only if this check passes; otherwise the abstracted node keeps no
		// EBP and no error is raised. The check fills the two maps given to it, while the
		// assignment uses the element mapping collected in copyDataFlow.
		if (AssignExecutableBusinessProcess.isPossibleId(template, abstractedNode,
				ebp, paramsWithoutExistingDataElements,
				paramsWithExistingDataElementsIP)) {
			AssignExecutableBusinessProcess.performOperation(session,
					(ChangeableTemplate) template, abstractedNode, ebp,
					paramsWithoutExistingDataElements,
					paramsWithExistingDataElements, null);
		}

		// Events fire once all structural changes are done.
		if (updateManager != null) {
			updateManager.firePropertyChange(pred,
					UpdateManager.NodeProperties.NODE_OUT_EDGES);
			updateManager.firePropertyChange(succ,
					UpdateManager.NodeProperties.NODE_IN_EDGES);
			updateManager.firePropertyChange(abstractedNode,
					UpdateManager.NodeProperties.NODE_OUT_EDGES);
			updateManager.firePropertyChange(abstractedNode,
					UpdateManager.NodeProperties.NODE_IN_EDGES);
		}
	}

	/**
	 * Creates a new subprocess template containing a copy of the fragment
	 * between <tt>first</tt> and <tt>last</tt>, including its data flow and
	 * EBPs.
	 * 
	 * @param session
	 *            the session of the agent executing this method.
	 * @param pmf
	 *            a ProcessModelFactory used to create new process elements.
	 * @param processGraph
	 *            the instance/template the fragment is extracted from.
	 * @param template
	 *            the template of <tt>processGraph</tt>.
	 * @param first
	 *            the first node of the extracted block.
	 * @param last
	 *            the last node of the extracted block.
	 * @return the mappings between the source process and the new subprocess.
	 */
	private static SubprocessMapping extractSubProcess(SessionToken session,
			ProcessModelFactory pmf, ChangePrimitives processGraph,
			Template template, Node first, Node last) {
		// The subprocess is created with the source template's supervisor agent.
		ChangeableTemplate subprocess = (ChangeableTemplate) pmf
				.createNullTemplate(getQualifiedAgent(session, template));
		SubprocessMapping subprocessMapping = new SubprocessMapping(template,
				processGraph, subprocess);

		// All three phases run in one transaction on the subprocess, and their order matters. Data
		// flow needs nodeMapping from phase 1, and EBP parameter binding needs
		// dataElementIDMapping from phase 2.
		subprocess.startTransaction();
		// Phase 1) Copy basic process structure
		copyProcessFragment(session, pmf, subprocessMapping, first, last);

		// Phase 2) make dataflow
		copyDataFlow(session, pmf, subprocessMapping, first, last);

		// Phase 3) clone EBP's
		processEBPs(session, pmf, subprocessMapping);

		subprocess.endTransaction();
		return subprocessMapping;
	}

	/**
	 * Copies the process fragment starting at a <tt>fragmentStart</tt> node
	 * and ending at a <tt>fragmentEnd</tt> node into the target template,
	 * including sync and constraint edges.
	 * 
	 * @param session
	 *            the session of the agent executing this method.
	 * @param pmf
	 *            a ProcessModelFactory used to create new process elements for
	 *            the copy.
	 * @param mapping
	 *            The store of all required mappings between nodes/data
	 *            connections/data elements of the source process and the
	 *            copies in the destination process.
	 * @param fragmentStart
	 *            the first node of the extracted block.
	 * @param fragmentEnd
	 *            the last node of the extracted block.
	 */
	protected static void copyProcessFragment(SessionToken session,
			ProcessModelFactory pmf, SubprocessMapping mapping,
			Node fragmentStart, Node fragmentEnd) {
		// Sync and constraint edges are copied after the node walk because they look up both ends
		// in the node mapping.
		recursivelyCopyBasicProcessStructure(session, pmf, mapping,
				fragmentStart, fragmentEnd, mapping.targetTemplate
						.getStartNode(), mapping.targetTemplate.getEndNode());
		copySyncEdges(session, pmf, mapping, fragmentStart, fragmentEnd);
		copyConstraintEdges(session, pmf, mapping, fragmentStart, fragmentEnd);
	}

	/**
	 * Creates a new LWP for the parent process <tt>parentInstance</tt>.
	 * 
	 * @param lwpPMF
	 *            The model factory to create LWP objects.
	 * @param parentInstance
	 *            The process for which the LWP Object <tt>subInstance</tt> is
	 *            to be created.
	 * @param subInstance
	 *            The blueprint for the newly to be created LWP Object.
	 * @return The newly created LWP object containing all the information of
	 *         the Subinstance describing the extracted fragment.
	 */
	protected static EmbeddedProcess createLWP(ProcessModelFactory lwpPMF,
			Template parentInstance, Template subInstance) {
		Configuration coll = null;
		Configuration coll2 = null;
		ExecutionControlProperties execControl = new ExecutionControlProperties(
				true, false, false);
		// The subprocess itself serves as plugin data container and user attribute source of the
		// new EBP, which is bound to the parent's ID.
		PluginDataContainer pdc = subInstance;
		Map<String, String> userAttsForEBP = subInstance.getUserAttributes();
		EmbeddedProcess ebp = null;

		// create our EBP
		ebp = lwpPMF.createEmbeddedProcess(subInstance, parentInstance.getID(),
				null, coll, coll2, execControl, pdc, userAttsForEBP);

		return ebp;
	}

	/**
	 * Copies all constraint edges of a given (sub-)process
	 * 
	 * @param session
	 *            the session of the agent executing this method.
	 * @param pmf
	 *            a ProcessModelFactory used to create new process elements for
	 *            the copy.
	 * @param processMapping
	 *            The store of all required mappings between nodes/data
	 *            connections/data elements of the source process and the
	 *            copies in the destination process.
	 * @param first
	 *            the first node of the extracted block.
	 * @param last
	 *            the last node of the extracted block.
	 */
	protected static void copyConstraintEdges(SessionToken session,
			ProcessModelFactory pmf, SubprocessMapping processMapping,
			Node first, Node last) {
		Template template = processMapping.sourceTemplate;
		ChangeableTemplate subprocess = processMapping.targetTemplate;
		Map<Node, Node> mapping = processMapping.nodeMapping;

		Set<StructuredConstraintEdge> edgeStructure = template
				.getConstraintEdgeStructure();
		Node target;
		Node source;
		Node sourceMap;
		Node targetMap;
		int[] nodes = ProcessModelTools.intArrayNode(mapping.keySet());
		Arrays.sort(nodes);
		for (StructuredConstraintEdge se : edgeStructure) {
			// Only edges whose source was extracted are copied, each once. The asserts hold only
			// if no constraint edge leaves the fragment, which isPossible checks.
			if (Arrays.binarySearch(nodes, se.getSourceNodeID()) >= 0) {
				source = template.getNode(se.getSourceNodeID());
				target = template.getNode(se.getDestinationNodeID());
				sourceMap = mapping.get(source);
				targetMap = mapping.get(target);
				assert (sourceMap != null);
				assert (targetMap != null);
				ConstraintEdge newConstraintEdge = InsertConstraintEdge
						.performOperation(session, subprocess, sourceMap,
								targetMap, null);
				copyPluginData(subprocess, (ConstraintEdge) se.getEdge(),
						newConstraintEdge);
			}
		}
	}

	/**
	 * Copies all plugin data from one object to another.
	 * 
	 * @param subprocess
	 *            the process containing the pluginDataContainers provided in
	 *            <tt>from</tt> and <tt>to</tt>.
	 * @param from
	 *            the {@link PluginDataContainer} from which the data should be
	 *            copied.
	 * @param to
	 *            the destination {@link PluginDataContainer} to which the input
	 *            data should be copied.
	 */
	private static void copyPluginData(ChangeableTemplate subprocess,
			PluginDataContainer from, PluginDataContainer to) {
		// copy plugin data
		for (Entry<String, Set<String>> extensionPoints : from
				.getSupportedPlugins().entrySet()) {
			for (String pluginID : extensionPoints.getValue()) {
				PluginData pluginData = from.getPluginData(pluginID);
				UpdatePluginDataContainer.performOperation(subprocess, to,
						extensionPoints.getKey(), pluginID, pluginData, null);
			}
		}
	}

	/**
	 * Copies all user attributes from one object to another.
	 * 
	 * @param targetTemplate
	 *            the process containing the uas to be copied.
	 * @param from
	 *            the {@link UserAttributeContainer} from which the attributes
	 *            shall be copied.
	 * @param toUpdate
	 *            the destination {@link UserAttributeContainer} to which the
	 *            input attributes should be copied.
	 */
	private static void copyUserAttributes(ChangeableTemplate targetTemplate,
			UserAttributeContainer from, UserAttributeContainer toUpdate) {
		for (Entry<String, String> entry : from.getUserAttributes().entrySet()) {
			UpdateUserAttribute.performOperation(targetTemplate, toUpdate,
					entry.getKey(), entry.getValue(), null);
		}
	}

	private static void removeDataElements(SessionToken session,
			ChangePrimitives processGraph,
			Set<DataElement> dataElementToBeRemoved,
			Collection<DataElement> removedDataElements) {
		for (DataElement dataElement : dataElementToBeRemoved) {
			DeleteDataElement.performOperation(session, processGraph,
					dataElement, null);
		}
	}

	private static void processEBPs(SessionToken session,
			ProcessModelFactory pmf, SubprocessMapping processMapping) {
		Template template = processMapping.sourceTemplate;
		ChangeableTemplate subprocess = processMapping.targetTemplate;
		Map<Node, Node> mapping = processMapping.nodeMapping;

		for (Node sourceNode : mapping.keySet()) {
			ExecutableBusinessProcess sourceEBP = sourceNode
					.getExecutableBusinessProcess();
			// Nodes without an EBP get none in the copy.
			if (sourceEBP != null) {
				// clone EBP
				ExecutableBusinessProcess targetEBP = cloneEBP(pmf, sourceEBP);

				Map<AccessType, Map<ProcessModelParameter, DataMappingType>> paramsWithoutExistingDataElements = new HashMap<AccessType, Map<ProcessModelParameter, DataMappingType>>();
				Map<AccessType, Map<ProcessModelParameter, Integer>> paramsWithExistingDataElements = new HashMap<AccessType, Map<ProcessModelParameter, Integer>>();

				// Both maps are created beforehand because matchParameterMapping only puts into
				// the map it is given.
				paramsWithExistingDataElements.put(AccessType.READ,
						new HashMap<ProcessModelParameter, Integer>());
				paramsWithExistingDataElements.put(AccessType.WRITE,
						new HashMap<ProcessModelParameter, Integer>());

				matchParameterMapping(template, processMapping, sourceNode,
						sourceEBP, targetEBP,
						paramsWithExistingDataElements.get(AccessType.READ),
						AccessType.READ);
				matchParameterMapping(template, processMapping, sourceNode,
						sourceEBP, targetEBP,
						paramsWithExistingDataElements.get(AccessType.WRITE),
						AccessType.WRITE);
				// pin available data elements to EBP's parameters

				// assign ebp
				Node targetNode = mapping.get(sourceNode);
				// paramsWithoutExistingDataElements stays empty, since every parameter is bound to
				// an element copied in copyDataFlow.
				AssignExecutableBusinessProcess.performOperation(session,
						subprocess, targetNode, targetEBP,
						paramsWithoutExistingDataElements,
						paramsWithExistingDataElements, null);
			}

		}

	}

	/**
	 * create the map to connect parameters of the cloned EBP's provided
	 * dataelements.
	 * 
	 * @param sourceTemplate
	 * @param processMapping
	 * @param sourceNode
	 * @param sourceEBP
	 * @param targetEBP
	 * @param targetParameters
	 * @param accessType
	 */
	private static void matchParameterMapping(Template sourceTemplate,
			SubprocessMapping processMapping, Node sourceNode,
			ExecutableBusinessProcess sourceEBP,
			ExecutableBusinessProcess targetEBP,
			Map<ProcessModelParameter, Integer> targetParameters,
			AccessType accessType) {

		Set<ProcessModelParameter> sourceReadParameters = sourceEBP
				.getParameters(accessType);
		Map<String, Integer> sourceConnectorMapping = sourceNode
				.getConnectorMapping(accessType);

		for (ProcessModelParameter param : sourceReadParameters) {
			// Every parameter must have a connector entry under its name; a missing one fails on
			// unboxing with a NullPointerException.
			int sourceConnectorID = sourceConnectorMapping.get(param.getName());

			DataElement sourceDataElement = sourceTemplate.getDataElement(sourceNode
					.getID(), sourceConnectorID);
			// The source element is in the mapping because its data edge belongs to an extracted
			// node.
			Integer targetDataElementID = processMapping.dataElementIDMapping
					.get(sourceDataElement.getID());
			targetParameters.put(targetEBP.getParameter(param.getName(),
					accessType), targetDataElementID);
		}

	}

	/**
	 * Clones the provided source EBP.
	 * 
	 * @param pmf
	 *            the model factory to create a new persistent object for the
	 *            newly created EBP.
	 * @param ebp
	 *            the EBP to be cloned.
	 * @return an independent EBP originating from the provided source.
	 */
	private static ExecutableBusinessProcess cloneEBP(ProcessModelFactory pmf,
			ExecutableBusinessProcess ebp) {
		// Every case returns, so no break is needed; anything that leaves the switch reaches the
		// throw.
		switch (ebp.getType()) {
		case ACTIVITY:
			Activity oldActivity = (Activity) ebp;
			return pmf
					.createActivity(oldActivity.getID(), oldActivity
							.getExecutableComponentName(), oldActivity
							.getOperationName(), oldActivity
							.getConfigurationName(), oldActivity
							.getActivityName(), oldActivity.getDescription(),
							oldActivity.getImplementationClass(), oldActivity
									.getSeparatedClassPaths(), oldActivity
									.getClassLoaderUsage(), oldActivity
									.getSystemComponent(), oldActivity
									.getGUIContextID(),
							oldActivity
									.getExecutionControlProperties(),
							oldActivity.supportsViewOnly(), oldActivity
									.supportsTestExecution(), oldActivity
									.getIconID(), oldActivity
									.getAttributeOrigins(), oldActivity
									.getConfiguration(), oldActivity
									.getTestConfiguration(), oldActivity
									.getParameterChangePolicy(),

							oldActivity
									.getParameters(AccessType.READ),
							oldActivity
									.getParameters(AccessType.WRITE),
							oldActivity, oldActivity.getUserAttributes());
		case DECISION_ACTIVITY:
			DecisionActivity oldActivity2 = (DecisionActivity) ebp;

			// Statements are grouped by edge code. Example: decisions 1 and 2 with edge code 0 and
			// decision 3 with edge code 1 give {0: [s1, s2], 1: [s3]}.
			Map<Long, Collection<DecisionStatement>> decisionMapping = new HashMap<Long, Collection<DecisionStatement>>();
			// clone decision statements
			for (long decisionID : oldActivity2.getDecisionIDs()) {
				Long edgeCode = oldActivity2.getEdgeCode(decisionID);
				// The cast holds, since only ArrayLists are put into this map.
				List<DecisionStatement> coll = (List<DecisionStatement>) decisionMapping
						.get(edgeCode);
				if (coll == null) {
					coll = new ArrayList<DecisionStatement>();
					decisionMapping.put(edgeCode, coll);
				}
				coll.add(oldActivity2.getDecisionStatement(decisionID));
			}

			return pmf
					.createDecisionActivity(oldActivity2.getID(), oldActivity2
							.getExecutableComponentName(), oldActivity2
							.getOperationName(), oldActivity2
							.getConfigurationName(), oldActivity2
							.getActivityName(),
							oldActivity2.getDescription(), oldActivity2
									.getImplementationClass(), oldActivity2
									.getSeparatedClassPaths(), oldActivity2
									.getClassLoaderUsage(),
							oldActivity2.getSystemComponent(),
							oldActivity2.getGUIContextID(), oldActivity2
									.getExecutionControlProperties(),
							oldActivity2.supportsViewOnly(), oldActivity2
									.supportsTestExecution(), oldActivity2
									.getIconID(), oldActivity2
									.getAttributeOrigins(), oldActivity2
									.getConfiguration(), oldActivity2
									.getTestConfiguration(), oldActivity2
									.getParameterChangePolicy(),
							oldActivity2
									.getParameters(AccessType.READ),
							oldActivity2
									.getParameters(AccessType.WRITE),
							oldActivity2, oldActivity2.getUserAttributes(),
							oldActivity2.getDecisionParameter(),
							decisionMapping);
		// The LWP type covers embedded and referenced processes; any other implementation falls
		// through to the throw.
		case LWP:
			if (ebp instanceof EmbeddedProcess) {
				EmbeddedProcess oldEP = (EmbeddedProcess) ebp;
				return pmf.createEmbeddedProcess(oldEP.getTemplate(), oldEP
						.getTemplate().getID(), oldEP.getTemplateID(), oldEP
						.getConfiguration(),
						oldEP.getTestConfiguration(), oldEP
								.getExecutionControlProperties(),
						oldEP, oldEP.getUserAttributes());
			} else if (ebp instanceof ReferencedProcess) {
				ReferencedProcess oldRP = (ReferencedProcess) ebp;
				return pmf
						.createReferencedProcess(
								oldRP.getTemplateID(),
								oldRP.fork(),
								oldRP.getConfiguration(),
								oldRP.getTestConfiguration(),
								oldRP.getExecutionControlProperties(),

								oldRP.getParameters(AccessType.READ),
								oldRP.getParameters(AccessType.WRITE),
								oldRP, oldRP.getUserAttributes());
			}
		}
		// This is reached for any other EBP type.
		throw new RuntimeException();
	}

	private static void copyDataFlow(SessionToken session,
			ProcessModelFactory pmf, SubprocessMapping processMapping,
			Node first, Node last) {
		Template sourceProcess = processMapping.sourceTemplate;
		ChangeableTemplate targetProcess = processMapping.targetTemplate;
		Map<Node, Node> mapping = processMapping.nodeMapping;
		Set<DataElement> dataElementsToMove = processMapping.dataElementsToMove;
		Set<DataElement> dataElementsToCopy = processMapping.dataElementsToCopy;

		// add all data elements that are connected with extracted process
		// fragment
		int[] nodes = ProcessModelTools.intArrayNode(mapping.keySet());
		Arrays.sort(nodes);

		Set<StructuredDataEdge> dataEdges = sourceProcess.getDataEdgeStructure();

		// extract data elements to move
		for (StructuredDataEdge dataEdge : dataEdges) {
			// First pass: every element with an edge to an extracted node is provisionally marked
			// to move.
			if (Arrays.binarySearch(nodes, dataEdge.getNodeID()) >= 0) {
				DataElement dataElement = sourceProcess.getDataElement(dataEdge
						.getDataElementID());
				dataElementsToMove.add(dataElement);
			}
		}

		// extract data elements to copy
		for (StructuredDataEdge dataEdge : dataEdges) {
			// Second pass: an element that is also used by a node staying in the parent turns from
			// move into copy. Example: element A with edges from inside node 3 and outside node 9
			// ends up in the copy set. Element B, used only outside, is never added, since remove
			// returns false. Element C, used only inside, stays in the move set.
			if (Arrays.binarySearch(nodes, dataEdge.getNodeID()) < 0) {
				DataElement dataElement = sourceProcess.getDataElement(dataEdge
						.getDataElementID());
				if (dataElementsToMove.remove(dataElement)) {
					dataElementsToCopy.add(dataElement);
				}
			}
		}
		// The sets are disjoint by construction, so removeAll returns false and changes nothing.
		// The check only runs with assertions enabled.
		assert (!dataElementsToCopy.removeAll(dataElementsToMove));

		// insert all necessary data elements
		Map<Integer, Integer> dataElementMapping = processMapping.dataElementIDMapping;
		// create data elements to copy in sub process

		for (DataElement dataElement : dataElementsToCopy) {
			String description = dataElement.getDescription();
			DataElement tempDataElement = pmf.createDataElement(
					Integer.MIN_VALUE,
					dataElement.getName(), dataElement.getDataType(),
					description, dataElement.getUDTName(), dataElement
							.getIconID(), dataElement.getIdentifierID(),
					dataElement.isPublic(), dataElement.isVirtual(),
					dataElement.getSupportedPlugins(), dataElement
							.getPluginDatas(),
					dataElement.getUserAttributes());
			DataElement newDataElement = InsertDataElement.performOperation(
					session, targetProcess, tempDataElement, null);

			// The mapping stores the ID of the inserted element, not the one of the temporary
			// element passed in.
			dataElementMapping.put(dataElement.getID(), newDataElement.getID());
		}

		// create data elements to move to sub process
		for (DataElement dataElement : dataElementsToMove) {
			DataElement tempDataElement = pmf.createDataElement(
					Integer.MIN_VALUE, dataElement.getName(), dataElement
							.getDataType(), dataElement.getDescription(),
					dataElement.getUDTName(), dataElement.getIconID(),
					dataElement.getIdentifierID(), dataElement.isPublic(),
					dataElement.isVirtual(), dataElement.getSupportedPlugins(),
					dataElement.getPluginDatas(), dataElement
							.getUserAttributes());
			DataElement newDataElement = InsertDataElement.performOperation(
					session, targetProcess, tempDataElement, null);

			dataElementMapping.put(dataElement.getID(), newDataElement.getID());
		}

		// store information about read/write data edges which need to be
		// pinned to the ebp to be connected
		processMapping.dataEdgesToBeReconnected.put(AccessType.READ,
				new HashMap<ProcessModelParameter, Integer>());
		processMapping.dataEdgesToBeReconnected.put(AccessType.WRITE,
				new HashMap<ProcessModelParameter, Integer>());
		// createDataEdges
		for (StructuredDataEdge dataEdge : dataEdges) {
			// Only edges of extracted nodes are recreated; edges of remaining nodes stay in the
			// parent.
			if (Arrays.binarySearch(nodes, dataEdge.getNodeID()) >= 0) {
				Node sourceNode = sourceProcess.getNode(dataEdge.getNodeID());
				Node targetNode = mapping.get(sourceNode);
				int sourceDataElementID = dataEdge.getDataElementID();
				DataElement sourceDataElement = sourceProcess
						.getDataElement(sourceDataElementID);
				// Every element touching an extracted node was mapped above, so this lookup finds
				// a value.
				int targetDataElementID = dataElementMapping.get(
						sourceDataElementID).intValue();
				DataElement newDataElement = targetProcess
						.getDataElement(targetDataElementID);
				// Plain read/write edges need no parameter details. System edges also need the
				// source node's system parameter and connector ID.
				switch (dataEdge.getDataEdgeType()) {
				case READ:
					// fall-through
				case WRITE:
					InsertDataEdge.performOperation(session, targetProcess,
							targetNode, newDataElement,
							dataEdge.getDataEdgeType(), null);
					// check for optional
					if (dataEdge.getDataEdge().isOptional()) {
						// The optional flag is applied afterwards with UpdateDataEdge, since the
						// insert call carries no such flag.
						DataEdge newDataEdge = targetProcess.getDataEdge(
								targetNode.getID(), newDataElement.getID(),
								dataEdge.getDataEdgeType());
						DataEdge tempDataEdge = pmf.createDataEdge(newDataEdge
								.getType(), true, newDataEdge
								.getUserAttributes());
						UpdateDataEdge.performOperation(session,
								targetProcess, targetNode.getID(),
								newDataElement.getID(), newDataEdge.getType(),
								tempDataEdge,
								ProcessConstants.DataEdgeProperty.OPTIONAL);
					}
					break;
				case SYSTEM_READ:
					// fall-through
				case SYSTEM_WRITE:
					String parameterName = sourceNode.getParameterName(dataEdge
							.getConnectorID());
					ProcessModelParameter systemParameter = sourceNode
							.getSystemParameter(parameterName, dataEdge
									.getDataEdgeType());

					InsertDataEdge.performOperation(session, targetProcess,
							targetNode, newDataElement, systemParameter,
							dataEdge.getConnectorID(),
							dataEdge.getDataEdgeType(), null);
					// check for optional
					if (dataEdge.getDataEdge().isOptional()) {
						DataEdge newDataEdge = targetProcess.getDataEdge(
								targetNode.getID(), newDataElement.getID(),
								dataEdge.getDataEdgeType());
						DataEdge tempDataEdge = pmf.createDataEdge(newDataEdge
								.getType(), true, newDataEdge
								.getUserAttributes());
						UpdateDataEdge.performOperation(session,
								targetProcess, targetNode.getID(),
								newDataElement.getID(), newDataEdge.getType(),
								tempDataEdge,
								ProcessConstants.DataEdgeProperty.OPTIONAL);
					}
					break;
				}

				// handle missing writers/readers
				if (dataElementsToCopy.contains(sourceDataElement)) {
					// Only shared elements need a link to the parent. A read inside the fragment
					// gets its value from a write by the subprocess start node, which makes it an
					// input. A write inside is read by the end node, which makes it an output.
					switch (dataEdge.getDataEdgeType()) {
					case READ:
						// fall-through
					case SYSTEM_READ:
						// The null check keeps one start-node edge per element even when several
						// extracted nodes read it. Its optional flag comes from the edge that
						// triggered the insert.
						if (targetProcess.getDataEdge(targetProcess
								.getStartNode().getID(),
								newDataElement.getID(), AccessType.WRITE) == null) {
							// data element is read from outside, we need to
							// assign input parameter of EBP

							InsertDataEdge
									.performOperation(session, targetProcess,
											targetProcess.getStartNode(),
											newDataElement, AccessType.WRITE,
											null);
							// check for optional
							if (dataEdge.getDataEdge().isOptional()) {
								DataEdge newDataEdge = targetProcess.getDataEdge(
										targetProcess.getStartNode().getID(),
										newDataElement.getID(), AccessType.WRITE);
								DataEdge tempDataEdge = pmf.createDataEdge(
										newDataEdge.getType(), true, newDataEdge
												.getUserAttributes());
								UpdateDataEdge
										.performOperation(session,
												targetProcess, targetProcess
														.getStartNode().getID(),
												newDataElement.getID(),
												newDataEdge.getType(),
												tempDataEdge,
												ProcessConstants.DataEdgeProperty.OPTIONAL);
							}

							// for reconnection after operation we still need
							// a list of input to reconnect
							Set<ProcessModelParameter> processInputParameters = targetProcess
									.getParameters(AccessType.READ);
							// Process parameters are matched by name and data type. The mapped
							// value is the parent's data element ID, which is later connected to
							// the abstracted node.
							for (ProcessModelParameter param : processInputParameters) {
								if (Objects.equals(newDataElement.getName(), param.getName())
										&& newDataElement.getDataType() == param
												.getDataType()) {
									Map<ProcessModelParameter, Integer> map = processMapping.dataEdgesToBeReconnected
											.get(AccessType.READ);
									map.put(param, sourceDataElementID);
								}
							}
						}

						break;
					case WRITE:
						// fall-through
					case SYSTEM_WRITE:
						if (targetProcess.getDataEdge(targetProcess
								.getEndNode().getID(),
								newDataElement.getID(), AccessType.READ) == null) {
							// data element is read from outside, we need to
							// assign output of EBP
							InsertDataEdge
									.performOperation(session, targetProcess,
											targetProcess.getEndNode(),
											newDataElement, AccessType.READ,
											null);
							// check for optional
							if (dataEdge.getDataEdge().isOptional()) {
								DataEdge newDataEdge = targetProcess.getDataEdge(
										targetProcess.getEndNode().getID(),
										newDataElement.getID(), AccessType.READ);
								DataEdge tempDataEdge = pmf.createDataEdge(
										newDataEdge.getType(), true, newDataEdge
												.getUserAttributes());
								UpdateDataEdge
										.performOperation(session,
												targetProcess, targetProcess
														.getEndNode().getID(),
												newDataElement.getID(),
												newDataEdge.getType(),
												tempDataEdge,
												ProcessConstants.DataEdgeProperty.OPTIONAL);
							}

							// for reconnection after operation we still need
							// a list of output to reconnect
							Set<ProcessModelParameter> processInputParameters = targetProcess
									.getParameters(AccessType.WRITE);
							// Outputs are matched the same way, again storing the parent's data
							// element ID.
							for (ProcessModelParameter param : processInputParameters) {
								if (Objects.equals(newDataElement.getName(), param.getName())
										&& newDataElement.getDataType() == param
												.getDataType()) {
									Map<ProcessModelParameter, Integer> map = processMapping.dataEdgesToBeReconnected
											.get(AccessType.WRITE);
									map.put(param, sourceDataElementID);
								}
							}
						}

						break;
					}

				}

			}

		}

	}

	/**
	 * Copies all sync edges of a given (sub-)process
	 * 
	 * @param session
	 *            the session of the agent executing this method.
	 * @param pmf
	 *            a ProcessModelFactory used to create new process elements for
	 *            the copy.
	 * @param processMapping
	 *            The store of all required mappings between nodes/data
	 *            connections/data elements of the source process and the
	 *            copies in the destination process.
	 * @param first
	 *            the first node of the extracted block.
	 * @param last
	 *            the last node of the extracted block.
	 */
	protected static void copySyncEdges(SessionToken session,
			ProcessModelFactory pmf, SubprocessMapping processMapping,
			Node first, Node last) {
		Template template = processMapping.sourceTemplate;
		ChangeableTemplate subprocess = processMapping.targetTemplate;
		Map<Node, Node> nodeMapping = processMapping.nodeMapping;
		Set<StructuredEdge> edgeStructure = template
				.getEdgeStructure(EdgeType.ET_SYNC);
		Node target;
		Node source;
		Node sourceMap;
		Node targetMap;
		int[] nodes = ProcessModelTools.intArrayNode(nodeMapping.keySet());
		Arrays.sort(nodes);
		for (StructuredEdge se : edgeStructure) {
			// Only edges starting in the fragment are toggled on. isPossible requires both ends of
			// such edges to lie in the area, so the target is mapped too.
			if (Arrays.binarySearch(nodes, se.getSourceNodeID()) >= 0) {
				source = template.getNode(se.getSourceNodeID());
				target = template.getNode(se.getDestinationNodeID());
				sourceMap = nodeMapping.get(source);
				targetMap = nodeMapping.get(target);
				ToggleSyncEdge.performOperation(session, subprocess, sourceMap,
						targetMap, null);
			}
		}

	}

	/**
	 * Removes a fragment/MoveBlock from the affected process template.<br>
	 * <br>
	 * The parameter <tt>template</tt> must be the contained instance's template<br>
	 * No {@link DeleteDataEdge} or {@link DeleteDataElement} operation is
	 * performed.
	 * 
	 * @param session
	 *            Session of the Agent who wants to perform a move fragment
	 *            operation.
	 * @param processGraph
	 *            Template (separated in the Subprocess case) that connects the
	 *            fragment to remove.
	 * @param template
	 *            Template (in the MoveBlock case) of the instance that contains
	 *            the fragment to move.
	 * @param first
	 *            The first Node of the Fragment to delete
	 * @param last
	 *            The last Node of the Fragment to delete.
	 * @param removedNodes
	 *            Sequential Collection to add all currently processed
	 *            statebearing nodes to.
	 */
	protected static void removeFragment(SessionToken session,
			ChangePrimitives processGraph, Template template, Node first,
			Node last, Collection<Node> removedNodes) {
		if (first.getID() != last.getID()) {
			int[] candidateIDs = ProcessModelTools.getNodesInArea(first.getID(), last.getID(),
					false, template, true);
			// first and last are appended after the area nodes. Example: area nodes {4, 5, 6} with
			// first 3 and last 7 give {4, 5, 6, 3, 7}.
			int[] longArray = Arrays.copyOf(candidateIDs,
					candidateIDs.length + 2);
			longArray[longArray.length - 2] = first.getID();
			longArray[longArray.length - 1] = last.getID();

			candidateIDs = longArray;

			for (int nodeID : candidateIDs) {
				Node node = template.getNode(nodeID);
				// Null nodes are skipped, so an ID no longer present in template does not fail.
				if (node != null) {
					switch (template.getNodeType(nodeID)) {
					case NT_NORMAL:

						DeleteNode.performOperation(session, processGraph,
								node, template.getNodeType(node.getID()), null);
						removedNodes.add(node);
						break;
					case NT_AND_SPLIT:
						// fall-through
					case NT_XOR_SPLIT:
						// We are at start of a branch

						int[] branchStartNodeIDs = template
								.getSuccByEdgeType(node.getID(),
										ProcessConstants.EdgeType.ET_CONTROL);

						int blockEndNodeID = template
								.getNodeCorrespondingBlockNodeID(node.getID());
						Node blockEndNode = template.getNode(blockEndNodeID);

						// Each non-empty branch is removed recursively from its first to its last
						// node. DeleteEmptyBranch then drops an empty split-join edge where
						// possible, before DeleteBorderNodes removes split and join together.
						for (int branchStartNodeID : branchStartNodeIDs) {
							// Check for empty branch edge
							if (branchStartNodeID != blockEndNodeID) {
								int branchID = template
										.getNodeBranchID(branchStartNodeID);
								int branchEndNodeID = ProcessModelTools
										.getBranchEndNode(template, node.getID(),
												branchID);
								Node branchStartNode = template
										.getNode(branchStartNodeID);
								Node branchEndNode = template
										.getNode(branchEndNodeID);

								removeFragment(session, processGraph, template,
										branchStartNode, branchEndNode,
										removedNodes);
							}
							// always remove from sourceTemplate
							if (DeleteEmptyBranch.isPossible(template, node,
									blockEndNode)) {
								DeleteEmptyBranch.performOperation(
										processGraph, node, blockEndNode, null);
							}
						}
						DeleteBorderNodes.performOperation(session,
								processGraph, node, blockEndNode, null);
						removedNodes.add(node);
						removedNodes.add(blockEndNode);
						break;
					case NT_AND_JOIN:
						// fall-through
					case NT_XOR_JOIN:
						// fall-through
					case NT_ENDLOOP:

						// block end nodes are removed together with their
						// block start nodes
						break;
					// A loop has one body, from the start node's successor to the loop end's
					// predecessor. It is removed recursively before the border nodes.
					case NT_STARTLOOP:

						// first node is loop start, last is loop end
						int[] branchStartNodeID = template.getSuccByEdgeType(
								node.getID(), EdgeType.ET_CONTROL);

						int blockEndNodeID2 = template
								.getNodeCorrespondingBlockNodeID(node.getID());
						Node blockEndNode2 = template.getNode(blockEndNodeID2);

						int[] branchEndNodeID = template.getPredByEdgeType(
								blockEndNodeID2, EdgeType.ET_CONTROL);

						Node branchStartNode = template.getNode(branchStartNodeID[0]);
						Node branchEndNode = template.getNode(branchEndNodeID[0]);
						removeFragment(session, processGraph, template,
								branchStartNode, branchEndNode, removedNodes);
						DeleteBorderNodes.performOperation(session,
								processGraph, node, blockEndNode2, null);

						removedNodes.add(node);
						removedNodes.add(blockEndNode2);

						break;
					// Start or end flow nodes, or any other type, end the removal with an
					// exception.
					default:
						throw new RuntimeException();
					}
				}

			}
		} else {
			// first and last are the same node

			DeleteNode.performOperation(session, processGraph, first, template
					.getNodeType(first.getID()), null);

		}
	}

	/**
	 * Recursively copies the nodes of the source template, starting at a
	 * <tt>fragmentStart</tt> node and ending at a <tt>fragmentEnd</tt> node,
	 * into the target template between <tt>predecessorNode</tt> and
	 * <tt>successorNode</tt>.
	 * 
	 * @param session
	 *            the session of the agent executing this method.
	 * @param pmf
	 *            a ProcessModelFactory used to create new process elements for
	 *            the copy.
	 * @param processMapping
	 *            The store of all required mappings between nodes/data
	 *            connections/data elements of the source process and the
	 *            copies in the destination process.
	 * @param fragmentStart
	 *            the first node of the extracted block.
	 * @param fragmentEnd
	 *            the last node of the extracted block.
	 * @param predecessorNode
	 *            the predecessor of the 'current' copy target node.
	 * @param successorNode
	 *            the successor of the copied nodes in the target template.
	 */
	private static void recursivelyCopyBasicProcessStructure(
			SessionToken session, ProcessModelFactory pmf,
			SubprocessMapping processMapping, Node fragmentStart,
			Node fragmentEnd, Node predecessorNode, Node successorNode) {

		Template sourceTemplate = processMapping.sourceTemplate;
		ChangeableTemplate targetTemplate = processMapping.targetTemplate;
		Map<Node, Node> mapping = processMapping.nodeMapping;

		// The walk ends on reference identity. fragmentEnd must be the same Node object that
		// getNode returns for its ID, because lastProcessed is always fragmentStart or a getNode
		// result.
		Node lastProcessed = null;
		Node toBeProcessed = fragmentStart;
		Node currentTargetPredecessor = predecessorNode;

		// process until end of fragment is reached.
		while (lastProcessed != fragmentEnd) {
			// find node type
			NodeType nodeType = sourceTemplate.getNodeType(toBeProcessed
					.getID());

			switch (nodeType) {
			// Each copy goes between the current predecessor and the fixed successorNode, so nodes
			// are appended in source order just before that successor.
			case NT_NORMAL:

				// Not a block border --> just copy it.
				Node newNode = InsertNode.performOperation(session,
						targetTemplate, currentTargetPredecessor,
						successorNode);
				// copy further attributes
				updateNodeFromNode(session, pmf, targetTemplate,
						toBeProcessed, newNode);

				// jump to next node in control flow
				int[] succs1DArray = sourceTemplate.getSuccByEdgeType(
						toBeProcessed.getID(), EdgeType.ET_CONTROL);
				// Every normal node walked over, including fragmentEnd, must have exactly one
				// control successor.
				if (succs1DArray.length != 1) {
					throw new RuntimeException();
				}

				mapping.put(toBeProcessed, newNode);

				lastProcessed = toBeProcessed;
				toBeProcessed = sourceTemplate.getNode(succs1DArray[0]);
				currentTargetPredecessor = newNode;

				break;
			case NT_AND_SPLIT:
				// fall-through
			case NT_XOR_SPLIT:
				// fall-through
			case NT_STARTLOOP:
				// Start node -> we need to copy the whole block.
				int currentJoinNodeID = (sourceTemplate)
						.getNodeCorrespondingBlockNodeID(toBeProcessed.getID());
				Node currentJoinNode = sourceTemplate
						.getNode(currentJoinNodeID);

				// create corresponding block node: currently also adds direct
				// edge!
				BlockType blockType;
				if (NodeType.NT_AND_SPLIT.equals(nodeType)) {
					blockType = BlockType.AND_BLOCK;
				} else if (NodeType.NT_XOR_SPLIT.equals(nodeType)) {
					blockType = BlockType.OR_BLOCK;
				} else if (NodeType.NT_STARTLOOP.equals(nodeType)) {
					blockType = BlockType.LOOP_BLOCK;
				} else {
					throw new IllegalArgumentException();
				}

				Node[] blockNodes = InsertEmptyBlock.performOperation(session,
						targetTemplate, currentTargetPredecessor,
						successorNode, blockType);

				Node newSplitNode = blockNodes[0];
				Node newJoinNode = blockNodes[1];
				// copy further attributes
				updateNodeFromNode(session, pmf, targetTemplate,
						toBeProcessed, newSplitNode);
				updateNodeFromNode(session, pmf, targetTemplate,
						currentJoinNode, newJoinNode);

				// The join is mapped here because the walk never visits it directly; it jumps from
				// the split to the join's successor.
				mapping.put(toBeProcessed, newSplitNode);
				mapping.put(currentJoinNode, newJoinNode);

				// begin to create branches

				int[] branchStartNodeIDs = sourceTemplate.getSuccByEdgeType(
						toBeProcessed.getID(), EdgeType.ET_CONTROL);
				int branchID;
				boolean first = true;
				boolean emptyEdge = false;
				// process all branches
				for (int branchStartNodeID : branchStartNodeIDs) {
					// should we create a blockNodeEdge (not for the very first
					// branch)
					if (branchStartNodeID != currentJoinNodeID) {
						// The first non-empty branch reuses the direct split-join edge created by
						// InsertEmptyBlock; every later non-empty branch needs InsertEmptyBranch
						// first. Example: a source XOR with branches [A], empty, [B]. A fills the
						// direct edge, B gets a new branch, the empty one only sets emptyEdge, and
						// one empty branch is added after the loop, giving three branches.
						if (!first) {
							InsertEmptyBranch.performOperation(session,
									targetTemplate, newSplitNode, newJoinNode);
						}
						branchID = sourceTemplate
								.getNodeBranchID(branchStartNodeID);

						// find branchEnd to target
						int branchEndNodeID = ProcessModelTools
								.getBranchEndNode(sourceTemplate, toBeProcessed
										.getID(), branchID);

						// copy process fragment within branch
						Node branchStartNode = sourceTemplate
								.getNode(branchStartNodeID);
						Node branchEndNode = sourceTemplate
								.getNode(branchEndNodeID);
						// Caution: Recursive method Call
						recursivelyCopyBasicProcessStructure(session, pmf,
								processMapping, branchStartNode, branchEndNode,
								newSplitNode, newJoinNode);
						first = false;

					} else {
						// empty branch
						emptyEdge = true;
					}
				}
				// add the empty branch if other branches have been copied
				if (emptyEdge && !first) {
					// This is added only if some branch was copied. If every branch was empty, the
					// direct edge from InsertEmptyBlock already stands for that branch. Several
					// empty branches in the source collapse into one here.
					InsertEmptyBranch.performOperation(session,
							targetTemplate, newSplitNode, newJoinNode);
				}

				// jump to next node in control flow

				int[] succs2DArray = sourceTemplate.getSuccByEdgeType(
						currentJoinNode.getID(), EdgeType.ET_CONTROL);
				// The block's join must likewise have exactly one control successor.
				if (succs2DArray.length != 1) {
					throw new RuntimeException();
				}

				lastProcessed = currentJoinNode;
				toBeProcessed = sourceTemplate.getNode(succs2DArray[0]);
				currentTargetPredecessor = newJoinNode;

				break;

			// A block end node reached directly means the walk has left its own block; first and
			// last did not enclose complete blocks.
			case NT_AND_JOIN:
				// fall-through
			case NT_XOR_JOIN:
				// fall-through
			case NT_ENDFLOW:
				// fall-through
			case NT_ENDLOOP:
				// error - should not be part of extract block
				throw new RuntimeException();
			default:
				throw new RuntimeException();

			}
		}
	}

	/**
	 * Updates an existing newNode <tt>nodeToUpdate</tt> with name, description
	 * etc. from an old node <tt>nodeToUpdateFrom</tt>.
	 * 
	 * @param session
	 *            The session of the agent who executes this operation.
	 * @param pmf
	 *            a ProcessModelFactory used to create new process elements for
	 *            the copy.
	 * @param targetTemplate
	 *            The template containing the node to update
	 * @param nodeToUpdateFrom
	 *            The previously known information on the old node
	 * @param nodeToUpdate
	 *            Currently unknown information on the updated/new Node
	 */
	private static void updateNodeFromNode(SessionToken session,
			ProcessModelFactory pmf, ChangeableTemplate targetTemplate,
			Node nodeToUpdateFrom, Node nodeToUpdate) {
		Node splitCloneNode = cloneNode(pmf, nodeToUpdateFrom, nodeToUpdate
				.getID());
		// The clone carries the new node's ID, so UpdateNode applies the old node's name, auto
		// start, description and staff assignment rule to the new node. Plugin data and user
		// attributes are not among these properties and are copied separately. The EBP is assigned
		// later in processEBPs.
		UpdateNode.performOperation(targetTemplate, splitCloneNode,
				NodeProperty.NAME, NodeProperty.AUTO_START,
				NodeProperty.DESCRIPTION, NodeProperty.STAFF_ASSIGNMENT_RULE);
		// copy plugin data
		copyPluginData(targetTemplate, nodeToUpdateFrom, nodeToUpdate);
		copyUserAttributes(targetTemplate, nodeToUpdateFrom, nodeToUpdate);

	}

	/**
	 * Clones a Node.<br>
	 * <br>
	 * WARNING: It is not checked whether <tt>newID</tt> is valid (unique).
	 * 
	 * @param pmf
	 *            a ProcessModelFactory used to create new process elements for
	 *            the copy.
	 * @param node
	 *            The node to be cloned (all properties)
	 * @param newID
	 *            The ID of the newly created node
	 * @return a new node that is equal to <tt>node</tt>, but has a new
	 *         <tt>newID</tt>
	 */
	private static Node cloneNode(ProcessModelFactory pmf, Node node, int newID) {
		Map<AccessType, Map<String, Integer>> parameterConnectorMapping = new HashMap<AccessType, Map<String, Integer>>();
		for (AccessType accessType : AccessType.values()) {
			// Each connector mapping is copied into a new HashMap, so the clone does not share the
			// map it is given with the source node.
			parameterConnectorMapping.put(accessType, new HashMap<String, Integer>(node.getConnectorMapping(accessType)));
		}
		Map<AccessType, Set<ProcessModelParameter>> nodeParameters = new HashMap<AccessType, Set<ProcessModelParameter>>();
		// System parameters are taken only for the system-related access types.
		for (AccessType accessType : AccessType.systemRelatedValues()) {
			nodeParameters.put(accessType, node.getSystemParameters(accessType));
		}
		// create our clone
		return pmf
				.createNode(newID, node.getName(), node.getDescription(),
						node.getStaffAssignmentRule(), node
								.getExecutableBusinessProcess(), node
								.isAutoStartEnabled(),
						node.getIconID(), node.getGroupName(), node.getGroupExecutionContext(), parameterConnectorMapping,
						nodeParameters,
						node.getSupportedPlugins(), node.getPluginDatas(),
						node.getUserAttributes());
	}

	/**
	 * Gets the stored {@link QualifiedAgent} from a provided {@link Template}.
	 * 
	 * @param session
	 *            the session of the agent executing this method.
	 * @param template
	 *            the template containing the origin agent.
	 * @return the {@link QualifiedAgent} stored as Supervisor Agent within
	 *         <tt>template</tt>.
	 * 
	 */
	private static QualifiedAgent getQualifiedAgent(SessionToken session,
			Template template) {
		return template.getSupervisorAgent();
	}

	/**
	 * Checks whether there were enough parameters for the operation.
	 * 
	 * @param first
	 *            The selected block's start node
	 * @param last
	 *            The selected block's end node
	 * @param template
	 *            The instance's or template's process template the parameters
	 *            must also be included
	 * @param checkReport
	 *            The checkReport for the validation
	 * @return Indicates whether there are enough parameters and they are known
	 *         in the provided instance
	 */
	private static boolean enoughParameter(Node first, Node last,
			Template template, CheckReport checkReport) {
		if (first == null || last == null) {
			if (checkReport != null) {
				String message = "Not enough selected nodes for this operation. "
						+ "The block to extract specified by first is needed.";
				checkReport.addReportEntry(CHECK_ID1, ResultType.FAILURE,
						message);
			}
			return false;
		}

		// Both nodes must be found in template by ID; nodes of another process fail here.
		if (template.getNode(first.getID()) == null
				|| template.getNode(last.getID()) == null) {
			if (checkReport != null) {
				String message = "The given template/instance does not contain one "
						+ "or more of the necessary nodes for a move operation.";
				checkReport.addReportEntry(CHECK_ID1, ResultType.FAILURE,
						message);
			}
			return false;
		}
		return true;
	}

	/**
	 * Holds the state shared by the extraction phases. It is filled in order by the node walk, the
	 * data flow copy and the EBP cloning.
	 */
	private static final class SubprocessMapping {
		public SubprocessMapping(Template template,
				ChangePrimitives processGraph, ChangeableTemplate subprocess) {
			this.sourceTemplate = template;
			this.targetTemplate = subprocess;
		}

		/**
		 * The template from which the process fragment should be extracted.
		 */
		public Template sourceTemplate;

		/**
		 * The template in which the extracted subprocess should be inserted.
		 */
		public ChangeableTemplate targetTemplate;

		/**
		 * relates all nodes of <tt>sourceTemplate</tt> to the cloned
		 * nodes in <tt>targetTemplate</tt>.
		 */
		public Map<Node, Node> nodeMapping = new HashMap<Node, Node>();
		/**
		 * Per access type, this maps a subprocess parameter to the parent's data element ID it
		 * must be connected to. It is filled by copyDataFlow.
		 */
		public Map<AccessType, Map<ProcessModelParameter, Integer>> dataEdgesToBeReconnected = new HashMap<AccessType, Map<ProcessModelParameter, Integer>>(
				4);
		/**
		 * Maps a data element ID of source process to its corresponding copyID
		 * in {@link #targetTemplate}.
		 */
		public Map<Integer, Integer> dataElementIDMapping = new HashMap<Integer, Integer>();

		/**
		 * The set of data elements to be removed from {@link #sourceTemplate}
		 * and inserted in {@link #targetTemplate}.
		 */
		public Set<DataElement> dataElementsToMove = new HashSet<DataElement>();
		/**
		 * The set of data elements to be copied from {@link #sourceTemplate}
		 * into {@link #targetTemplate}.
		 */
		public Set<DataElement> dataElementsToCopy = new HashSet<DataElement>();
	}
}
