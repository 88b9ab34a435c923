/*
 * Rolls one selected activity of a process instance back to its previous savepoint from an
 * instance view. setActivePart stores the view, and selectionChanged caches the selected node and
 * the view's instance, enabling the action only for a running, suspended or failed node of an
 * instance that is not aborted or finished. run confirms with the user, builds a reference to the
 * node's current iteration and calls resetToPrevSavepoint on a worker thread. Once that call
 * returns or fails, a reload of the instance is posted to the UI thread.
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
 * This action is used to reset an activity to its previous savepoint in case of unexpected
 * behavior.
 *
 */

public class ResetToPreviousSavepointAction implements IObjectActionDelegate {

    /**
     * Used both on the UI thread and inside the worker thread's Runnable.
     */
    final Logger logger = LoggerTools.getLogger(this);
    /**
     * Selected node, filled by selectionChanged and nulled whenever the action is disabled; run
     * reads its name, ID and process.
     */
    Node node;
    /**
     * Instance taken from the view at selection time; supplies the IDs and the node iteration and
     * state for the activity reference.
     */
    Instance instance;
    /**
     * Remains null unless the active part is an InstanceView, in which case run does nothing and
     * selectionChanged disables the action.
     */
    InstanceView instanceView;

    @Override
    public void setActivePart(IAction action, IWorkbenchPart targetPart) {
        // Other parts keep a previously stored view and only produce a warning.
        if (targetPart instanceof InstanceView) {
            instanceView = (InstanceView) targetPart;
        }
        else {
            String msg = "Unable to get an instance from the part '%s'. An 'InstanceView' is needed for the action.";
            msg = String.format(msg, targetPart.toString());
            logger.warning(msg);
        }

    }

    @Override
    public void run(IAction action) {

        if (this.instanceView == null) {
            return;
        }

        // Final so the worker thread can reach the UI thread through this shell's display
        // afterwards.
        final Shell shell = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell();
        String msg = "Reset the activity '%s' to the previous savepoint?";
        msg = String.format(msg, node.getName());
        MessageDialog dialogue =
                new MessageDialog(shell, "Reset the activity?", null, msg, MessageDialog.QUESTION,
                        0, new String[] {
                                IDialogConstants.OK_LABEL, IDialogConstants.CANCEL_LABEL });
        // Only button index 0, OK, continues; Cancel or closing the dialog returns without any
        // server call.
        if (dialogue.open() != 0) {
            return;
        }

        ExecutableBusinessProcess ebp = this.node.getExecutableBusinessProcess();

        // A node in NS_COMPLETED is addressed one iteration lower, for example 4 becomes 3; every
        // other state uses the reported iteration unchanged.
        int iteration = instance.getNodeIteration(node.getID());
        if (instance.getNodeState(node.getID()) == NodeState.NS_COMPLETED) {
            iteration--;
        }

        EBPType ebpType = ProcessModelTools.getEBPType(ebp);
        URI[] executionManagerURIs = instanceView.getExecutionManagerURIs();

        AdministrationService adminService = Activator.getDefault().getAdministrationService();
        // Built from process type, instance ID, log ID, base template ID, node ID, iteration and
        // execution manager URIs; it both picks the execution control and names the activity to
        // roll back.
        final EBPInstanceReference activity =
                adminService.getProcessModelFactory().createEBPInstanceReference(ebpType,
                        instance.getID(), instance.getLogID(),
                        instance.getBaseTemplateID(), node.getID(), iteration,
                        executionManagerURIs);

        final ActivityExecutionControl activityControl = adminService.getActivityExecutionControl(activity);
        final SessionToken session = adminService.getSessionToken();

        // The rollback call happens off the UI thread, on a thread named
        // "ResetToPreviousSavepointAction_" plus the session ID.
        new Thread(new Runnable() {

            @Override
            public void run() {
                String msg = "Resetting item '%s' [%s] to previous savepoint.";
                logger.info(String.format(msg, node.getName(), node.getID()));
                // Both caught exceptions are logged and handed to StatusTools, and the reload
                // below still follows.
                try {
                    activityControl.resetToPrevSavepoint(session, activity, true);
                } catch (InvalidActivityStateException e) {
                    msg =
                            "Unable to reset activity '%s' to previous savepoint, the server side state differed.";
                    msg = String.format(msg, activity);
                    logger.log(Level.WARNING, msg, e);
                    StatusTools.handleErrorStatus(Activator.getDefault().getPluginID(), msg, e);
                } catch (InvalidInstanceStateException e) {
                    msg =
                            "Unable to reset activity '%s' to previous savepoint, because the instance is in wrong state '%s'.";
                    // The exception's preventing state fills the second placeholder of the
                    // message.
                    msg = String.format(msg, activity, e.getPreventingState());
                    logger.log(Level.WARNING, msg, e);
                    StatusTools.handleErrorStatus(Activator.getDefault().getPluginID(), msg, e);
                }

                // refresh common view (instance)
                shell.getDisplay().asyncExec(new Runnable() {

                    @Override
                    public void run() {
                        // Posted with asyncExec so it runs on the display thread; a fresh
                        // InstanceReloadAction with empty strings and null refreshes the view's
                        // instance.
                        Action reloadAction =
                                new InstanceReloadAction(instanceView, "", "", null);
                        reloadAction.run();
                    }
                });
            }
        }, new StringBuilder("ResetToPreviousSavepointAction_")
                .append(session.getSessionID()).toString()).start();
    }

    @Override
    public void selectionChanged(IAction action, ISelection selection) {

        // Without a view, or with an empty, null or non-structured selection, the action is
        // disabled and both fields are cleared.
        if (instanceView == null || selection == null || selection.isEmpty()
                || !(selection instanceof StructuredSelection)) {
            action.setEnabled(false);
            this.node = null;
            this.instance = null;
            return;
        }

        // data elements are not enabled for reset
        if (((StructuredSelection) selection).getFirstElement() instanceof DataElementEditPart) {
            action.setEnabled(false);
            this.node = null;
            return;
        }

        // Re-read on each selection change; its execution status is then queried from the instance
        // manager using the admin session.
        instance = instanceView.getInstance();

        AdministrationService adminService = Activator.getDefault().getAdministrationService();
        SessionToken session = adminService.getSessionToken();
        InstanceManager instanceManager = adminService.getProcessManager().getInstanceManager();
        InstanceExecutionStatus instanceStatus =
                instanceManager.getInstanceStatus(session, instance.getID()).getExecutionStatus();

        this.node =
                (Node) ((DefaultNodeEditPart) ((StructuredSelection) selection).getFirstElement())
                        .getModel();
        // Node state is taken from the local instance, the execution status from the instance
        // manager.
        NodeState nodeState = instance.getNodeState(node.getID());

        // Aborted, softly aborted or finished instances disable the action whatever state the node
        // is in.
        if (instanceStatus == InstanceExecutionStatus.IE_ABORTED
                || instanceStatus == InstanceExecutionStatus.IE_SOFTLY_ABORTED
                || instanceStatus == InstanceExecutionStatus.IE_FINISHED) {
            action.setEnabled(false);
            this.node = null;
            this.instance = null;
            return;
        }

        // Running, suspended, suspended-suppressed and failed nodes enable the action; any other
        // node state disables it and clears the cached node and instance.
        if (nodeState == NodeState.NS_RUNNING || nodeState == NodeState.NS_SUSPENDED
                || nodeState == NodeState.NS_SUSPENDED_SUPPR || nodeState == NodeState.NS_FAILED) {
            action.setEnabled(true);
        }
        else {
            action.setEnabled(false);
            this.node = null;
            this.instance = null;
        }
    }
}
