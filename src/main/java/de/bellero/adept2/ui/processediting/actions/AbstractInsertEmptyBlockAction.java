/*
 * Base for actions that insert an empty block of a fixed type onto a selected control-flow edge.
 * The block type given at construction picks the enabled and disabled icons and is passed to
 * InsertEmptyBlock when the action runs. The transaction label from the subclass is what
 * performOperation returns. Both the check and the change go to the ad-hoc instance when the
 * editor shows a changeable instance, and to the template otherwise.
 */
package de.bellero.adept2.ui.processediting.actions;

import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.core.changeoperations.InsertEmptyBlock;
import de.bellero.adept2.model.globals.ProcessConstants;
import de.bellero.adept2.model.processmodel.ChangeableInstance;
import de.bellero.adept2.model.processmodel.ChangeableTemplate;
import de.bellero.adept2.model.processmodel.Node;
import de.bellero.adept2.model.processmodel.Template;

public abstract class AbstractInsertEmptyBlockAction extends AbstractControlFlowEdgeEditingAction {
    
    private final String transactionLabel;
    private final ProcessConstants.BlockType type;
    
    protected AbstractInsertEmptyBlockAction(String transactionLabel, ProcessConstants.BlockType type) {
        // The image lookup is static because it must run inside the super call, before this
        // object's fields are set.
        super(getImageForBlockType(type, true), getImageForBlockType(type, false));
        this.transactionLabel = transactionLabel;
        this.type = type;
    }
    
    /**
     * When active is true, this returns the enabled icon path, otherwise the disabled one.
     * Unlisted block types give null, so no image is set for them.
     */
    protected static String getImageForBlockType(ProcessConstants.BlockType type, boolean active) {
        switch (type) {
            case AND_BLOCK:
                return active ? "/images/changeoperations/insertANDBlock_active.gif" : "/images/changeoperations/insertANDBlock_passive.gif";
            case OR_BLOCK:
                return active ? "/images/changeoperations/insertORBlock_active.gif" : "/images/changeoperations/insertORBlock_passive.gif";
            case LOOP_BLOCK:
                return active ? "/images/changeoperations/insertLOOPBlock_active.gif" : "/images/changeoperations/insertLOOPBlock_passive.gif";
            case DFRD_XOR_BLOCK:
                return active ? "/images/changeoperations/insertDfrdXORBlock_active.gif" : "/images/changeoperations/insertDfrdXORBlock_passive.gif";
            default:
                return null;
        }
    }

    @Override
    protected boolean isPossible(Template template, ChangeableInstance instance, Node pred, Node succ) {
        // Whether the edit is ad-hoc is decided from the editor's current instance, not from
        // whether the passed instance is null.
        if (isAdhoc(editor)) {
            return InsertEmptyBlock.isPossible(instance, pred, succ);
        }
        return InsertEmptyBlock.isPossible(template, pred, succ);
    }

    @Override
    protected String performOperation(SessionToken session, ChangeableTemplate template, ChangeableInstance instance, Node pred, Node succ) {
        if (isAdhoc(editor)) {
            InsertEmptyBlock.performOperation(session, instance, pred, succ, type, updateManager);
        } else {
            InsertEmptyBlock.performOperation(session, template, pred, succ, type, updateManager);
        }
        
        // The label is returned whatever InsertEmptyBlock.performOperation produced.
        return transactionLabel;
    }

}
