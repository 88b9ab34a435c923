/*
 * Updates the repository browser's working branch to the latest revision after a yes/no
 * confirmation. The revision manager returns a check report; on FAILURE its summary is shown and
 * nothing else changes. On success every editor in the active page is closed without saving, and
 * the browser reloads from the repository. The browser is found once in init, and run does nothing
 * while it or its working branch is null.
 */
package de.bellero.adept2.app.activityrepositoryeditor.actions;

import de.bellero.adept2.app.activityrepositoryeditor.Activator;
import de.bellero.adept2.app.activityrepositoryeditor.editors.RepositoryEditor;
import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.core.activityrepository.ActivityRepository;
import de.bellero.adept2.core.client.ActivityManagerService;
import de.bellero.adept2.ui.activityrepositorybrowser.views.RepositoryBrowser;
import de.bellero.adept2.util.CheckReport;
import de.bellero.adept2.util.CheckReport.ResultType;

import java.util.Locale;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.IWorkbenchWindowActionDelegate;

public class UpdateBranchAction extends Action implements IWorkbenchWindowActionDelegate
{
	private IWorkbenchWindow	window;

	private RepositoryBrowser	browser;



	public UpdateBranchAction()
	{
	}


	public void dispose()
	{
	}


	public void init(IWorkbenchWindow window)
	{
		this.window = window;
		this.browser = RepositoryEditor.getRepositoryBrowser(window);
		// This sets the enabled state of this Action object itself, whereas selectionChanged sets
		// it on the IAction proxy the workbench passes in.
		this.setEnabled(browser != null && browser.getWorkingBranch() != null);
	}


	public void run(IAction action)
	{
		if (this.browser == null || this.browser.getWorkingBranch() == null)
			return;

		Shell shell = window.getShell();
		MessageBox msg = new MessageBox(shell, SWT.ICON_QUESTION | SWT.YES | SWT.NO);
		msg.setText("Update branch");
		msg.setMessage("Are you sure you want to update the current branch to the latest revision?");
		if (msg.open() != SWT.YES)
			return;

		ActivityManagerService amService = Activator.getDefault().getActivityManagerService();
		SessionToken session = amService.getSessionToken();
		ActivityRepository repository = amService.getActivityRepository();

		CheckReport report = repository.getRevisionManager().updateBranch(session, this.browser.getWorkingBranch(), false, new Locale[0]);

		// Only FAILURE aborts; every other result type is treated as a successful update.
		if (report.getCheckResult() == ResultType.FAILURE)
		{
			msg = new MessageBox(shell, SWT.ICON_ERROR | SWT.OK);
			msg.setText("Updating branch failed");
			String s = String.format("Updating the branch failed. Errors:\n\n%s", report.getReportSummary());
			msg.setMessage(s);
			msg.open();
			return;
		}

		msg = new MessageBox(shell, SWT.ICON_INFORMATION | SWT.OK);
		msg.setText("Update successful");
		String s = String.format("Updating the branch successfully completed!");
		msg.setMessage(s);
		msg.open();

		IWorkbenchPage workbenchPage = window.getActivePage();
		// Unlike the release and remove actions, this closes all editors on the page, not just
		// repository editors, and discards unsaved changes.
		workbenchPage.closeAllEditors(false);

		// Reloads the browser so that it shows the branch's content after the update.
		this.browser.refreshFromRepository();
	}


	public void selectionChanged(IAction action, ISelection selection)
	{
		action.setEnabled(this.browser != null && this.browser.getWorkingBranch() != null);
	}

}
