/*
 * Runs the extract sub-process change operation on a changeable instance or template, using a
 * selected start node and end node. isPossible accepts only a selection with both nodes and no
 * data elements or edge, delegates to ExtractSubprocess.isPossible, and stores the report it was
 * given. runChangeOp performs the operation and then passes that stored report to update.
 * isPossible therefore has to run before runChangeOp for the report field to be set.
 */
package de.bellero.adept2.ui.processediting.actions.changeoperations;

import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.core.changeoperations.ExtractSubprocess;
import de.bellero.adept2.model.processmodel.ChangeableInstance;
import de.bellero.adept2.model.processmodel.ChangeableTemplate;
import de.bellero.adept2.ui.processediting.views.ChangeOperationsView;
import de.bellero.adept2.util.CheckReport;

import java.net.URI;

public class ExtractSubprocessAction extends ChangeOperationAction
{
    public static final String ID = ChangeOperationsView.ID + "/ExtractSubprocess";

    /**
     * Report from the most recent isPossible call, stored on both success and failure paths; null
     * until isPossible has run once.
     */
    CheckReport checkReport;

    public ExtractSubprocessAction()
    {
	super("ChangeOp_placeHolder_active.gif", "ChangeOp_placeHolder_passive.gif");
	setText("Extract Sub-Process");
    }

    @Override
    protected boolean isPossible(CheckReport _crRep)
    {
	// All six conditions must hold. Selecting any data element or an edge, even together with both
	// nodes, makes the check fail.
	if (getModel() != null && getStartNode() != null && getEndNode() != null && getStartDataElement() == null
		&& getEndDataElement() == null && getEdge() == null)
	{
	    // Stored before delegating so that runChangeOp can pass the same report, filled in by
	    // ExtractSubprocess.isPossible, to update afterwards.
	    checkReport = _crRep;
	    if (getModel() instanceof ChangeableInstance)
		return ExtractSubprocess.isPossible((ChangeableInstance) getModel(), getStartNode(), getEndNode(), _crRep);
	    else
		return ExtractSubprocess.isPossible((ChangeableTemplate) getModel(), getStartNode(), getEndNode(), _crRep);
	}
	else
	{
	    final String errorMessage = "Not enough/no correct elements selected for this operation. The a single node as start element and a single node as end element are needed.";
	    _crRep.addReportEntry("Extract Sub-Process", CheckReport.ResultType.FAILURE, errorMessage, new URI[] {});
	    checkReport = _crRep;
	    return false;
	}
    }

    @Override
    public void runChangeOp(SessionToken _sessionToken)
    {
	if (getModel() instanceof ChangeableInstance)
	    ExtractSubprocess.performOperation(_sessionToken, (ChangeableInstance) getModel(), getStartNode(), getEndNode(),
		    getUpdateManager());
	else
	    ExtractSubprocess.performOperation(_sessionToken, (ChangeableTemplate) getModel(), getStartNode(), getEndNode(),
		    getUpdateManager());
	// Called after the operation, so update sees the model after extraction, together with the
	// report from the last check.
	this.update(checkReport);
    }

    @Override
    public String getChangeOperationDescription()
    {
	return "";
    }

    /**
     * Returns a description what the operation performs on the current data
     */
    protected String getValidExtractBlockDescription()
    {
	return "";
    }

}
