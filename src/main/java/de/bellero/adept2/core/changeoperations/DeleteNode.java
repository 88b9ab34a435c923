package de.bellero.adept2.core.changeoperations;

import de.bellero.adept2.base.service.RTServiceNotKnownException;
import de.bellero.adept2.base.service.ServiceNotKnownException;
import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.core.updatemanager.UpdateManager;
import de.bellero.adept2.core.updatemanager.UpdateManager.DataElementProperties;
import de.bellero.adept2.core.updatemanager.UpdateManager.NodeProperties;
import de.bellero.adept2.model.ModelFactoryRegistry;
import de.bellero.adept2.model.common.LocalisedCheckReport;
import de.bellero.adept2.model.common.i18n.NonLocalisedString;
import de.bellero.adept2.model.globals.ActivityConstants.AccessType;
import de.bellero.adept2.model.globals.ProcessConstants;
import de.bellero.adept2.model.globals.ProcessConstants.NodeType;
import de.bellero.adept2.model.processmodel.ChangePrimitives;
import de.bellero.adept2.model.processmodel.ChangeableInstance;
import de.bellero.adept2.model.processmodel.ChangeableTemplate;
import de.bellero.adept2.model.processmodel.DataElement;
import de.bellero.adept2.model.processmodel.DecisionActivity;
import de.bellero.adept2.model.processmodel.DecisionStatement;
import de.bellero.adept2.model.processmodel.Edge;
import de.bellero.adept2.model.processmodel.ExecutableBusinessProcess;
import de.bellero.adept2.model.processmodel.Node;
import de.bellero.adept2.model.processmodel.ProcessModelFactory;
import de.bellero.adept2.model.processmodel.ProcessModelParameter;
import de.bellero.adept2.model.processmodel.Template;
import de.bellero.adept2.model.processmodel.tools.ProcessElementIdentifierTools;
import de.bellero.adept2.util.CheckReport;
import de.bellero.adept2.util.LoggerTools;

import java.net.URI;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import nl.GlobalMessagesLoader;

/**
 * A process instance can be manipulated on its template, as well as on its
 * instance-specific attributes. <br>
 * This tool deletes a node from a template or an instance:
 * <ul>
 * <li><tt>isPossible(template, node)</tt>: Checks already in terms of the given
 * parameters for the operation
 * <li><tt>isPossible(instance, node)</tt>: Checks operation at instance level
 * <li><tt>performOperation(sessionToken, processGraph, node)</tt>: Performs the
 * operation on a given changeable template or instance. At runtime: does not
 * (!) run any consistency checks etc.
 * </ul>
 */

public class DeleteNode
{
	/** The global logger object */
	protected static final Logger logger = LoggerTools.getLogger(DeleteNode.class);

	/** The ID of the check for a node. */
	private static final String CHECK_ID = "Delete Node"; //$NON-NLS-1$

	/** The name of my instance. */
	private static final String MY_INSTANCE_NAME = "DeleteNode";

	/**
	 * At instance level: Check if the node can be deleted from the instance. The
	 * node must exist in the template, must not have been started yet and must
	 * meet the requirements at template level.
	 * 
	 * @param instance
	 *          the instance in which to change the node
	 * @param node
	 *          the node which is to be deleted
	 * 
	 * @return true if the node may be deleted
	 */
	public static boolean isPossible(ChangeableInstance instance, Node node)
	{
		return isPossible(instance, node, null);
	}

