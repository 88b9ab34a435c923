/*
 * Adds a data element through DataElementWizard instead of the base class's clone-and-transaction
 * flow. selectionChanged enables the action when InsertDataElement allows an insert, on the
 * instance in ad-hoc mode and on the template otherwise. run then opens the wizard with whichever
 * changeable model the editor holds, along with the update manager and the session token, so
 * performOperation is not reached through run.
 */
package de.bellero.adept2.ui.processediting.actions;

import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.core.changeoperations.InsertDataElement;
import de.bellero.adept2.model.processmodel.ChangeableInstance;
import de.bellero.adept2.model.processmodel.ChangeableTemplate;
import de.bellero.adept2.model.processmodel.Template;
import de.bellero.adept2.ui.processediting.wizards.DataElementWizard;

import org.eclipse.jface.action.IAction;
import org.eclipse.swt.widgets.Shell;

/**
 * Inserts a new {@link DataElement} by opening the {@link DataElementWizard}.
 * 
 */

public class InsertDataElementAction extends AbstractProcessEditAction {

	@Override
	protected Object selectionChanged(IAction action, Object selection, Template template,
		ChangeableInstance instance) {
		// In ad-hoc mode only the instance check applies; otherwise the template check is used.
		if (isAdhoc(editor) ? InsertDataElement.isPossible(instance) : InsertDataElement.isPossible(template)) {
			action.setEnabled(true);
			return selection;
		}

		return null;
	}

	@Override
	public void run(IAction action) {
		Shell parentShell = editor.getSite().getShell();

		ChangeableTemplate template = null;
		// The template is taken only when the editor has no instance, the same rule the base
		// class's run applies.
		if ((editor.getInstance() == null) && (editor.getTemplate() instanceof ChangeableTemplate)) {
			template = (ChangeableTemplate) editor.getTemplate();
		}

		ChangeableInstance instance = null;
		if (editor.getInstance() instanceof ChangeableInstance) {
			instance = (ChangeableInstance) editor.getInstance();
		}

		SessionToken session = getSessionToken();

		DataElementWizard.openForNew(parentShell, template, instance, updateManager, session);
	}

	@Override
	protected String performOperation(Object selection, ChangeableTemplate template, ChangeableInstance instance,
		SessionToken session) {
		throw new RuntimeException("Should never be called!");
	}
}
