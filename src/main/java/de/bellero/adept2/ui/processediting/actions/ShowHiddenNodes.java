/*
 * Reveals hidden nodes on a selected edge in the process graph. selectionChanged asks the editor's
 * selection manager for the node IDs on the selected edge and keeps those whose VISIBILITY user
 * attribute is "invisible". It enables the action when at least one of them can be toggled,
 * checking the instance in ad hoc mode and the template otherwise. performOperation repeats that
 * filter and then toggles each qualifying node.
 */
package de.bellero.adept2.ui.processediting.actions;

import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.core.changeoperations.ToggleNodeVisibility;
import de.bellero.adept2.model.processmodel.ChangeableInstance;
import de.bellero.adept2.model.processmodel.ChangeableTemplate;
import de.bellero.adept2.model.processmodel.Node;
import de.bellero.adept2.model.processmodel.Template;
import de.bellero.adept2.ui.processvisualisation.parts.EdgeEditPart;

import java.util.LinkedList;
import java.util.List;

import org.eclipse.jface.action.IAction;

/**
 * Edit action to show the hidden nodes on the selected edge between two nodes.
 * 
 */
public class ShowHiddenNodes extends AbstractProcessEditAction {

	@Override
	public String performOperation(Object selection, ChangeableTemplate template, ChangeableInstance instance, SessionToken session) {
		// Stays null on every path, so no transaction label is returned.
		String transactionLabel = null;
		if (selection instanceof EdgeEditPart) {
			EdgeEditPart eep = (EdgeEditPart) selection;
			// template might be null when editor is in invisible view
			if (template == null) {
				if (instance != null) {
					template = (ChangeableTemplate) instance.getTemplate();
				}
			}
			List<Integer> hiddenNodes = editor.getSelectionManager().getAllNodesOnEdgeWithHiddenNodes(eep, template);
			// Candidates are all gathered before any toggle runs, so each isPossible check sees
			// the model before this operation changes it.
			List<Integer> nodesToShow = new LinkedList<>();
			for (Integer nodeID : hiddenNodes) {
				Node node = template.getNode(nodeID.intValue());
				// only hidden nodes are relevant
				if ("invisible".equals(node.getUserAttributeValue("VISIBILITY"))) {
					if (isAdhoc(editor)) {
						// Passes false, the same flag used for the toggle below, so only nodes
						// that can take that change are collected.
						if (ToggleNodeVisibility.isPossible(instance, nodeID.intValue(), false)) {
							nodesToShow.add(nodeID);
						}
					} else {
						if (ToggleNodeVisibility.isPossible(template, nodeID.intValue(), false)) {
							nodesToShow.add(nodeID);
						}
					}
				}
			}
			for (Integer nodeID : nodesToShow) {
				if (isAdhoc(editor)) {
					ToggleNodeVisibility.performOperation(instance, nodeID, false, updateManager);
				} else {
					ToggleNodeVisibility.performOperation(template, nodeID, false, updateManager);
				}
			}
			return transactionLabel;
		}
		return transactionLabel;
	}

	@Override
	public Object selectionChanged(IAction action, Object selection, Template template, ChangeableInstance instance) {
		if (selection instanceof EdgeEditPart) {
			EdgeEditPart eep = (EdgeEditPart) selection;
			List<Integer> hiddenNodes = editor.getSelectionManager().getAllNodesOnEdgeWithHiddenNodes(eep, template);

			boolean possible = false;
			for (Integer nodeID : hiddenNodes) {
				Node node = template.getNode(nodeID.intValue());
				// only hidden nodes are relevant
				if ("invisible".equals(node.getUserAttributeValue("VISIBILITY"))) {
					if (isAdhoc(editor)) {
						if (ToggleNodeVisibility.isPossible(instance, nodeID.intValue(), false)) {
							possible = true;
							// One togglable hidden node is enough to enable the action, so the
							// scan stops here.
							break;
						}
					} else {
						if (ToggleNodeVisibility.isPossible(template, nodeID.intValue(), false)) {
							possible = true;
							break;
						}
					}
				}
			}
			// Any edge selection is returned, whether the action ends up enabled or disabled;
			// other selections return null.
			action.setEnabled(possible);
			return selection;
		}
		return null;
	}
}
