/*
 * Releases the repository browser's working branch as a new revision. run closes every open
 * repository editor and stops if any one refuses to close. It then shows a one-page wizard that
 * runs the branch check and asks for a comment, calls the revision manager's releaseBranch, and
 * switches the browser to the latest revision. The page's error message decides whether Finish is
 * enabled: it is set when the check failed or the comment is empty, and the wizard's canFinish
 * reads it through canFlipToNextPage. The browser is looked up once in init, so run and
 * selectionChanged rely on init having run first.
 */
package de.bellero.adept2.app.activityrepositoryeditor.actions;

import de.bellero.adept2.app.activityrepositoryeditor.Activator;
import de.bellero.adept2.app.activityrepositoryeditor.editors.RepositoryEditor;
import de.bellero.adept2.app.activityrepositoryeditor.tools.GridDataFactory;
import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.core.activityrepository.ActivityRepository;
import de.bellero.adept2.core.client.ActivityManagerService;
import de.bellero.adept2.model.activitymodel.InheritanceConflictException;
import de.bellero.adept2.model.activitymodel.RevisionConflictException;
import de.bellero.adept2.ui.activityrepositorybrowser.views.RepositoryBrowser;
import de.bellero.adept2.util.CheckReport;
import de.bellero.adept2.util.CheckReport.ReportEntry;
import de.bellero.adept2.util.CheckReport.ResultType;

import java.util.Locale;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.ISelection;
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
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IEditorReference;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.IWorkbenchWindowActionDelegate;

public class ReleaseBranchAction extends Action implements IWorkbenchWindowActionDelegate
{
	private IWorkbenchWindow	window;

	/**
	 * Resolved once in init and never refreshed; when it is null the action is disabled and run
	 * returns at once.
	 */
	private RepositoryBrowser	browser;



	/**
	 * Holds the page's error state, which gates the Finish button, and keeps the last valid
	 * comment for the wizard to hand back to run.
	 */
	private class ReleaseBranchWizardPage extends WizardPage implements ModifyListener
	{
		private Text	txtComment;

		private String	comment;

		/**
		 * Set once in createControl and true unless the branch check returned FAILURE, so a failed
		 * check blocks finishing whatever comment is typed.
		 */
		private boolean	checkOK;



		protected ReleaseBranchWizardPage(String pageName)
		{
			super(pageName);
			this.setTitle("Release branch");
			this.setDescription("Specify values here");
		}


		@Override
		public void createControl(Composite parent)
		{
			Composite client = new Composite(parent, SWT.NONE);
			client.setLayout(new GridLayout(2, false));

			Label lbl = new Label(client, SWT.NONE);
			lbl.setText("Comment:");

			this.txtComment = new Text(client, SWT.BORDER);
			this.txtComment.setLayoutData(GridDataFactory.gt());
			this.txtComment.addModifyListener(this);

			lbl = new Label(client, SWT.NONE);
			lbl.setText("Check report:");

			Text txtCheck = new Text(client, SWT.MULTI | SWT.WRAP | SWT.BORDER | SWT.READ_ONLY);
			txtCheck.setLayoutData(GridDataFactory.gg());

			ActivityManagerService amService = Activator.getDefault().getActivityManagerService();
			ActivityRepository repository = amService.getActivityRepository();
			SessionToken session = amService.getSessionToken();
			// The working branch is auto-unboxed here; this is safe only because run opens the
			// wizard after checking that the branch is non-null.
			long branch = browser.getWorkingBranch();
			CheckReport report = repository.getRevisionManager().checkBranch(session, branch, new Locale[0]);

			// Prefills the field with the branch's stored comment; SWT fires modifyText for this
			// while checkOK still holds its default false.
			this.txtComment.setText(repository.getRevisionManager().getBranchData(session, branch).getComment());

			StringBuilder sum = new StringBuilder();
			for (ReportEntry entry : report.getReportEntries())
				sum.append(String.format("%s. %s: %s\n", entry.getEntryNumber() + 1, entry.getReportEntryType(), entry.getMessage()));
			sum.append("\n");
			txtCheck.setText(sum.toString());

			this.checkOK = report.getCheckResult() != ResultType.FAILURE;

			// Re-evaluates the error state now that checkOK is known, replacing the stale result
			// of the modifyText fired by the prefill above.
			this.modifyText(null);

			this.setControl(client);
		}


		@Override
		public boolean canFlipToNextPage()
		{
			// The only page is also the last one, so this answers whether Finish may be pressed:
			// only when no error message is set.
			if (this.getErrorMessage() == null)
				return true;
			else
				return false;
		}


