/*
 * Permanently removes the repository browser's working branch after a yes/no confirmation. run
 * closes every repository editor without saving, removes the branch through the revision manager,
 * reports success and moves the browser to the latest revision. The browser is found once in init;
 * while it or its working branch is null, run returns without acting and selectionChanged disables
 * the action.
 */
package de.bellero.adept2.app.activityrepositoryeditor.actions;

import de.bellero.adept2.app.activityrepositoryeditor.Activator;
import de.bellero.adept2.app.activityrepositoryeditor.editors.RepositoryEditor;
import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.core.activityrepository.ActivityRepository;
import de.bellero.adept2.core.client.ActivityManagerService;
import de.bellero.adept2.ui.activityrepositorybrowser.views.RepositoryBrowser;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IEditorReference;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.IWorkbenchWindowActionDelegate;

public class RemoveBranchAction extends Action implements IWorkbenchWindowActionDelegate
{
	private IWorkbenchWindow	window;

	private RepositoryBrowser	browser;



	public RemoveBranchAction()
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
		// The same condition drives selectionChanged, so this check only matters when run is
		// reached without a fresh selection update.
		if (this.browser == null || this.browser.getWorkingBranch() == null)
			return;

		Shell shell = window.getShell();
		MessageBox msg = new MessageBox(shell, SWT.ICON_QUESTION | SWT.YES | SWT.NO);
		msg.setText("Removing branch");
		msg.setMessage("Are you sure to remove the currently displayed branch? It won't be recoverable at all!");
		if (msg.open() != SWT.YES)
			return;

		IWorkbenchPage workbenchPage = window.getActivePage();

		for (IEditorReference ref : workbenchPage.getEditorReferences())
		{
			IEditorPart editor = ref.getEditor(true);

			if (editor instanceof RepositoryEditor)
				workbenchPage.closeEditor(editor, false);
		}

		ActivityManagerService amService = Activator.getDefault().getActivityManagerService();
		SessionToken session = amService.getSessionToken();
		ActivityRepository rep = amService.getActivityRepository();



		// Remove the branch
		rep.getRevisionManager().removeBranch(session, browser.getWorkingBranch());

		msg = new MessageBox(shell, SWT.ICON_INFORMATION | SWT.OK);
		msg.setText("Branch removed successfully");
		msg.setMessage("The branch was removed successfully. The latest revision will be shown.");
		msg.open();

		// The working branch no longer exists, so the browser is moved to the newest revision,
		// using a freshly fetched session token.
		session = amService.getSessionToken();
		long latestRevision = rep.getRevisionManager().getLatestRevision(session).getRevision();
		this.browser.setWorkingRevision(latestRevision);
	}


	public void selectionChanged(IAction action, ISelection selection)
	{
		action.setEnabled(this.browser != null && this.browser.getWorkingBranch() != null);
	}

}
