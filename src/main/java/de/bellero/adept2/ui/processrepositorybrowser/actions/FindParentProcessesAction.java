/*
 * Opens an editor listing the parent process templates of the selected template. Whether the
 * action can be enabled is decided once, in the constructor, by comparing the process repository's
 * reported release string against a minimum version. selectionChanged then applies that stored
 * flag. run fetches a fresh proxy for the selected ID and opens it in the parent-reference editor.
 */
package de.bellero.adept2.ui.processrepositorybrowser.actions;

import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.core.client.AdministrationService;
import de.bellero.adept2.core.processrepository.ProcessRepository;
import de.bellero.adept2.model.processmodel.TemplateProxy;
import de.bellero.adept2.ui.processrepositorybrowser.Activator;
import de.bellero.adept2.ui.processrepositorybrowser.RepositoryParentReferenceEditor;
import de.bellero.adept2.ui.processrepositorybrowser.RepositoryParentReferenceInput;
import de.bellero.adept2.util.Version;

import java.util.Comparator;

import org.eclipse.jface.action.IAction;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.PartInitException;

/**
 * Opens an editor displaying the parent process templates of a selection.
 */
public class FindParentProcessesAction extends AbstractTemplateProxyAction
{

	/**
	 * Fixed at construction. Later changes to the repository connection do not update it.
	 */
	private final boolean prSupportsTree;


	public FindParentProcessesAction()
	{
		// Determine whether the PR supports parent references
		ProcessRepository pr = Activator.getDefault().getAdministrationService().getProcessRepository();
		Comparator<String> versionComp = Version.getVersionStringComparatorInstance();
		String version = pr.getRelease().getFirst();

		// No decision possible?
		if ("<unknown>".equals(version))
		{
			// An unreadable release is treated as supporting parent references, so the action
			// stays enabled.
			this.prSupportsTree = true;
		}
		else
		{
			// Enabled when the release is not lower than "15.0.0" by the version comparator. For
			// example, "16.1.0" enables the action and "14.9.0" disables it.
			this.prSupportsTree = versionComp.compare("15.0.0", version) <= 0;
		}
	}


	@Override
	public void run(IAction action)
	{
		AdministrationService service = Activator.getDefault().getAdministrationService();
		SessionToken session = service.getSessionToken();

		// The proxy is re-read from the template manager instead of using the selection object
		// itself.
		TemplateProxy proxy = getRepository().getTemplateManager().getTemplateProxy(session, this.getSelection().getID());
		IEditorInput input = new RepositoryParentReferenceInput(proxy);

		try
		{
			this.view.getSite().getWorkbenchWindow().getActivePage().openEditor(input, RepositoryParentReferenceEditor.ID);
		}
		catch (PartInitException e)
		{
			// An editor that fails to open only prints the stack trace; the user is not notified.
			e.printStackTrace();
		}
	}


	@Override
	protected void selectionChanged(IAction action, TemplateProxy proxy)
	{
		action.setEnabled(this.prSupportsTree);
	}

}
