/*
 * Creates a new activity template definition under an operation selected in the repository browser
 * and opens it in an editor. selectionChanged keeps either a full Operation or an
 * OperationReference, never both. run turns a reference into an Operation through the operation
 * manager and then drives ActivityTemplateDefinitionWizard. It stores the result on the working
 * branch, refreshes the browser, reloads the stored definition and wraps it in an ATDReference
 * that OpenEditorAction opens. setActivePart supplies the shell and the browser and must be called
 * before run.
 */
package de.bellero.adept2.app.activityrepositoryeditor.actions;

import de.bellero.adept2.app.activityrepositoryeditor.Activator;
import de.bellero.adept2.app.activityrepositoryeditor.wizards.ActivityTemplateDefinitionWizard;
import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.core.activityrepository.ActivityRepository;
import de.bellero.adept2.core.client.ActivityManagerService;
import de.bellero.adept2.model.activitymodel.ATDReference;
import de.bellero.adept2.model.activitymodel.ActivityModelFactory;
import de.bellero.adept2.model.activitymodel.ActivityTemplateDefinition;
import de.bellero.adept2.model.activitymodel.Operation;
import de.bellero.adept2.model.activitymodel.OperationReference;
import de.bellero.adept2.ui.activityrepositorybrowser.views.RepositoryBrowser;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.window.Window;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IObjectActionDelegate;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.forms.widgets.FormToolkit;

/**
 * Creates a new {@link ActivityTemplateDefinition} for the {@link Operation} selected in the
 * explorer view.
 */
public class NewATDAction extends Action implements IObjectActionDelegate {

  /** The current selected {@link Operation} in the explorer view */
  private Operation operation = null;
  /**
   * Set instead of operation when the selection is only a reference; run looks up the full
   * operation only when it is needed.
   */
  private OperationReference operationReference = null;

  /** The target part working on */
  private IWorkbenchPart targetPart;

  /** The {@link RepositoryBrowser} working on (if in explorer view) or null */
  private RepositoryBrowser browser;

  @Override
  public void run(IAction action) {
    // We need a browser and a working branch to run
    if (browser == null || browser.getWorkingBranch() == null)
      return;
    // Enabling ignores the selection, so this check is what stops run when no operation of either
    // form is selected.
    if (operation == null && operationReference == null)
      return;

    ActivityManagerService amService = Activator.getDefault().getActivityManagerService();
    ActivityRepository ar = amService.getActivityRepository();
    SessionToken session = amService.getSessionToken();
    ActivityModelFactory amf = amService.getActivityModelFactory();
    long branch = browser.getWorkingBranch();

    // The looked-up Operation is written back to the field, so later runs reuse it until
    // selectionChanged resets it.
    if (operation == null)
      operation = ar.getOperationManager().getDevelopmentOperation(session,
              operationReference.getExecutableComponentName(), operationReference.getName(),
              branch);

    Shell shell = targetPart.getSite().getShell();
    Display display = shell.getDisplay();

    // A new FormToolkit is built on the shell's display every time run reaches this point.
    ActivityTemplateDefinitionWizard wizard = new ActivityTemplateDefinitionWizard(session,
            operation, branch, amf, ar, new FormToolkit(display));
    WizardDialog dialog = new WizardDialog(shell, wizard);
    dialog.create();

    if (dialog.open() == Window.OK) {
      ar.getATDManager().storeDevelopmentATD(session,
              wizard.getActivityTemplateDefinition().getStorageATD(), branch);
      // The browser is refreshed only after the store, so the new definition is already in the
      // repository when it is read.
      browser.refreshFromRepository();

      // Reloads by component, operation and definition name from the wizard's result, so the
      // reference is built from the stored definition and not from the wizard's copy in memory.
      ActivityTemplateDefinition atd = ar.getATDManager().getDevelopmentATD(session,
              wizard.getActivityTemplateDefinition().getOperation().getExecutableComponentDescription().getName(),
              wizard.getActivityTemplateDefinition().getOperation().getName(),
              wizard.getActivityTemplateDefinition().getName(), branch);
      String ecName = atd.getOperation().getExecutableComponentDescription().getName();
      // Every field comes from the reloaded definition, and the definition object itself is
      // attached to the reference.
      ATDReference atdRef = amf
              .createATDReference(atd.getID(), ecName, atd.getOperation().getName(), null,
                      atd.getName(), atd.getDescription(), atd.getDeveloperDescription(),
                      atd.getRevision(), 0L, atd.getState(), atd.getIconID(), atd,
                      atd.getUserAttributes());

      // open the new ATD in the editor
      OpenEditorAction oae = new OpenEditorAction();
      // The browser and part are handed over before setElement and run, so the editor action has
      // both when it opens the reference.
      oae.setRepositoryBrowser(browser, targetPart);
      oae.setElement(atdRef);
      oae.run();
    }
  }

  @Override
  public void setActivePart(IAction action, IWorkbenchPart targetPart) {
    this.targetPart = targetPart;
    if (targetPart instanceof RepositoryBrowser)
      this.browser = (RepositoryBrowser) targetPart;
  }

  @Override
  public void selectionChanged(IAction action, ISelection selection) {
    // Enabling depends only on the browser and the working branch, not on what is selected.
    action.setEnabled(browser != null && browser.getWorkingBranch() != null);

    // Every call resets both fields, so at most one of them is non-null afterwards.
    if (selection instanceof StructuredSelection) {
      Object o = ((StructuredSelection) selection).getFirstElement();
      if (o instanceof Operation) {
        operation = (Operation) o;
        operationReference = null;
      } else if (o instanceof OperationReference) {
        operation = null;
        operationReference = (OperationReference) o;
      } else {
        operation = null;
        operationReference = null;
      }
    } else {
      operation = null;
      operationReference = null;
    }
  }

}
