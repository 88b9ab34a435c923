/*
 * Inserts a node into a control edge between two directly connected nodes, in templates and in
 * instances. The isPossible variants check that both nodes exist and are linked by a control edge;
 * for instances, the successor must not have started and the predecessor must not be skipped. All
 * performOperation variants end in the ChangePrimitives variant. That variant reads the block and
 * branch data before changing the graph, then adds the node, rewires the edges and sets the split
 * and branch IDs. The instance path also moves an activation from the successor to the new node.
 */
package de.bellero.adept2.core.changeoperations;

import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.core.updatemanager.UpdateManager;
import de.bellero.adept2.model.common.LocalisedCheckReport;
import de.bellero.adept2.model.common.i18n.NonLocalisedString;
import de.bellero.adept2.model.globals.ProcessConstants.EdgeType;
import de.bellero.adept2.model.globals.ProcessConstants.NodeState;
import de.bellero.adept2.model.globals.ProcessConstants.NodeType;
import de.bellero.adept2.model.processmodel.ChangePrimitives;
import de.bellero.adept2.model.processmodel.ChangeableInstance;
import de.bellero.adept2.model.processmodel.ChangeableTemplate;
import de.bellero.adept2.model.processmodel.Edge;
import de.bellero.adept2.model.processmodel.Node;
import de.bellero.adept2.model.processmodel.Template;
import de.bellero.adept2.model.processmodel.tools.ProcessElementIdentifierTools;
import de.bellero.adept2.model.processmodel.tools.ProcessGraphPredicates;
import de.bellero.adept2.util.CheckReport;
import de.bellero.adept2.util.LoggerTools;

import java.net.URI;
import java.util.logging.Logger;

import nl.GlobalMessagesLoader;

/**
 * Inserts a node serially between two nodes that are directly connected by a control edge. The control
 * edge of the predecessor (with its edge code) then leads to the new node, and a new control edge
 * leads from the new node to the successor. The new node belongs to the block and branch of the
 * control edge it is inserted into.
 */
public class InsertNode
{
	protected static final Logger logger = LoggerTools.getLogger(InsertNode.class);

	/**
	 * Check ID under which every failure entry of this operation is added to the check report.
	 */
	private static final String CHECK_ID = "Insert Node";

	// ---------------------------------------------------------------------------------------------------------
	// Operations on the process template
	// ---------------------------------------------------------------------------------------------------------

	public static boolean isPossible(Template template, Node pred, Node succ)
	{
		// Same check without a report.
		return isPossible(template, pred, succ, null);
	}

	public static boolean isPossible(Template template, Node pred, Node succ, CheckReport checkReport)
	{
		// Nulls and nodes missing from the template are ruled out first, since the edge lookup
		// needs both IDs.
		if (!enoughParameter(pred, succ, template, checkReport))
			return false;
		// the node can only be inserted into a control edge between the two nodes
		if (template.getEdge(pred.getID(), succ.getID(), EdgeType.ET_CONTROL) == null)
		{
			if (checkReport != null)
			{
				// Both nodes are named as affected elements, relative to the report's base URI.
				URI[] affectedElements = new URI[] { ProcessElementIdentifierTools.getNodeIdentifier(checkReport.getBase(), pred),
					ProcessElementIdentifierTools.getNodeIdentifier(checkReport.getBase(), succ) };
				LocalisedCheckReport.addLocalisedReportEntry(checkReport, CHECK_ID, CheckReport.ResultType.FAILURE, affectedElements,
					"ChangeOp.InsertionNotAllowed", GlobalMessagesLoader.getProvider(), pred, succ);
			}
			return false;
		}
		return true;
	}

	// ---------------------------------------------------------------------------------------------------------
	// Operations on the process instance
	// ---------------------------------------------------------------------------------------------------------

	public static boolean isPossible(ChangeableInstance instance, Node pred, Node succ)
	{
		// Same check without a report.
		return isPossible(instance, pred, succ, null);
	}

