package de.bellero.adept2.core.changeoperations;

import static de.bellero.adept2.model.globals.ProcessConstants.NodeState.NS_ACTIVATED;
import static de.bellero.adept2.model.globals.ProcessConstants.NodeState.NS_ACTIVATED_SUPPR;
import static de.bellero.adept2.model.globals.ProcessConstants.NodeState.NS_NOT_ACTIVATED;

import de.bellero.adept2.core.updatemanager.UpdateManager;
import de.bellero.adept2.model.common.LocalisedCheckReport;
import de.bellero.adept2.model.common.i18n.NonLocalisedString;
import de.bellero.adept2.model.globals.ProcessConstants.ExecutableBusinessProcessProperty;
import de.bellero.adept2.model.processmodel.ChangePrimitives;
import de.bellero.adept2.model.processmodel.ChangeableInstance;
import de.bellero.adept2.model.processmodel.ChangeableTemplate;
import de.bellero.adept2.model.processmodel.ExecutableBusinessProcess;
import de.bellero.adept2.model.processmodel.Node;
import de.bellero.adept2.model.processmodel.Template;
import de.bellero.adept2.model.processmodel.tools.ProcessElementIdentifierTools;
import de.bellero.adept2.util.CheckReport;
import de.bellero.adept2.util.LoggerTools;

import java.net.URI;
import java.util.logging.Logger;

import nl.GlobalMessagesLoader;

/**
 * Checks and applies the replacement of an activity's executable business process. For instances,
 * the activity node must additionally still be in a state that allows the change.
 */
public class UpdateExecutableBusinessProcess {

	/** The logger */
	protected final static Logger logger = LoggerTools.getLogger(UpdateExecutableBusinessProcess.class);

	/** The id of the check operation */
	private static final String CHECK_ID = "Update Executable Business Process";

	/**
	 * This method checks if the update activity executable business process operation is
	 * executable.
	 * <p>
	 * <b>Necessary parameters:</b>
	 * </p>
	 * <ul>
	 * <li>New exec. business process</li>
	 * <li>Exec. business process parameter</li>
	 * </ul>
	 *
	 * @param template
	 *            The edited template
	 * @param nodeID
	 *            The node id
	 * @param ebpProperties
	 *            The parameter for this change operation
	 * @return <code>true</code>, if the update activity executable business process operation is
	 *         possible, <code>false</code> otherwise
	 */
	public static boolean isPossible(Template template, int nodeID, ExecutableBusinessProcess ebp,
			ExecutableBusinessProcessProperty... ebpProperties) {

		// Delegates without a check report, so reasons for failure are not recorded.
		return isPossible(template, nodeID, ebp, null, ebpProperties);
	}

	/**
	 * Evaluates whether it is possible to update the executable business process parameters of the
	 * activity node identified by the specified node identifier, write error-report entries into
	 * the check&nbsp;report indicating the various reasons why the operation isn't executable.
	 * <p>
	 * <b>Necessary parameters:</b>
	 * </p>
	 * <ul>
	 * <li>New exec. business process</li>
	 * <li>Exec. business process parameter</li>
	 * </ul>
	 *
	 * @param template
	 *            The edited template
	 * @param nodeID
	 *            The node id
	 * @param ebpProperties
	 *            The parameter for this change operation
	 * @param checkReport
	 *            If not <code>null</code>, then the
	 *            <code>isPossible(&hellip;)</code>&nbsp;method writes entries indicating each
	 *            known reason which makes the operation inexecutable into this check&nbsp;report.
	 *            The report entries include some additional information about the particular
	 *            reason, too
	 * @return <code>true</code>, if the update activity executable business process operation is
	 *         possible, <code>false</code> otherwise
	 */
	public static boolean isPossible(Template template,
			int nodeID,
			ExecutableBusinessProcess ebp,
			CheckReport checkReport,
			ExecutableBusinessProcessProperty... ebpProperties) {

		// Only the executable business process and the presence of the node are checked here. The
		// properties are passed on without being examined.
		if (!enoughParameter(nodeID, ebp, template, checkReport)) {
			return false;
		}

		return true;
	}

	/**
	 * This method checks if the update activity executable business process operation is
	 * executable.
	 * <p>
	 * <b>Necessary parameters:</b>
	 * </p>
	 * <ul>
	 * <li>New exec. business process</li>
	 * <li>Exec. business process parameter</li>
	 * </ul>
	 *
	 * @param instance
	 *            The edited instance
	 * @param nodeID
	 *            The node id
	 * @param ebp
	 *            The new executable business process for this activity
	 * @param ebpProperties
	 *            The properties for this change operation
	 * @return <code>true</code>, if the update activity executable business process operation is
	 *         possible, <code>false</code> otherwise
	 */
	public static boolean isPossible(ChangeableInstance instance, int nodeID, ExecutableBusinessProcess ebp,
			ExecutableBusinessProcessProperty... ebpProperties) {

		return isPossible(instance, nodeID, ebp, null, ebpProperties);
	}

