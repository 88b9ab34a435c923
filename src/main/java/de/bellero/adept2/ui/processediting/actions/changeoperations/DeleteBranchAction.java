/*
 * Enables and performs removal of an empty branch between a selected split node and join node.
 * isPossible records failures in the check report and decides whether the operation may run. It
 * then passes the model to the DeleteEmptyBranch overload for instances or for templates.
 * runChangeOp dispatches the same way on the same selection to make the change, and then clears
 * the focus.
 */
package de.bellero.adept2.ui.processediting.actions.changeoperations;

import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.core.changeoperations.DeleteEmptyBranch;
import de.bellero.adept2.model.common.LocalisedCheckReport;
import de.bellero.adept2.model.common.i18n.LocalisedString;
import de.bellero.adept2.model.processmodel.ChangeableInstance;
import de.bellero.adept2.model.processmodel.ChangeableTemplate;
import de.bellero.adept2.ui.processediting.views.ChangeOperationsView;
import de.bellero.adept2.util.CheckReport;
import de.bellero.adept2.util.CheckReport.ResultType;

import java.net.URI;

import nl.ProcessEditingMessagesLoader;

public class DeleteBranchAction extends ChangeOperationAction {

    /**
     * Built from the change-operations view's ID plus a suffix, so the identifier is namespaced
     * under that view.
     */
    public static final String ID = ChangeOperationsView.ID + "/DeleteBranch";


    public DeleteBranchAction() {
        super("/images/changeoperations/deleteBranch_active.gif",
                        "/images/changeoperations/deleteBranch_passive.gif", "Action.DeleteBranch");
    }


    @Override
    protected boolean isPossible(final CheckReport checkReport) {
        // Check identifier attached to every report entry this method writes itself.
        final String checkId = "Delete Empty Branch";
        if ((getModel() == null)) {
            LocalisedCheckReport.addLocalisedReportEntry(checkReport, checkId,
                            ResultType.FAILURE, new URI[0], "Report.ModelNotExist",
                            ProcessEditingMessagesLoader.getProvider(), new LocalisedString[0]);
        } else {
            // Needs both a start and an end node and no edge. Two nodes plus a selected edge are
            // rejected just like a missing node.
            if ((getStartNode() == null) || (getEndNode() == null) || (getEdge() != null)) {
                LocalisedCheckReport.addLocalisedReportEntry(checkReport, checkId,
                                ResultType.FAILURE, new URI[0], "Report.SplitJoinNodesMustSelected",
                                ProcessEditingMessagesLoader.getProvider(), new LocalisedString[0]);
            } else {
                // Any model that is not a ChangeableInstance is treated as a template. A model of
                // neither type would make the cast throw ClassCastException.
                if ((getModel() instanceof ChangeableInstance)) {
                    return DeleteEmptyBranch.isPossible((ChangeableInstance) getModel(),
                                    getStartNode(), getEndNode(), checkReport);
                } else {
                    return DeleteEmptyBranch.isPossible((ChangeableTemplate) getModel(),
                                    getStartNode(), getEndNode(), checkReport);
                }
            }
        }
        // Reached only from the two failure branches, each of which has already added a report
        // entry.
        return false;
    }


    @Override
    public void runChangeOp(final SessionToken session) {
        if (isEnabled()) {
            if ((getModel() instanceof ChangeableInstance)) {
                DeleteEmptyBranch.performOperation((ChangeableInstance) getModel(), getStartNode(),
                                getEndNode(), getUpdateManager());
            } else {
                DeleteEmptyBranch.performOperation((ChangeableTemplate) getModel(), getStartNode(),
                                getEndNode(), getUpdateManager());
            }
            // Focus is cleared only after the operation has run, and only when the action is
            // enabled.
            clearFocus();
        }
    }

    @Override
    public String getChangeOperationDescription() {
        return "";
    }

}
