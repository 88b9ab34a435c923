/*
 * Enables and performs deletion of exactly one selected data element. isPossible accepts a
 * selection holding a single data element on either the start or the end side and reports a
 * localised failure otherwise. runChangeOp deletes that element through the instance or template
 * overload of DeleteDataElement. It picks the element in the same order isPossible checked it.
 * After the selection update, both selection and focus are cleared, so the deleted element does
 * not stay selected.
 */
package de.bellero.adept2.ui.processediting.actions.changeoperations;

import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.core.changeoperations.DeleteDataElement;
import de.bellero.adept2.model.common.LocalisedCheckReport;
import de.bellero.adept2.model.common.i18n.LocalisedString;
import de.bellero.adept2.model.processmodel.ChangeableInstance;
import de.bellero.adept2.model.processmodel.ChangeableTemplate;
import de.bellero.adept2.model.processmodel.DataElement;
import de.bellero.adept2.ui.processediting.views.ChangeOperationsView;
import de.bellero.adept2.ui.processvisualisation.UISettings;
import de.bellero.adept2.util.CheckReport;
import de.bellero.adept2.util.CheckReport.ResultType;

import java.net.URI;

import nl.ProcessEditingMessagesLoader;

import org.eclipse.gef.GraphicalViewer;

/**
 * Change operation action deleting a single selected data element.
 */
public class DeleteDataElementAction extends ChangeOperationAction {

    /**
     * Namespaced under the change-operations view's ID.
     */
    public static final String ID = ChangeOperationsView.ID + "/DeleteDataElement";


    public DeleteDataElementAction() {
        super("/images/changeoperations/placeHolder_active.gif",
                        "/images/changeoperations/placeHolder_passive.gif",
                        "Action.DeleteDataElement");
    }


    @Override
    protected boolean isPossible(final CheckReport checkReport) {
        // Identifier used for the report entries written here.
        final String checkId = "Delete Data Element";
        if ((getModel() == null)) {
            LocalisedCheckReport.addLocalisedReportEntry(checkReport, checkId,
                            ResultType.FAILURE, new URI[0], "Report.ModelNotExist",
                            ProcessEditingMessagesLoader.getProvider(), new LocalisedString[0]);
            // Without a model, none of the selection checks below are evaluated.
            return false;
        }

        // Accepts either a start data element with no end data element and no end node, or an end
        // data element with no start data element and no start node. The start node is not checked
        // in the first alternative. A start data element plus a selected start node still passes,
        // while a start data element plus an end node fails.
        if (((getStartDataElement() != null) && (getEndDataElement() == null)
                        && (getEndNode() == null))
                        || ((getEndDataElement() != null) && (getStartDataElement() == null)
                                        && (getStartNode() == null))) {
            // Whenever the condition above holds, exactly one data element is non-null, so this
            // test picks the side that was selected.
            if (getStartDataElement() != null) {
                if ((getModel() instanceof ChangeableInstance)) {
                    return DeleteDataElement.isPossible((ChangeableInstance) getModel(),
                                    getStartDataElement(), checkReport);
                } else {
                    return DeleteDataElement.isPossible((ChangeableTemplate) getModel(),
                                    getStartDataElement(), checkReport);
                }
            } else {
                if ((getModel() instanceof ChangeableInstance)) {
                    return DeleteDataElement.isPossible((ChangeableInstance) getModel(),
                                    getEndDataElement(), checkReport);
                } else {
                    return DeleteDataElement.isPossible((ChangeableTemplate) getModel(),
                                    getEndDataElement(), checkReport);
                }
            }
        }
        // Reached for any other selection, such as no data element, both data elements, or a data
        // element paired with a node on the opposite side.
        LocalisedCheckReport.addLocalisedReportEntry(checkReport, checkId,
                        ResultType.FAILURE, new URI[0], "Report.SingleDataElementMustSelected",
                        ProcessEditingMessagesLoader.getProvider(), new LocalisedString[0]);

        return false;
    }


    @Override
    public void runChangeOp(final SessionToken session) {
        if (isEnabled()) {
            // Uses the same start-first order as isPossible, so the element deleted is the one
            // that was checked.
            DataElement dataElement = null;
            if (getStartDataElement() != null) {
                dataElement = getStartDataElement();
            } else {
                dataElement = getEndDataElement();
            }
            if ((getModel() instanceof ChangeableInstance)) {
                // Unlike the branch and block operations, this call also passes the session.
                DeleteDataElement.performOperation(session, (ChangeableInstance) getModel(),
                                dataElement, getUpdateManager());
            } else {
                DeleteDataElement.performOperation(session, (ChangeableTemplate) getModel(),
                                dataElement, getUpdateManager());
            }
        }
    }


    /**
     * Overridden with an empty body, so none of the parent's showChanges logic runs for this
     * action.
     */
    @Override
    protected void showChanges(final GraphicalViewer moDrawingViewer, final UISettings astUiSettings) {
    }

    /**
     * The parent's update runs first, and the cleanup afterwards leaves no selection or focus on
     * the deleted element.
     */
    @Override
    protected void updateSelection() {
        super.updateSelection();
        clearSelection();
        clearFocus();
    }


    /**
     * Returns an empty description.
     */
    @Override
    public String getChangeOperationDescription() {
        return "";
    }


}