	/**
	 * At instance level: Check if the node can be deleted from the instance. The
	 * node must exist in the template, must not have been started yet and must
	 * meet the requirements at template level.
	 * 
	 * @param instance
	 *          the instance in which to change the node
	 * @param node
	 *          the node which is to be deleted
	 * @param report
	 *          where the check results are to be stored
	 * 
	 * @return true if the node may be deleted
	 */
	public static boolean isPossible(ChangeableInstance instance, Node node, CheckReport report)
	{
		// Null node and absence from the template are checked before node states are queried, so
		// getNodeState never sees a missing node.
		boolean result = enoughParameter(node, instance.getTemplate(), report);
		if (result)
		{
			// 1. Node must not have been started yet
			if ((instance.getNodeState(node.getID()) == ProcessConstants.NodeState.NS_ACTIVATED)
					|| (instance.getNodeState(node.getID()) == ProcessConstants.NodeState.NS_ACTIVATED_SUPPR)
					|| (instance.getNodeState(node.getID()) == ProcessConstants.NodeState.NS_NOT_ACTIVATED))
			{
				// 2. Remaining requirements must be met in the template
				Template template = instance.getTemplate();
				// Only reached in one of the three not-yet-started states. The template-level
				// result then decides.
				result = DeleteNode.isPossible(template, node, report);
			}
			else
			{
				// Any other state fails, with the actual state added to the report.
				if (report != null)
				{
					/** problem: wrong state */
					URI[] affectedElements =
					{ ProcessElementIdentifierTools.getNodeIdentifier(report.getBase(), node, "NodeState") };
					LocalisedCheckReport
							.addLocalisedReportEntry(report, CHECK_ID, CheckReport.ResultType.FAILURE, affectedElements,
									"ChangeOp.RemoveNodeWrongState", GlobalMessagesLoader.getProvider(), node, //$NON-NLS-1$
									NonLocalisedString.nonLoc(instance.getNodeState(node.getID())));
				}

				result = false;
			}
		}

		return result;
	}

	/**
	 * At template level: Check if the node can be deleted from the template. The
	 * node must exist in the template and must be of type NORMAL.
	 * 
	 * @param template
	 *          the template in which to change the node
	 * @param node
	 *          the node which is to be deleted
	 * 
	 * @return true if the node may be deleted
	 */
	public static boolean isPossible(Template template, Node node)
	{
		return isPossible(template, node, null);
	}

	/**
	 * At template level: Check if the node can be deleted from the template. The
	 * node must exist in the template and must be of type NORMAL.
	 * 
	 * @param template
	 *          the template in which to change the node
	 * @param node
	 *          the node which is to be deleted
	 * @param report
	 *          where the check results are to be stored
	 * 
	 * @return true if the node may be deleted
	 */
	public static boolean isPossible(Template template, Node node, CheckReport report)
	{
		boolean result = enoughParameter(node, template, report);

		// Node type is compared only after enoughParameter succeeded, so node is non-null here.
		if (result)
		{
			// Only nodes of type NORMAL may be deleted
			if (template.getNodeType(node.getID()).equals(ProcessConstants.NodeType.NT_NORMAL))
			{
				result = true;
			}
			else
			{
				/** problem: only normal nodes are allowed */
				if (report != null)
				{
					URI[] affectedElements =
					{ ProcessElementIdentifierTools.getNodeIdentifier(report.getBase(), node, "NodeType") };
					LocalisedCheckReport
							.addLocalisedReportEntry(report, CHECK_ID, CheckReport.ResultType.FAILURE, affectedElements,
									"ChangeOp.NodeTypeNoNormal", GlobalMessagesLoader.getProvider(), node, //$NON-NLS-1$
									NonLocalisedString.nonLoc(template.getNodeType(node.getID())));
				}

				result = false;
			}
		}

		return result;
	}

	/**
	 * At template level: Changes the contents of the given template <br>
	 * <i>Note:</i> We do no consistency checks at this place. Consistency checks
	 * must be conducted on the lifted graph after performing the lifting on the
	 * instance.
	 * 
	 * @param session
	 *          the session token for performing the operation
	 * @param template
	 *          the template in which to change the node
	 * @param node
	 *          the node which is to be deleted
	 */
	public static void performOperation(SessionToken session, ChangeableTemplate template, Node node)
	{
		performOperation(session, template, node, null);
	}

	/**
	 * At template level: Changes the contents of the given template <br>
	 * <i>Note:</i> We do no consistency checks at this place. Consistency checks
	 * must be conducted on the lifted graph after performing the lifting on the
	 * instance.
	 * 
	 * @param session
	 *          the session token for performing the operation
	 * @param template
	 *          the template in which to change the node
	 * @param node
	 *          the node which is to be deleted
	 * @param updateManager
	 *          the update manager to inform the views about changes
	 */
	public static void performOperation(SessionToken session, ChangeableTemplate template, Node node,
	    UpdateManager updateManager)
	{
		// Defaults to NT_NORMAL, so no ET_LOOP edge is removed.
		performOperation(session, template, node, NodeType.NT_NORMAL, updateManager);
	}

