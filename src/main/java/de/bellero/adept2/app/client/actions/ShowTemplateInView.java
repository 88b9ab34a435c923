/*
 * Enables its action only while the first element of a structured selection is present, storing
 * that element as a template reference; run does nothing with it.
 */
package de.bellero.adept2.app.client.actions;

import de.bellero.adept2.model.processmodel.TemplateReference;
import de.bellero.adept2.util.LoggerTools;

import java.util.logging.Logger;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.ui.IActionDelegate;

public class ShowTemplateInView implements IActionDelegate {

	final Logger logger = LoggerTools.getLogger(this);
	private TemplateReference templateEntry;

	@Override
	public void run(IAction action) {
	}

	@Override
	public void selectionChanged(IAction action, ISelection selection) {
		// Cleared first, so a selection that is not structured disables the action. An empty
		// structured selection also gives null from getFirstElement and disables it.
		templateEntry = null;
		if (selection instanceof IStructuredSelection) {
			IStructuredSelection tsel = (IStructuredSelection) selection;
			templateEntry = (TemplateReference) tsel.getFirstElement();
		}
		action.setEnabled(templateEntry != null);

	}

}
