/*
 * Lets a user change a loaded process instance, starting from the loaded-instances tree.
 * selectionChanged enables the action only when the first selected tree object holds InstanceData
 * for an instance that is neither aborted nor finished and has no running node. Only in that case
 * is the inherited selection field set. Checking for running nodes briefly locks the instance for
 * execution and always unlocks it again. Running the action switches the workbench page to the
 * instance change perspective and opens the default editor for "file.instance" on an
 * InstanceChangingInput built from the instance ID.
 */
package de.bellero.adept2.app.monitor.actions;

import de.bellero.adept2.app.monitor.Activator;
import de.bellero.adept2.app.monitor.perspectives.InstanceChangePerspective;
import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.core.client.ModellingClientService;
import de.bellero.adept2.core.executionmanager.ExecutionManager;
import de.bellero.adept2.core.processmanager.InstanceManager;
import de.bellero.adept2.model.execution.ExecutableInstance;
import de.bellero.adept2.model.globals.ProcessConstants;
import de.bellero.adept2.model.processmodel.Node;
import de.bellero.adept2.ui.loadedinstancesview.actions.LoadedInstanceViewAction;
import de.bellero.adept2.ui.loadedinstancesview.models.InstanceData;
import de.bellero.adept2.ui.loadedinstancesview.models.TreeObject;
import de.bellero.adept2.ui.processediting.editorinputs.InstanceChangingInput;
import de.bellero.adept2.util.LockException;
import de.bellero.adept2.util.LoggerTools;

import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.TreeSelection;
import org.eclipse.ui.IEditorDescriptor;
import org.eclipse.ui.IEditorRegistry;
import org.eclipse.ui.IPerspectiveDescriptor;
import org.eclipse.ui.IPerspectiveRegistry;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;

public class ModifyInstanceAction extends LoadedInstanceViewAction
{

  protected final Logger logger = LoggerTools.getLogger(this);

  /**
   * The execution manager is ignored; only the instance ID is passed on.
   */
  @Override
  public void runInstanceAction(UUID instanceID, ExecutionManager executionManager)
  {
    runInstanceAction(instanceID);
  }

  public void runInstanceAction(UUID instanceID)
  {
    IPerspectiveRegistry reg = PlatformUI.getWorkbench().getPerspectiveRegistry();
    IPerspectiveDescriptor pers = reg.findPerspectiveWithId(InstanceChangePerspective.ID);

    IWorkbenchPage page = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();

    // The perspective is switched before the editor opens, so the editor appears in the instance
    // change layout.
    page.setPerspective(pers);

    InstanceChangingInput instanceInput = new InstanceChangingInput(instanceID);

    IWorkbenchWindow window = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
    IEditorRegistry editorRegistry = window.getWorkbench().getEditorRegistry();
    // The editor is looked up through the editor registry by name rather than by a fixed ID, so
    // the default editor registered for that name is used.
    IEditorDescriptor editorDescriptor = editorRegistry.getDefaultEditor("file.instance");

    try
    {
      page.openEditor(instanceInput, editorDescriptor.getId());
    }
    catch (PartInitException e)
    {
      // The failure is logged with its stack trace and also shown to the user in a modal error
      // dialogue with a single OK button.
      this.logger.log(Level.SEVERE, "Could not instantiate editor for the instance.", e);
      MessageDialog d = new MessageDialog(null, "Can not open instance", null,
          "Error while loading the editor for the instance", MessageDialog.ERROR, 0, new String[]
          { IDialogConstants.OK_LABEL });
      d.open();
    }
  }

  @Override
  public void runTemplateAction(UUID templateID)
  {

  }

  @Override
  public void selectionChanged(IAction action, ISelection selection)
  {
    // Any selection that is not a tree whose first element is a TreeObject holding InstanceData
    // disables the action and clears the stored selection.
    if (this.activePart == null || selection == null || selection.isEmpty() || !(selection instanceof TreeSelection)
        || !(((TreeSelection) selection).getFirstElement() instanceof TreeObject)
        || !(((TreeObject) ((TreeSelection) selection).getFirstElement()).getData() instanceof InstanceData))
    {
      action.setEnabled(false);
      this.selection = null;
      return;
    }

    InstanceData data = (InstanceData) ((TreeObject) ((TreeSelection) selection).getFirstElement()).getData();
    // get instance from instanceManager get instance status

    /*
     * Aborted and finished instances cannot be changed.
     */
    if (getInstanceExecutionStatus(data.getId()).equals(ProcessConstants.InstanceExecutionStatus.IE_ABORTED)
        || getInstanceExecutionStatus(data.getId()).equals(ProcessConstants.InstanceExecutionStatus.IE_FINISHED))
    {
      action.setEnabled(false);
      this.selection = null;
      return;
    }

    action.setEnabled(false);
    this.selection = null;
    // An instance with at least one node in the running state cannot be modified, so the action
    // stays disabled.
    if (startedActivities(data.getId()))
    {
      action.setEnabled(false);
      this.selection = null;
      return;
    }

    // The selection is stored only once all checks have passed, so a non-null selection means the
    // action is enabled.
    this.selection = (TreeSelection) selection;
    action.setEnabled(true);
  }

  private ProcessConstants.InstanceExecutionStatus getInstanceExecutionStatus(UUID instanceID)
  {
    ModellingClientService mcService = Activator.getDefault().getModellingClientService();
    SessionToken session = mcService.getSessionToken();
    ProcessConstants.InstanceExecutionStatus execStatus = mcService.getProcessManager().getInstanceManager()
        .getInstanceStatus(session, instanceID).getExecutionStatus();
    return execStatus;
  }

  /**
   * Scans every node of the instance's template and returns true at the first node in the running
   * state, or false when none is running. The instance is locked for execution during the scan,
   * and the finally block releases the lock on both return paths. A failed lock or unlock is
   * logged and rethrown as a RuntimeException, which then leaves selectionChanged. An exception
   * thrown from the finally block replaces the scan result.
   */
  private boolean startedActivities(UUID instanceID)
  {
    ModellingClientService mcService = Activator.getDefault().getModellingClientService();
    SessionToken session = mcService.getSessionToken();
    InstanceManager instanceManager = mcService.getProcessManager().getInstanceManager();
    ExecutableInstance instance = null;
    try
    {
      // The scan needs an ExecutableInstance, and getting one requires taking the execution lock.
      instance = instanceManager.getAndLockInstanceForExecution(session, instanceID);
    }
    catch (LockException e1)
    {
      String warningMessage = String.format("Cannot lock instance with ID '%s' for execution, a LockException was thrown!",
          instanceID, session.getChildSessionID());
      this.logger.log(Level.WARNING, warningMessage, e1);
      throw new RuntimeException(warningMessage, e1);
    }
    try
    {
      for (Node node : instance.getTemplate().getNodes())
      {
        if (instance.getNodeState(node.getID()) == ProcessConstants.NodeState.NS_RUNNING)
          return true;
      }
      return false;
    }
    finally
    {
      try
      {
        instanceManager.unlockExecutableInstance(session, instanceID);
      }
      catch (LockException e1)
      {
        String errorMessage = String.format(
            "Cannot unlock instance with ID '%s' for execution, even having the lock!", instanceID,
            session.getChildSessionID());
        this.logger.log(Level.SEVERE, errorMessage, e1);
        throw new RuntimeException(errorMessage, e1);
      }
    }
  }
}
