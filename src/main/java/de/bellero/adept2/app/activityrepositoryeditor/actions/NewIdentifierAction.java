/*
 * Creates a new identifier on the browser's working branch and opens it in an editor, in the same
 * steps as NewECDAction. init finds the browser, and run shows IdentifierWizard and stores its
 * identifier. It then refreshes the browser, reloads the identifier by its ID and passes it to
 * OpenEditorAction.
 */
package de.bellero.adept2.app.activityrepositoryeditor.actions;

import de.bellero.adept2.app.activityrepositoryeditor.Activator;
import de.bellero.adept2.app.activityrepositoryeditor.wizards.IdentifierWizard;
import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.core.activityrepository.ActivityRepository;
import de.bellero.adept2.core.client.ActivityManagerService;
import de.bellero.adept2.model.activitymodel.ActivityModelFactory;
import de.bellero.adept2.model.activitymodel.Identifier;
import de.bellero.adept2.ui.activityrepositorybrowser.views.RepositoryBrowser;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.window.Window;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IViewActionDelegate;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.forms.widgets.FormToolkit;

public class NewIdentifierAction extends Action implements IViewActionDelegate {

  /** The view */
  private IViewPart view;

  /** The browser */
  private RepositoryBrowser browser;

  @Override
  public void init(IViewPart view) {
    this.view = view;
    // Only a RepositoryBrowser view sets browser; with any other view, run returns at once.
    if (view instanceof RepositoryBrowser)
      browser = (RepositoryBrowser) view;
  }

  @Override
  public void run(IAction action) {
    // we need a browser and a working branch to run
    if (browser == null || browser.getWorkingBranch() == null)
      return;

    ActivityManagerService amService = Activator.getDefault().getActivityManagerService();
    SessionToken session = amService.getSessionToken();
    ActivityModelFactory amf = amService.getActivityModelFactory();
    ActivityRepository ar = amService.getActivityRepository();

    Display display = view.getSite().getShell().getDisplay();

    // Unboxing is possible only because of the null check at the start of run.
    long branch = browser.getWorkingBranch();
    IdentifierWizard wizard = new IdentifierWizard(session, branch, amf, ar,
            new FormToolkit(display));
    // Parented to the display's active shell, like the dialog in the ECD action.
    WizardDialog dialog = new WizardDialog(display.getActiveShell(), wizard);

    dialog.create();
    if (dialog.open() == Window.OK) {
      ActivityRepository repository = amService.getActivityRepository();
      // The wizard's identifier is stored as it is, with no separate storage form as used for ECDs
      // and operations.
      repository.getIdentifierManager().storeDevelopmentIdentifier(session, wizard.getIdentifier(),
              branch);

      // update view
      browser.refreshFromRepository();

      // get unserialized identifier from repository
      Identifier id = repository.getIdentifierManager().getDevelopmentIdentifier(session,
              wizard.getIdentifier().getID(), branch);

      // open the new identifier in the editor
      OpenEditorAction oae = new OpenEditorAction();
      oae.setRepositoryBrowser(browser, view);
      // The reloaded identifier itself is passed to the editor action, with no reference wrapper
      // around it.
      oae.setElement(id);
      oae.run();
    }
  }

  @Override
  public void selectionChanged(IAction action, ISelection selection) {
    // Enabled whenever a browser with a working branch exists, whatever is selected.
    action.setEnabled(browser != null && browser.getWorkingBranch() != null);
  }

}