	/**
	 * At template level: Changes the contents of the given template <br>
	 * <i>Note:</i> We do no consistency checks at this place. Consistency checks
	 * must be conducted on the lifted graph after performing the lifting on the
	 * instance.
	 * 
	 * @param session
	 *          the session token for performing the operation
	 * @param template
	 *          the template in which to change the node
	 * @param node
	 *          the node which is to be deleted
	 * @param type
	 *          the type of the node that will be deleted
	 * @param updateManager
	 *          the update manager to inform the views about changes
	 */
	protected static void performOperation(SessionToken session, ChangeableTemplate template, Node node, NodeType type,
	    UpdateManager updateManager)
	{
		// Template and instance both funnel into the ChangePrimitives variant. That variant tells
		// them apart with instanceof.
		performOperation(session, (ChangePrimitives) template, node, type, updateManager);
	}

	/**
	 * At instance level: Changes the contents of the given instance <br>
	 * <i>Note:</i> We do no consistency checks at this place. Consistency checks
	 * must be conducted on the lifted graph after performing the lifting on the
	 * instance.
	 * 
	 * @param session
	 *          the session token for performing the operation
	 * @param instance
	 *          the instance in which to change the node
	 * @param node
	 *          the node which is to be deleted
	 */
	public static void performOperation(SessionToken session, ChangeableInstance instance, Node node)
	{
		performOperation(session, instance, node, null);
	}

	/**
	 * At instance level: Changes the contents of the given instance <br>
	 * <i>Note:</i> We do no consistency checks at this place. Consistency checks
	 * must be conducted on the lifted graph after performing the lifting on the
	 * instance.
	 * 
	 * @param session
	 *          the session token for performing the operation
	 * @param instance
	 *          the instance in which to change the node
	 * @param node
	 *          the node which is to be deleted
	 * @param updateManager
	 *          the update manager to inform the views about changes
	 */
	public static void performOperation(SessionToken session, ChangeableInstance instance, Node node,
	    UpdateManager updateManager)
	{
		performOperation(session, instance, node, NodeType.NT_NORMAL, updateManager);
	}

	/**
	 * At instance level: Changes the contents of the given instance <br>
	 * <i>Note:</i> We do no consistency checks at this place. Consistency checks
	 * must be conducted on the lifted graph after performing the lifting on the
	 * instance.
	 * 
	 * @param session
	 *          the session token for performing the operation
	 * @param instance
	 *          the instance in which to change the node
	 * @param node
	 *          the node which is to be deleted
	 * @param type
	 *          the type of the node to be deleted
	 * @param updateManager
	 *          the update manager to inform the views about changes
	 */
	protected static void performOperation(SessionToken session, ChangeableInstance instance, Node node, NodeType type,
	    UpdateManager updateManager)
	{
		performOperation(session, (ChangePrimitives) instance, node, type, updateManager);
	}

