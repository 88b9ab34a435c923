/*
 * Deletes either a selected data element or a selected node, choosing the operation by the edit
 * part's type. selectionChanged relabels the action and sets its icon and enabled state from
 * DeleteDataElement or DeleteNode, checked on the instance in ad-hoc mode and on the template
 * otherwise, and returns the selection it accepted. performOperation repeats the same choice and
 * builds the transaction label from the deleted item's name.
 */
package de.bellero.adept2.ui.processediting.actions;

import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.core.changeoperations.DeleteDataElement;
import de.bellero.adept2.core.changeoperations.DeleteNode;
import de.bellero.adept2.model.processmodel.ChangeableInstance;
import de.bellero.adept2.model.processmodel.ChangeableTemplate;
import de.bellero.adept2.model.processmodel.DataElement;
import de.bellero.adept2.model.processmodel.Node;
import de.bellero.adept2.model.processmodel.Template;
import de.bellero.adept2.ui.images.ChangeOperations;
import de.bellero.adept2.ui.processediting.Activator;
import de.bellero.adept2.ui.processvisualisation.parts.DataElementEditPart;
import de.bellero.adept2.ui.processvisualisation.parts.DefaultNodeEditPart;
import de.bellero.adept2.util.i18n.Messages;

import java.util.Locale;

import nl.ProcessEditingMessagesLoader;

import org.eclipse.jface.action.IAction;

public class DeleteNodeAction extends AbstractProcessEditAction {

	/**
	 * Localised action texts for the active agent's locale.
	 */
	protected final Messages actionNames;

	/**
	 * Constructor
	 */
	public DeleteNodeAction() {
		// No images are passed to the base class, since the icon is set per selection in
		// selectionChanged.
		Locale locale = Activator.getDefault().getAdministrationService().getActiveAgent().getLocale();
		actionNames = ProcessEditingMessagesLoader.forLocale(locale);
	}

	@Override
	public String performOperation(Object selection, ChangeableTemplate template, ChangeableInstance instance,
		SessionToken session) {
		String transactionLabel = null;
		// Data elements are tested before plain nodes, so a selection matching both is deleted as
		// a data element.
		if (selection instanceof DataElementEditPart) {
			DataElement dataElement = (DataElement) ((DataElementEditPart) selection).getModel();
			// A data element named "Amount" yields the label "Delete Data Element Amount".
			transactionLabel = new StringBuilder("Delete Data Element ").append(dataElement.getName()).toString();
			if (isAdhoc(editor)) {
				DeleteDataElement.performOperation(session, instance, dataElement, updateManager);
			} else {
				DeleteDataElement.performOperation(session, template, dataElement, updateManager);
			}
		} else if (selection instanceof DefaultNodeEditPart) {
			Node node = (Node) ((DefaultNodeEditPart) selection).getModel();
			transactionLabel = new StringBuilder("Delete Node ").append(node.getName()).toString();
			if (isAdhoc(editor)) {
				DeleteNode.performOperation(session, instance, node, updateManager);
			} else {
				DeleteNode.performOperation(session, template, node, updateManager);
			}
		}
		// Stays null for any other selection; run then ends the transaction with a null label.
		return transactionLabel;
	}

	@Override
	public Object selectionChanged(IAction action, Object selection, Template template, ChangeableInstance instance) {
		// Text and image are reset first so that nothing from the previous selection stays on the
		// action.
		action.setText(actionNames.getString("Action.Delete"));
		action.setImageDescriptor(null);

		if (selection instanceof DataElementEditPart) {
			DataElement dataElement = (DataElement) ((DataElementEditPart) selection).getModel();
			action.setText(actionNames.getString("Action.DeleteDataElement")); 
			if (isAdhoc(editor)) {
				action.setEnabled(DeleteDataElement.isPossible(instance, dataElement));
			} else {
				action.setEnabled(DeleteDataElement.isPossible(template, dataElement));
			}
		} else if (selection instanceof DefaultNodeEditPart) {
			action.setText(actionNames.getString("Action.DeleteNode")); 
			// The disabled icon is set first and swapped for the active one only when the delete
			// is allowed.
			action.setImageDescriptor(ChangeOperations.getDescriptor("/images/changeoperations/deleteNode_passive.gif"));

			Node node = (Node) ((DefaultNodeEditPart) selection).getModel();

			if (isAdhoc(editor)) {
				action.setEnabled(DeleteNode.isPossible(instance, node));
			} else {
				action.setEnabled(DeleteNode.isPossible(template, node));
			}

			if (action.isEnabled()) {
				action.setImageDescriptor(ChangeOperations.getDescriptor("/images/changeoperations/deleteNode_active.gif"));
			}
		} else {
			return null;
		}

		return selection;
	}
}
