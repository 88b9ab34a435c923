/*
 * An Eclipse object action delegate that opens an activity of a process instance in view-only
 * mode. selectionChanged reads the instance from the active InstanceView or InstanceWatchEditor,
 * takes the selected node, and enables the action only when isShowable accepts it. It stores both
 * in fields that run then uses. run builds a reference to the node's previous iteration and asks
 * the activity-starting service to start it in VIEW_ONLY mode on a background thread, logging and
 * reporting each failure.
 */
package de.bellero.adept2.app.monitor.actions;

import de.bellero.adept2.app.monitor.Activator;
import de.bellero.adept2.app.monitor.editors.InstanceWatchEditor;
import de.bellero.adept2.core.client.LocalExecutionClientService;
import de.bellero.adept2.model.execution.AgentUnknownException;
import de.bellero.adept2.model.execution.InvalidActivityStateException;
import de.bellero.adept2.model.execution.WrongAgentException;
import de.bellero.adept2.model.globals.EBPType;
import de.bellero.adept2.model.globals.ProcessConstants;
import de.bellero.adept2.model.processmodel.Activity;
import de.bellero.adept2.model.processmodel.EBPInstanceReference;
import de.bellero.adept2.model.processmodel.ExecutableBusinessProcess;
import de.bellero.adept2.model.processmodel.Instance;
import de.bellero.adept2.model.processmodel.InvalidInstanceStateException;
import de.bellero.adept2.model.processmodel.Node;
import de.bellero.adept2.model.processmodel.tools.ProcessModelTools;
import de.bellero.adept2.ui.instanceview.InstanceView;
import de.bellero.adept2.ui.processvisualisation.parts.DataElementEditPart;
import de.bellero.adept2.ui.processvisualisation.parts.DefaultNodeEditPart;
import de.bellero.adept2.ui.statushandling.StatusTools;
import de.bellero.adept2.util.LoggerTools;

import java.net.URI;
import java.util.Arrays;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.ui.IObjectActionDelegate;
import org.eclipse.ui.IWorkbenchPart;

public class ShowEBPAction implements IObjectActionDelegate {

	/** The logger for this instance. */
	protected final Logger logger = LoggerTools.getLogger(this);

	/**
	 * Node from the last enabling selection; it is null whenever the action is disabled.
	 */
	Node selectedNode;

	/**
	 * Instance shown by the active part, used by run for IDs and the node iteration.
	 */
	Instance instance;

	/**
	 * Part last set by the workbench; run passes it to InstanceActionTools to resolve execution
	 * manager URIs.
	 */
	IWorkbenchPart activePart;

	@Override
	public void setActivePart(IAction action, IWorkbenchPart targetPart) {
		this.activePart = targetPart;
	}

