/*
 * Resets a selected activity of a process instance to its initial state through the administration
 * service's activity execution control. selectionChanged caches the instance, its status and the
 * node. It enables the action only for a running, suspended, suppressed-suspended or failed node
 * in an instance that is not aborted, softly aborted or finished. run asks for confirmation,
 * builds a reference to the node's iteration and performs the reset on a background thread. It
 * then queues a reload of the view on the UI thread, and errors from the reset are logged and
 * reported through status handling instead of being thrown.
 */
package de.bellero.adept2.app.monitor.actions;

import de.bellero.adept2.app.monitor.Activator;
import de.bellero.adept2.app.monitor.editors.InstanceWatchEditor;
import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.core.executionmanager.ActivityExecutionControl;
import de.bellero.adept2.model.execution.InvalidActivityStateException;
import de.bellero.adept2.model.globals.EBPType;
import de.bellero.adept2.model.globals.ProcessConstants.InstanceExecutionStatus;
import de.bellero.adept2.model.globals.ProcessConstants.NodeState;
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
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IObjectActionDelegate;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.PlatformUI;

/**
 * This action resets an activity to its initial state.
 */
public class ResetActivityAction implements IObjectActionDelegate {

  protected final Logger logger = LoggerTools.getLogger(this);

  /**
   * Package-private fields are read by the anonymous runnables inside run as well as by run
   * itself.
   */
  Node node;

  Instance instance;

  /**
   * Status of the cached instance. It is only used by selectionChanged to rule out aborted or
   * finished instances.
   */
  InstanceStatus instanceStatus;

  /**
   * Part the action was contributed to. It supplies the execution manager URIs and decides which
   * view gets reloaded after the reset.
   */
  IWorkbenchPart activePart;

  @Override
  public void setActivePart(IAction action, IWorkbenchPart targetPart) {
    this.activePart = targetPart;
  }

  @Override
  public void run(IAction action) {

    URI[] emURIs = null;
    // The URIs are taken from the part itself. Any other part type only logs a warning, and no
    // dialog is shown.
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

    final SessionToken session =
      Activator.getDefault().getLocalExecutionClientService().getSessionToken();

    // This shell parents the dialog. The background thread later uses its display to get back onto
    // the UI thread.
    Shell parentShell = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell();
    Image dialogueTitleImage = null;
    String dialogueTitle = "Reset the activity?";
    String dialogueMessage =
      String.format("Reset the activity '%s' to its initial state?", this.node.getName());
    int dialogueImageType = MessageDialog.QUESTION;
    // Index 0 makes the first button, OK, the default.
    int defaultIndex = 0;
    MessageDialog dialogue = new MessageDialog(parentShell, dialogueTitle, dialogueTitleImage,
      dialogueMessage, dialogueImageType, defaultIndex, new String[] { IDialogConstants.OK_LABEL,
        IDialogConstants.CANCEL_LABEL });

    // open returns the index of the pressed button, so only OK (index 0) continues. Cancel at
    // index 1 or any other result stops here.
    if (dialogue.open() != 0) {
      return;
    }

    ExecutableBusinessProcess ebp = this.node.getExecutableBusinessProcess();
    int iteration = this.instance.getNodeIteration(this.node.getID());
    // A completed node refers to the iteration before the current counter, e.g. a counter of 3
    // gives 2. All other states use the counter unchanged.
    if (this.instance.getNodeState(this.node.getID()) == NodeState.NS_COMPLETED) {
      iteration--;
    }
    EBPType ebpType = ProcessModelTools.getEBPType(ebp);
    // The reference is built with the local execution client service's process model factory.
    final EBPInstanceReference activity =
      Activator.getDefault().getLocalExecutionClientService().getProcessModelFactory().createEBPInstanceReference(
        ebpType, instance.getID(), instance.getLogID(), instance.getBaseTemplateID(),
        node.getID(), iteration, emURIs);

    final ActivityExecutionControl activityControl =
      Activator.getDefault().getAdministrationService().getActivityExecutionControl(activity);

    // The thread is named "ResetActivityAction_" followed by the session ID, so resets started in
    // one session share the same name.
    Thread thread =
      new Thread(new Runnable() {
        @Override
        public void run() {
          String msg = "Resetting item '%s' to its initial state.";
          // The log line uses the node's description, while the dialog showed its name.
          logger.info(String.format(msg, node.getDescription()));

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
            msg = String.format(msg, activity, e.getPreventingState());
            logger.log(Level.WARNING, msg, e);
            StatusTools.handleErrorStatus(Activator.getDefault().getPluginID(), msg, e);
          }

          // asyncExec queues the reload on the SWT UI thread, since view widgets must not be
          // touched from this background thread.
          parentShell.getDisplay().asyncExec(new Runnable() {
            @Override
            public void run() {
              // activePart is read when this runnable executes, not when the action was started. A
              // part change in between decides which view is reloaded.
              if (activePart instanceof InstanceView) {
                // The reload action is created with empty strings and null, then run immediately
                // instead of being added to a menu.
                Action reloadAction =
                  new InstanceReloadAction((InstanceView) activePart, "", "", null);
                reloadAction.run();
              } else if (activePart instanceof InstanceWatchEditor) {
                ((InstanceWatchEditor) activePart).reloadCompleteInstance();
              }
            }
          });
        }
      },
          new StringBuilder("ResetActivityAction_").append(session.getSessionID()).toString());


