/*
 * An Eclipse object action delegate that lets the user reset a running, suspended or failed
 * activity node of a process instance to its previous savepoint. selectionChanged captures the
 * selected node, the instance and the instance status from the active InstanceView or
 * InstanceWatchEditor, and enables the action only when a reset is allowed. run reads those
 * fields, so it relies on selectionChanged having left node and instance set. After the user
 * confirms, run builds a reference to the node's activity iteration, calls the execution control's
 * reset on a background thread, and then reloads the part's instance on the UI thread.
 */
package de.bellero.adept2.app.monitor.actions;

import de.bellero.adept2.app.monitor.Activator;
import de.bellero.adept2.app.monitor.editors.InstanceWatchEditor;
import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.core.client.LocalExecutionClientService;
import de.bellero.adept2.core.executionmanager.ActivityExecutionControl;
import de.bellero.adept2.model.execution.InvalidActivityStateException;
import de.bellero.adept2.model.globals.EBPType;
import de.bellero.adept2.model.globals.ProcessConstants;
import de.bellero.adept2.model.processmodel.EBPInstanceReference;
import de.bellero.adept2.model.processmodel.ExecutableBusinessProcess;
import de.bellero.adept2.model.processmodel.Instance;
import de.bellero.adept2.model.processmodel.InstanceStatus;
import de.bellero.adept2.model.processmodel.InvalidInstanceStateException;
import de.bellero.adept2.model.processmodel.Node;
import de.bellero.adept2.model.processmodel.tools.ProcessModelTools;
import de.bellero.adept2.ui.instanceview.InstanceView;
import de.bellero.adept2.ui.instanceview.actions.InstanceReloadAction;
import de.bellero.adept2.ui.processvisualisation.parts.DataElementEditPart;
import de.bellero.adept2.ui.processvisualisation.parts.DefaultNodeEditPart;
import de.bellero.adept2.ui.statushandling.StatusTools;
import de.bellero.adept2.util.LoggerTools;

import java.net.URI;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IObjectActionDelegate;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.PlatformUI;

public class ResetToPreviousSavepointAction implements IObjectActionDelegate {

	/** The logger for this instance. */
	protected final Logger logger = LoggerTools.getLogger(this);

	/**
	 * Node from the last selection that enabled the action; every disabling branch of
	 * selectionChanged sets it to null.
	 */
	Node node;

	/**
	 * Instance shown by the active part, captured together with the node and cleared with it in
	 * most disabling branches.
	 */
	Instance instance;

	/**
	 * Execution status of that instance; when it is null, the aborted and finished checks in
	 * selectionChanged cannot block enabling.
	 */
	InstanceStatus instanceStatus;

	/**
	 * Part last handed over by the workbench; both selectionChanged and run branch on whether it
	 * is an InstanceView or an InstanceWatchEditor.
	 */
	IWorkbenchPart activePart;

	@Override
	public void setActivePart(IAction action, IWorkbenchPart targetPart) {
		this.activePart = targetPart;
	}

