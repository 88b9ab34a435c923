/*
 * Form editor that shows a single "Template Status" page for a template file or another template
 * status input. init turns a plain file input into a TemplateStatusFileInput, rejects any other
 * kind, sets the tab title and builds the page. addPages, called later by the form editor, adds
 * that page, and saving is passed on to it.
 */
package de.bellero.adept2.ui.processediting;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorSite;
import org.eclipse.ui.IFileEditorInput;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.forms.editor.FormEditor;
import org.eclipse.ui.forms.editor.IFormPage;

public class TemplateStatusEditor extends FormEditor {

	/**
	 * Built from the plugin ID, for example "p.TemplateStatusEditor" for plugin ID "p". The
	 * Activator must already be running when this class loads.
	 */
	public static final String ID = Activator.getDefault().getPluginID() + "." + TemplateStatusEditor.class.getSimpleName();

	private AbstractTemplateStatusInput input;

	private IFormPage templateStatusPage;

	@Override
	public void doSave(IProgressMonitor monitor) {
		// is always active
		this.templateStatusPage.doSave(monitor);
	}

	@Override
	public void doSaveAs() {
		// not allowed
	}

	@Override
	public void init(IEditorSite mySite, IEditorInput myInput) throws PartInitException {

		// Converting here lets the editor open a file chosen in the workspace; the new input
		// parses that file at once.
		if (myInput instanceof IFileEditorInput) {
			myInput = new TemplateStatusFileInput(((IFileEditorInput) myInput).getFile());
		}

		if (!(myInput instanceof AbstractTemplateStatusInput)) {
			String msg = "IEditorInput '%s' not supported.";
			msg = String.format(msg, myInput.getClass());
			throw new PartInitException(msg);
		}
		super.init(mySite, myInput);

		this.input = (AbstractTemplateStatusInput) myInput;

		String title = input.getName() + " (Template Status)";
		setPartName(title);

		templateStatusPage = new TemplateStatusFormPage(this, ID, "Template Status", this.input);
	}

	@Override
	public boolean isSaveAsAllowed() {
		return false;
	}

	@Override
	protected void addPages() {

		try {
			addPage(this.templateStatusPage);
		} catch (PartInitException e) {
		}
	}
}
