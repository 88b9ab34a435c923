/*
 * Checks and performs the deletion of an empty branch, which means removing the direct control
 * edge from a split node to its matching join node. The instance-level isPossible checks the join
 * node's state first and then hands off to the template-level check. The template-level check runs
 * the null and membership checks in enoughParameter, then checks node types, block correspondence,
 * the successor count and the direct edge, and stops at the first failure. The performOperation
 * overloads route templates and instances through one ChangePrimitives implementation, and none of
 * them calls isPossible, so callers have to check first.
 */
package de.bellero.adept2.core.changeoperations;

import de.bellero.adept2.core.updatemanager.UpdateManager;
import de.bellero.adept2.core.updatemanager.UpdateManager.NodeProperties;
import de.bellero.adept2.model.common.LocalisedCheckReport;
import de.bellero.adept2.model.common.i18n.NonLocalisedString;
import de.bellero.adept2.model.globals.ProcessConstants.EdgeType;
import de.bellero.adept2.model.globals.ProcessConstants.NodeState;
import de.bellero.adept2.model.globals.ProcessConstants.NodeType;
import de.bellero.adept2.model.processmodel.ChangePrimitives;
import de.bellero.adept2.model.processmodel.ChangeableInstance;
import de.bellero.adept2.model.processmodel.ChangeableTemplate;
import de.bellero.adept2.model.processmodel.Node;
import de.bellero.adept2.model.processmodel.Template;
import de.bellero.adept2.model.processmodel.tools.ProcessElementIdentifierTools;
import de.bellero.adept2.util.CheckReport;
import de.bellero.adept2.util.CheckReport.ResultType;
import de.bellero.adept2.util.LoggerTools;

import java.net.URI;
import java.util.logging.Logger;

import nl.GlobalMessages;

public class DeleteEmptyBranch {

	protected final static Logger		logger	= LoggerTools.getLogger(DeleteEmptyBranch.class);
	/**
	 * This id labels every report entry added by the template checks and by enoughParameter; the
	 * instance check passes the same text as a literal.
	 */
	private static final String			CHECK_ID = "Delete Empty Branch";
	
	/**
	 * Gives only the boolean result; with a null report, no failure details are recorded.
	 */
	public static boolean isPossible(Template template, Node splitNode, Node joinNode) {
		return isPossible(template, splitNode, joinNode, null);
	}
	
