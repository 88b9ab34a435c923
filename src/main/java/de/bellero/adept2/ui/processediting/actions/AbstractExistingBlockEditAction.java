/*
 * Base for edit actions on an existing block, chosen by selecting either the split node that opens
 * it or the join node that closes it. getSplitJoin maps the selected node to the pair of split and
 * join. It reads the node type from the template, using the instance's template when an instance
 * is given, and finds the partner through the corresponding block node ID. selectionChanged
 * enables the action according to the subclass's isPossible for that pair, and performOperation
 * recomputes the pair and delegates to the subclass overload. Nodes that open or close no block
 * yield null in both.
 */
package de.bellero.adept2.ui.processediting.actions;

import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.model.globals.ProcessConstants;
import de.bellero.adept2.model.processmodel.ChangeableInstance;
import de.bellero.adept2.model.processmodel.ChangeableTemplate;
import de.bellero.adept2.model.processmodel.Instance;
import de.bellero.adept2.model.processmodel.Node;
import de.bellero.adept2.model.processmodel.Template;
import de.bellero.adept2.ui.processvisualisation.parts.DataElementEditPart;
import de.bellero.adept2.ui.processvisualisation.parts.DefaultNodeEditPart;

import org.eclipse.jface.action.IAction;

public abstract class AbstractExistingBlockEditAction extends AbstractProcessEditAction {

    protected AbstractExistingBlockEditAction() {
        super();
    }
    
    protected AbstractExistingBlockEditAction(String enabledImage, String disabledImage) {
        super(enabledImage, disabledImage);
    }

    @Override
    protected final Object selectionChanged(IAction action, Object selection, Template template, ChangeableInstance instance) {
        // Data elements are not control-flow nodes, so they are rejected before the cast below.
        if (selection instanceof DataElementEditPart) {
            return null;
        }
        
        // Every other selection is assumed to be a DefaultNodeEditPart whose model is a Node.
        Node splitOrJoin = (Node) ((DefaultNodeEditPart) selection).getModel();
        Node[] splitJoin = getSplitJoin(template, instance, splitOrJoin);
        
        if (splitJoin == null) {
            return null;
        }
        
        Node split = splitJoin[0];
        Node join = splitJoin[1];
        // The selection is returned even when isPossible is false; only the enabled state carries
        // the decision.
        action.setEnabled(isPossible(template, instance, split, join));
        return selection;
    }

    protected abstract boolean isPossible(Template template, ChangeableInstance instance, Node pred, Node succ);

    @Override
    protected final String performOperation(Object selection, ChangeableTemplate template, ChangeableInstance instance, SessionToken session) {
        Node splitOrJoin = (Node) ((DefaultNodeEditPart) selection).getModel();
        Node[] splitJoin = getSplitJoin(template, instance, splitOrJoin);
        // A node that is neither a split nor a join yields no pair, and null is returned instead
        // of a transaction label.
        if (splitJoin == null) {
            return null;
        }
        Node split = splitJoin[0];
        Node join = splitJoin[1];
        return performOperation(session, template, instance, split, join);
    }

    protected abstract String performOperation(SessionToken session, ChangeableTemplate template, ChangeableInstance instance, Node pred, Node succ);
    
    protected final Node[] getSplitJoin(Template template, Instance instance, Node node) {
        Template myTemplate = template;
        if (instance != null) {
            myTemplate = instance.getTemplate();
        }
        
        // The type is read by node ID from the chosen template, not from the passed node object.
        ProcessConstants.NodeType type = myTemplate.getNodeType(node.getID());
        
        Node split, join;
        
        // For example, selecting an XOR join with ID 9 whose corresponding block node ID is 4
        // gives split as node 4 and join as the selected node. Activities and any other unlisted
        // types return null.
        switch (type) {
            case NT_AND_SPLIT:
            case NT_XOR_SPLIT:
            case NT_STARTLOOP:
            case NT_DFRD_XOR_SPLIT:
                split = node;
                join = myTemplate.getNode(myTemplate.getNodeCorrespondingBlockNodeID(split.getID()));
                break;
            case NT_AND_JOIN:
            case NT_XOR_JOIN:
            case NT_ENDLOOP:
                join = node;
                split = myTemplate.getNode(myTemplate.getNodeCorrespondingBlockNodeID(join.getID()));
                break;
            default:
                return null;
        }
        
        // Callers rely on this order: index 0 is always the split and index 1 the join.
        return new Node[] { split, join };
    }

}
