/*
 * Copies the selected executable component description, operation or activity template definition
 * under a new name on the browser's working branch. setActivePart records the part and, when it is
 * a RepositoryBrowser, also the browser. selectionChanged keeps the first selected element and
 * enables the action only for the three supported reference types while a working branch is set.
 * run loads the original, asks for the new name, stores a clone and refreshes the browser. For
 * components and operations it also calls a CopyPasteTools deep copy with the old and new names
 * once the clone is stored.
 */
package de.bellero.adept2.app.activityrepositoryeditor.actions;

import de.bellero.adept2.app.activityrepositoryeditor.Activator;
import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.core.activityrepository.ActivityRepository;
import de.bellero.adept2.core.activityrepository.CopyPasteTools;
import de.bellero.adept2.core.client.ActivityManagerService;
import de.bellero.adept2.model.activitymodel.ATDReference;
import de.bellero.adept2.model.activitymodel.ActivityModelFactory;
import de.bellero.adept2.model.activitymodel.ECDReference;
import de.bellero.adept2.model.activitymodel.OperationReference;
import de.bellero.adept2.model.activitymodel.StorageActivityTemplateDefinition;
import de.bellero.adept2.model.activitymodel.StorageExecutableComponentDescription;
import de.bellero.adept2.model.activitymodel.StorageOperation;
import de.bellero.adept2.ui.activityrepositorybrowser.views.RepositoryBrowser;
import de.bellero.adept2.ui.dialogues.NewNameMessageDialogue;
import de.bellero.adept2.ui.statushandling.StatusTools;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.ui.IObjectActionDelegate;
import org.eclipse.ui.IWorkbenchPart;

/**
 * Duplicates the selected entity in the activity repository.
 */
public class DuplicateAction extends Action implements IObjectActionDelegate {

  /** Currently selected object in explorer view */
  private Object selectedObject = null;

  /** The target part working on */
  private IWorkbenchPart targetPart;

  /** The {@link RepositoryBrowser} working on (if in explorer view) or null */
  private RepositoryBrowser browser;

  /**
   * browser is only ever assigned here, never cleared, so it keeps the last RepositoryBrowser seen
   * even after a different part becomes active.
   */
  public void setActivePart(IAction action, IWorkbenchPart targetPart) {
    this.targetPart = targetPart;
    if (targetPart instanceof RepositoryBrowser)
      this.browser = (RepositoryBrowser) targetPart;
  }

  @Override
  public void run(IAction action) {
    // We need a browser and a working branch to run
    if (browser == null || browser.getWorkingBranch() == null)
      return;

    ActivityManagerService amService = Activator.getDefault().getActivityManagerService();
    SessionToken session = amService.getSessionToken();
    ActivityRepository rep = amService.getActivityRepository();
    ActivityModelFactory amf = amService.getActivityModelFactory();
    // This assignment unboxes the working branch, so the null check at the start of run must come
    // first.
    long branch = browser.getWorkingBranch();

    if (selectedObject instanceof ECDReference) {
      ECDReference origRef = (ECDReference) selectedObject;
      String ecName = origRef.getName();
      // The original is loaded by component name before the user is asked for a name; a cancelled
      // prompt therefore writes nothing.
      StorageExecutableComponentDescription orig = rep.getECDManager()
              .getDevelopmentECD(session, ecName, branch).getStorageECD();

      // Ask user for new name and return null if entry should not be duplicates
      String newName = getNewName(ecName);
      // Returning here skips both the store and the browser refresh.
      if (newName == null)
        return;

      StorageExecutableComponentDescription newECD = amf.cloneStorageExecutableComponentDescription(
              newName, orig);
      // The clone is stored before the deep copy runs, and both use the same session and working
      // branch.
      rep.getECDManager().storeDevelopmentECD(session, newECD, branch);
      CopyPasteTools.deepCopyECD(session, rep, amf, ecName, newName, branch);
    } else if (selectedObject instanceof OperationReference) {
      OperationReference origRef = (OperationReference) selectedObject;
      // Operations are addressed by component name plus their own name; the copy keeps the same
      // component and only the operation name changes.
      String ecName = origRef.getExecutableComponentName();
      String opName = origRef.getName();
      StorageOperation orig = rep.getOperationManager()
              .getDevelopmentOperation(session, ecName, opName, branch).getStorageOperation();

      // Ask user for new name and return null if entry should not be duplicates
      String newName = getNewName(opName);
      if (newName == null)
        return;

      // ecName is passed unchanged, so the duplicate sits under the same component as the
      // original.
      StorageOperation newOp = amf.cloneStorageOperation(ecName, newName, orig);
      rep.getOperationManager().storeDevelopmentOperation(session, newOp, branch);
      CopyPasteTools.deepCopyOperation(session, rep, amf, ecName, opName, newName, branch);
    } else if (selectedObject instanceof ATDReference) {
      // A template definition is addressed by three names; only the last one is replaced, and no
      // deep copy follows.
      ATDReference origRef = (ATDReference) selectedObject;
      String ecName = origRef.getExecutableComponentName();
      String opName = origRef.getOperationName();
      String atdName = origRef.getName();

      StorageActivityTemplateDefinition orig = rep.getATDManager()
              .getDevelopmentATD(session, ecName, opName, atdName, branch).getStorageATD();

      // Ask user for new name and return null if entry should not be duplicates
      String newName = getNewName(atdName);
      if (newName == null)
        return;

      StorageActivityTemplateDefinition newATD = amf.cloneStorageActivityTemplateDefinition(ecName,
              opName, newName, orig);
      rep.getATDManager().storeDevelopmentATD(session, newATD, branch);
    } else
      StatusTools.handleErrorStatus(Activator.getDefault().getPluginID(), "Unknown Entity",
              "Can't duplicate entity of type " + selectedObject.getClass().getSimpleName(), null);

    // Runs after every path that was not cancelled, including the one that reports an unknown
    // type.
    browser.refreshFromRepository();
  }

  @Override
  public void selectionChanged(IAction action, ISelection selection) {
    // Starts false, so a selection that is not a StructuredSelection always disables the action.
    boolean enabled = false;
    Object o;
    if (selection instanceof StructuredSelection) {
      o = ((StructuredSelection) selection).getFirstElement();
      // With an OperationReference selected and a working branch set, enabled is true; with the
      // same selection but no working branch, or with no browser recorded, it is false.
      enabled = o != null && browser != null && browser.getWorkingBranch() != null
              && (o instanceof ECDReference || o instanceof OperationReference
                      || o instanceof ATDReference);
      // The element is kept even when the action ends up disabled.
      selectedObject = o;
    } else {
      selectedObject = null;
    }

    action.setEnabled(enabled);
  }

  /**
   * Asks the user for the name of the duplicate, returns null if the dialog was cancelled.
   */
  private String getNewName(String oldName) {
    // Uses the shell of the part recorded by setActivePart, so that call must come before run, and
    // it hands oldName to the dialog.
    NewNameMessageDialogue md = new NewNameMessageDialogue(targetPart.getSite().getShell(), oldName);
    if (md.open() == Dialog.OK)
      return md.getName();
    return null;

  }

}
