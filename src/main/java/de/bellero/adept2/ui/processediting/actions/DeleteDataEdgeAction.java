/*
 * Deletes the data edge with a given access type between a node and a data element, choosing the
 * instance whenever one is passed and the template otherwise.
 */
package de.bellero.adept2.ui.processediting.actions;

import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.core.changeoperations.DeleteDataEdge;
import de.bellero.adept2.model.globals.ActivityConstants;
import de.bellero.adept2.model.processmodel.ChangeableInstance;
import de.bellero.adept2.model.processmodel.ChangeableTemplate;
import de.bellero.adept2.model.processmodel.DataElement;
import de.bellero.adept2.model.processmodel.Node;
import de.bellero.adept2.model.processmodel.Template;

/**
 * Delete Data Edge action.
 * 
 * 
 */

public class DeleteDataEdgeAction extends AbstractDataEdgeAction {

	@Override
	protected boolean isPossible(	Template template, ChangeableInstance instance, DataElement dataElement, Node node,
									ActivityConstants.AccessType type) {
		// The instance is used whenever it is non-null, without consulting isAdhoc.
		if (instance != null) {
			return DeleteDataEdge.isPossible(instance, node, dataElement, type);
		} else {
			return DeleteDataEdge.isPossible(template, node, dataElement, type);
		}
	}

	@Override
	protected String performOperation(	ChangeableTemplate template, ChangeableInstance instance, SessionToken session,
										DataElement dataElement, Node node, ActivityConstants.AccessType accessType) {
		if (instance != null) {
			DeleteDataEdge.performOperation(session, instance, node, dataElement, accessType, updateManager);
		} else {
			DeleteDataEdge.performOperation(session, template, node, dataElement, accessType, updateManager);
		}

		// The label lists the node name, the data element name and the access type; a node "Check"
		// and an element "Amount" give "Delete data edge (Check, Amount, " followed by the type's
		// string form and ")".
		return String.format("Delete data edge (%s, %s, %s)", node.getName(), dataElement.getName(), accessType);
	}
}
