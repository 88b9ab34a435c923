/*
 * Enables and performs deletion of a single selected node. The node may come from either the start
 * or the end selection slot, and the selection must not include an edge. isPossible validates this
 * through the instance or template overload of DeleteNode and reports a localised failure for any
 * other selection. runChangeOp first looks the node up by ID in the current model. It returns
 * without changing anything when the node is no longer there, and otherwise deletes it. After the
 * selection update, selection and focus are cleared.
 */
package de.bellero.adept2.ui.processediting.actions.changeoperations;

import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.core.changeoperations.DeleteNode;
import de.bellero.adept2.model.common.LocalisedCheckReport;
import de.bellero.adept2.model.common.i18n.LocalisedString;
import de.bellero.adept2.model.processmodel.ChangeableInstance;
import de.bellero.adept2.model.processmodel.ChangeableTemplate;
import de.bellero.adept2.model.processmodel.Node;
import de.bellero.adept2.ui.processediting.views.ChangeOperationsView;
import de.bellero.adept2.ui.processvisualisation.UISettings;
import de.bellero.adept2.util.CheckReport;
import de.bellero.adept2.util.CheckReport.ResultType;

import java.net.URI;

import nl.ProcessEditingMessagesLoader;

import org.eclipse.gef.GraphicalViewer;

public class DeleteNodeAction extends ChangeOperationAction {

    /**
     * Namespaced under the change-operations view's ID.
     */
    public static final String ID = ChangeOperationsView.ID + "/DeleteNode";


    /**
     * Empty override, so this action runs none of the parent's showChanges logic.
     */
    @Override
    protected void showChanges(final GraphicalViewer moDrawingViewer, final UISettings astUiSettings) {

    }


    public DeleteNodeAction() {
        super("/images/changeoperations/deleteNode_active.gif",
                        "/images/changeoperations/deleteNode_passive.gif", "Action.DeleteNode");
    }


    @Override
    protected boolean isPossible(final CheckReport checkReport) {

        // Identifier used for the report entries written here.
        final String checkId = "Delete Node";
        if ((getModel() == null)) {
            LocalisedCheckReport.addLocalisedReportEntry(checkReport, checkId,
                            ResultType.FAILURE, new URI[0], "Report.ModelNotExist",
                            ProcessEditingMessagesLoader.getProvider(), new LocalisedString[0]);
            // Without a model, no selection check is attempted.
            return false;
        }

        // First accepted shape is a start node only, with no end node and no edge.
        if ((getStartNode() != null) && (getEndNode() == null) && (getEdge() == null)) {
            if ((getModel() instanceof ChangeableInstance)) {
                return DeleteNode.isPossible((ChangeableInstance) getModel(), getStartNode(),
                                checkReport);
            } else {
                return DeleteNode.isPossible((ChangeableTemplate) getModel(), getStartNode(),
                                checkReport);
            }
        } else if ((getStartNode() == null) && (getEndNode() != null) && (getEdge() == null)) {
            // Second accepted shape is an end node only, with no start node and no edge; any model
            // other than an instance is cast to a template.
            if ((getModel() instanceof ChangeableInstance)) {
                return DeleteNode.isPossible((ChangeableInstance) getModel(), getEndNode(),
                                checkReport);
            } else {
                return DeleteNode.isPossible((ChangeableTemplate) getModel(), getEndNode(),
                                checkReport);
            }
        } else {
            // Covers every other selection: no node, two nodes, or any selection that includes an
            // edge.
            LocalisedCheckReport.addLocalisedReportEntry(checkReport, checkId,
                            ResultType.FAILURE, new URI[0], "Report.SingleNodeMustSelected",
                            ProcessEditingMessagesLoader.getProvider(), new LocalisedString[0]);
            // The check fails with the report entry above.
            return false;
        }
    }


    @Override
    public void runChangeOp(final SessionToken session) {
        if (isEnabled()) {

            // The selection is read once into locals, so the same node is used for both the lookup
            // and the deletion.
            Node startNode = getStartNode();
            Node endNode = getEndNode();
            // The start node takes priority. isPossible accepts only selections where exactly one
            // of the two slots holds a node.
            if (startNode != null) {
                // For an instance, the lookup goes through the instance's template using the
                // node's ID.
                if ((getModel() instanceof ChangeableInstance)) {
                    // the node may already have been removed from the model

                    ChangeableInstance model = (ChangeableInstance) getModel();
                    // check if instance contains the selected node
                    Node containedNode = model.getTemplate().getNode(startNode.getID());
                    // Deletes only if the template still resolves the ID to a node.
                    if (containedNode != null) {
                        // if it is still contained in instance
                        DeleteNode.performOperation(session, (ChangeableInstance) getModel(),
                                        startNode, getUpdateManager());
                    } else {
                        // if this is not contained in instance anymore
                        return;
                    }

                } else {
                    // the node may already have been removed from the model
                    ChangeableTemplate model = (ChangeableTemplate) getModel();
                    // check if template contains the selected node
                    Node containedNode = model.getNode(startNode.getID());
                    // For a template, the node is looked up directly by ID in the template.
                    if (containedNode != null) { // node is contained in
                                                 // template then
                        DeleteNode.performOperation(session, (ChangeableTemplate) getModel(),
                                        startNode, getUpdateManager());
                    } else {
                        // The node is gone from the template, so the action ends without any
                        // change.
                        return;
                    }
                }
            } else {

                // The end-node path mirrors the start-node path, using the end node's ID for the
                // lookup.
                if ((getModel() instanceof ChangeableInstance)) {
                    // the node may already have been removed from the model

                    ChangeableInstance model = (ChangeableInstance) getModel();
                    // check if instance contains the selected node
                    Node containedNode = model.getTemplate().getNode(endNode.getID());

                    // Deletes only if the instance's template still holds a node with this ID.
                    if (containedNode != null) {
                        // if it is still contained in instance
                        DeleteNode.performOperation(session, (ChangeableInstance) getModel(),
                                        endNode, getUpdateManager());
                    } else {
                        // Missing node, so the method returns quietly without reporting anything.
                        return;
                    }
                } else {
                    // the node may already have been removed from the model

                    ChangeableTemplate model = (ChangeableTemplate) getModel();
                    // check if template contains the selected node

                    Node containedNode = model.getNode(endNode.getID());

                    // Deletes only if the template still resolves the end node's ID.
                    if (containedNode != null) { // node is contained in
                                                 // template then
                        DeleteNode.performOperation(session, (ChangeableTemplate) getModel(),
                                        endNode, getUpdateManager());
                    } else {
                        // Missing node, so no change is made.
                        return;
                    }
                }
            }

        }
    }

    /**
     * Clearing selection and focus after the parent's update keeps the removed node from staying
     * selected.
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
