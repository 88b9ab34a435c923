/*
 * Offers insertion of a constraint edge, described as a time lag, between a selected start node
 * and end node of a changeable instance or template. isPossible adds a failure report entry when
 * the model or either node is missing, and otherwise delegates to InsertConstraintEdge.isPossible.
 * runChangeOp does not recheck the selection. It passes the current nodes and the update manager
 * to InsertConstraintEdge.performOperation.
 */
package de.bellero.adept2.ui.processediting.actions.changeoperations;

import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.core.changeoperations.InsertConstraintEdge;
import de.bellero.adept2.core.updatemanager.UpdateManager;
import de.bellero.adept2.model.processmodel.ChangeableInstance;
import de.bellero.adept2.model.processmodel.ChangeableTemplate;
import de.bellero.adept2.model.processmodel.Node;
import de.bellero.adept2.ui.processediting.views.ChangeOperationsView;
import de.bellero.adept2.util.CheckReport;

import java.net.URI;

public class InsertConstraintEdgeAction extends ChangeOperationAction
{

    public static final String ID = ChangeOperationsView.ID + "/InsertConstraintEdge";

    public InsertConstraintEdgeAction()
    {
	super("ChangeOp_placeHolder_active.gif", "ChangeOp_placeHolder_passive.gif");
	setText("Insert Constraint Edge");
    }

    @Override
    protected boolean isPossible(CheckReport _reportReference)
    {
	if (getModel() != null)
	{
	    // Any selected edge or data element is ignored here; only the two nodes are passed on.
	    if (getStartNode() != null && getEndNode() != null)
	    {

		// Anything that is not a ChangeableInstance is cast to ChangeableTemplate, so another
		// model type would throw ClassCastException.
		if (getModel() instanceof ChangeableInstance)
		    return InsertConstraintEdge.isPossible((ChangeableInstance) getModel(), getStartNode(), getEndNode(),
			    _reportReference);
		else
		    return InsertConstraintEdge.isPossible((ChangeableTemplate) getModel(), getStartNode(), getEndNode(),
			    _reportReference);

	    }
	    else
	    {
		final String errorMessage = "Not enough/no correct elements selected for this operation. A single node as start element and a single node as end element have to be selected.";
		_reportReference.addReportEntry("Insert Constraint Edge", CheckReport.ResultType.FAILURE, errorMessage,
			new URI[] {});
	    }
	}
	else
	{
	    final String errorMessage = "Model does not exist.";
	    _reportReference.addReportEntry("Insert Constraint Edge", CheckReport.ResultType.FAILURE, errorMessage,
		    new URI[] {});
	}
	// Reached only after a failure entry has been added for a missing model or node.
	return false;
    }

    @Override
    public String getChangeOperationDescription()
    {
	return "Add a Time Lag between the choosen Activities";
    }

    @Override
    public void runChangeOp(SessionToken _sessionToken)
    {
	UpdateManager um = getUpdateManager();
	Node nSrc = getStartNode();
	Node nTrg = getEndNode();

	// The type test here is the reverse of isPossible's: template first, with anything else cast
	// to ChangeableInstance.
	if (getModel() instanceof ChangeableTemplate)
	    InsertConstraintEdge.performOperation(_sessionToken, (ChangeableTemplate) getModel(), nSrc, nTrg, um);
	else
	    InsertConstraintEdge.performOperation(_sessionToken, (ChangeableInstance) getModel(), nSrc, nTrg, um);
    }
}