	@Override
	public void run(IAction action) {
		final ExecutableBusinessProcess ebp = selectedNode.getExecutableBusinessProcess();
		// One is always subtracted; for example, a current iteration of 2 gives a reference to
		// iteration 1, and only enquired or completed nodes reach this point.
		int iteration = instance.getNodeIteration(selectedNode.getID()) - 1;
		EBPType ebpType = ProcessModelTools.getEBPType(ebp);
		final LocalExecutionClientService lecService = Activator.getDefault().getLocalExecutionClientService();
		URI[] emURIs = InstanceActionTools.getExecutionManagerUris(activePart);
		final EBPInstanceReference activity = lecService.getProcessModelFactory().createEBPInstanceReference(ebpType,
				instance.getID(), instance.getLogID(), instance.getBaseTemplateID(), selectedNode.getID(), iteration,
				emURIs);
		// Starting the activity runs on its own thread so the UI thread does not wait for the
		// server.
		Thread t = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					// The session token is read inside the worker, and getActivityStarting picks
					// the starting service for this particular activity reference.
					lecService.getActivityStarting(activity).startActivity(lecService.getSessionToken(), activity,
							ProcessConstants.ExecutionMode.VIEW_ONLY);
				} catch (InvalidActivityStateException e) {
					String msg = "Unable to show activity '%s', the server side state differed.";
					msg = String.format(msg, activity);
					logger.log(Level.WARNING, msg, e);
					StatusTools.handleErrorStatus(Activator.getDefault().getPluginID(), msg, e);
				} catch (InvalidInstanceStateException e) {
					String msg = "Programming error: Unable to show the activity '%s', because the instance is in wrong state '%s'.";
					msg = String.format(msg, activity, e.getPreventingState());
					logger.log(Level.WARNING, msg, e);
					StatusTools.handleErrorStatus(Activator.getDefault().getPluginID(), msg, e);
				} catch (WrongAgentException e) {
					String msg = "Unable to show activity '%s', the activity has been selected by a different agent.";
					msg = String.format(msg, activity);
					logger.log(Level.WARNING, msg, e);
					StatusTools.handleErrorStatus(Activator.getDefault().getPluginID(), msg, e);
				} catch (AgentUnknownException aue) {
					String msg = "Programming error: The current agent (%s) is not logged on to the runtime manager '%s' for executing activity '%s'.";
					msg = String.format(msg, aue.getAgent(), Arrays.toString(aue.getRuntimeManagerURIs()), activity);
					logger.log(Level.WARNING, msg, aue);
					StatusTools.handleErrorStatus(Activator.getDefault().getPluginID(), msg, aue);
				}
			}
		}, "Monitor#startActivity[viewOnly]");
		t.start();
	}

	@Override
	public void selectionChanged(IAction action, ISelection selection) {
		// Without a known part or a non-empty structured selection, the action is disabled and
		// both fields are cleared.
		if ((activePart != null) && (selection != null && !selection.isEmpty())
				&& (selection instanceof StructuredSelection)) {
			// Do not react on Data Elements
			if (((StructuredSelection) selection).getFirstElement() instanceof DataElementEditPart) {
				// Only selectedNode is cleared here; instance keeps its previous value.
				action.setEnabled(false);
				selectedNode = null;
				return;
			}

			// Is the active part an InstanceView?
			if (activePart instanceof InstanceView) {
				InstanceView view = (InstanceView) activePart;
				instance = view.getInstance();
			} else if (activePart instanceof InstanceWatchEditor) {
				instance = ((InstanceWatchEditor) activePart).getInstance();
			} else {
				String msg = "Unable to get an instance from the part '%s'.";
				String message = String.format(msg, activePart.toString());
				logger.log(Level.WARNING, message);
				action.setEnabled(false);
				selectedNode = null;
				instance = null;
				return;
			}

			// The model of the first selected edit part is used as the node, and the rest of a
			// multi-selection is ignored.
			selectedNode = (Node) ((DefaultNodeEditPart) ((StructuredSelection) selection).getFirstElement())
					.getModel();

			// A node that fails the check clears both fields, so run never works on a stale
			// selection.
			if (!isShowable(instance, selectedNode)) {
				action.setEnabled(false);
				selectedNode = null;
				instance = null;
				return;
			}
			action.setEnabled(true);
		} else {
			action.setEnabled(false);
			selectedNode = null;
			instance = null;
		}
	}

	/**
	 * Checks if the {@link Node node} of the {@link Instance instance} can be viewed
	 * or not.
	 *
	 * @param instance The instance.
	 * @param node     The node.
	 * @return True if it is viewable, false otherwise.
	 */
	private boolean isShowable(Instance instance, Node node) {
		// Only a node whose executable business process is an Activity that reports view-only
		// support can qualify; any other process type, or none, ends in false.
		if (node.getExecutableBusinessProcess() != null && node.getExecutableBusinessProcess() instanceof Activity) {
			boolean isShowable = ((Activity) node.getExecutableBusinessProcess()).supportsViewOnly();

			if (isShowable) {
				// Example: a running node of a view-only activity returns false, while the same
				// node once enquired or completed returns true.
				switch (instance.getNodeState(node.getID())) {
					case NS_ENQUIRED:
					case NS_COMPLETED:
						isShowable = true;
						break;
					default:
						isShowable = false;
				}
			}

			return isShowable;
		}

		return false;
	}

}
