/*
 * Base for edit actions that work on a control-flow edge selected in the process graph. On a
 * selection change it rejects data edges and checks that the edge model equals the template's
 * control edge between the same source and destination IDs. It then resolves both end nodes and
 * asks the subclass's isPossible, and only on success enables the action and returns the
 * selection. performOperation resolves the nodes again from the stored edit part and hands them to
 * the subclass overload, whose string it returns.
 */
package de.bellero.adept2.ui.processediting.actions;

import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.model.globals.ProcessConstants;
import de.bellero.adept2.model.processmodel.ChangeableInstance;
import de.bellero.adept2.model.processmodel.ChangeableTemplate;
import de.bellero.adept2.model.processmodel.Edge;
import de.bellero.adept2.model.processmodel.Node;
import de.bellero.adept2.model.processmodel.Template;
import de.bellero.adept2.ui.processvisualisation.parts.DataEdgeEditPart;
import de.bellero.adept2.ui.processvisualisation.parts.EdgeEditPart;

import org.eclipse.jface.action.IAction;

public abstract class AbstractControlFlowEdgeEditingAction extends AbstractProcessEditAction {
    
    protected AbstractControlFlowEdgeEditingAction() {
        super();
    }

    protected AbstractControlFlowEdgeEditingAction(String enabledImage, String disabledImage) {
        super(enabledImage, disabledImage);
    }

    @Override
    protected Object selectionChanged(IAction action, Object selection, Template template, ChangeableInstance instance) {
        // Data edges are handled by AbstractDataEdgeAction; here they return null without enabling
        // the action.
        if (selection instanceof DataEdgeEditPart) {
            return null;
        }
        
        // Any selection that is not a data edge is assumed to be an EdgeEditPart; anything else
        // throws a ClassCastException.
        EdgeEditPart eep = (EdgeEditPart) selection;
        int predID = eep.getSourceNodeID();
        int succID = eep.getDestNodeID();
        Edge edge = (Edge) eep.getModel();
        // The edge is looked up in the passed template even for an instance, and must be its
        // control edge from predID to succID; otherwise the selection is dropped.
        if (!edge.equals(template.getEdge(predID, succID, ProcessConstants.EdgeType.ET_CONTROL))) {
            return null;
        }
        
        Node pred, succ;
        // When an ad-hoc instance is given, the nodes come from the instance's own template so the
        // subclass works on instance-side node objects.
        if (instance != null) {
            pred = instance.getTemplate().getNode(predID);
            succ = instance.getTemplate().getNode(succID);
        } else {
            pred = template.getNode(predID);
            succ = template.getNode(succID);
        }
        
        // This method only ever sets the action to enabled; leaving it disabled is up to the
        // caller's reset before the call.
        if (isPossible(template, instance, pred, succ)) {
            action.setEnabled(true);
            return selection;
        }
        
        return null;
    }

    protected abstract boolean isPossible(Template template, ChangeableInstance instance, Node pred, Node succ);

    @Override
    protected final String performOperation(Object selection, ChangeableTemplate template, ChangeableInstance instance, SessionToken session) {
        // Assumes the selection is the edge part accepted earlier; neither the edge check nor
        // isPossible is repeated here.
        EdgeEditPart eep = (EdgeEditPart) selection;
        int predID = eep.getSourceNodeID();
        int succID = eep.getDestNodeID();
        
        Node pred, succ;
        if (instance != null) {
            pred = instance.getTemplate().getNode(predID);
            succ = instance.getTemplate().getNode(succID);
        } else {
            pred = template.getNode(predID);
            succ = template.getNode(succID);
        }
        
        return performOperation(session, template, instance, pred, succ);
    }

    protected abstract String performOperation(SessionToken session, ChangeableTemplate template, ChangeableInstance instance, Node pred, Node succ);

}