	/**
	 * Evaluates whether it is possible to update the executable business process parameters of the
	 * activity node identified by the specified node identifier, write error-report entries into
	 * the check&nbsp;report indicating the various reasons why the operation isn't executable.
	 * <p>
	 * <b>Necessary parameters:</b>
	 * </p>
	 * <ul>
	 * <li>New exec. business process</li>
	 * <li>Exec. business process parameter</li>
	 * </ul>
	 *
	 * @param instance
	 *            The edited instance
	 * @param nodeID
	 *            The node id
	 * @param ebp
	 *            The new executable business process for this activity
	 * @param ebpProperties
	 *            The properties for this change operation
	 * @param checkReport
	 *            If not <code>null</code>, then the
	 *            <code>isPossible(&hellip;)</code>&nbsp;method writes entries indicating each
	 *            known reason which makes the operation inexecutable into this check&nbsp;report.
	 *            The report entries include some additional information about the particular
	 *            reason, too
	 * @return <code>true</code>, if the update activity executable business process operation is
	 *         possible, <code>false</code> otherwise
	 */
	public static boolean isPossible(ChangeableInstance instance,
			int nodeID,
			ExecutableBusinessProcess ebp,
			CheckReport checkReport,
			ExecutableBusinessProcessProperty... ebpProperties) {

		// The parameter checks run against the instance's template, because nodes are looked up
		// there.
		Template template = instance.getTemplate();
		if (!enoughParameter(nodeID, ebp, template, checkReport)) {
			return false;
		}

		// Only a node that is activated, activated and suppressed, or not yet activated may change
		// its executable business process. Every other state rejects the operation.
		if (instance.getNodeState(nodeID) != NS_ACTIVATED
				&& instance.getNodeState(nodeID) != NS_ACTIVATED_SUPPR
				&& instance.getNodeState(nodeID) != NS_NOT_ACTIVATED) {

			// The report entry points at the NodeState of the node and names the state it was
			// found in.
			if (checkReport != null) {
				URI[] affectedElements = new URI[1];
				Node node = template.getNode(nodeID);
				affectedElements[0] = ProcessElementIdentifierTools.getNodeIdentifier(checkReport.getBase(), node,
						"NodeState");

				LocalisedCheckReport.addLocalisedReportEntry(checkReport, CHECK_ID,
						CheckReport.ResultType.FAILURE, affectedElements, "ChangeOp.ActNodeWrongState",
						GlobalMessagesLoader.getProvider(), template.getNode(nodeID),
						NonLocalisedString.nonLoc(instance.getNodeState(nodeID).toString()));
			}
			return false;
		}

		// Also applies every template-level check. enoughParameter therefore runs a second time,
		// with the same outcome.
		return isPossible(template, nodeID, ebp, checkReport, ebpProperties);
	}

	/**
	 * This method updates the activity executable business process of the node identified.
	 * <p>
	 * <b>Necessary parameters:</b>
	 * </p>
	 * <ul>
	 * <li>New exec. business process</li>
	 * <li>Exec. business process parameter</li>
	 * </ul>
	 *
	 * @param template
	 *            The edited template
	 * @param nodeID
	 *            The node id
	 * @param ebp
	 *            The new executable business process for this activity
	 * @param ebpProperties
	 *            The properties for this change operation
	 */
	public static void performOperation(ChangeableTemplate template,
			int nodeID,
			ExecutableBusinessProcess ebp,
			ExecutableBusinessProcessProperty... ebpProperties) {

		// Delegates with a null update manager, so no property change events are fired.
		performOperation(template, nodeID, ebp, null, ebpProperties);
	}

	/**
	 * This method updates the activity executable business process of the node identified.
	 * <p>
	 * <b>Necessary parameters:</b>
	 * </p>
	 * <ul>
	 * <li>New exec. business process</li>
	 * <li>Exec. business process parameter</li>
	 * </ul>
	 *
	 * @param template
	 *            The edited template
	 * @param nodeID
	 *            The node id
	 * @param ebp
	 *            The new executable business process for this activity
	 * @param updateManager
	 *            The update manager
	 * @param ebpProperties
	 *            The properties for this change operation
	 */
	public static void performOperation(ChangeableTemplate template,
			int nodeID,
			ExecutableBusinessProcess ebp,
			UpdateManager updateManager,
			ExecutableBusinessProcessProperty... ebpProperties) {

		// The cast selects the protected ChangePrimitives overload. Without it, overload
		// resolution would pick this same method and recurse without end.
		performOperation((ChangePrimitives) template, nodeID, ebp, updateManager, ebpProperties);
	}

