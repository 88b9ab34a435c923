/*
 * Lets the user remove the lock on a selected template after a confirmation dialog. The action is
 * enabled only when the template has a locking agent. Confirming calls the template manager's
 * unlock with the current session token, and a LockException is reported through StatusTools. The
 * view is refreshed for the template in either case.
 */
package de.bellero.adept2.ui.processrepositorybrowser.actions;

import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.model.processmodel.TemplateProxy;
import de.bellero.adept2.ui.processrepositorybrowser.Activator;
import de.bellero.adept2.ui.statushandling.StatusTools;
import de.bellero.adept2.util.LockException;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.dialogs.MessageDialog;

public class UnlockTemplateAction extends AbstractTemplateProxyAction {

  @Override
  public void run(IAction action) {
    // Some confirmation first
    String title = "Unlock Template ...";
    String message = "Removing the lock might make it impossible for others to commit their changes. Do you really want to remove the lock?";
    // Default button index 1 makes 'Keep Lock' the default, so pressing Enter keeps the lock.
    MessageDialog dialogue = new MessageDialog(view.getSite().getShell(), title, null, message, MessageDialog.QUESTION, 1, new String[] { "Unlock", "Keep Lock" });

    // Only index 0, the "Unlock" button, removes the lock.
    if (dialogue.open() != 0) {
      return;
    }

    try {
      SessionToken sessionToken = Activator.getDefault().getAdministrationService().getSessionToken();
      getRepository().getTemplateManager().unlockTemplate(sessionToken, getSelection().getID());
    } catch (LockException ex) {
      String msg = "Unlock failed due to a LockException!";
      StatusTools.handleErrorStatus(Activator.getDefault().getPluginID(), msg, ex);
    }
    // The view is refreshed even after a failed unlock, so it reloads the template's current state
    // either way.
    view.update(getSelection().getProcessType(), getSelection().getID());
  }

  @Override
  protected void selectionChanged(IAction action, TemplateProxy currSelection) {
    action.setEnabled(currSelection != null && currSelection.getLockingAgent() != null);
  }
}
