/*
 * Shared base for actions that insert an empty block between two selected nodes. A subclass
 * supplies the block type through getBlockType, for example the AND block. isPossible requires a
 * start node, an end node and no edge, and then asks the instance or template overload of
 * InsertEmptyBlock. runChangeOp performs the insertion with that block type, or logs a severe
 * message and changes nothing when the type is null.
 */
package de.bellero.adept2.ui.processediting.actions.changeoperations;

import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.core.changeoperations.InsertEmptyBlock;
import de.bellero.adept2.model.common.LocalisedCheckReport;
import de.bellero.adept2.model.common.i18n.LocalisedString;
import de.bellero.adept2.model.globals.ProcessConstants;
import de.bellero.adept2.model.processmodel.ChangeableInstance;
import de.bellero.adept2.model.processmodel.ChangeableTemplate;
import de.bellero.adept2.util.CheckReport;
import de.bellero.adept2.util.CheckReport.ResultType;

import java.net.URI;

import nl.ProcessEditingMessagesLoader;

/**
 * Base class for change operation actions inserting an empty block of the type given by
 * {@link #getBlockType()}.
 */
public abstract class InsertBlockAction extends ChangeOperationAction {

    /**
     * Icon paths and action name are passed straight to ChangeOperationAction.
     */
    public InsertBlockAction(final String enabledImage, final String disableImage,
                             final String actionName) {
        super(enabledImage, disableImage, actionName);
    }


    @Override
    protected boolean isPossible(final CheckReport checkReport) {
        // Identifier used for the selection failure below.
        final String checkId = "Insert Block.";
        if ((getModel() == null)) {
            // The missing-model entry's identifier includes the block type's string form.
            // getBlockType must therefore not return null, or this call throws a
            // NullPointerException.
            LocalisedCheckReport.addLocalisedReportEntry(checkReport,
                            String.format("Insert Block. Type: %s", getBlockType().toString()),
                            ResultType.FAILURE, new URI[0], "Report.ModelNotExist",
                            ProcessEditingMessagesLoader.getProvider(), new LocalisedString[0]);
        } else {
            // The two nodes between which the block is inserted must both be selected, and the
            // selection must not include an edge.
            if ((getStartNode() == null) || (getEndNode() == null) || (getEdge() != null)) {
                LocalisedCheckReport.addLocalisedReportEntry(checkReport, checkId,
                                ResultType.FAILURE, new URI[0],
                                "Report.FollowingNodesMustSelected",
                                ProcessEditingMessagesLoader.getProvider(), new LocalisedString[0]);
            } else {
                // Any model other than an instance is cast to a template.
                if ((getModel() instanceof ChangeableInstance)) {
                    return InsertEmptyBlock.isPossible((ChangeableInstance) getModel(),
                                    getStartNode(), getEndNode(), checkReport);
                } else {
                    return InsertEmptyBlock.isPossible((ChangeableTemplate) getModel(),
                                    getStartNode(), getEndNode(), checkReport);
                }
            }
        }
        // Reached only after one of the failure entries above.
        return false;
    }


    @Override
    public void runChangeOp(final SessionToken session) {
        if (isEnabled()) {
            // A null block type is tolerated here and leads to a logged error without any model
            // change.
            if (getBlockType() != null) {
                if ((getModel() instanceof ChangeableInstance)) {
                    InsertEmptyBlock.performOperation(session, (ChangeableInstance) getModel(),
                                    getStartNode(), getEndNode(), getBlockType(),
                                    getUpdateManager());
                } else {
                    InsertEmptyBlock.performOperation(session, (ChangeableTemplate) getModel(),
                                    getStartNode(), getEndNode(), getBlockType(),
                                    getUpdateManager());
                }
            } else {
                logger.severe("Tried to perform InsertBlock operation but no BlockType specified");
            }
        }

    }


    /**
     * Subclasses return the block type to insert; the subclass shown here returns AND_BLOCK.
     */
    protected abstract ProcessConstants.BlockType getBlockType();


    @Override
    public String getChangeOperationDescription() {
        // Returns an empty description.
        return "";
    }

}
