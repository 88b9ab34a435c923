/*
 * Offers deletion of a constraint edge, which the messages call a time lag, on the current model,
 * which is either a changeable instance or a changeable template. isPossible validates the
 * selection and delegates to DeleteConstraintEdge.isPossible. runChangeOp applies
 * DeleteConstraintEdge.performOperation with the update manager. Two selections are accepted: a
 * start and end node pair, or a selected ConstraintEdge. For a selected edge, runChangeOp finds
 * its source and destination nodes by searching the template's constraint edge structure for that
 * edge object.
 */
package de.bellero.adept2.ui.processediting.actions.changeoperations;

import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.core.changeoperations.DeleteConstraintEdge;
import de.bellero.adept2.core.updatemanager.UpdateManager;
import de.bellero.adept2.model.processmodel.ChangeableInstance;
import de.bellero.adept2.model.processmodel.ChangeableTemplate;
import de.bellero.adept2.model.processmodel.ConstraintEdge;
import de.bellero.adept2.model.processmodel.StructuredConstraintEdge;
import de.bellero.adept2.model.processmodel.Template;
import de.bellero.adept2.ui.processediting.views.ChangeOperationsView;
import de.bellero.adept2.util.CheckReport;

import java.net.URI;
import java.util.Iterator;

public class DeleteConstraintEdgeAction extends ChangeOperationAction
{
    /**
     * The ID is the change operations view ID plus a suffix, so this action's ID sits under that
     * view's namespace.
     */
    public static final String ID = ChangeOperationsView.ID + "/DeleteConstraintEdge";

    public DeleteConstraintEdgeAction()
    {
	super("ChangeOp_placeHolder_active.gif", "ChangeOp_placeHolder_passive.gif");
	setText("Delete Constraint Edge");
    }

    @Override
    protected boolean isPossible(CheckReport _reportReference)
    {
	// The outer if has no braces, so the whole inner if/else-if/else chain belongs to it and the
	// final else pairs with this null check. When both nodes and an edge are selected, the node
	// pair is checked here, not the edge.
	if (getModel() != null)
	    if (getStartNode() != null && getEndNode() != null)
	    {
		// Any model that is not a ChangeableInstance is cast to ChangeableTemplate, so a model of
		// any other type would throw ClassCastException.
		if (getModel() instanceof ChangeableInstance)
		    return DeleteConstraintEdge.isPossible((ChangeableInstance) getModel(), getStartNode(),
			    getEndNode(), _reportReference);
		else
		    return DeleteConstraintEdge.isPossible((ChangeableTemplate) getModel(), getStartNode(),
			    getEndNode(), _reportReference);
	    }
	    else if ((getEdge() instanceof ConstraintEdge))
	    {
		if (getModel() instanceof ChangeableInstance)
		    return DeleteConstraintEdge.isPossible((ChangeableInstance) getModel(), (ConstraintEdge) getEdge(),
			    _reportReference);
		else
		    return DeleteConstraintEdge.isPossible((ChangeableTemplate) getModel(), (ConstraintEdge) getEdge(),
			    _reportReference);
	    }
	    else
	    {
		final String errorMessage = "Edge null: Not enough/no correct elements selected for this operation. A single time lag has to be selected.";
		// The empty URI array means the failure entry points at no model element.
		_reportReference.addReportEntry("Delete Time Lag", CheckReport.ResultType.FAILURE, errorMessage,
			new URI[] {});
	    }
	else
	{
	    final String errorMessage = "Model null: Not enough/no correct elements selected for this operation. A single time lag have to be selected.";
	    _reportReference.addReportEntry("Delete Time Lag", CheckReport.ResultType.FAILURE, errorMessage, new URI[] {});
	}

	// Reached only on the two failure paths, each of which has already added a report entry.
	return false;
    }

    @Override
    public String getChangeOperationDescription()
    {
	return "Remove the selected time lag.";
    }

    @Override
    public void runChangeOp(SessionToken _sessionToken)
    {
	int vSrcNodeId = -1;
	int vDestNodeId = -1;
	UpdateManager um = getUpdateManager();

	// The node pair is used only when no edge is selected, so at most one of the two deletion
	// branches runs per call.
	if (getStartNode() != null && getEndNode() != null && getEdge() == null)
	{
	    // Delete the constraint edge between the selected nodes
	    if (getModel() instanceof ChangeableInstance)
		DeleteConstraintEdge.performOperation(_sessionToken, (ChangeableInstance) getModel(), getStartNode(),
			getEndNode(), um);
	    else
		DeleteConstraintEdge.performOperation(_sessionToken, (ChangeableTemplate) getModel(), getStartNode(),
			getEndNode(), um);
	}

	// instanceof is false for null, so nothing is deleted when neither a node pair nor a
	// constraint edge is selected.
	if (getEdge() instanceof ConstraintEdge)
	{
	    // Delete the selected constraint edge via its source and destination nodes
	    if (getModel() instanceof ChangeableInstance)
	    {
		ChangeableInstance targetInstance = ((ChangeableInstance) getModel());
		// For an instance, the edge structure and the nodes are looked up on its template, but the
		// deletion is applied to the instance itself.
		Template targetTemplate = targetInstance.getTemplate();

		StructuredConstraintEdge vEdgeStruct = getStructuredConstraintEdge(targetTemplate);
		vSrcNodeId = vEdgeStruct.getSourceNodeID();
		vDestNodeId = vEdgeStruct.getDestinationNodeID();

		// Both IDs start at -1 and are only used when non-negative, so a structure reporting a
		// negative node ID causes no deletion.
		if (vSrcNodeId >= 0 && vDestNodeId >= 0)
		    DeleteConstraintEdge.performOperation(_sessionToken, targetInstance,
			    targetTemplate.getNode(vSrcNodeId), targetTemplate.getNode(vDestNodeId), um);
	    }
	    else
	    {
		ChangeableTemplate targetTemplate = ((ChangeableTemplate) getModel());

		StructuredConstraintEdge vEdgeStruct = getStructuredConstraintEdge(targetTemplate);
		vSrcNodeId = vEdgeStruct.getSourceNodeID();
		vDestNodeId = vEdgeStruct.getDestinationNodeID();

		if (vSrcNodeId >= 0 && vDestNodeId >= 0)
		    DeleteConstraintEdge.performOperation(_sessionToken, targetTemplate,
			    targetTemplate.getNode(vSrcNodeId), targetTemplate.getNode(vDestNodeId), um);
	    }
	}
    }

    /**
     * Linear search over the template's constraint edge structure that matches the selected edge
     * by reference (==), not by equals. Returns null when no entry wraps that exact object.
     */
    private StructuredConstraintEdge getStructuredConstraintEdge(Template targetTemplate)
    {
	Iterator<StructuredConstraintEdge> it = targetTemplate.getConstraintEdgeStructure().iterator();
	while (it.hasNext())
	{
	    StructuredConstraintEdge curEdge = it.next();
	    if (curEdge.getConstraintEdge() == getEdge())
		return curEdge;
	}
	return null;
    }

    @Override
    protected void updateSelection()
    {
	// The base selection update runs first, then the focus is cleared and rebuilt, so the focus
	// follows the new selection.
	super.updateSelection();
	clearFocus();
	refreshFocus();
    }
}