	/**
	 * Each failing check adds at most one report entry and returns false right away, so the report
	 * holds the first failure found and nothing after it.
	 */
	public static boolean isPossible(Template template, Node splitNode, Node joinNode, CheckReport report) {
		
		// Check split and join nodes
		if (!enoughParameter(splitNode, joinNode, template, report))
		    return false;
		
		// Check whether split node is of correct type (AND, XOR, Start of Loop)
		if (NodeType.NT_AND_SPLIT != template.getNodeType(splitNode.getID()) && 
			NodeType.NT_XOR_SPLIT != template.getNodeType(splitNode.getID()) &&
			NodeType.NT_DFRD_XOR_SPLIT != template.getNodeType(splitNode.getID()) &&
			NodeType.NT_STARTLOOP != template.getNodeType(splitNode.getID()))
		{
			// The entry points at the split node's NodeType attribute, so a client can highlight
			// the field that is wrong.
			if (report != null) {
				URI[] affectedElements = {ProcessElementIdentifierTools.getNodeIdentifier(report.getBase(), splitNode, 
						"NodeType")};
				LocalisedCheckReport.addLocalisedReportEntry(report, CHECK_ID, 
						ResultType.FAILURE, affectedElements, "ChangeOp.NodeNotOfTypeSplit", 
						GlobalMessages.getProvider(), splitNode);
			}
			return false;
		}
		
		// Check whether END_SYNC node is of NT_AND_JOIN, NT_XOR_JOIN or NT_ENDLOOP type
		if (!template.getNodeType(joinNode.getID()).equals(NodeType.NT_AND_JOIN) &&
				!template.getNodeType(joinNode.getID()).equals(NodeType.NT_XOR_JOIN)&&
				!template.getNodeType(joinNode.getID()).equals(NodeType.NT_ENDLOOP))
		{
			// Split and join types are checked separately, so a wrong join type is only reported
			// once the split type has passed.
			if (report != null) {
				URI[] affectedElements = {ProcessElementIdentifierTools.getNodeIdentifier(report.getBase(), joinNode,
						"NodeType")};
				LocalisedCheckReport.addLocalisedReportEntry(report, CHECK_ID, 
						ResultType.FAILURE, affectedElements, "ChangeOp.NodeNotOfTypeLoop",
						GlobalMessages.getProvider(), joinNode);
			}
			return false;
		}
		
		// Check whether split and join node are corresponding node
		if (template.getNodeCorrespondingBlockNodeID(splitNode.getID()) != joinNode.getID())
		{
			if (report != null) {
				URI[] affectedElements = {ProcessElementIdentifierTools.getNodeIdentifier(report.getBase(), splitNode), 
						ProcessElementIdentifierTools.getNodeIdentifier(report.getBase(), 
						template.getNode(template.getNodeCorrespondingBlockNodeID(splitNode.getID()))),
						ProcessElementIdentifierTools.getNodeIdentifier(report.getBase(), joinNode)};
				LocalisedCheckReport.addLocalisedReportEntry(report, CHECK_ID, 
						ResultType.FAILURE, affectedElements, "ChangeOp.SplitAndJoinNodeAreNotCorresponding",
						GlobalMessages.getProvider(), splitNode, joinNode);
			}
			return false;
		}
		
		// return whether there would only be one direct way to the join node or not		
		int[] succ = template.getSuccByEdgeType(splitNode.getID(), EdgeType.ET_CONTROL);
		// With fewer than two control successors, the edge to the join would be the split's only
		// branch. For example, successors {7} with join 7 fail here, while {5, 7} pass this count.
		if (succ.length < 2) {
			if (report != null) {
				// A loop start gets its own message key, and that entry is added without node
				// arguments, unlike the split case.
				if(template.getNodeType(splitNode.getID()) == NodeType.NT_STARTLOOP)
				{
					URI[] affectedElements = {ProcessElementIdentifierTools.getEdgeIdentifier(report.getBase(), 
							splitNode, joinNode, EdgeType.ET_CONTROL)};
					LocalisedCheckReport.addLocalisedReportEntry(report, CHECK_ID, 
						ResultType.FAILURE, affectedElements, "ChangeOp.EdgeBetweenLoopStartAndEndNodeCanNotDeleted",
						GlobalMessages.getProvider());
				}
				else
				{
					URI[] affectedElements = {ProcessElementIdentifierTools.getEdgeIdentifier(report.getBase(), 
							splitNode, joinNode, EdgeType.ET_CONTROL)};
					LocalisedCheckReport.addLocalisedReportEntry(report, CHECK_ID, 
							ResultType.FAILURE, affectedElements, "ChangeOp.EdgeBetweenSplitAndJoinNodeCanNotDeleted",
							GlobalMessages.getProvider(), splitNode, joinNode);
				}
			}
			return false;
		}
		
		// Check whether the split node is directly connected to the join node
		boolean directPred = false;
		// This is a linear search for the join's ID among the control successors; successors {5,
		// 9} with join 7 leave directPred false.
		for (int s : succ)
		{
			if (s == joinNode.getID()){
				directPred = true;
				break;					
			}
		}
		if (!directPred) {
			if (report != null) {
				URI[] affectedElements = {ProcessElementIdentifierTools.getNodeIdentifier(report.getBase(), splitNode),
				ProcessElementIdentifierTools.getNodeIdentifier(report.getBase(), joinNode)};
				LocalisedCheckReport.addLocalisedReportEntry(report, CHECK_ID, 
						ResultType.FAILURE, affectedElements, "ChangeOp.SplitAndJoinNodeAreNotConnected",
						GlobalMessages.getProvider(), splitNode, joinNode);
			}
			return false;
		}
		
		return true;
	}	
	
	public static boolean isPossible(ChangeableInstance instance, Node splitNode, Node joinNode) {
		return isPossible(instance, splitNode, joinNode, null);
	}
	