	public static boolean isPossible(ChangeableInstance instance, Node pred, Node succ, CheckReport checkReport)
	{
		// Existence is checked against the instance's template before any node state is read.
		if (!enoughParameter(pred, succ, instance.getTemplate(), checkReport))
			return false;
		// the successor must not have been started yet
		NodeState succState = instance.getNodeState(succ.getID());
		// Example: a successor in NS_ACTIVATED passes and later hands its activation to the new
		// node; a successor in any state other than the three listed fails.
		if (!(succState == NodeState.NS_ACTIVATED || succState == NodeState.NS_ACTIVATED_SUPPR || succState == NodeState.NS_NOT_ACTIVATED))
		{
			if (checkReport != null)
			{
				URI[] affectedElements = new URI[] { ProcessElementIdentifierTools.getNodeIdentifier(checkReport.getBase(), succ, "NodeState") };
				LocalisedCheckReport.addLocalisedReportEntry(checkReport, CHECK_ID, CheckReport.ResultType.FAILURE, affectedElements,
					"ChangeOp.SuccNodeFalseState", GlobalMessagesLoader.getProvider(), succ, NonLocalisedString.nonLoc(succState));
			}
			return false;
		}
		// a node cannot be inserted behind a skipped node
		if (NodeState.NS_SKIPPED == instance.getNodeState(pred.getID()))
		{
			if (checkReport != null)
			{
				URI[] affectedElements = new URI[] { ProcessElementIdentifierTools.getNodeIdentifier(checkReport.getBase(), pred, "NodeState") };
				LocalisedCheckReport.addLocalisedReportEntry(checkReport, CHECK_ID, CheckReport.ResultType.FAILURE, affectedElements,
					"ChangeOp.NodeFalseState", GlobalMessagesLoader.getProvider(), pred,
					NonLocalisedString.nonLoc(instance.getNodeState(pred.getID())));
			}
			return false;
		}
		// The structural check comes last, so state failures are reported before a missing edge.
		return isPossible(instance.getTemplate(), pred, succ, checkReport);
	}

	// ---------------------------------------------------------------------------------------------------------
	// Operations on the process template/instance
	// ---------------------------------------------------------------------------------------------------------

	public static Node performOperation(SessionToken session, ChangeableTemplate template, Node pred, Node succ)
	{
		// No update manager is passed, so no property changes are fired.
		return performOperation(session, template, pred, succ, (UpdateManager) null);
	}

	public static Node performOperation(SessionToken session, ChangeableTemplate template, Node pred, Node succ, UpdateManager updateManager)
	{
		// Defaults to a normal node.
		return performOperation(session, template, pred, succ, NodeType.NT_NORMAL, updateManager);
	}

	public static Node performOperation(SessionToken session, ChangeableTemplate template, Node pred, Node succ, NodeType type,
		UpdateManager updateManager)
	{
		// Creates a fresh node object; the cast selects the protected ChangePrimitives variant
		// rather than a public overload.
		return performOperation(session, (ChangePrimitives) template, ChangeOperationTools.createSimpleNodeObject(session), pred, succ, type,
			updateManager);
	}

	/**
	 * Inserts a copy of the given node (e.g. of another template).
	 */
	public static Node performOperation(SessionToken session, ChangeableTemplate template, Node node, Node pred, Node succ,
		UpdateManager updateManager)
	{
		// The given node is handed to addNode unchanged, through the same ChangePrimitives
		// variant.
		return performOperation(session, (ChangePrimitives) template, node, pred, succ, NodeType.NT_NORMAL, updateManager);
	}

	public static Node performOperation(SessionToken session, ChangeableInstance instance, Node pred, Node succ)
	{
		return performOperation(session, instance, pred, succ, (UpdateManager) null);
	}

	public static Node performOperation(SessionToken session, ChangeableInstance instance, Node pred, Node succ, UpdateManager updateManager)
	{
		return performOperation(session, instance, pred, succ, NodeType.NT_NORMAL, updateManager);
	}

	public static Node performOperation(SessionToken session, ChangeableInstance instance, Node pred, Node succ, NodeType type,
		UpdateManager updateManager)
	{
		// Goes through the protected instance variant, so node states are adjusted after the
		// insertion.
		return performOperation(session, instance, ChangeOperationTools.createSimpleNodeObject(session), pred, succ, type, updateManager);
	}

	/**
	 * Inserts a copy of the given node (e.g. of another instance).
	 */
	public static Node performOperation(SessionToken session, ChangeableInstance instance, Node node, Node pred, Node succ,
		UpdateManager updateManager)
	{
		return performOperation(session, instance, node, pred, succ, NodeType.NT_NORMAL, updateManager);
	}

	protected static Node performOperation(SessionToken session, ChangeableInstance instance, Node node, Node pred, Node succ, NodeType type,
		UpdateManager updateManager)
	{
		// Read before inserting, so the successor's original activation is known.
		NodeState succState = instance.getNodeState(succ.getID());
		Node newNode = performOperation(session, (ChangePrimitives) instance, node, pred, succ, type, updateManager);
		// the activation moves from the successor to the new node, which is now the successor of pred
		if (succState == NodeState.NS_ACTIVATED || succState == NodeState.NS_ACTIVATED_SUPPR)
		{
			// Example: a successor in NS_ACTIVATED_SUPPR gives the new node NS_ACTIVATED_SUPPR and
			// leaves the successor NS_NOT_ACTIVATED; a successor that is not activated leaves both
			// states untouched.
			instance.setNodeState(newNode.getID(), succState);
			instance.setNodeState(succ.getID(), NodeState.NS_NOT_ACTIVATED);
			// State events are fired only in this branch, where states actually changed.
			if (updateManager != null)
			{
				ChangeOperationTools.fireNodeStateChangedEvent(updateManager, instance, newNode);
				ChangeOperationTools.fireNodeStateChangedEvent(updateManager, instance, succ);
			}
		}
		return newNode;
	}

