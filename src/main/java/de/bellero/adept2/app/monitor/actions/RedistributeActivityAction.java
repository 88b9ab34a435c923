/*
 * Lets the user redistribute the worklist item of one selected activity in a process instance.
 * selectionChanged clears and refills the cached instance and node, and it enables the action only
 * for an activated or suspended node once setActivePart has supplied a part. run relies on those
 * cached fields. It asks for confirmation, then looks up the administrative worklist item for the
 * node's current iteration. Finally it passes that item's ID to the worklist administration on a
 * background thread.
 */
package de.bellero.adept2.app.monitor.actions;

import de.bellero.adept2.app.monitor.Activator;
import de.bellero.adept2.app.monitor.editors.InstanceWatchEditor;
import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.core.client.WorklistClientService;
import de.bellero.adept2.core.worklistmanager.WorklistAdministration;
import de.bellero.adept2.model.globals.EBPType;
import de.bellero.adept2.model.globals.ProcessConstants.NodeState;
import de.bellero.adept2.model.processmodel.EBPInstanceReference;
import de.bellero.adept2.model.processmodel.Instance;
import de.bellero.adept2.model.processmodel.Node;
import de.bellero.adept2.model.processmodel.tools.ProcessModelTools;
import de.bellero.adept2.model.worklistmodel.AdministrativeWorklistItem;
import de.bellero.adept2.ui.instanceview.InstanceView;
import de.bellero.adept2.ui.processvisualisation.parts.DefaultNodeEditPart;
import de.bellero.adept2.util.LoggerTools;

import java.net.URI;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IObjectActionDelegate;
import org.eclipse.ui.IWorkbenchPart;

/**
 * Action for redistributing an activity.
 */
public class RedistributeActivityAction implements IObjectActionDelegate {

  protected final Logger logger = LoggerTools.getLogger(this);

  /**
   * Model of the selected node edit part. It is cleared on every selection change and set only
   * when the selection passes the part and edit-part checks.
   */
  private Node node;

  /**
   * Instance shown by the active part. run uses it for the node's iteration and the instance, log
   * and template IDs of the reference.
   */
  private Instance instance;

  /**
   * Part the action was contributed to. It supplies the confirmation dialog's shell and the
   * execution manager URIs.
   */
  private IWorkbenchPart activePart;

  /*
   * (non-Javadoc)
   * 
   * @see org.eclipse.ui.IActionDelegate#run(org.eclipse.jface.action.IAction)
   */
  public void run(IAction action) {
    // The session comes from the local execution client service, and the same token is later used
    // for both the lookup and the redistribution.
    final SessionToken session =
      Activator.getDefault().getLocalExecutionClientService().getSessionToken();

    Shell parentShell = activePart.getSite().getShell();
    String dialogueTitle = "Redistribute the Activity?";
    String dialogueMessage = String.format("Redistribute the activity '%s'?", node.getName());
    // openConfirm returns false on Cancel or when the dialog is closed, and in that case nothing
    // is sent.
    boolean confirm = MessageDialog.openConfirm(parentShell, dialogueTitle, dialogueMessage);

    if (!confirm) {
      return;
    }

    final WorklistClientService wcs =
      Activator.getDefault().getWorklistClientService();

    EBPType ebpType = ProcessModelTools.getEBPType(node.getExecutableBusinessProcess());
    // The node's current iteration is part of the reference, so the lookup targets the worklist
    // item of that iteration.
    int iteration = instance.getNodeIteration(node.getID());
    final URI[] emURIs = InstanceActionTools.getExecutionManagerUris(activePart);

    final EBPInstanceReference activity =
      wcs.getWorklistModelFactory().createEBPInstanceReference(ebpType, instance.getID(),
        instance.getLogID(), instance.getBaseTemplateID(), node.getID(), iteration, emURIs);

    // The lookup runs synchronously on the calling UI thread. Only the redistribution itself is
    // moved to the background thread.
    final AdministrativeWorklistItem worklistItem =
      wcs.getWorklistManager().getAdministration().getWorklistItem(session, activity);
    
    // Only the item ID is captured by the background runnable.
    final UUID itemID = worklistItem.getID();

    // The thread is named "RedistributeItem-" followed by the item UUID. run returns right after
    // starting it, without waiting for the result or refreshing the view.
    Thread t = new Thread(new Runnable() {
      @Override
      public void run() {
        WorklistAdministration administration = wcs.getWorklistManager().getAdministration();
        // redistributeItems takes a list, so the single ID is wrapped in a one-element list.
        List<UUID> worklistIDs = Arrays.asList(new UUID[] { itemID });
        administration.redistributeItems(session, worklistIDs);
      }
    }, new StringBuilder("RedistributeItem-").append(itemID).toString());

    t.start();
  }

  /*
   * (non-Javadoc)
   * 
   * @see
   * org.eclipse.ui.IActionDelegate#selectionChanged(org.eclipse.jface.action.IAction,
   * org.eclipse.jface.viewers.ISelection)
   */
  public void selectionChanged(IAction action, ISelection selection) {
    // State is reset first so that a node or instance from an earlier selection never survives a
    // selection that fails the checks below.
    instance = null;
    node = null;
    action.setEnabled(false);

    if ((activePart != null) && (selection != null) && !selection.isEmpty()
      && (selection instanceof IStructuredSelection)) {
      // Only the first element of the selection is considered, so a multi-selection acts on its
      // first node.
      if (!(((IStructuredSelection) selection).getFirstElement() instanceof DefaultNodeEditPart)) {
        // Action is not executed on DefaultNodeEditPart. Cannot redistribute a work item.
        return;
      }

      // Instance view part or instance watch editor. The action is only supported
      // for those parts.
      if (activePart instanceof InstanceView) {
        InstanceView view = (InstanceView) activePart;
        instance = view.getInstance();
      } else if (activePart instanceof InstanceWatchEditor) {
        instance = ((InstanceWatchEditor) activePart).getInstance();
      } else {
        // Unable to get an instance from that part.
        String msg = "Unable to get an instance from the part '%s'.";
        String message = String.format(msg, activePart.toString());
        logger.log(Level.WARNING, message);
        return;
      }

      node = (Node) ((DefaultNodeEditPart) ((StructuredSelection) selection).getFirstElement())
        .getModel();

      NodeState nodeState = instance.getNodeState(node.getID());
      // Any other state leaves the action disabled, e.g. a running or completed node, even though
      // node and instance stay cached.
      if ((nodeState == NodeState.NS_ACTIVATED) || (nodeState == NodeState.NS_SUSPENDED)) {
        action.setEnabled(true);
      }
    }
  }

  /*
   * (non-Javadoc)
   * 
   * @see
   * org.eclipse.ui.IObjectActionDelegate#setActivePart(org.eclipse.jface.action.IAction,
   * org.eclipse.ui.IWorkbenchPart)
   */
  public void setActivePart(IAction action, IWorkbenchPart targetPart) {
    // Enablement is not re-evaluated here. That happens at the next selectionChanged call.
    activePart = targetPart;
  }
}
