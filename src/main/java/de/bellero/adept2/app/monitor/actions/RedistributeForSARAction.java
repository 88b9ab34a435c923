/*
 * Redistributes all worklist items whose staff assignment rule matches user input, taken either
 * literally or as a regular expression. The class serves both as an object contribution, where
 * setActivePart and selectionChanged cache the selected instance and node, and as a workbench
 * window action, where init supplies the window. run picks the dialog's shell and pre-filled text
 * from whichever context is present: the selected activity's own rule, or an empty string for the
 * window. The redistribution call itself is made synchronously on the calling thread.
 */
package de.bellero.adept2.app.monitor.actions;

import de.bellero.adept2.app.monitor.Activator;
import de.bellero.adept2.app.monitor.editors.InstanceWatchEditor;
import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.core.client.WorklistClientService;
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
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IObjectActionDelegate;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.IWorkbenchWindowActionDelegate;
import org.eclipse.ui.PlatformUI;

/**
 * Action for redistributing an activity.
 */
public class RedistributeForSARAction implements IObjectActionDelegate, IWorkbenchWindowActionDelegate {

  protected final Logger logger = LoggerTools.getLogger(this);

  /**
   * Node of the selected edit part. It is null unless the selection passed the part and edit-part
   * checks in selectionChanged.
   */
  private Node node;

  private Instance instance;

  private IWorkbenchPart activePart;

  /**
   * Set only by init, so it stays null when the delegate is used purely as an object contribution.
   */
  private IWorkbenchWindow window;

  /*
   * (non-Javadoc)
   * 
   * @see org.eclipse.ui.IActionDelegate#run(org.eclipse.jface.action.IAction)
   */
  public void run(IAction action) {
    final WorklistClientService wcs =
      Activator.getDefault().getWorklistClientService();
    // Unlike single-activity redistribution, the session here comes from the worklist client
    // service.
    final SessionToken session = wcs.getSessionToken();

    Shell shell = null;
    String defaultValue = null;

    // Both fields are set only after selectionChanged found a node edit part in an instance view
    // or instance watch editor.
    if ((this.instance != null) && (this.node != null)) {
      EBPType ebpType = ProcessModelTools.getEBPType(node.getExecutableBusinessProcess());
      int iteration = instance.getNodeIteration(node.getID());
      final URI[] emURIs = InstanceActionTools.getExecutionManagerUris(activePart);

      final EBPInstanceReference activity =
        wcs.getWorklistModelFactory().createEBPInstanceReference(ebpType, instance.getID(),
          instance.getLogID(), instance.getBaseTemplateID(), node.getID(), iteration, emURIs);

      // The item is fetched only to read its staff assignment rule as the dialog's default text.
      final AdministrativeWorklistItem worklistItem =
        wcs.getWorklistManager().getAdministration().getWorklistItem(session, activity);

      // The shell comes from the active workbench window, not from the active part.
      shell = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell();
      defaultValue = worklistItem.getStaffAssignmentRule();
    } else if (this.window != null) {
      shell = this.window.getShell();
      // Without a selected activity there is no rule to propose, so the input starts empty.
      defaultValue = "";
    } else {
      // With neither a selected activity nor a window, the user only gets a notice and nothing is
      // redistributed.
      MessageDialog.openInformation(
        PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(), "Redistribute not possible",
        "Redistribution is currently not possible.");
      return;
    }

    String inputSAR = null;
    // The checkbox therefore starts unticked, and the input is matched literally unless the user
    // ticks it.
    boolean isRegExp = false;

    StringBooleanInputDialog dialog =
      new StringBooleanInputDialog(shell, "Redistribute Activity",
        "All activities that match the following staffassignment rule (or regular expression) will be redistributed:",
        defaultValue, null, "Interpret as regular expression ", isRegExp);

    // On Cancel, inputSAR stays null, so the check below sends nothing.
    if (dialog.open() == Window.OK) {
      inputSAR = dialog.getValue();
      isRegExp = dialog.getBooleanValue();
    }

    // An empty entry is also skipped. For example, clearing the field and pressing OK
    // redistributes nothing.
    if ((inputSAR != null) && !inputSAR.isEmpty()) {
      // The same input string goes to one of two administration methods, depending on the
      // checkbox.
      if (isRegExp) {
        wcs.getWorklistManager().getAdministration().redistributeItemsRegExp(session, inputSAR);
      } else {
        wcs.getWorklistManager().getAdministration().redistributeItems(session, inputSAR);
      }
    }
  }

  /*
   * (non-Javadoc)
   * 
   * @see
   * org.eclipse.ui.IActionDelegate#selectionChanged(org.eclipse.jface.action.IAction,
   * org.eclipse.jface.viewers.ISelection)
   */
  public void selectionChanged(IAction action, ISelection selection) {
    // Every call starts disabled with no cached activity, so only the branches below can enable
    // the action.
    instance = null;
    node = null;
    action.setEnabled(false);

    if ((activePart != null) && (selection != null) && !selection.isEmpty()
      && (selection instanceof IStructuredSelection)) {
      // Only the first selected element is examined.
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

      // Activated and suspended nodes enable the action. Every other state leaves it disabled
      // while keeping the node cached.
      NodeState nodeState = instance.getNodeState(node.getID());
      if ((nodeState == NodeState.NS_ACTIVATED) || (nodeState == NodeState.NS_SUSPENDED)) {
        action.setEnabled(true);
      }
    } else if ((this.activePart == null) && (this.window != null)) {
      action.setEnabled(true);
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
    // Enablement is recomputed only at the next selectionChanged call.
    activePart = targetPart;
  }

  /**
   * There is nothing to release.
   */
  @Override
  public void dispose() {
  }

  @Override
  public void init(IWorkbenchWindow window) {
    // Keeping the window lets run and selectionChanged work without any selected part.
    this.window = window;
  }
}
