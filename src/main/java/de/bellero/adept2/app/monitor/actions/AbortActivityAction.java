package de.bellero.adept2.app.monitor.actions;

import de.bellero.adept2.app.monitor.Activator;
import de.bellero.adept2.app.monitor.editors.InstanceWatchEditor;
import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.core.executionmanager.ActivityExecutionControl;
import de.bellero.adept2.model.execution.InvalidActivityStateException;
import de.bellero.adept2.model.globals.EBPType;
import de.bellero.adept2.model.globals.ProcessConstants;
import de.bellero.adept2.model.processmodel.Activity;
import de.bellero.adept2.model.processmodel.EBPInstanceReference;
import de.bellero.adept2.model.processmodel.ExecutableBusinessProcess;
import de.bellero.adept2.model.processmodel.Instance;
import de.bellero.adept2.model.processmodel.Node;
import de.bellero.adept2.model.processmodel.tools.ProcessModelTools;
import de.bellero.adept2.ui.instanceview.InstanceView;
import de.bellero.adept2.ui.instanceview.actions.InstanceReloadAction;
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
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IObjectActionDelegate;
import org.eclipse.ui.IWorkbenchPart;

/**
 * This action cancels the execution of a selected Activity.
 */
public class AbortActivityAction implements IObjectActionDelegate {
    /**
     * The logger of this class.
     */
    protected final Logger logger = LoggerTools.getLogger(this);

    /**
     * The selected node.
     */
    Node node;
    /**
     * The selected instance.
     */
    Instance instance;
    /**
     * The current part.
     */
    IWorkbenchPart activePart;

    /**
     * Set active/targeted part upon selection.
     *
     * @param action the action proxy that handles the presentation portion of the action
     * @param targetPart the new part target
     */
    @Override
    public void setActivePart(IAction action, IWorkbenchPart targetPart) {
        this.activePart = targetPart;
    }

    /**
     * <p>Distinguishes between blocks and normal activities.</p>
     * <p>
     * If a block is aborted, the user is asked if its subprocesses should be aborted too.
     * If an activity is aborted, the user is asked if he really wants to abort it.
     */
    @Override
    public void run(IAction action) {
        // The execution manager URIs come from whichever part the action was started in. Any other
        // part is logged and the abort does not happen.
        URI[] emURIs = null;

        if (this.activePart instanceof InstanceView) {
            InstanceView view = (InstanceView) this.activePart;
            emURIs = view.getExecutionManagerURIs();
        } else if (this.activePart instanceof InstanceWatchEditor) {
            emURIs = ((InstanceWatchEditor) this.activePart).getExecutionManager().getURIs();
        } else {
            // sanity check
            String msg = "Unable to get an instance from the part '%s'.";
            // run relies on selectionChanged having set the part, node and instance. The action is
            // enabled only after all three are set.
            String message = String.format(msg, this.activePart.toString());
            this.logger.log(Level.WARNING, message);
            return;
        }

        ExecutableBusinessProcess ebp = this.node.getExecutableBusinessProcess();
        // Anything that is not an Activity is treated as a block and gets the three-button
        // propagation dialogue.
        boolean isActivity = ebp instanceof Activity;

        // user input needed for aborting
        // prepare variables for use in inner class
        SessionToken session = Activator.getDefault().getLocalExecutionClientService().getSessionToken();
        final Shell parentShell = this.activePart.getSite().getShell();

        // ask for propagation if the node is a block
        // ask for confirmation if the node is a normal activity
        String dlgTitle = "Abort the Activity?";
        int selection;
        if (isActivity) {
            String dlgMsg = String.format("Abort the activity '%s'?", this.node.getName());
            // Confirming maps to 1 (abort without propagation) and refusing maps to 2, which
            // matches the numbering of the three-button dialogue below.
            selection = MessageDialog.openConfirm(parentShell, dlgTitle, dlgMsg) ? 1 : 2;
        } else {
            String dlgMsg = String.format("Abort the node '%s' and propagate abortion to subprocess(es)?",
                    this.node.getName());
            // Button indices: 0 propagates the abort, 1 aborts without propagation, 2 cancels.
            // Index 0 is the default button.
            MessageDialog md = new MessageDialog(parentShell, dlgTitle, null, dlgMsg, MessageDialog.QUESTION_WITH_CANCEL, 0,
                    new String[]{"Propagate Abortion", "Abort w/o Propagation", IDialogConstants.CANCEL_LABEL});
            selection = md.open();
        }

        // cancelled or dialogue closed without a choice
        if (selection < 0 || 1 < selection) {
            return;
        }

        // make it final for use in inner class
        final int finalSelection = selection;

        // use the previous iteration if the node has already been completed
        int iteration = this.instance.getNodeIteration(this.node.getID());
        if (this.instance.getNodeState(this.node.getID()) == ProcessConstants.NodeState.NS_COMPLETED) {
            // Example: a completed node with iteration 3 is referenced as iteration 2.
            iteration--;
        }

        EBPType ebpType = ProcessModelTools.getEBPType(ebp);
        // The reference carries the execution manager URIs of the part the action was started
        // from.
        final EBPInstanceReference activity = Activator.getDefault().getLocalExecutionClientService()
                .getProcessModelFactory().createEBPInstanceReference(ebpType, this.instance.getID(),
                this.instance.getLogID(), this.instance.getBaseTemplateID(), this.node.getID(), iteration, emURIs);

        final ActivityExecutionControl activityControl = Activator.getDefault().getAdministrationService()
                .getActivityExecutionControl(activity);

        // The abort call runs on a separate thread so the UI thread is not blocked. The thread is
        // named after the session ID.
        Thread thread = new Thread(new Runnable() {

            @Override
            public void run() {
                AbortActivityAction.this.logger
                        .info("Aborting item '" + AbortActivityAction.this.node.getDescription() + "'.");

                try {
                    // A finalSelection of 0 requests propagation to subprocesses; 1 aborts only
                    // this node.
                    activityControl.abortActivity(session, activity,
                            "The activity was aborted in the Monitor.", 1800000L, true, finalSelection == 0);
                } catch (InvalidActivityStateException e) {
                    String msg = "Unable to abort activity '%s', the server side state differed.";
                    String message = String.format(msg, activity);
                    AbortActivityAction.this.logger.log(Level.WARNING, message, e);
                    StatusTools.handleErrorStatus(Activator.getDefault().getPluginID(), message, e);
                }

                // need to get this code into the UI thread
                parentShell.getDisplay().asyncExec(new Runnable() {

                    @Override
                    public void run() {
                        // reload to get the latest state of the instance
                        if (AbortActivityAction.this.activePart instanceof InstanceView) {
                            // activePart is read when the reload runs, not when the abort started.
                            // If another kind of part has become active meanwhile, no reload
                            // happens.
                            Action reloadAction = new InstanceReloadAction((InstanceView) AbortActivityAction.this.activePart, "", "",
                                    null);

                            reloadAction.run();
                        } else if (AbortActivityAction.this.activePart instanceof InstanceWatchEditor) {
                            ((InstanceWatchEditor) AbortActivityAction.this.activePart).reloadCompleteInstance();
                        }
                    }
                });
            }
        }, "AbortActivityAction_" + session.getSessionID());
        thread.start();
    }

