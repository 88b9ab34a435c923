/*
 * Opens one template status editor for each selected template reference. selectionChanged stores
 * the whole structured selection as a list and enables the action only when it is non-empty. run
 * builds an input for every entry from its ID, name and process type, sharing one process manager,
 * and opens it on the active page.
 */
package de.bellero.adept2.app.processtemplateeditor.actions;

import de.bellero.adept2.app.processtemplateeditor.Activator;
import de.bellero.adept2.core.processmanager.ProcessManager;
import de.bellero.adept2.model.processmodel.TemplateReference;
import de.bellero.adept2.ui.processediting.TemplateStatusEditor;
import de.bellero.adept2.ui.processediting.TemplateStatusProcessManagerInput;
import de.bellero.adept2.ui.statushandling.StatusTools;

import java.util.Collection;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.ui.IActionDelegate;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;

/**
 * Open the Template Status Manager
 * 
 *
 */
public class OpenTemplateStatusAction implements IActionDelegate {

	/**
	 * selected templates
	 */
	private Collection<TemplateReference> templs;

	/* (non-Javadoc)
	 * @see org.eclipse.ui.IActionDelegate#run(org.eclipse.jface.action.IAction)
	 */
	public void run(final IAction action) {
		ProcessManager processManager = Activator.getDefault().getAdministrationService().getProcessManager();
		IWorkbenchPage page = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();

		// Each editor is opened inside its own try, so a failure for one template is reported
		// through status handling and the remaining templates are still opened.
		for (TemplateReference templ : templs) {
			IEditorInput input = new TemplateStatusProcessManagerInput(processManager, templ.getID(), templ.getName(),
					templ.getProcessType());

			try {
				page.openEditor(input, TemplateStatusEditor.ID);
			} catch (PartInitException e) {
				String msg = "Could not instantiate editor for the template status.";
				StatusTools.handleErrorStatus(Activator.getDefault().getPluginID(), msg, e);
			}
		}
	}

	/* (non-Javadoc)
	 * @see org.eclipse.ui.IActionDelegate#selectionChanged(org.eclipse.jface.action.IAction, org.eclipse.jface.viewers.ISelection)
	 */
	public void selectionChanged(final IAction action, final ISelection selection) {
		// Cleared first so that a non-structured selection disables the action.
		templs = null;
		if (selection instanceof IStructuredSelection) {
			IStructuredSelection structSelection = (IStructuredSelection) selection;
			// The list is used as TemplateReference elements without a check, so the selection is
			// expected to contain only template references.
			templs = structSelection.toList();
		}
		action.setEnabled(templs != null && !templs.isEmpty());
	}

}
