package de.bellero.adept2.core.changeoperations;

import static de.bellero.adept2.core.updatemanager.UpdateManager.ProcessProperties.PROCESS_DATA_ELEMENT;
import static de.bellero.adept2.model.globals.ActivityConstants.AccessType.SYSTEM_WRITE;
import static de.bellero.adept2.model.globals.ActivityConstants.AccessType.WRITE;
import static de.bellero.adept2.model.globals.ProcessConstants.NodeState.NS_ACTIVATED;
import static de.bellero.adept2.model.globals.ProcessConstants.NodeState.NS_ACTIVATED_SUPPR;
import static de.bellero.adept2.model.globals.ProcessConstants.NodeState.NS_NOT_ACTIVATED;
import static de.bellero.adept2.util.CheckReport.ResultType.FAILURE;

import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.core.updatemanager.UpdateManager;
import de.bellero.adept2.model.common.LocalisedCheckReport;
import de.bellero.adept2.model.common.i18n.NonLocalisedString;
import de.bellero.adept2.model.globals.ActivityConstants.AccessType;
import de.bellero.adept2.model.processmodel.ChangePrimitives;
import de.bellero.adept2.model.processmodel.ChangeableInstance;
import de.bellero.adept2.model.processmodel.ChangeableTemplate;
import de.bellero.adept2.model.processmodel.DataElement;
import de.bellero.adept2.model.processmodel.Node;
import de.bellero.adept2.model.processmodel.Template;
import de.bellero.adept2.model.processmodel.systemdata.SystemDataProducer;
import de.bellero.adept2.model.processmodel.tools.ProcessElementIdentifierTools;
import de.bellero.adept2.util.CheckReport;
import de.bellero.adept2.util.LoggerTools;

import java.net.URI;
import java.util.UUID;
import java.util.logging.Logger;

import nl.GlobalMessagesLoader;

/**
 * Deletes a data element.
 */
public class DeleteDataElement {

	/** The Logger. */
	protected static final Logger logger = LoggerTools.getLogger(DeleteDataElement.class);

	/** Places where this change operation will make an entry in a check report. */
	private static final String CHECK_ID = "Delete Data Element";

	/**
	 * Simply calls {@link #isPossible(Template, DataElement, CheckReport)} with a <code>null</code> CheckReport.
	 */
	public static boolean isPossible(Template t, DataElement de) {
		return isPossible(t, de, null);
	}

	/**
	 * Use this command to check if a certain data element can be deleted.
	 *
	 * @param pt
	 *            The template that this operation relates to.
	 * @param de
	 *            The data element in question.
	 * @param cr
	 * @return <code>true</code> if and only if a data element is given.
	 */
	public static boolean isPossible(Template pt, DataElement de, CheckReport cr) {
		// At template level, the only requirement is a non-null data element. The template is not
		// consulted.
		if (de == null) {
			if (cr != null) {
				LocalisedCheckReport.addLocalisedReportEntry(cr, CHECK_ID, FAILURE, new URI[] {}, "ChangeOp.DataElemNull",
						GlobalMessagesLoader.getProvider());
			}
			return false;
		}
		return true;
	}

	/**
	 * Simply calls {@link #isPossible(ChangeableInstance, DataElement, CheckReport)} with a <code>null</code> CheckReport.
	 */
	public static boolean isPossible(ChangeableInstance ci, DataElement de) {
		return isPossible(ci, de, null);
	}

	/**
	 * Use this command to check if a data element can be deleted out of the corresponding process instance.
	 *
	 * @param ci
	 *            The process instance within which the operation will be performed.
	 * @param de
	 *            The data element in question.
	 * @param cr
	 * @return <code>true</code> if and only if all writing nodes are activated, activated suppressed or not activated and the
	 *         underlying template allows the deletion.
	 */
	public static boolean isPossible(ChangeableInstance ci, DataElement de, CheckReport cr) {
		// This checks that the data element is given and belongs to the instance's template before
		// its ID is used.
		if (!enoughParameter(de, ci.getTemplate(), cr)) {
			return false;
		}
		Template t = ci.getTemplate();
		// check if all write nodes of this data element are in an allowed node state
		int[] writingNodes = t.getNodesForDataElement(de.getID(), WRITE);
		for (int nodeID : writingNodes) {
			if (!(ci.getNodeState(nodeID) == NS_ACTIVATED || ci.getNodeState(nodeID) == NS_ACTIVATED_SUPPR || ci.getNodeState(nodeID) == NS_NOT_ACTIVATED)) {
				if (cr != null) {
					Node sp = t.getNode(nodeID);
					URI[] affectedElements = new URI[] {
							ProcessElementIdentifierTools.getDataElementIdentifier(cr.getBase(), de),
							ProcessElementIdentifierTools.getNodeIdentifier(cr.getBase(), sp, "NodeState") };
					LocalisedCheckReport.addLocalisedReportEntry(cr, CHECK_ID, FAILURE, affectedElements,
							"ChangeOp.DataElemDelNodeWrongState", GlobalMessagesLoader.getProvider(), sp, de, NonLocalisedString.nonLoc(ci
									.getNodeState(nodeID)));
				}
				// The first writer in a disallowed state rejects, so at most one such entry is
				// added.
				return false;
			}
		}
		// no otherwise hindering condition detected
		return isPossible(t, de, cr);
	}

