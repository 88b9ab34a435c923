/*
 * Enabled only for a released template, this action opens the outdate wizard for the selected
 * template. It refreshes the view for that template's process type and ID only when the wizard
 * finishes with OK.
 */
package de.bellero.adept2.ui.processrepositorybrowser.actions;

import de.bellero.adept2.model.globals.ProcessConstants;
import de.bellero.adept2.model.processmodel.TemplateProxy;
import de.bellero.adept2.ui.processrepositorybrowser.wizards.OutdateTemplateWizard;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.window.Window;
import org.eclipse.jface.wizard.WizardDialog;

public class OutdateTemplateAction extends AbstractTemplateProxyAction {

  @Override
  public void run(IAction action) {
    WizardDialog dialogue = new WizardDialog(view.getSite().getShell(), new OutdateTemplateWizard(getRepository(), getSelection()));
    int returnValue = dialogue.open();
    // Cancelling the wizard leaves the view untouched.
    if (returnValue == Window.OK) {
      view.update(getSelection().getProcessType(), getSelection().getID());
    }
  }

  @Override
  protected void selectionChanged(IAction action, TemplateProxy currSelection) {
    if ((currSelection != null) && (currSelection.getBuildtimeState() == ProcessConstants.TemplateBuildtimeState.RELEASED)) {
      action.setEnabled(true);
    } else {
      action.setEnabled(false);
    }
  }
}