	/**
	 * Removes the node in a fixed order: both control edges, then a bridging edge or the decision
	 * rewrite, then sync edges, data edges and the loop edge, and the node itself last. All update
	 * notifications are fired only after every primitive has run.
	 */
	protected static void performOperation(SessionToken session, ChangePrimitives processGraph, Node node, NodeType type,
	    UpdateManager updateManager)
	{
		Template template;
		// Structure lookups always go through a Template, which for an instance is the instance's
		// template. Edge changes go through processGraph.
		if (processGraph instanceof ChangeableInstance)
		{
			template = ((ChangeableInstance) processGraph).getTemplate();
		}
		else
		{
			template = (ChangeableTemplate) processGraph;
		}

		// collect the changes to inform the update manager afterwards
		Map<Node, NodeProperties> nodeChanges = new HashMap<>();
		List<DataElementUpdate> dataElementChanges = new ArrayList<>();

		int[] predByControl = template.getPredByEdgeType(node.getID(), ProcessConstants.EdgeType.ET_CONTROL);
		int[] succByControl = template.getSuccByEdgeType(node.getID(), ProcessConstants.EdgeType.ET_CONTROL);

		assert (predByControl.length == 1) || (succByControl.length == 1) : "we can only delete a node if there is only one pred and succ by CONTROL edges";

		// Integer.MIN_VALUE marks that the direct neighbour is visible, so no extra visible node
		// has to be notified.
		int pred = Integer.MIN_VALUE, succ = Integer.MIN_VALUE;
		// An invisible direct predecessor is not the only node to notify. The closest visible
		// predecessor is also notified of its changed outgoing edges.
		if ("invisible".equals(template.getNode(predByControl[0]).getUserAttributeValue("VISIBILITY")))
			pred = ChangeOperationTools.getClosestVisiblePred(template, predByControl[0]);
		if ("invisible".equals(template.getNode(succByControl[0]).getUserAttributeValue("VISIBILITY")))
			succ = ChangeOperationTools.getClosestVisibleSucc(template, succByControl[0]);

		// Fetched before removal because its edge code is needed for the decision lookup, and the
		// edge itself is passed to addEdge when pred and succ are bridged.
		Edge controlEdgePredecessor = template.getEdge(predByControl[0], node.getID(), ProcessConstants.EdgeType.ET_CONTROL);

		logger.info("calling ChangePrimitive removeEdge (to predecessor)");
		processGraph.removeEdge(predByControl[0], node.getID(), ProcessConstants.EdgeType.ET_CONTROL);
		if (Integer.MIN_VALUE != pred) // there is a visible predecessor
			nodeChanges.put(template.getNode(pred), NodeProperties.NODE_OUT_EDGES);
		nodeChanges.put(template.getNode(predByControl[0]), NodeProperties.NODE_OUT_EDGES);
		logger.info("calling ChangePrimitive removeEdge (to successor)");
		processGraph.removeEdge(node.getID(), succByControl[0], ProcessConstants.EdgeType.ET_CONTROL);
		if (Integer.MIN_VALUE != succ) // there is a visible succecssor
			nodeChanges.put(template.getNode(succ), NodeProperties.NODE_IN_EDGES);
		nodeChanges.put(template.getNode(succByControl[0]), NodeProperties.NODE_IN_EDGES);

		Edge emptyEdge = null;

		NodeType predByControlType = template.getNodeType(predByControl[0]);
		// The predecessor is a split and the successor is its matching join, so the deleted node
		// was alone on its branch. If another branch already runs straight from this split to a
		// join, that edge is kept in emptyEdge and no second edge between the same pair is added.
		if (((NodeType.NT_AND_SPLIT == predByControlType) || (NodeType.NT_XOR_SPLIT == predByControlType)
				|| (NodeType.NT_DFRD_XOR_SPLIT == predByControlType))
				&& (template.getNodeCorrespondingBlockNodeID(predByControl[0]) == succByControl[0]))
		{
			int[] succsOfPred = template.getSuccByEdgeType(predByControl[0], ProcessConstants.EdgeType.ET_CONTROL);
			for (int succID : succsOfPred)
			{
				NodeType nodeType = template.getNodeType(succID);
				if (nodeType.equals(NodeType.NT_AND_JOIN) || nodeType.equals(NodeType.NT_XOR_JOIN))
				{
					emptyEdge = template.getEdge(predByControl[0], succID, ProcessConstants.EdgeType.ET_CONTROL);
					break;
				}
			}
		}

		// With an empty parallel branch, the deleted branch simply disappears. Only an instance
		// whose XOR split has already completed rewrites the split's decision activity, so that
		// the recorded decision still maps to an existing edge.
		if (emptyEdge != null)
		{
			if ((NodeType.NT_XOR_SPLIT == predByControlType) && (processGraph instanceof ChangeableInstance) &&
					(((ChangeableInstance) processGraph).getNodeState(predByControl[0]) == ProcessConstants.NodeState.NS_COMPLETED))
			{
				// does not work for DFRD-XOR-Splits, yet
				// collect all DecisionStatements -> to keep information about DecisionStatements for Lift-Operation 
				Map<Long, Collection<DecisionStatement>> decisionMapping = new HashMap<>();

				// look at the EBP which is assigned to the xor_split
				ExecutableBusinessProcess ebp = template.getNode(predByControl[0]).getExecutableBusinessProcess();
				// The split's executable business process must be a DecisionActivity; any other
				// type throws ClassCastException here.
				DecisionActivity decisionActivity = (DecisionActivity) ebp;
				int[] succsOfPred = template.getSuccByEdgeType(predByControl[0], ProcessConstants.EdgeType.ET_CONTROL);
				for (int succID : succsOfPred)
				{
					NodeType nodeType = template.getNodeType(succID);

					Collection<DecisionStatement> decisionStatements = new LinkedList<>();

					Edge edge;
					if (nodeType.equals(NodeType.NT_XOR_JOIN))
					{

						// The remaining empty edge to the XOR join takes over its own decision
						// statements plus those of the removed edge. The removed edge object still
						// carries its edge code after removal.
						long[] decisionIDs = decisionActivity.getDecisionID(emptyEdge.getEdgeCode());
						edge = emptyEdge;
						long[] deletedEdgeDecisionIDs = decisionActivity.getDecisionID(controlEdgePredecessor.getEdgeCode());
						for (long decisionID : decisionIDs)
						{
							decisionStatements.add(decisionActivity.getDecisionStatement(decisionID));
						}
						for (long decisionID : deletedEdgeDecisionIDs)
						{
							decisionStatements.add(decisionActivity.getDecisionStatement(decisionID));
						}
					}
					else
					{
						edge = template.getEdge(predByControl[0], succID, ProcessConstants.EdgeType.ET_CONTROL);
						long[] decisionIDs = decisionActivity.getDecisionID(edge.getEdgeCode());
						for (long decisionID : decisionIDs)
						{
							decisionStatements.add(decisionActivity.getDecisionStatement(decisionID));
						}
					}

					// Keyed by edge code, one entry per outgoing control edge of the split. The
					// removed edge gets no entry of its own because its statements were folded
					// into the empty edge.
					decisionMapping.put(edge.getEdgeCode(), decisionStatements);
				}

				ProcessModelFactory pmf;
				try
				{
					pmf = ModelFactoryRegistry.getModelFactoryRegistry().getProcessModelFactory(MY_INSTANCE_NAME);
				}
				catch (ServiceNotKnownException snke)
				{
					// Rethrown unchecked, so callers do not have to declare the service lookup
					// failure.
					throw new RTServiceNotKnownException(snke);
				}

				DecisionActivity newDecisionActivity = pmf.createDecisionActivity(decisionActivity,
				    decisionActivity.getDecisionParameter(),
				    decisionMapping);

				Node xorSplitNode = template.getNode(predByControl[0]);
				// this variable only contains parameters without existing DataElements
				Map<AccessType, Map<ProcessModelParameter, ProcessConstants.DataMappingType>> paramsWithoutExistingDataElements =
				    ChangeOperationTools.getParameterSystemValueMappingForAlreadyAssignedEBP(template, predByControl[0]);

				// this variable only contains parameters with existing DataElements
				Map<AccessType, Map<ProcessModelParameter, Integer>> paramsWithExistingDataElements =
				    ChangeOperationTools.getParameterDataElementMappingForAlreadyAssignedEBP(template, predByControl[0]);
				// Removal and reassignment must run in this order. The node ends up with the new
				// decision activity and the same data mappings.
				RemoveExecutableBusinessProcess.performOperation(session, processGraph, xorSplitNode, updateManager);
				AssignExecutableBusinessProcess.performOperation(session, processGraph, xorSplitNode, newDecisionActivity,
				    paramsWithoutExistingDataElements, paramsWithExistingDataElements, updateManager);
			}
		}
		else
		{
			logger.info("calling ChangePrimitive addEdge");
			// Reconnects predecessor and successor using the removed incoming edge, so the control
			// flow stays linear.
			processGraph.addEdge(predByControl[0], succByControl[0], controlEdgePredecessor);
		}

		int[] predBySync = template.getPredByEdgeType(node.getID(), ProcessConstants.EdgeType.ET_SYNC);
		int[] succBySync = template.getSuccByEdgeType(node.getID(), ProcessConstants.EdgeType.ET_SYNC);

		for (int sPred : predBySync)
		{
			logger.info("calling ChangePrimitive removeEdge (pred-Sync)");
			processGraph.removeEdge(sPred, node.getID(), ProcessConstants.EdgeType.ET_SYNC);
			nodeChanges.put(template.getNode(sPred), NodeProperties.NODE_OUT_EDGES);
		}
		for (int sSucc : succBySync)
		{
			logger.info("calling ChangePrimitive removeEdge (succ-Sync)");
			processGraph.removeEdge(node.getID(), sSucc, ProcessConstants.EdgeType.ET_SYNC);
			nodeChanges.put(template.getNode(sSucc), NodeProperties.NODE_IN_EDGES);
		}

		for (AccessType accessType : AccessType.values())
		{
			DataElementProperties prop = null;

			switch (accessType)
			{
				case READ:
					prop = DataElementProperties.DE_READERS;
					break;
				case WRITE:
					prop = DataElementProperties.DE_WRITERS;
					break;
				case SYSTEM_READ:
					prop = DataElementProperties.DE_SYSTEM_READERS;
					break;
				case SYSTEM_WRITE:
					prop = DataElementProperties.DE_SYSTEM_WRITERS;
					break;
				default:
					// Fails at once if AccessType gains a value that has no DataElementProperties
					// mapping.
					throw new AssertionError("An unknown access type was found!");
			}

			// A data element accessed with several access types gets one update per property.
			for (int accessedDataElement : template.getDataElementsForNode(node.getID(), accessType))
			{
				logger.info("calling ChangePrimitive removeDataEdge (" + accessType + ")");
				processGraph.removeDataEdge(node.getID(), accessedDataElement, accessType);
				dataElementChanges.add(new DataElementUpdate(template.getDataElement(accessedDataElement), prop));
			}
		}

		// If the node which is to be deleted is a start loop node, we
		// also have to delete edges of type ET_LOOP.
		if (type.equals(NodeType.NT_STARTLOOP))
		{
			// Only the first loop predecessor is used; a start loop node is expected to have
			// exactly one incoming ET_LOOP edge.
			int[] predByLoop = template.getPredByEdgeType(node.getID(), ProcessConstants.EdgeType.ET_LOOP);
			logger.info("calling ChangePrimitive removeEdge (LOOP)");
			processGraph.removeEdge(predByLoop[0], node.getID(), ProcessConstants.EdgeType.ET_LOOP);
		}

		// Finally, all edges have been deleted and we can delete the node itself.
		logger.info("calling ChangePrimitive removeNode");
		// Must stay last, since every edge touching the node has been removed by now.
		processGraph.removeNode(node.getID());

		// A null update manager means no notifications; the shorter overloads pass null.
		if (updateManager != null)
		{
			for (Map.Entry<Node, NodeProperties> entry : nodeChanges.entrySet())
				updateManager.firePropertyChange(entry.getKey(), entry.getValue());
			for (DataElementUpdate update : dataElementChanges)
				updateManager.firePropertyChange(update.dataElement, update.property);
		}
	}

