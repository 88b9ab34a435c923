/*
 * Tells the workbench whether an open editor already shows a given input, so opening the same
 * template status twice reuses that editor. A file input aimed at TemplateStatusEditor is first
 * converted, which parses the file, and is then compared with the open editor's input through
 * isSame. Any other input never matches.
 */
package de.bellero.adept2.ui.processediting;

import de.bellero.adept2.util.LoggerTools;

import java.util.logging.Level;

import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorMatchingStrategy;
import org.eclipse.ui.IEditorReference;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.part.FileEditorInput;

public class TemplateStatusEditorMatchingStrategy implements IEditorMatchingStrategy {

	@Override
	public boolean matches(IEditorReference editorRef, IEditorInput input) {
		boolean ret = false;

		// test if editor has accepted to open IFile as TemplateStatusEditor
		if ("de.bellero.adept2.ui.processediting.TemplateStatusEditor".equals(editorRef.getId()) && (input instanceof FileEditorInput)) {
			input = new TemplateStatusFileInput(((FileEditorInput) input).getFile());
		}

		if (input instanceof AbstractTemplateStatusInput) {
			try {
				AbstractTemplateStatusInput statusInput = (AbstractTemplateStatusInput) input;
				AbstractTemplateStatusInput editorInput = (AbstractTemplateStatusInput) editorRef.getEditorInput();
				ret = statusInput.isSame(editorInput);
			} catch (PartInitException e) {
				String message = "PartInitException when getting input.";
				LoggerTools.getLogger(this).log(Level.SEVERE, message, e);
			}
		}

		return ret;
	}
}