    /**
     * Determines if the "Abort" action is supposed to be enabled when the given selection
     * is provided by the workbench.
     */
    @Override
    public void selectionChanged(IAction action, ISelection selection) {
        // State is cleared and the action disabled first, so every early return leaves it disabled
        // without a stale node or instance.
        this.node = null;
        this.instance = null;
        action.setEnabled(false);

        if ((null == this.activePart) || null == selection || selection.isEmpty()
                || !(selection instanceof IStructuredSelection)) {
            return;
        }

        if (!(((IStructuredSelection) selection).getFirstElement() instanceof DefaultNodeEditPart)) {
            return;
        }

        if (this.activePart instanceof InstanceView) {
            InstanceView view = (InstanceView) this.activePart;
            this.instance = view.getInstance();
        } else if (this.activePart instanceof InstanceWatchEditor) {
            this.instance = ((InstanceWatchEditor) this.activePart).getInstance();
        } else {
            // sanity check
            String msg = "Unable to get an instance from the part '%s'.";
            String message = String.format(msg, this.activePart.toString());
            this.logger.log(Level.WARNING, message);
            return;
        }

        // get the node
        // this cast works since the types have been checked above
        this.node = (Node) ((DefaultNodeEditPart) ((StructuredSelection) selection).getFirstElement()).getModel();
        // and enable only if the selected node is not in a finished state
        ProcessConstants.NodeState nodeState = this.instance.getNodeState(this.node.getID());
        // Any state not listed here, including states added to NodeState later, enables the
        // action.
        if ((nodeState != ProcessConstants.NodeState.NS_COMPLETED)
                && (nodeState != ProcessConstants.NodeState.NS_SKIPPED)
                && (nodeState != ProcessConstants.NodeState.NS_FAILED)
                && (nodeState != ProcessConstants.NodeState.NS_NOT_ACTIVATED)) {
            action.setEnabled(true);
        }
    }
}