	/**
	 * The join state must be activated, activated-suppressed or not activated; any other state
	 * rejects the change before any template check runs.
	 */
	public static boolean isPossible(ChangeableInstance instance, Node splitNode, Node joinNode, CheckReport report) {
		
		// Check whether parameter are ok
		if (!enoughParameter(splitNode, joinNode, instance.getTemplate(), report))
		    return false;
		
		// check if the join node is activated or not
		if (instance.getNodeState(joinNode.getID()) != NodeState.NS_ACTIVATED &&
			instance.getNodeState(joinNode.getID()) != NodeState.NS_ACTIVATED_SUPPR &&
			instance.getNodeState(joinNode.getID()) != NodeState.NS_NOT_ACTIVATED)
		{
			if (report != null) {
				URI[] affectedElements = {ProcessElementIdentifierTools.getNodeIdentifier(report.getBase(), joinNode,
						"NodeState")};
				// The node state is wrapped as a non-localised string, so it appears in the
				// message as is.
				LocalisedCheckReport.addLocalisedReportEntry(report, "Delete Empty Branch", 
						ResultType.FAILURE, affectedElements, "ChangeOp.NodeAsTargetOfBranchFalseState", 
						GlobalMessages.getProvider(), joinNode, 
						NonLocalisedString.nonLoc(instance.getNodeState(joinNode.getID())));
			}
			return false;
		}
		
		// The template checks run against the instance's own template, so both checks agree on
		// node types and edges.
		Template template = instance.getTemplate();
		
		// return whether the operation is possible on the template
		return isPossible(template, splitNode, joinNode, report);
	}		
	
	public static void performOperation(ChangeableTemplate changeableTemplate, Node splitNode, Node joinNode) {
		performOperation(changeableTemplate, splitNode, joinNode, null);
	}
	
	public static void performOperation(ChangeableTemplate changeableTemplate, Node splitNode, Node joinNode, 
										UpdateManager updateManager) 
	{
		// Templates and instances share one edge-removal path through their ChangePrimitives view.
		performOperation((ChangePrimitives)changeableTemplate, splitNode, joinNode, updateManager);
	}
	
	public static void performOperation(ChangeableInstance instance, Node splitNode, Node joinNode) {
		performOperation(instance, splitNode, joinNode, null);
	}
	
	public static void performOperation(ChangeableInstance instance, Node splitNode, Node joinNode, 
										UpdateManager updateManager) 
	{
		performOperation((ChangePrimitives)instance, splitNode, joinNode, updateManager);
	}
	
	/**
	 * Only the split-to-join control edge is removed and both nodes remain. Listeners are told
	 * after the removal, outgoing edges on the split and incoming edges on the join, so they see
	 * the updated graph; a null manager means no events are fired.
	 */
	protected static void performOperation(ChangePrimitives processGraph, Node splitNode, Node joinNode,
										   UpdateManager updateManager)
	{
		logger.info("calling ChangePrimitive \"removeEdge\"");
		processGraph.removeEdge(splitNode.getID(), joinNode.getID(), EdgeType.ET_CONTROL);	
		if (updateManager != null) { 
			updateManager.firePropertyChange(splitNode, NodeProperties.NODE_OUT_EDGES);
			updateManager.firePropertyChange(joinNode, NodeProperties.NODE_IN_EDGES);
		}
	}

	/**
	 * Nulls are checked first, so getID is never called on a null node. A missing node is reported
	 * against the report base, because its own identifier cannot be resolved in the template.
	 */
	private static boolean enoughParameter(Node splitNode, Node joinNode, Template template, CheckReport report)
	{
		// Check split and join nodes
		if (splitNode == null || joinNode == null){
			if (report != null) {
				// The array of affected elements is empty, because neither node may exist to
				// identify.
				LocalisedCheckReport.addLocalisedReportEntry(report, CHECK_ID, 
						ResultType.FAILURE, new URI[0], "ChangeOp.NotEnoughSelectedNodesSplitAndJoinAreNeeded",
						GlobalMessages.getProvider());	
			}
			return false;
		}
			
		// Check whether the template contains split and join node
		if (template.getNode(splitNode.getID()) == null || 
			template.getNode(joinNode.getID()) == null)
		{
			if (report != null) {
				URI[] affectedElements = {report.getBase()};
				LocalisedCheckReport.addLocalisedReportEntry(report, CHECK_ID, 
						ResultType.FAILURE, affectedElements, "ChangeOp.TemplateNotContainsSplitAndJoinNode",
						GlobalMessages.getProvider(), splitNode, joinNode);
			}
			return false;
		}
		
		return true;
	}
}