	/**
	 * Simply calls {@link #performOperation(SessionToken, ChangeableTemplate, DataElement, UpdateManager)} with a <code>null</code> update manager
	 *
	 * @param s
	 * @param t
	 * @param de
	 */
	public static void performOperation(SessionToken s, ChangeableTemplate t, DataElement de) {
		performOperation(s, t, de, null);
	}

	/**
	 * Deletes a data element from the process model
	 *
	 * @param s
	 * @param t
	 * @param de
	 * @param um
	 */
	public static void performOperation(SessionToken s, ChangeableTemplate t, DataElement de, UpdateManager um) {
		// The cast selects the protected overload. Without it, this call would resolve to this
		// same method and recurse.
		performOperation(s, (ChangePrimitives) t, de, um);
	}

	/**
	 * Simply calls {@link #performOperation(SessionToken, ChangeableInstance, DataElement, UpdateManager)} with a <code>null</code> update manager
	 *
	 * @param s
	 * @param ci
	 * @param de
	 */
	public static void performOperation(SessionToken s, ChangeableInstance ci, DataElement de) {
		performOperation(s, ci, de, null);
	}

	/**
	 * Deletes a data element from the process model
	 *
	 * @param s
	 * @param ci
	 * @param de
	 * @param um
	 */
	public static void performOperation(SessionToken s, ChangeableInstance ci, DataElement de, UpdateManager um) {
		// The cast selects the protected overload. Without it, this call would resolve to this
		// same method and recurse.
		performOperation(s, (ChangePrimitives) ci, de, um);
	}

	/**
	 * The central internal method for performing the operation.
	 *
	 * @param s
	 * @param processGraph
	 * @param de
	 * @param um
	 */
	protected static void performOperation(SessionToken s, ChangePrimitives processGraph, DataElement de, UpdateManager um) {
		Template template;

		if (processGraph instanceof ChangeableInstance) {
			template = ((ChangeableInstance) processGraph).getTemplate();
		} else {
			template = (ChangeableTemplate) processGraph;
		}

		// If the data element holds system data, remove the system parameters writing it
		UUID identifierID = de.getIdentifierID();
		// An identifier matching a system data producer marks the element as holding system data.
		// Its system writers are then removed as node system parameters, found through their port
		// name, before the generic edge deletion below.
		for (SystemDataProducer prod : SystemDataProducer.values()) {
			if (identifierID.equals(prod.getParameterProperties().getIdentifierID())) {
				int[] temporalWriters = template.getNodesForDataElement(de.getID(), SYSTEM_WRITE);
				for (int nodeID : temporalWriters) {
					// The connector between writer and data element is the parameter ID, which the
					// writer maps to its port name.
					int parameterID = template.getConnector(nodeID, de.getID(), SYSTEM_WRITE);
					Node writer = template.getNode(nodeID);
					String nodePort = writer.getParameterName(parameterID);
					RemoveNodeSystemParameter.performOperation(s, processGraph, nodeID, SYSTEM_WRITE, nodePort, um);
				}
				// At most one producer is handled.
				break; // We found the provider --> can leave for loop
			}
		}

		// Each edge is deleted through DeleteDataEdge, so identifier reset, notifications and
		// process parameter removal happen per edge.
		for (AccessType type : AccessType.values()) {
			for (int nID : template.getNodesForDataElement(de.getID(), type)) {
				logger.info("Calling delete data edge (" + type + ")");
				DeleteDataEdge.performOperation(s, processGraph, template.getNode(nID), de, type, um);
			}
		}
		logger.info("Calling delete data element");
		// The element is removed only after the loop above has deleted its edges of every access
		// type.
		processGraph.removeDataElement(de.getID());
		if (um != null) {
			// Without an update manager, no notification is fired for the template.
			um.firePropertyChange(template, PROCESS_DATA_ELEMENT);
		}
	}

	/**
	 * Performs an isEnough check on the necessary parameters for the change operation.
	 *
	 * @param de
	 * @param t
	 * @param cr
	 * @return <code>true</code> if enough parameters are given.
	 */
	private static boolean enoughParameter(DataElement de, Template t, CheckReport cr) {
		if (de == null) {
			if (cr != null) {
				LocalisedCheckReport.addLocalisedReportEntry(cr, CHECK_ID, FAILURE, new URI[] {}, "ChangeOp.DataElemReq",
						GlobalMessagesLoader.getProvider());
			}
			return false;
		}
		// The data element must be present in the template by ID.
		if (t.getDataElement(de.getID()) == null) {
			if (cr != null) {
				LocalisedCheckReport.addLocalisedReportEntry(cr, CHECK_ID, FAILURE, new URI[] {},
						"ChangeOp.TemplNotContainDataElem", GlobalMessagesLoader.getProvider(), de);
			}
			return false;
		}
		return true;
	}
}