		@Override
		public void setErrorMessage(String newMessage)
		{
			super.setErrorMessage(newMessage);
			// Overridden so that every change of the error message refreshes the dialog buttons
			// immediately rather than on the next page change.
			this.getContainer().updateButtons();
		}


		@Override
		public void modifyText(ModifyEvent e)
		{
			// A failed check takes precedence, so the comment is not even examined.
			if (!this.checkOK)
			{
				this.setErrorMessage("The check of the branch was not succcessful. See check report.");
				return;
			}

			if (this.txtComment.getText().length() == 0)
				this.setErrorMessage("Please enter a comment");
			else
			{
				this.setErrorMessage(null);
				// The comment is stored only while it is non-empty; clearing the field keeps the
				// old value, but the error message then blocks Finish.
				this.comment = this.txtComment.getText();
			}

		}


		public String getComment()
		{
			return this.comment;
		}
	}


	private class ReleaseBranchWizard extends Wizard
	{
		private ReleaseBranchWizardPage	page;



		@Override
		public boolean performFinish()
		{
			// Nothing happens here; the release is done in run after the dialog returns OK, and
			// run reads the comment through getComment.
			return true;
		}


		@Override
		public void addPages()
		{
			this.page = new ReleaseBranchWizardPage("ReleaseBranch");
			this.addPage(this.page);
		}


		@Override
		public void createPageControls(Composite pageContainer)
		{
			super.createPageControls(pageContainer);
			this.setWindowTitle("Release branch");
		}


		@Override
		public boolean performCancel()
		{
			return true;
		}


		@Override
		public boolean canFinish()
		{
			// Delegates to the page so that Finish follows the same error state.
			return this.page.canFlipToNextPage();
		}


		public String getComment()
		{
			return this.page.getComment();
		}
	};



	public ReleaseBranchAction()
	{
	}


	public void dispose()
	{
	}


	public void init(IWorkbenchWindow window)
	{
		this.window = window;
		this.browser = RepositoryEditor.getRepositoryBrowser(window);
	}


	public void run(IAction action)
	{
		if (this.browser == null || this.browser.getWorkingBranch() == null)
			return;

		IWorkbenchPage workbenchPage = window.getActivePage();

		Shell shell = window.getShell();

		for (IEditorReference ref : workbenchPage.getEditorReferences())
		{
			IEditorPart editor = ref.getEditor(true);

			if (editor instanceof RepositoryEditor)
			{
				// The save flag is true, so a dirty editor prompts the user; a cancelled prompt
				// returns false and aborts the release.
				boolean closed = workbenchPage.closeEditor(editor, true);
				if (!closed)
				{
					String title = "Branch not released";
					String msg = "The branch cannot be released as long as editors are open. Please save or discard any changes.";
					MessageDialog.openInformation(shell, title, msg);
					return;
				}
			}
		}

		ReleaseBranchWizard wizard = new ReleaseBranchWizard();
		WizardDialog dialog = new WizardDialog(shell, wizard);
		dialog.create();
		dialog.setBlockOnOpen(true);

		// Cancel or closing the dialog releases nothing.
		if (dialog.open() != WizardDialog.OK)
			return;

		ActivityManagerService amService = Activator.getDefault().getActivityManagerService();
		SessionToken session = amService.getSessionToken();
		ActivityRepository repository = amService.getActivityRepository();

		try
		{
			repository.getRevisionManager().releaseBranch(session, this.browser.getWorkingBranch(), wizard.getComment());
		}
		catch (RevisionConflictException e)
		{
			throw new RuntimeException("A RevisionConflictException was thrown though not expected.", e);
		}
		catch (InheritanceConflictException e)
		{
			throw new RuntimeException("A InheritanceConflictException was thrown though not expected.", e);
		}

		MessageBox messageBox = new MessageBox(shell);
		messageBox.setText("Released branch successfully!");
		messageBox.setMessage("The branch was released successfully! You are viewing the newly created revision now!");
		messageBox.open();

		// The session token is fetched again instead of reusing the earlier one.
		session = amService.getSessionToken();
		long latestRevision = repository.getRevisionManager().getLatestRevision(session).getRevision();
		// Moves the browser off the released branch and onto the revision that the release
		// produced.
		this.browser.setWorkingRevision(latestRevision);
	}


	public void selectionChanged(IAction action, ISelection selection)
	{
		action.setEnabled(this.browser != null && this.browser.getWorkingBranch() != null);
	}

}
