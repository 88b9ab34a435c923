/*
 * Toggles the optional flag of the data edge that links a node to a data element for one access
 * type, working on a running instance when one is given and on the template otherwise. isPossible
 * asks UpdateDataEdge whether the OPTIONAL property may change, isChecked reads the current flag,
 * and performOperation inverts that flag and submits it through UpdateDataEdge.
 */
package de.bellero.adept2.ui.processediting.actions;

import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.core.changeoperations.UpdateDataEdge;
import de.bellero.adept2.model.globals.ActivityConstants;
import de.bellero.adept2.model.globals.ProcessConstants;
import de.bellero.adept2.model.processmodel.ChangeableInstance;
import de.bellero.adept2.model.processmodel.ChangeableTemplate;
import de.bellero.adept2.model.processmodel.DataEdge;
import de.bellero.adept2.model.processmodel.DataElement;
import de.bellero.adept2.model.processmodel.Node;
import de.bellero.adept2.model.processmodel.ProcessModelFactory;
import de.bellero.adept2.model.processmodel.Template;
import de.bellero.adept2.ui.processediting.Activator;

/**
 * This action allows users to toggle the optional property of a data edge.
 */
public class ToggleDataEdgeOptionalAction extends AbstractDataEdgeAction {

	@Override
	protected boolean isPossible(Template template, ChangeableInstance instance, DataElement dataElement, Node node, ActivityConstants.AccessType accessType) {
		// A non-null instance takes precedence, so the template is consulted only when no instance
		// is given.
		if (instance != null) {
			return UpdateDataEdge.isPossible(instance, node.getID(), dataElement.getID(), accessType, ProcessConstants.DataEdgeProperty.OPTIONAL);
		} else {
			return UpdateDataEdge.isPossible(template, node.getID(), dataElement.getID(), accessType, ProcessConstants.DataEdgeProperty.OPTIONAL);
		}
	}

	@Override
	protected boolean isChecked(Template template, ChangeableInstance instance, DataElement dataElement, Node node, ActivityConstants.AccessType accessType) {
		DataEdge dataEdge;
		if (instance != null) {
			// For an instance, the current flag is read from the edge in the instance's template.
			dataEdge = instance.getTemplate().getDataEdge(node.getID(), dataElement.getID(), accessType);
		} else {
			dataEdge = template.getDataEdge(node.getID(), dataElement.getID(), accessType);
		}
		return dataEdge.isOptional();
	}

	@Override
	protected String performOperation(ChangeableTemplate template, ChangeableInstance instance, SessionToken session, DataElement dataElement,
			Node node, ActivityConstants.AccessType accessType) {
		ProcessModelFactory pmf = Activator.getDefault().getModellingClientService().getProcessModelFactory();
		

		// The new value is the inverse of the current one, e.g. an optional edge becomes
		// mandatory.
		boolean optional = !isChecked(template, instance, dataElement, node, accessType);
		// The new edge only carries the access type and the new flag, and OPTIONAL is passed as
		// the property that the update changes.
		DataEdge dataEdge = pmf.createDataEdge(accessType, optional, null);
		if (instance != null) {
			UpdateDataEdge.performOperation(session, instance, node.getID(), dataElement.getID(), accessType, dataEdge, updateManager, ProcessConstants.DataEdgeProperty.OPTIONAL);
		} else {
			UpdateDataEdge.performOperation(session, template, node.getID(), dataElement.getID(), accessType, dataEdge, updateManager, ProcessConstants.DataEdgeProperty.OPTIONAL);
		}
		return String.format("Toggle optional access data edge (%s, %s, %s)", node.getName(), dataElement.getName(), accessType);
	}

}
