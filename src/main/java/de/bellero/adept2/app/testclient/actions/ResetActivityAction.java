/*
 * Resets one selected activity of a process instance to its initial state from an instance view.
 * The workbench first hands over the view through setActivePart, then calls selectionChanged,
 * which caches the selected node and the view's instance and enables the action only for a
 * running, suspended or failed node in an instance that is neither aborted nor finished. run asks
 * for confirmation, builds a reference to the node's current iteration from the cached node and
 * instance, and performs the reset on a separate thread. That thread then schedules an instance
 * reload on the UI thread so the view shows the new state.
 */
package de.bellero.adept2.app.testclient.actions;

import de.bellero.adept2.app.testclient.Activator;
import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.core.client.AdministrationService;
import de.bellero.adept2.core.executionmanager.ActivityExecutionControl;
import de.bellero.adept2.core.processmanager.InstanceManager;
import de.bellero.adept2.model.execution.InvalidActivityStateException;
import de.bellero.adept2.model.globals.EBPType;
import de.bellero.adept2.model.globals.ProcessConstants.InstanceExecutionStatus;
import de.bellero.adept2.model.globals.ProcessConstants.NodeState;
import de.bellero.adept2.model.processmodel.EBPInstanceReference;
import de.bellero.adept2.model.processmodel.ExecutableBusinessProcess;
import de.bellero.adept2.model.processmodel.Instance;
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
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IObjectActionDelegate;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.PlatformUI;

/**
 * This action is used to reset an activity to its <i>initial state</i> in case of unexpected behavior.
 *
 */

public class ResetActivityAction implements IObjectActionDelegate {

    /**
     * Shared by the UI-thread code and the background reset thread, which logs through it from the
     * anonymous Runnable.
     */
    final Logger logger = LoggerTools.getLogger(this);
    /**
     * Node of the current selection, set by selectionChanged and set to null whenever it disables
     * the action; run reads it for the dialog text, the process and the node ID.
     */
    Node node;
    /**
     * Instance shown in the view when the selection changed; supplies the instance, log and base
     * template IDs and the node's iteration and state used in run.
     */
    private Instance instance;
    /**
     * Set only when the active part is an InstanceView; while it is null, run returns at once and
     * selectionChanged disables the action.
     */
    InstanceView instanceView;

