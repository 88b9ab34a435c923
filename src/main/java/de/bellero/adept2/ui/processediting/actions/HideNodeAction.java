/*
 * Flips whether a node is marked invisible, reading the current state from the node's VISIBILITY
 * user attribute and handing its negation to ToggleNodeVisibility. selectionChanged enables the
 * action when the toggle is possible and shows the hidden state as the action's checked state.
 * performOperation checks again before changing the instance in ad-hoc mode or the template
 * otherwise.
 */
package de.bellero.adept2.ui.processediting.actions;

import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.core.changeoperations.ToggleNodeVisibility;
import de.bellero.adept2.model.processmodel.ChangeableInstance;
import de.bellero.adept2.model.processmodel.ChangeableTemplate;
import de.bellero.adept2.model.processmodel.Node;
import de.bellero.adept2.model.processmodel.Template;
import de.bellero.adept2.model.processmodel.defaultimplementation.DefaultNode;
import de.bellero.adept2.ui.processediting.views.ChangeOperationsView;
import de.bellero.adept2.ui.processvisualisation.parts.DefaultNodeEditPart;

import org.eclipse.jface.action.IAction;

/**
 * Toggles the visibility of a {@link Node} by calling
 * {@link ToggleNodeVisibility}.
 * 
 */
public class HideNodeAction extends AbstractProcessEditAction {

	/**
	 * Identifier built under the change operations view's ID.
	 */
	public static final String ID = ChangeOperationsView.ID + "/ToggleNodeVisibility";

	@Override
	protected String performOperation(	Object selection, ChangeableTemplate template, ChangeableInstance instance,
										SessionToken session) {
		String transactionLabel = null;
		if (selection instanceof DefaultNodeEditPart) {
			DefaultNodeEditPart dnep = (DefaultNodeEditPart) selection;
			Node node = (Node) dnep.getModel();
			int nodeID = node.getID();
			// The label carries the node ID, so node 42 gives "Hide Node 42", whichever way the
			// toggle goes.
			transactionLabel = new StringBuilder("Hide Node ").append(nodeID).toString();
			// Calling equals on the literal makes a missing attribute count as visible: with no
			// VISIBILITY value, nodeIsHidden is false and the toggle receives true.
			boolean nodeIsHidden = "invisible".equals(node.getUserAttributeValue("VISIBILITY"));
			if (isAdhoc(editor)) {
				if (ToggleNodeVisibility.isPossible(instance, nodeID, !nodeIsHidden)) {
					ToggleNodeVisibility.performOperation(instance, nodeID, !nodeIsHidden, updateManager);
				}
			} else {
				if (ToggleNodeVisibility.isPossible(template, nodeID, !nodeIsHidden)) {
					ToggleNodeVisibility.performOperation(template, nodeID, !nodeIsHidden, updateManager);
				}
			}
		}

		return transactionLabel;
	}

	@Override
	protected Object selectionChanged(	IAction action, Object selection, Template template,
		ChangeableInstance instance) {
		if (selection instanceof DefaultNodeEditPart) {
			Object model = ((DefaultNodeEditPart) selection).getModel();
			if (model instanceof DefaultNode) {
				Node node = (Node) model;
				int nodeID = node.getID();
				boolean nodeIsHidden = "invisible".equals(node.getUserAttributeValue("VISIBILITY"));

				if (isAdhoc(editor)) {
					action.setEnabled(ToggleNodeVisibility.isPossible(instance, nodeID, !nodeIsHidden));
				} else {
					action.setEnabled(ToggleNodeVisibility.isPossible(template, nodeID, !nodeIsHidden));
				}

				// The checked state mirrors the current hidden state, not the state after the
				// toggle.
				action.setChecked(nodeIsHidden);
			}

			return selection;
		}

		return null;
	}
}