	/**
	 * Reports a missing node and a node absent from the template as separate failures. Neither
	 * entry names any affected element. The template itself must not be null.
	 */
	private static boolean enoughParameter(Node node, Template template, CheckReport pReport)
	{
		if (node == null)
		{
			/** problem: node must not be null */
			if (pReport != null)
			{
				LocalisedCheckReport.addLocalisedReportEntry(pReport, CHECK_ID, CheckReport.ResultType.FAILURE, new URI[0],
						"ChangeOp.NodeReq", GlobalMessagesLoader.getProvider()); //$NON-NLS-1$
			}

			return false;
		}

		// Membership is checked by ID only, so any Node object with a matching ID passes.
		if (template.getNode(node.getID()) == null)
		{
			/** problem: node must be contained in the template */
			if (pReport != null)
			{
				LocalisedCheckReport.addLocalisedReportEntry(pReport, CHECK_ID, CheckReport.ResultType.FAILURE, new URI[0],
						"ChangeOp.TemplNotContainRemoveNode", GlobalMessagesLoader.getProvider()); //$NON-NLS-1$
			}

			return false;
		}

		return true;
	}

	/**
	 * Simple class for storing a changed {@link DataElement} and a {@link DataElementProperties} which
	 * represents the change.
	 * 
	 *
	 * @see UpdateManager#firePropertyChange(DataElement, DataElementProperties)
	 */
	private static class DataElementUpdate
	{
		final DataElement dataElement;
		final DataElementProperties property;

		public DataElementUpdate(DataElement dataElement, DataElementProperties property)
		{
			this.dataElement = dataElement;
			this.property = property;
		}
	}
}
