/*
 * Provides the toolbar action that assigns an empty embedded subprocess to a single selected node.
 * isPossible accepts only a selection of exactly one node, on either the pre or the post side,
 * with no edge and no data elements. It passes that node's ID to AssignEmptyEmbeddedSubprocess,
 * choosing the instance or template overload from the model's type. When the selection has the
 * wrong shape, or there is no model, it adds a localised failure entry instead. runChangeOp picks
 * the node the same way and performs the operation; the base class wraps that call in a
 * transaction.
 */
package de.bellero.adept2.ui.processediting.actions.changeoperations;

import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.core.changeoperations.AssignEmptyEmbeddedSubprocess;
import de.bellero.adept2.model.common.LocalisedCheckReport;
import de.bellero.adept2.model.common.i18n.LocalisedString;
import de.bellero.adept2.model.processmodel.ChangeableInstance;
import de.bellero.adept2.model.processmodel.ChangeableTemplate;
import de.bellero.adept2.model.processmodel.Node;
import de.bellero.adept2.ui.processediting.views.ChangeOperationsView;
import de.bellero.adept2.util.CheckReport;

import java.net.URI;

import nl.ProcessEditingMessagesLoader;

public class AssignEmptyEmbeddedSubProcessAction extends ChangeOperationAction
{
	public final static String	ID	= ChangeOperationsView.ID + "/AssignEmptyEmbeddedSubProcess";

	public AssignEmptyEmbeddedSubProcessAction()
	{
		super("/images/changeoperations/placeHolder_active.gif",
				"/images/changeoperations/placeHolder_passive.gif",
				"Action.AssignEmptySubprocess");
	}

	@Override
	public String getChangeOperationDescription()
	{
		// An empty description means the hint item shows an empty tooltip while this action is
		// enabled.
		return "";
	}

	@Override
	protected boolean isPossible(CheckReport checkReport)
	{
		// The same check id labels every failure entry this method adds; the last entry added
		// becomes the disabled tooltip.
		String checkId = "Assign Empty Embedded SubProcess";
		if (getModel() != null)
		{
			// Exactly one node must be set, on either side. Two nodes, or none, fall through to
			// the NotEnoughElementsSelected entry.
			if ((getStartNode() != null && getEndNode() == null)
					|| (getStartNode() == null && getEndNode() != null))
			{
				// An edge or any data element in the selection also counts as a wrong selection
				// and falls through to the same failure entry.
				if (getEdge() == null && getStartDataElement() == null && getEndDataElement() == null)
				{
					Node node = (getStartNode() == null) ? getEndNode() : getStartNode();
					// Any model that is not a ChangeableInstance is cast to ChangeableTemplate.
					if (getModel() instanceof ChangeableInstance)
					{
						return AssignEmptyEmbeddedSubprocess.isPossible((ChangeableInstance) getModel(),
								node.getID(),
								checkReport);
					}
					else
					{
						return AssignEmptyEmbeddedSubprocess.isPossible((ChangeableTemplate) getModel(),
								node.getID(),
								checkReport);
					}
				}
			}

			LocalisedCheckReport.addLocalisedReportEntry(checkReport, checkId, CheckReport.ResultType.FAILURE, new URI[] {},
					"Report.NotEnoughElementsSelected",
					nl.ProcessEditingMessagesLoader.getProvider(), new LocalisedString[0]);
		}
		else
		{
			LocalisedCheckReport.addLocalisedReportEntry(checkReport, checkId, CheckReport.ResultType.FAILURE, new URI[] {},
					"Report.ModelNotExist",
					nl.ProcessEditingMessagesLoader.getProvider(), new LocalisedString[0]);
		}
		// Reached only after a failure entry has been added, so the disabled tooltip has a message
		// to show.
		return false;
	}

	@Override
	public void runChangeOp(SessionToken session)
	{
		// Unlike isPossible, this does not test the data elements; it relies on run calling it
		// only after update has enabled the action.
		if ((getStartNode() != null && getEndNode() == null)
				|| (getStartNode() == null && getEndNode() != null))
		{
			if (getEdge() == null)
			{
				Node node = (getStartNode() == null) ? getEndNode() : getStartNode();
				if (getModel() instanceof ChangeableInstance)
				{
					AssignEmptyEmbeddedSubprocess.performOperation(session,
							(ChangeableInstance) getModel(),
							node.getID(), getUpdateManager());
				}
				else
				{
					AssignEmptyEmbeddedSubprocess.performOperation(session,
							(ChangeableTemplate) getModel(),
							node.getID(), getUpdateManager());
				}
			}
		}
	}
}
