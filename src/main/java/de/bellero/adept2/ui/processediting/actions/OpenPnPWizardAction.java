package de.bellero.adept2.ui.processediting.actions;

import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.core.changeoperations.UpdateDataElement;
import de.bellero.adept2.core.changeoperations.UpdateNode;
import de.bellero.adept2.model.globals.ProcessConstants;
import de.bellero.adept2.model.processmodel.ChangeableInstance;
import de.bellero.adept2.model.processmodel.ChangeableTemplate;
import de.bellero.adept2.model.processmodel.DataElement;
import de.bellero.adept2.model.processmodel.Node;
import de.bellero.adept2.model.processmodel.Template;
import de.bellero.adept2.ui.processvisualisation.parts.DataElementEditPart;
import de.bellero.adept2.ui.processvisualisation.parts.DefaultNodeEditPart;

import org.eclipse.gef.EditPart;
import org.eclipse.jface.action.IAction;

/**
 * Action that opens the wizard for the selected node or data element.
 * 
 * 
 */
public class OpenPnPWizardAction extends AbstractProcessEditAction {

	/**
	 * Constructor.
	 */
	public OpenPnPWizardAction() {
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
		// Data elements and nodes are told apart here; any selection that is not a
		// DataElementEditPart is cast to DefaultNodeEditPart.
		if (selection instanceof DataElementEditPart) {
			DataElement dataElement = ((DataElement) ((DataElementEditPart) selection).getModel());

			// Because && binds tighter than ||, the template check alone is enough to enable the
			// action, even in ad-hoc mode. Only renaming (NAME) is tested.
			if (isAdhoc(editor) && UpdateDataElement.isPossible(instance, dataElement, new ProcessConstants.DataElementProperty[] { ProcessConstants.DataElementProperty.NAME })
					|| UpdateDataElement.isPossible(template, dataElement, new ProcessConstants.DataElementProperty[] { ProcessConstants.DataElementProperty.NAME })) {
				action.setEnabled(true);
				return selection;
			}
		} else {
			Node node = ((Node) ((DefaultNodeEditPart) selection).getModel());

			// Same precedence as for data elements: a possible template rename enables the action
			// on its own.
			if (isAdhoc(editor) && UpdateNode.isPossible(instance, node, new ProcessConstants.NodeProperty[] { ProcessConstants.NodeProperty.NAME })
					|| UpdateNode.isPossible(template, node, new ProcessConstants.NodeProperty[] { ProcessConstants.NodeProperty.NAME })) {
				action.setEnabled(true);
				return selection;
			}

		}
		// Returning null marks the selection as not usable for this action.
		return null;
	}

	@Override
	public void run(IAction action) {
		// The wizard is opened straight from the edit part, so performOperation is never reached.
		editor.openWizardForEditPart((EditPart) selectedForRun, false);
	}

	/**
	 * Should not be used by this implementation. If this happens, an exception is thrown.
	 */
	@Override
	protected String performOperation(Object selection, ChangeableTemplate template, ChangeableInstance instance, SessionToken session) {
		throw new RuntimeException("Should never be called!");
	}
}
