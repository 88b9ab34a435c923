package de.bellero.adept2.ui.processediting.actions;

import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.core.changeoperations.RemoveExecutableBusinessProcess;
import de.bellero.adept2.model.processmodel.ChangeableInstance;
import de.bellero.adept2.model.processmodel.ChangeableTemplate;
import de.bellero.adept2.model.processmodel.Node;
import de.bellero.adept2.model.processmodel.Template;
import de.bellero.adept2.ui.processvisualisation.parts.DataElementEditPart;
import de.bellero.adept2.ui.processvisualisation.parts.DefaultNodeEditPart;

import org.eclipse.jface.action.IAction;

/**
 * This action removes a node with a PnP from a process
 */
public class RemoveEBPAction extends AbstractProcessEditAction {

	/**
	 * Constructor
	 */
	public RemoveEBPAction() {
	}

	/**
	 * This method checks if the SelectionList is a {@link DefaultNodeEditPart}.
	 * 
	 * @param action
	 *        the action
	 * @param selection
	 *        should be a {@link DefaultNodeEditPart}
	 * @param template
	 *        a template
	 * @param instance
	 *        an instance
	 * @return the {@link DefaultNodeEditPart} or {@code null} if not possible
	 */
	@Override
	protected Object selectionChanged(IAction action, Object selection, Template template, ChangeableInstance instance) {
		// Data elements never carry a component, so the action is rejected for them.
		if (selection instanceof DataElementEditPart) {
			return null;
		} else {
			Node node = ((Node) ((DefaultNodeEditPart) selection).getModel());

			// && binds tighter than ||, so a possible removal on the template enables the action
			// in ad-hoc mode too.
			if (isAdhoc(editor) && RemoveExecutableBusinessProcess.isPossible(instance, node) || RemoveExecutableBusinessProcess.isPossible(template, node)) {
				action.setEnabled(true);
				return selection;
			}

		}
		return null;
	}

	/**
	 * Removes the executable business process from the selected node
	 */
	@Override
	protected String performOperation(Object selection, ChangeableTemplate template, ChangeableInstance instance, SessionToken session) {
		Node node = ((Node) ((DefaultNodeEditPart) selection).getModel());
		// The label is built before the removal and includes the node name, e.g. "Removing
		// component of 'Review'".
		String transactionLabel = String.format("Removing component of '%s'", node.getName());

		// The instance is changed in ad-hoc mode, the template otherwise.
		if (isAdhoc(editor)) {
			RemoveExecutableBusinessProcess.performOperation(session, instance, node, updateManager);
		} else {
			RemoveExecutableBusinessProcess.performOperation(session, template, node, updateManager);
		}
		return transactionLabel;
	}
}
