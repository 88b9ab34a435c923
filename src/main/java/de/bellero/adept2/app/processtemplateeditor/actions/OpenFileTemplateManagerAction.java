/*
 * Opens the template chosen in a structured selection in the workbench's default editor registered
 * for the file name "file.template". selectionChanged records the first selected element and
 * enables the action only when there is one. run then loads the full template from the template
 * manager using the current session token, wraps it in a transient editor input and opens it on
 * the active page. If the editor cannot be created, the failure is logged and an error dialog is
 * shown instead of the exception propagating.
 */
package de.bellero.adept2.app.processtemplateeditor.actions;

import de.bellero.adept2.app.processtemplateeditor.Activator;
import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.core.client.AdministrationService;
import de.bellero.adept2.model.processmodel.Template;
import de.bellero.adept2.model.processmodel.TemplateReference;
import de.bellero.adept2.ui.processediting.editorinputs.TransientTemplateInput;
import de.bellero.adept2.util.LoggerTools;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.ui.IActionDelegate;
import org.eclipse.ui.IEditorDescriptor;
import org.eclipse.ui.IEditorRegistry;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;

/**
 * 
 * Open the FileTemplateManager Editor
 * 
 *
 */
public class OpenFileTemplateManagerAction implements IActionDelegate {

	/**
	 * Instance of the current logger
	 */
	final Logger logger = LoggerTools.getLogger(this);

	/**
	 * selected template
	 */
	private TemplateReference templateEntry;

	/* (non-Javadoc)
	 * @see org.eclipse.ui.IActionDelegate#run(org.eclipse.jface.action.IAction)
	 */
	public void run(IAction action) {

		AdministrationService admService = Activator.getDefault().getAdministrationService();
		
		//get the selected template
		SessionToken session = admService.getSessionToken();
		// The selected reference only carries the ID, so the complete template is fetched from the
		// server-side template manager and authorised by the session token obtained just above.
		Template template = admService.getProcessManager().getTemplateManager().getTemplate(session, templateEntry.getID());
	
		// build the corresponding editor input
		TransientTemplateInput templateInput = new TransientTemplateInput(template);

		IWorkbenchWindow window = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
		IWorkbenchPage page = window.getActivePage();
		
		IEditorRegistry editorRegistry = window.getWorkbench().getEditorRegistry();
        // The registry resolves the editor by file name, so whichever editor is the default for
        // "file.template" receives the transient input; its ID is what openEditor needs.
        IEditorDescriptor  editorDescriptor = editorRegistry.getDefaultEditor("file.template");		
		
		try {
			page.openEditor(templateInput, editorDescriptor.getId());
		} catch (PartInitException e) {
			logger.log(Level.SEVERE, "Could not instantiate editor for the template.", e);
			// The dialog has no parent shell and a single OK button, which is also the default
			// button at index 0.
			MessageDialog d = new MessageDialog(null, "Can not open template", null, "Error while loading the editor for the template", MessageDialog.ERROR, 0, new String[]{IDialogConstants.OK_LABEL});
			d.open();
		}

	}

	/* (non-Javadoc)
	 * @see org.eclipse.ui.IActionDelegate#selectionChanged(org.eclipse.jface.action.IAction, org.eclipse.jface.viewers.ISelection)
	 */
	public void selectionChanged(IAction action, ISelection selection) {
		// Reset first so that a non-structured selection leaves no stale template and disables the
		// action.
		templateEntry = null;
		if (selection instanceof IStructuredSelection) {
			IStructuredSelection tsel = (IStructuredSelection) selection;
			// getFirstElement returns null for an empty selection, which disables the action
			// below; with several selected templates only the first is opened.
			templateEntry = (TemplateReference) tsel.getFirstElement();
		}
		action.setEnabled(templateEntry != null);
	}

}