	/**
	 * This method updates the activity executable business process of the node identified.
	 * <p>
	 * <b>Necessary parameters:</b>
	 * </p>
	 * <ul>
	 * <li>New exec. business process</li>
	 * <li>Exec. business process parameter</li>
	 * </ul>
	 *
	 * @param instance
	 *            The edited instance
	 * @param nodeID
	 *            The node id
	 * @param ebp
	 *            The new executable business process for this activity
	 * @param ebpProperties
	 *            The properties for this change operation
	 */
	public static void performOperation(ChangeableInstance instance,
			int nodeID,
			ExecutableBusinessProcess ebp,
			ExecutableBusinessProcessProperty... ebpProperties) {

		// Delegates with a null update manager, so no property change events are fired.
		performOperation(instance, nodeID, ebp, null, ebpProperties);
	}

	/**
	 * This method updates the activity executable business process of the node identified.
	 * <p>
	 * <b>Necessary parameters:</b>
	 * </p>
	 * <ul>
	 * <li>New exec. business process</li>
	 * <li>Exec. business process parameter</li>
	 * </ul>
	 *
	 * @param instance
	 *            The edited instance
	 * @param nodeID
	 *            The node id
	 * @param ebp
	 *            The new executable business process for this activity
	 * @param updateManager
	 *            The update manager
	 * @param ebpProperties
	 *            The properties for this change operation
	 */
	public static void performOperation(ChangeableInstance instance,
			int nodeID,
			ExecutableBusinessProcess ebp,
			UpdateManager updateManager,
			ExecutableBusinessProcessProperty... ebpProperties) {

		// The cast selects the protected ChangePrimitives overload. Without it, overload
		// resolution would pick this same method and recurse without end.
		performOperation((ChangePrimitives) instance, nodeID, ebp, updateManager, ebpProperties);
	}

	/**
	 * This method updates the activity executable business process of the node identified.
	 * <p>
	 * <b>Necessary parameters:</b>
	 * </p>
	 * <ul>
	 * <li>New exec. business process</li>
	 * <li>Exec. business process parameter</li>
	 * </ul>
	 *
	 * @param processGraph
	 *            The edited process graph
	 * @param nodeID
	 *            The node id
	 * @param ebp
	 *            The new executable business process for this activity
	 * @param updateManager
	 *            The update manager
	 * @param ebpProperties
	 *            The properties for this change operation
	 */
	protected static void performOperation(ChangePrimitives processGraph,
			int nodeID,
			ExecutableBusinessProcess ebp,
			UpdateManager updateManager,
			ExecutableBusinessProcessProperty... ebpProperties) {

		// The template only serves as the source of the process-level event. For an instance, that
		// event names the instance's template, not the instance.
		Template template;
		if (processGraph instanceof ChangeableInstance) {
			template = ((ChangeableInstance) processGraph).getTemplate();
		} else {
			template = (ChangeableTemplate) processGraph;
		}

		logger.info("calling change primitive updateExecutableBusinessProcess");
		// The change is applied before any event fires, so listeners see the updated state.
		processGraph.updateExecutableBusinessProcess(nodeID, ebp, ebpProperties);

		if (updateManager != null) {

			// One event per property the given properties map to, each with the executable
			// business process as source.
			UpdateManager.ActivityProperties[] umActivityProperties = ChangeOperationTools
					.getCorrespondingActivityProperties(ebpProperties);
			for (UpdateManager.ActivityProperties activityProperty : umActivityProperties) {
				updateManager.firePropertyChange(ebp, activityProperty);
			}

			// update, if something was updated
			if (umActivityProperties.length > 0) {
				// At most one process-level event per call, however many properties changed. With
				// no mapped properties, none is fired.
				updateManager.firePropertyChange(template, UpdateManager.ProcessProperties.PROCESS);
			}
		}
	}

	/**
	 * Checks that an executable business process is given and that the template contains the node.
	 */
	private static boolean enoughParameter(int nodeID,
			ExecutableBusinessProcess ebp,
			Template template,
			CheckReport checkReport) {
		// A missing executable business process fails without affected elements, because there is
		// nothing to point at.
		if (ebp == null) {
			if (checkReport != null) {
				LocalisedCheckReport.addLocalisedReportEntry(checkReport, CHECK_ID,
						CheckReport.ResultType.FAILURE, new URI[0], "ChangeOp.ActReq",
						GlobalMessagesLoader.getProvider());
			}
			return false;
		}

		// The node ID is written into the message as a plain number, because no node exists to
		// build an identifier from.
		if (template.getNode(nodeID) == null) {
			if (checkReport != null) {
				LocalisedCheckReport.addLocalisedReportEntry(checkReport, CHECK_ID,
						CheckReport.ResultType.FAILURE, new URI[0], "ChangeOp.TemplNotContainNode",
						GlobalMessagesLoader.getProvider(), NonLocalisedString.nonLoc(Integer.valueOf(nodeID)));
			}
			return false;
		}

		return true;
	}

}
