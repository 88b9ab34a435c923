/*
 * Opens the release wizard for a selected template in VALID state, after making sure no editor
 * still holds it. An open editor is saved and closed only with the user's consent, and a refused
 * or failed close ends the action. The wizard receives the repository, the process manager and the
 * selection. The view is refreshed for that template only when the wizard returns OK.
 */
package de.bellero.adept2.ui.processrepositorybrowser.actions;

import de.bellero.adept2.core.processmanager.ProcessManager;
import de.bellero.adept2.model.globals.ProcessConstants;
import de.bellero.adept2.model.processmodel.TemplateProxy;
import de.bellero.adept2.ui.processrepositorybrowser.Activator;
import de.bellero.adept2.ui.processrepositorybrowser.RepositoryTemplateInput;
import de.bellero.adept2.ui.processrepositorybrowser.wizards.ReleaseTemplateWizard;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.window.Window;
import org.eclipse.jface.wizard.Wizard;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;

public class ReleaseTemplateAction extends AbstractTemplateProxyAction {

  @Override
  public void run(IAction action) {
    // check if the template is currently open in an editor
    IEditorInput actionInput = new RepositoryTemplateInput(getRepository(), getSelection().getID(), false, null);
    IWorkbenchWindow window = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
    IWorkbenchPage activePage = window.getActivePage();
    IEditorPart editor = activePage.findEditor(actionInput);

    boolean alreadyLoaded = (editor != null);
    if (alreadyLoaded) {
      String title = "Template open";
      String msg = "The template editor needs to be closed. Do you want to save and close the template?";
      boolean saveAndContinue = MessageDialog.openQuestion(window.getShell(), title, msg);
      if (!saveAndContinue) {
        return;
      }

      // closeEditor with save set to true returns false if the editor stays open, for example when
      // the save is cancelled, so the wizard never starts while an editor still holds the
      // template.
      if (!activePage.closeEditor(editor, true)) {
        return;
      }
    }

    ProcessManager processManager = Activator.getDefault().getAdministrationService().getProcessManager();
    Wizard wizard = new ReleaseTemplateWizard(getRepository(), processManager, getSelection());
    WizardDialog dialogue = new WizardDialog(view.getSite().getShell(), wizard);
    int returnValue = dialogue.open();
    if (returnValue == Window.OK) {
      view.update(getSelection().getProcessType(), getSelection().getID());
    }
  }

  @Override
  protected void selectionChanged(IAction action, TemplateProxy currSelection) {
    // Only VALID templates can be released here; a null selection or any other build-time state
    // disables the action.
    action.setEnabled(currSelection != null && currSelection.getBuildtimeState() == ProcessConstants.TemplateBuildtimeState.VALID);
  }
}
