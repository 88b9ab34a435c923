/*
 * Enables and performs insertion between a set of predecessor nodes and a set of successor nodes.
 * update requires both selection lists to be non-empty, then calls isPossible. isPossible turns
 * each selected edit part into a node ID in predList or succList and asks InsertBetweenNodeSets
 * whether insertion is possible. run wraps runChangeOp in a change transaction and refreshes the
 * viewer and selection. runChangeOp uses the ID lists left by the last isPossible, so an update
 * must come before it.
 */
package de.bellero.adept2.ui.processediting.actions.changeoperations;

import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.core.changeoperations.InsertBetweenNodeSets;
import de.bellero.adept2.model.common.LocalisedCheckReport;
import de.bellero.adept2.model.common.i18n.LocalisedString;
import de.bellero.adept2.model.processmodel.ChangeableInstance;
import de.bellero.adept2.model.processmodel.ChangeableTemplate;
import de.bellero.adept2.model.processmodel.Node;
import de.bellero.adept2.ui.processediting.Activator;
import de.bellero.adept2.ui.processediting.views.ChangeOperationsView;
import de.bellero.adept2.ui.processvisualisation.parts.IProcessEditPart;
import de.bellero.adept2.util.CheckReport;
import de.bellero.adept2.util.CheckReport.ResultType;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

import nl.ProcessEditingMessagesLoader;

import org.eclipse.gef.NodeEditPart;

/**
 * Change operation action inserting between the selected predecessor and successor node sets.
 */
public class InsertBetweenNodeSetsAction extends ChangeOperationAction {

    /**
     * Namespaced under the change-operations view's ID.
     */
    public static final String ID = ChangeOperationsView.ID + "/InsertBetweenNodeSets";
    /**
     * IDs of the predecessor nodes, refilled from the pre-selection on every update; succList
     * holds the successors the same way.
     */
    private List<Integer>      predList;
    private List<Integer>      succList;


    public InsertBetweenNodeSetsAction() {
        super("/images/changeoperations/placeHolder_active.gif",
                        "/images/changeoperations/placeHolder_passive.gif",
                        "Action.InsertBetweenNodeSets");
        // The lists are created once and only cleared and refilled afterwards.
        predList = new ArrayList<Integer>();
        succList = new ArrayList<Integer>();
    }


    /**
     * Takes over the parent's update so that an empty predecessor or successor selection fails
     * before any edit part is inspected.
     */
    @Override
    protected void update(final CheckReport checkReport) {
        boolean enable = true;
        // Clearing first stops IDs from an earlier selection from carrying into this check.
        predList.clear();
        succList.clear();
        // The message key speaks of a single element, but any non-empty list on both sides passes
        // this test.
        if ((getPrimPreSelList().size() == 0) || (getPrimPostSelList().size() == 0)) {
            LocalisedCheckReport.addLocalisedReportEntry(checkReport, "ChangeOperationAction",
                            ResultType.FAILURE, new URI[0],
                            "Report.PrePostSelectionMustHaveSingleElement",
                            ProcessEditingMessagesLoader.getProvider(), new LocalisedString[0]);
            enable = false;
        } else {
            // Both lists are non-empty, so the model and node checks decide.
            enable = isPossible(checkReport);
        }
        setEnabled(enable);
        // Tooltips are refreshed from the report whatever the outcome.
        updateToolTips(checkReport);
    }


    @Override
    protected boolean isPossible(final CheckReport checkReport) {
        if ((getModel() == null)) {
            String checkId = "Insert between node sets is not possible";
            // Report entry for the missing-model case.
            LocalisedCheckReport.addLocalisedReportEntry(checkReport, checkId,
                            ResultType.FAILURE, new URI[0], "Report.ModelNotExist",
                            ProcessEditingMessagesLoader.getProvider(), new LocalisedString[0]);
            return false;
        }

        // Converts each selected pre part into a node ID. The first part that is not a
        // NodeEditPart, or whose model is not a Node, makes the method return false at once and
        // adds no report entry.
        for (IProcessEditPart part : getPrimPreSelList()) {
            // only node parts are allowed in the selection
            if (!(part instanceof NodeEditPart)
                            || !(((NodeEditPart) part).getModel() instanceof Node)) {
                return false;
            }

            NodeEditPart nodePart = (NodeEditPart) part;
            Node node = (Node) nodePart.getModel();
            // Selecting nodes with IDs 3 and 5 as predecessors, for example, gives predList [3, 5]
            // in selection order.
            predList.add(node.getID());
        }

        // The successor selection goes through the same node-only filter and fills succList.
        for (IProcessEditPart part : getPrimPostSelList()) {
            if (!(part instanceof NodeEditPart)
                            || !(((NodeEditPart) part).getModel() instanceof Node)) {
                return false;
            }

            NodeEditPart nodePart = (NodeEditPart) part;
            Node node = (Node) nodePart.getModel();
            succList.add(node.getID());
        }

        // Any model other than an instance is cast to a template.
        if ((getModel() instanceof ChangeableInstance)) {
            return InsertBetweenNodeSets.isPossible((ChangeableInstance) getModel(), predList,
                            succList, checkReport);
        } else {
            return InsertBetweenNodeSets.isPossible((ChangeableTemplate) getModel(), predList,
                            succList, checkReport);
        }
    }


    /**
     * Overrides the parent's run to bracket the operation explicitly.
     */
    @Override
    public void run() {
        if (isEnabled()) {
            // The session token comes from the plug-in's modelling client service.
            SessionToken session =
                            Activator.getDefault().getModellingClientService().getSessionToken();
            // The order matters. The transaction is opened, the operation runs, the transaction is
            // closed, and only then are the viewer and selection refreshed.
            startChangeTransaction();
            runChangeOp(session);
            endChangeTransaction();
            updateViewer();
            updateSelection();
        }
    }


    /**
     * Reuses predList and succList as filled by the last isPossible rather than reading the
     * selection again.
     */
    @Override
    public void runChangeOp(final SessionToken session) {
        if (isEnabled()) {
            if ((getModel() instanceof ChangeableInstance)) {
                InsertBetweenNodeSets.performOperation(session, (ChangeableInstance) getModel(),
                                predList, succList, getUpdateManager());
            } else {
                InsertBetweenNodeSets.performOperation(session, (ChangeableTemplate) getModel(),
                                predList, succList, getUpdateManager());
            }
        }
    }


    @Override
    public String getChangeOperationDescription() {
        // The only action here that returns a non-empty description.
        return "InsertBetweenNodeSets";
    }


}