	/**
	 * Inserts a node between pred and succ of the template or instance; all other variants run through
	 * this one.
	 */
	protected static Node performOperation(SessionToken session, ChangePrimitives processGraph, Node pred, Node succ, NodeType type,
		UpdateManager updateManager)
	{
		// Creates a fresh node object and continues with the general variant below.
		return performOperation(session, processGraph, ChangeOperationTools.createSimpleNodeObject(session), pred, succ, type, updateManager);
	}

	/**
	 * Core of all insertions; the template or instance is changed only through the
	 * ChangePrimitives interface.
	 */
	protected static Node performOperation(SessionToken session, ChangePrimitives processGraph, Node node, Node pred, Node succ, NodeType type,
		UpdateManager updateManager)
	{
		final Template template;
		if (processGraph instanceof ChangeableInstance)
			template = ((ChangeableInstance) processGraph).getTemplate();
		else
			template = (ChangeableTemplate) processGraph;

		int predID = pred.getID();
		int succID = succ.getID();
		// the block and branch of the control edge the node is inserted into
		boolean predIsBlockStart = ProcessGraphPredicates.isBlockStart(template, predID);
		int splitNodeID = predIsBlockStart ? predID : template.getNodeSplitNodeID(predID);
		boolean emptyBranch = predIsBlockStart && template.getNodeCorrespondingBlockNodeID(predID) == succID;
		int branchID = predIsBlockStart ? template.getNodeBranchID(succID) : template.getNodeBranchID(predID);

		// the edge of pred (with its edge code) is kept and leads to the new node
		Edge predEdge = template.getEdge(predID, succID, EdgeType.ET_CONTROL);

		logger.info("calling ChangePrimitive addNode");
		Node newNode = processGraph.addNode(node);
		int newID = newNode.getID();
		// A null type is treated like NT_NORMAL, so the node keeps the type it was added with.
		if (type != null && type != NodeType.NT_NORMAL)
		{
			logger.info("calling ChangePrimitive setNodeType");
			processGraph.setNodeType(newID, type);
		}

		// Rewiring order: remove the edge from pred to succ, then add pred to the new node with
		// the old edge object, then the new node to succ with a fresh control edge.
		logger.info("calling ChangePrimitive removeEdge");
		processGraph.removeEdge(predID, succID, EdgeType.ET_CONTROL);
		logger.info("calling ChangePrimitive addEdge (from predecessor)");
		processGraph.addEdge(predID, newID, predEdge);
		logger.info("calling ChangePrimitive addEdge (to successor)");
		processGraph.addEdge(newID, succID, ChangeOperationTools.createSimpleEdgeObject(session, EdgeType.ET_CONTROL));

		// The new node receives the split node ID that was determined before the graph was
		// changed.
		processGraph.setSplitNodeID(newID, newID, splitNodeID);
		// a node in an empty branch opens a new branch
		processGraph.setBranchID(newID, newID, emptyBranch, emptyBranch ? Integer.MIN_VALUE : branchID);

		// Read again after type, split and branch were set, so the returned and reported node
		// comes from the changed template.
		newNode = template.getNode(newID);
		// With an update manager, pred's out edges, succ's in edges, the created node and the
		// process are reported.
		if (updateManager != null)
		{
			updateManager.firePropertyChange(pred, UpdateManager.NodeProperties.NODE_OUT_EDGES);
			updateManager.firePropertyChange(succ, UpdateManager.NodeProperties.NODE_IN_EDGES);
			updateManager.firePropertyChange(newNode, UpdateManager.NodeProperties.NODE_CREATED);
			updateManager.firePropertyChange(processGraph, UpdateManager.ProcessProperties.PROCESS);
		}
		return newNode;
	}

	/**
	 * Shared precondition of both isPossible variants: both nodes are non-null and contained in
	 * the template, looked up by their IDs.
	 */
	private static boolean enoughParameter(Node pred, Node succ, Template template, CheckReport checkReport)
	{
		if (pred == null || succ == null)
		{
			if (checkReport != null)
				LocalisedCheckReport.addLocalisedReportEntry(checkReport, CHECK_ID, CheckReport.ResultType.FAILURE, new URI[0],
					"ChangeOp.NotEnoughNodesPredAndSuccNodesAreNeeded", GlobalMessagesLoader.getProvider());
			return false;
		}
		if (template.getNode(pred.getID()) == null || template.getNode(succ.getID()) == null)
		{
			if (checkReport != null)
				LocalisedCheckReport.addLocalisedReportEntry(checkReport, CHECK_ID, CheckReport.ResultType.FAILURE, new URI[0],
					"ChangeOp.TemplateNotContainsPredAndSuccNode", GlobalMessagesLoader.getProvider(), pred, succ);
			return false;
		}
		return true;
	}
}