    // execute
    thread.start();

  }

  @Override
  public void selectionChanged(IAction action, ISelection selection) {
    // Without a part or a usable structured selection, all cached state is dropped.
    if ((activePart == null) || (selection == null) || selection.isEmpty()
      || !(selection instanceof StructuredSelection)) {
      action.setEnabled(false);
      node = null;
      instance = null;
      instanceStatus = null;
      return;
    }

    // Data elements and other non-node elements cannot be reset. Only the node is cleared here;
    // instance and status keep their previous values.
    if ((((StructuredSelection) selection).getFirstElement() instanceof DataElementEditPart)
      || !(((StructuredSelection) selection).getFirstElement() instanceof DefaultNodeEditPart)) {
      action.setEnabled(false);
      node = null;
      return;
    }

    // Instance view part or instance watch editor. The action is only supported
    // for those parts.
    if (activePart instanceof InstanceView) {
      // The instance and its status are always taken together from the same part.
      InstanceView view = (InstanceView) activePart;
      instance = view.getInstance();
      instanceStatus = view.getInstanceStatus();
    } else if (activePart instanceof InstanceWatchEditor) {
      instance = ((InstanceWatchEditor) activePart).getInstance();
      instanceStatus = ((InstanceWatchEditor) activePart).getInstanceStatus();
    } else {
      // Unable to get an instance from that part.
      String msg = "Unable to get an instance from the part '%s'.";
      String message = String.format(msg, activePart.toString());
      logger.log(Level.WARNING, message);
      action.setEnabled(false);
      node = null;
      instance = null;
      instanceStatus = null;
      return;
    }

    // If the part supplies no status, status stays null, and the three instance-status checks
    // below never match. Only the node state then decides.
    InstanceExecutionStatus status = null;
    if (instanceStatus != null) {
      status = instanceStatus.getExecutionStatus();
    }
    node = (Node) ((DefaultNodeEditPart) ((StructuredSelection) selection).getFirstElement())
      .getModel();

    NodeState nodeState = instance.getNodeState(node.getID());
    // For example, a running node in a finished instance is disabled. A failed node in an instance
    // with none of the three listed statuses is enabled.
    if ((status == InstanceExecutionStatus.IE_ABORTED)
      || (status == InstanceExecutionStatus.IE_SOFTLY_ABORTED)
      || (status == InstanceExecutionStatus.IE_FINISHED)
      || ((nodeState != NodeState.NS_RUNNING) && (nodeState != NodeState.NS_SUSPENDED)
        && (nodeState != NodeState.NS_SUSPENDED_SUPPR) && (nodeState != NodeState.NS_FAILED))) {
      // A rejected selection clears all cached state, so run never sees a node that failed these
      // checks.
      action.setEnabled(false);
      node = null;
      instance = null;
      instanceStatus = null;
      return;
    }

    action.setEnabled(true);

  }
}
