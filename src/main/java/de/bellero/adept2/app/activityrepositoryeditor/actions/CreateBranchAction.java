/*
 * Lets the user start a new repository branch from a workbench window. run asks for a comment
 * through a one-page wizard, has the revision manager create the branch with the current session
 * token, and reports the new branch ID in a message box. When a repository browser was found at
 * init, run then switches that browser to the new branch. The page checks the comment on every
 * change, and its error message drives the wizard's Finish button through canFinish, so the dialog
 * can only return OK with a non-empty comment. init must run before run, because run uses the
 * window's shell.
 */
package de.bellero.adept2.app.activityrepositoryeditor.actions;

import de.bellero.adept2.app.activityrepositoryeditor.Activator;
import de.bellero.adept2.app.activityrepositoryeditor.editors.RepositoryEditor;
import de.bellero.adept2.app.activityrepositoryeditor.tools.GridDataFactory;
import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.core.activityrepository.ActivityRepository;
import de.bellero.adept2.model.common.Branch;
import de.bellero.adept2.ui.activityrepositorybrowser.views.RepositoryBrowser;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.window.Window;
import org.eclipse.jface.wizard.Wizard;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.IWorkbenchWindowActionDelegate;

/**
 * Allows for creating a new branch in the activity repository.
 */
public class CreateBranchAction extends Action implements IWorkbenchWindowActionDelegate {

  /** The associated window */
  private IWorkbenchWindow window;

  /** The browser (may be null if not opened from browser) */
  private RepositoryBrowser browser;

  @Override
  public void dispose() {
    // nothing to do
  }

  @Override
  public void init(IWorkbenchWindow window) {
    this.window = window;
    // Looked up once at init; null only skips the final switch of the working branch, and the
    // branch is still created.
    this.browser = RepositoryEditor.getRepositoryBrowser(window);
  }

  @Override
  public void run(IAction action) {
    ActivityRepository repository = Activator.getDefault().getActivityManagerService()
            .getActivityRepository();

    CreateBranchWizard wizard = new CreateBranchWizard();
    WizardDialog dialog = new WizardDialog(window.getShell(), wizard);
    dialog.create();
    // With blocking on, open() returns only after the dialog closes, so its result can decide
    // whether the branch is created.
    dialog.setBlockOnOpen(true);
    // Cancel or closing the dialog ends here, before the session token is read or anything is
    // written to the repository.
    if (dialog.open() != Window.OK)
      return;

    // Create branch
    SessionToken session = Activator.getDefault().getActivityManagerService().getSessionToken();
    // The dialog is closed by now, but the wizard's page object still holds the last non-empty
    // comment that was typed.
    Branch branch = repository.getRevisionManager().createBranch(session, wizard.getComment());

    // Inform about new branch
    MessageBox messageBox = new MessageBox(window.getShell());
    messageBox.setText("Created branch successfully!");
    // branch.getBranch() supplies the ID that fills the %s placeholder; the same value is later
    // passed to the browser.
    String s = String.format("A new branch was created successfully!\n\n"
            + "The ID of the new branch is: %s\n\nYou are now working on this new branch!",
            branch.getBranch());
    messageBox.setMessage(s);
    messageBox.open();

    // Automatically begin working on new branch
    if (browser != null)
      browser.setWorkingBranch(branch.getBranch());
  }

  @Override
  public void selectionChanged(IAction action, ISelection selection) {
    // Always enabled, whatever is selected; creating a branch needs no selection.
    action.setEnabled(true);
  }

  private class CreateBranchWizardPage extends WizardPage implements ModifyListener {
    private Text txtComment;
    /**
     * Assigned only when the text is non-empty, so it keeps the last non-empty value; an emptied
     * field is blocked by the error message instead of clearing this.
     */
    private String comment;

    protected CreateBranchWizardPage(String pageName) {
      super(pageName);
      setTitle("Create new branch");
      setDescription("Specify values of new branch here");
    }

    @Override
    public void createControl(Composite parent) {
      Composite client = new Composite(parent, SWT.NONE);
      client.setLayout(new GridLayout(2, false));

      Label lbl = new Label(client, SWT.NONE);
      lbl.setText("Comment:");
      txtComment = new Text(client, SWT.BORDER);
      txtComment.setLayoutData(GridDataFactory.gt());
      txtComment.addModifyListener(this);

      // Runs the check once on the still-empty field, so the page opens with its error message set
      // and Finish disabled.
      modifyText(null);
      setControl(client);
    }

    /**
     * The page counts as valid exactly when no error message is set; the wizard reuses this as its
     * finish condition.
     */
    public boolean canFlipToNextPage() {
      if (getErrorMessage() == null)
        return true;

      return false;
    }

    @Override
    public void setErrorMessage(String newMessage) {
      super.setErrorMessage(newMessage);
      // Makes the dialog re-read canFinish at once, so Finish turns on and off as the user types.
      getContainer().updateButtons();
    }

    @Override
    public void modifyText(ModifyEvent e) {
      // Typing "x" clears the error and stores "x". Deleting it back to empty sets the error
      // again, but comment stays "x".
      if (txtComment.getText().length() == 0) {
        setErrorMessage("Please enter a comment for the new branch");
      } else {
        setErrorMessage(null);
        this.comment = txtComment.getText();
      }
    }

    public String getComment() {
      return comment;
    }
  }

  private class CreateBranchWizard extends Wizard {
    private CreateBranchWizardPage page;

    @Override
    public boolean performFinish() {
      // Nothing is saved here; run reads the comment itself after the dialog returns OK.
      return true;
    }

    @Override
    public void addPages() {
      this.page = new CreateBranchWizardPage("CreateBranch");
      addPage(this.page);
    }

    @Override
    public void createPageControls(Composite pageContainer) {
      super.createPageControls(pageContainer);
      setWindowTitle("Create new branch");
    }

    @Override
    public boolean performCancel() {
      return true;
    }

    @Override
    public boolean canFinish() {
      // Finish follows the single page's validity, that is, whether the comment field is
      // non-empty.
      return page.canFlipToNextPage();
    }

    public String getComment() {
      return page.getComment();
    }
  }

}