	@Override
	public void run(IAction action) {
		// The execution manager URIs for the activity reference come from whichever of the two
		// supported part types is active; any other part only logs a warning and ends the action
		// before a dialog is shown.
		URI[] emURIs = null;
		if (activePart instanceof InstanceView) {
			InstanceView view = (InstanceView) activePart;
			emURIs = view.getExecutionManagerURIs();
		} else if (activePart instanceof InstanceWatchEditor) {
			emURIs = ((InstanceWatchEditor) activePart).getExecutionManager().getURIs();
		} else {
			String msg = "Unable to get an instance from the part '%s'.";
			logger.log(Level.WARNING, String.format(msg, activePart.toString()));
			return;
		}

		LocalExecutionClientService lecService = Activator.getDefault().getLocalExecutionClientService();
		// The token is read once here, so the worker thread's reset call and the thread's name use
		// the same session.
		final SessionToken session = lecService.getSessionToken();

		final Shell parentShell = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell();
		Image dialogueTitleImage = null;
		String dialogueTitle = "Reset the activity?";
		String dialogueMessage = String.format("Reset the activity '%s' to its previous savepoint?", node.getName());
		int dialogueImageType = MessageDialog.QUESTION;
		// Index 0 makes the first label, OK, the default button.
		int defaultIndex = 0;
		MessageDialog dialogue = new MessageDialog(parentShell, dialogueTitle, dialogueTitleImage, dialogueMessage,
				dialogueImageType, defaultIndex, IDialogConstants.OK_LABEL, IDialogConstants.CANCEL_LABEL);

		// Cancel or closing the dialog yields a code other than OK, so nothing is sent to the
		// server.
		if (dialogue.open() != Window.OK) {
			return;
		}

		final ExecutableBusinessProcess ebp = node.getExecutableBusinessProcess();
		// Example: an iteration of 3 stays 3 for a running, suspended or failed node, but becomes
		// 2 if the node is NS_COMPLETED when run executes.
		int iteration = instance.getNodeIteration(node.getID());
		if (instance.getNodeState(node.getID()) == ProcessConstants.NodeState.NS_COMPLETED)
			iteration -= 1;
		EBPType ebpType = ProcessModelTools.getEBPType(ebp);
		final EBPInstanceReference activity = lecService.getProcessModelFactory().createEBPInstanceReference(ebpType,
				instance.getID(), instance.getLogID(), instance.getBaseTemplateID(), node.getID(), iteration, emURIs);

		// The control is fetched for this exact activity reference before the thread starts, so
		// the worker only uses final locals and fields.
		final ActivityExecutionControl activityControl = Activator.getDefault().getAdministrationService()
				.getActivityExecutionControl(activity);

		// The reset runs off the UI thread; the thread name is the class name followed by the
		// session ID.
		new Thread(new Runnable() {
			@Override
			public void run() {
				String msg;
				logger.info(String.format("Resetting item '%s' to previous savepoint.", node.getDescription()));
				try {
					activityControl.resetToPrevSavepoint(session, activity, true);
				} catch (InvalidActivityStateException e) {
					msg = "Unable to reset activity '%s' to previous savepoint, the server side state differed.";
					msg = String.format(msg, activity);
					logger.log(Level.WARNING, msg, e);
					StatusTools.handleErrorStatus(Activator.getDefault().getPluginID(), msg, e);
				} catch (InvalidInstanceStateException e) {
					msg = "Unable to reset activity '%s' to previous savepoint, because the instance is in wrong state '%s'.";
					msg = String.format(msg, activity, e.getPreventingState());
					logger.log(Level.WARNING, msg, e);
					StatusTools.handleErrorStatus(Activator.getDefault().getPluginID(), msg, e);
				}

				// reload the instance asynchronously
				parentShell.getDisplay().asyncExec(new Runnable() {
					@Override
					public void run() {
						// asyncExec puts the reload on the display thread, where the part's
						// widgets may be touched; a view is reloaded through a new
						// InstanceReloadAction, an editor through its own full reload.
						if (activePart instanceof InstanceView) {
							Action reloadAction = new InstanceReloadAction((InstanceView) activePart, "", "", null);
							reloadAction.run();
						} else if (activePart instanceof InstanceWatchEditor) {
							((InstanceWatchEditor) activePart).reloadCompleteInstance();
						}
					}
				});
			}
		}, new StringBuilder("ResetToPreviousSavepointAction_").append(session.getSessionID()).toString()).start();
	}

	@Override
	public void selectionChanged(IAction action, ISelection selection) {
		// Enabling needs a known part and a non-empty structured selection; otherwise all three
		// fields are cleared in the final else branch.
		if ((activePart != null) && (selection != null && !selection.isEmpty())
				&& (selection instanceof StructuredSelection)) {
			// Do not react on Data Elements
			if (((StructuredSelection) selection).getFirstElement() instanceof DataElementEditPart) {
				// Only node is cleared here; instance and instanceStatus keep whatever values they
				// had before.
				action.setEnabled(false);
				node = null;
				return;
			}

			// Is the active part an InstanceView?
			if (activePart instanceof InstanceView) {
				InstanceView view = (InstanceView) activePart;
				instance = view.getInstance();
				instanceStatus = view.getInstanceStatus();
			} else if (activePart instanceof InstanceWatchEditor) {
				instance = ((InstanceWatchEditor) activePart).getInstance();
				instanceStatus = ((InstanceWatchEditor) activePart).getInstanceStatus();
			} else {
				String msg = "Unable to get an instance from the part '%s'.";
				String message = String.format(msg, activePart.toString());
				logger.log(Level.WARNING, message);
				action.setEnabled(false);
				node = null;
				instance = null;
				instanceStatus = null;
				return;
			}

			ProcessConstants.InstanceExecutionStatus status = null;
			if (instanceStatus != null) {
				status = instanceStatus.getExecutionStatus();
			}
			// The model behind the first selected edit part is taken as the node, and any further
			// selected elements are ignored.
			node = (Node) ((DefaultNodeEditPart) ((StructuredSelection) selection).getFirstElement()).getModel();
			ProcessConstants.NodeState nodeState = instance.getNodeState(node.getID());
			// Example: a running node in a finished instance stays disabled, and so does a
			// completed node in a running instance; a failed node in an active instance enables
			// the action.
			if ((status != ProcessConstants.InstanceExecutionStatus.IE_ABORTED)
					&& (status != ProcessConstants.InstanceExecutionStatus.IE_SOFTLY_ABORTED)
					&& (status != ProcessConstants.InstanceExecutionStatus.IE_FINISHED) && ((nodeState == ProcessConstants.NodeState.NS_RUNNING)
							|| (nodeState == ProcessConstants.NodeState.NS_SUSPENDED)
							|| (nodeState == ProcessConstants.NodeState.NS_SUSPENDED_SUPPR)
							|| (nodeState == ProcessConstants.NodeState.NS_FAILED))) {
				action.setEnabled(true);
			} else {
				// A rejected node clears all state, so run never sees values from an earlier
				// selection.
				action.setEnabled(false);
				node = null;
				instance = null;
				instanceStatus = null;
			}
		} else {
			action.setEnabled(false);
			node = null;
			instance = null;
			instanceStatus = null;
		}
	}

}