    /**
     * {@inheritDoc}
     */
    @Override
    public void setActivePart(IAction action, IWorkbenchPart targetPart) {
        // A part that is not an InstanceView leaves any view stored earlier unchanged and only
        // logs a warning.
        if (targetPart instanceof InstanceView) {
            instanceView = (InstanceView) targetPart;
        } else {
            String msg = "Unable to get an instance from the part '%s'. An 'InstanceView' is needed for the action.";
            msg = String.format(msg, targetPart.toString());
            logger.warning(msg);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void run(IAction action) {

        if (this.instanceView == null) {
            return;
        }

        // Kept final so the background thread can later reach the UI thread through this shell's
        // display.
        final Shell shell = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell();
        String msg = "Reset the activity '%s' to its initial state?";
        msg = String.format(msg, node.getName());
        MessageDialog dialogue =
                new MessageDialog(shell, "Reset the activity?", null, msg, MessageDialog.QUESTION,
                        0, new String[] {
                                IDialogConstants.OK_LABEL, IDialogConstants.CANCEL_LABEL });
        // Button index 0 is OK; any other return value, such as Cancel at index 1 or closing the
        // dialog, ends the action without contacting the server.
        if (dialogue.open() != 0) {
            return;
        }

        ExecutableBusinessProcess ebp = this.node.getExecutableBusinessProcess();

        // For a node in NS_COMPLETED the reported iteration is lowered by one before it is
        // addressed; for example iteration 3 becomes 2, while a running node at iteration 3 stays
        // at 3.
        int iteration = instance.getNodeIteration(node.getID());
        if (instance.getNodeState(node.getID()) == NodeState.NS_COMPLETED) {
            iteration--;
        }

        EBPType ebpType = ProcessModelTools.getEBPType(ebp);
        URI[] executionManagerURIs = instanceView.getExecutionManagerURIs();

        AdministrationService adminService = Activator.getDefault().getAdministrationService();
        // The reference bundles process type, instance ID, log ID, base template ID, node ID,
        // iteration and the view's execution manager URIs; it selects the execution control and is
        // also the target of the reset.
        final EBPInstanceReference activity =
                adminService.getProcessModelFactory().createEBPInstanceReference(ebpType,
                        instance.getID(), instance.getLogID(),
                        instance.getBaseTemplateID(), node.getID(), iteration,
                        executionManagerURIs);

        // Control and session are obtained on the UI thread and captured as finals for the worker
        // thread.
        final ActivityExecutionControl activityControl = adminService.getActivityExecutionControl(activity);
        final SessionToken session = adminService.getSessionToken();

        // The server call runs off the UI thread; the thread is named from the session ID, giving
        // "ResetActivityAction_" followed by that ID.
        new Thread(new Runnable() {
            @Override
            public void run() {
                String msg = "Resetting item '%s' [%s] to its initial state.";
                logger.info(String.format(msg, node.getName(), node.getID()));
                // Either caught failure is logged as a warning and passed to StatusTools; in both
                // cases execution falls through to the reload below.
                try {
                    activityControl.resetActivity(session, activity, true);
                } catch (InvalidActivityStateException e) {
                    msg =
                            "Unable to reset activity '%s' to its initial state, the server side state differed.";
                    msg = String.format(msg, activity);
                    logger.log(Level.WARNING, msg, e);
                    StatusTools.handleErrorStatus(Activator.getDefault().getPluginID(), msg, e);
                } catch (InvalidInstanceStateException e) {
                    msg =
                            "Unable to reset activity '%s' to its initial state, because the instance is in wrong state '%s'.";
                    // The second placeholder receives the instance state that prevented the reset,
                    // as reported by the exception.
                    msg = String.format(msg, activity, e.getPreventingState());
                    logger.log(Level.WARNING, msg, e);
                    StatusTools.handleErrorStatus(Activator.getDefault().getPluginID(), msg, e);
                }

                // refresh common view (instance)
                shell.getDisplay().asyncExec(new Runnable() {

                    @Override
                    public void run() {
                        // Runs on the display thread via asyncExec, after success and after a
                        // caught failure alike; a new InstanceReloadAction with empty strings and
                        // null reloads the view's instance.
                        Action reloadAction =
                                new InstanceReloadAction(instanceView, "", "", null);
                        reloadAction.run();
                    }
                });
            }
        }, new StringBuilder("ResetActivityAction_")
                .append(session.getSessionID()).toString()).start();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void selectionChanged(IAction action, ISelection selection) {

        // A missing view or an empty, null or non-structured selection disables the action and
        // clears both cached fields.
        if (instanceView == null || selection == null || selection.isEmpty()
                || !(selection instanceof StructuredSelection)) {
            action.setEnabled(false);
            this.node = null;
            this.instance = null;
            return;
        }

        // data elements and other non-node elements are not enabled for reset
        if (((StructuredSelection) selection).getFirstElement() instanceof DataElementEditPart
                || !(((StructuredSelection) selection).getFirstElement() instanceof DefaultNodeEditPart)) {
            // Only the node is cleared here; the instance keeps whatever value an earlier
            // selection left.
            action.setEnabled(false);
            this.node = null;
            return;
        }

        // The instance is re-read from the view on every selection change, and its execution
        // status is then fetched through the instance manager with the admin session.
        instance = instanceView.getInstance();

        AdministrationService adminService = Activator.getDefault().getAdministrationService();
        SessionToken session = adminService.getSessionToken();
        InstanceManager instanceManager = adminService.getProcessManager().getInstanceManager();
        InstanceExecutionStatus instanceStatus =
                instanceManager.getInstanceStatus(session, instance.getID()).getExecutionStatus();

        // The first element is a DefaultNodeEditPart here; other elements were rejected above.
        this.node =
                (Node) ((DefaultNodeEditPart) ((StructuredSelection) selection).getFirstElement())
                        .getModel();
        // The node state comes from the locally held instance, whereas the execution status above
        // comes from the instance manager.
        NodeState nodeState = instance.getNodeState(node.getID());

        // An aborted, softly aborted or finished instance disables the action regardless of the
        // node's state.
        if (instanceStatus == InstanceExecutionStatus.IE_ABORTED
                || instanceStatus == InstanceExecutionStatus.IE_SOFTLY_ABORTED
                || instanceStatus == InstanceExecutionStatus.IE_FINISHED) {
            action.setEnabled(false);
            this.node = null;
            this.instance = null;
            return;
        }

        // Only running, suspended, suspended-suppressed or failed nodes can be reset; any other
        // state, completed included, disables the action and clears both cached fields.
        if (nodeState == NodeState.NS_RUNNING || nodeState == NodeState.NS_SUSPENDED
                || nodeState == NodeState.NS_SUSPENDED_SUPPR || nodeState == NodeState.NS_FAILED) {
            action.setEnabled(true);
        } else {
            action.setEnabled(false);
            this.node = null;
            this.instance = null;
        }
    }
}
