/*
 * Base for edit actions on a selected data edge, the link between a data element and an activity
 * node. Selection handling and execution both turn the DataEdgeEditPart into a data element, a
 * node and an access type. For READ and SYSTEM_READ edges the source ID names the data element and
 * the destination ID the node, while for every other access type the roles swap. The subclass
 * decides through isPossible whether the action applies and through isChecked whether it shows
 * checked, and it makes the change in its own performOperation.
 */
package de.bellero.adept2.ui.processediting.actions;

import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.model.globals.ActivityConstants.AccessType;
import de.bellero.adept2.model.processmodel.ChangeableInstance;
import de.bellero.adept2.model.processmodel.ChangeableTemplate;
import de.bellero.adept2.model.processmodel.DataEdge;
import de.bellero.adept2.model.processmodel.DataElement;
import de.bellero.adept2.model.processmodel.Node;
import de.bellero.adept2.model.processmodel.Template;
import de.bellero.adept2.ui.processvisualisation.parts.DataEdgeEditPart;

import org.eclipse.jface.action.IAction;

public abstract class AbstractDataEdgeAction extends AbstractProcessEditAction {

    protected AbstractDataEdgeAction() {
        super();
    }

    protected AbstractDataEdgeAction(String enabledImage, String disabledImage) {
        super(enabledImage, disabledImage);
    }

    protected abstract boolean isPossible(Template template, ChangeableInstance instance, DataElement dataElement, Node node, AccessType accessType);

    protected abstract String performOperation(ChangeableTemplate template, ChangeableInstance instance, SessionToken session, DataElement dataElement, Node node,
            AccessType accessType);

    @Override
    protected Object selectionChanged(IAction action, Object selection, Template template, ChangeableInstance instance) {
        // Both states are reset first, so a rejected selection keeps neither enabled nor checked
        // from an earlier one.
        action.setEnabled(false);
        action.setChecked(false);
        // Unlike the control-flow edge action, there is no type test; a selection that is not a
        // DataEdgeEditPart throws a ClassCastException.
        DataEdgeEditPart deep = (DataEdgeEditPart) selection;
        
        int sourceID = deep.getSourceNodeID();
        int destID = deep.getDestNodeID();
        
        // IDs are resolved in the instance's template when an instance is given, but the passed
        // template is still what isPossible and isChecked receive.
        Template t;
        if (instance != null) {
            t = instance.getTemplate();
        } else {
            t = template;
        }
        
        DataEdge dataEdge = (DataEdge) deep.getModel();
        AccessType accessType = dataEdge.getType();
        
        // For example, a READ edge from ID 7 to ID 3 yields data element 7 and node 3, and an edge
        // of any other type from ID 3 to ID 7 also yields data element 7 and node 3.
        boolean read = accessType == AccessType.READ || accessType == AccessType.SYSTEM_READ;
        
        DataElement dataElement;
        Node node;
        
        if (read) {
            dataElement = t.getDataElement(sourceID);
            node = t.getNode(destID);            
        } else {
            dataElement = t.getDataElement(destID);
            node = t.getNode(sourceID);
        }
        
        // The checked state is only asked for when the action applies; otherwise it stays false
        // from the reset above.
        if (isPossible(template, instance, dataElement, node, accessType)) {
            action.setEnabled(true);
            action.setChecked(isChecked(template, instance, dataElement, node, accessType));
            return selection;
        }
        
        return null;
    }

    /**
     * Default for actions that are not toggles; subclasses override it to show a checked state.
     */
    protected boolean isChecked(Template template, ChangeableInstance instance, DataElement dataElement, Node node, AccessType accessType) {
        return false;
    }

    @Override
    protected String performOperation(Object selection, ChangeableTemplate template, ChangeableInstance instance, SessionToken session) {
        // Repeats the resolution from selectionChanged with the same rule, so the subclass gets
        // the same triple that isPossible was given for this selection.
        DataEdgeEditPart deep = (DataEdgeEditPart) selection;
        
        int sourceID = deep.getSourceNodeID();
        int destID = deep.getDestNodeID();
        
        Template t;
        if (instance != null) {
            t = instance.getTemplate();
        } else {
            t = template;
        }
        
        DataEdge dataEdge = (DataEdge) deep.getModel();
        AccessType accessType = dataEdge.getType();
        
        boolean read = accessType == AccessType.READ || accessType == AccessType.SYSTEM_READ;
        
        DataElement dataElement;
        Node node;
        
        if (read) {
            dataElement = t.getDataElement(sourceID);
            node = t.getNode(destID);            
        } else {
            dataElement = t.getDataElement(destID);
            node = t.getNode(sourceID);
        }
        
        return performOperation(template, instance, session, dataElement, node, accessType);
    }

}
