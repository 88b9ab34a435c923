/*
 * Enables and performs insertion of an empty branch between a selected split node and end node.
 * isPossible rejects a missing model or an incomplete selection with a localised report entry. It
 * then passes the decision to the instance or template overload of InsertEmptyBranch. runChangeOp
 * dispatches the same way on the same start and end nodes, passing the session.
 */
package de.bellero.adept2.ui.processediting.actions.changeoperations;

import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.core.changeoperations.InsertEmptyBranch;
import de.bellero.adept2.model.common.LocalisedCheckReport;
import de.bellero.adept2.model.common.i18n.LocalisedString;
import de.bellero.adept2.model.processmodel.ChangeableInstance;
import de.bellero.adept2.model.processmodel.ChangeableTemplate;
import de.bellero.adept2.ui.processediting.views.ChangeOperationsView;
import de.bellero.adept2.util.CheckReport;
import de.bellero.adept2.util.CheckReport.ResultType;

import java.net.URI;

import nl.ProcessEditingMessagesLoader;

public class InsertBranchAction extends ChangeOperationAction {

    /**
     * Namespaced under the change-operations view's ID.
     */
    public static final String ID = ChangeOperationsView.ID + "/InsertBranch";


    public InsertBranchAction() {
        super("/images/changeoperations/insertBranch_active.gif",
                        "/images/changeoperations/insertBranch_passive.gif", "Action.InsertBranch");

    }


    @Override
    protected boolean isPossible(final CheckReport checkReport) {
        // Identifier used for both report entries written here.
        final String checkId = "Insert Branch";
        if ((getModel() == null)) {
            LocalisedCheckReport.addLocalisedReportEntry(checkReport, checkId,
                            ResultType.FAILURE, new URI[0], "Report.ModelNotExist",
                            ProcessEditingMessagesLoader.getProvider(), new LocalisedString[0]);
            return false;
        }

        // Both nodes must be present and no edge may be selected.
        if ((getStartNode() == null) || (getEndNode() == null) || (getEdge() != null)) {
            LocalisedCheckReport.addLocalisedReportEntry(checkReport, checkId,
                            ResultType.FAILURE, new URI[0], "Report.SplitEndNodeMustSelected",
                            ProcessEditingMessagesLoader.getProvider(), new LocalisedString[0]);
            return false;
        }

        // Any model other than an instance is cast to a template.
        if ((getModel() instanceof ChangeableInstance)) {
            return InsertEmptyBranch.isPossible((ChangeableInstance) getModel(), getStartNode(),
                            getEndNode(), checkReport);
        } else {
            return InsertEmptyBranch.isPossible((ChangeableTemplate) getModel(), getStartNode(),
                            getEndNode(), checkReport);
        }
    }


    @Override
    public void runChangeOp(final SessionToken session) {
        // Does nothing unless the action is currently enabled.
        if (isEnabled()) {
            if ((getModel() instanceof ChangeableInstance)) {
                InsertEmptyBranch.performOperation(session, (ChangeableInstance) getModel(),
                                getStartNode(), getEndNode(), getUpdateManager());
            } else {
                InsertEmptyBranch.performOperation(session, (ChangeableTemplate) getModel(),
                                getStartNode(), getEndNode(), getUpdateManager());
            }
        }
    }

    @Override
    public String getChangeOperationDescription() {
        // Returns an empty description.
        return "";
    }


}
