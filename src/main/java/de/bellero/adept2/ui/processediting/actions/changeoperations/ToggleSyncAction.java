/*
 * Toggles a sync edge between two selected nodes in a template or a running instance. isPossible
 * first requires both a start node and an end node with no edge selected, then leaves the decision
 * to ToggleSyncEdge. runChangeOp passes the same two nodes, together with the update manager, to
 * ToggleSyncEdge.
 */
package de.bellero.adept2.ui.processediting.actions.changeoperations;

import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.core.changeoperations.ToggleSyncEdge;
import de.bellero.adept2.model.common.LocalisedCheckReport;
import de.bellero.adept2.model.common.i18n.LocalisedString;
import de.bellero.adept2.model.processmodel.ChangeableInstance;
import de.bellero.adept2.model.processmodel.ChangeableTemplate;
import de.bellero.adept2.ui.processediting.views.ChangeOperationsView;
import de.bellero.adept2.util.CheckReport;

import java.net.URI;

import nl.ProcessEditingMessagesLoader;

public class ToggleSyncAction extends ChangeOperationAction {

	public final static String ID = ChangeOperationsView.ID + "/ToggleSyncEdge";

	/**
	 * Default constructor.
	 */
	public ToggleSyncAction() {
		super("/images/changeoperations/placeHolder_active.gif", "/images/changeoperations/placeHolder_passive.gif",
				"Action.ToggleSyncEdge");
	}

	/**
	 * Checks if this change operation can be performed or not.
	 */
	@Override
	protected boolean isPossible(CheckReport checkReport) {
		// Fails when either node is missing or an edge is selected; this entry uses its own
		// literal check id and an empty URI array.
		if (getStartNode() == null || getEndNode() == null || getEdge() != null) {
			String checkId = "Toggle Sync Edge";
			LocalisedCheckReport.addLocalisedReportEntry(checkReport, checkId, CheckReport.ResultType.FAILURE,
					new URI[] {}, "Report.StartEndElementsMustSelected", ProcessEditingMessagesLoader.getProvider(),
					new LocalisedString[0]);
			return false;
		}

		// Instances and templates go to separate ToggleSyncEdge overloads; any model that is not a
		// ChangeableInstance is cast to ChangeableTemplate.
		if (getModel() instanceof ChangeableInstance)
			return ToggleSyncEdge.isPossible((ChangeableInstance) getModel(), getStartNode(),
					getEndNode(), checkReport);
		else
			return ToggleSyncEdge.isPossible((ChangeableTemplate) getModel(), getStartNode(), getEndNode(),
					checkReport);
	}

	/**
	 * Executes this change operation.
	 * 
	 * @param session
	 *            The session to be used for executing this change operation.
	 */
	@Override
	public void runChangeOp(SessionToken session) {
		// Runs only while the action is enabled, with the same instance/template split as
		// isPossible.
		if (isEnabled()) {
			if (getModel() instanceof ChangeableInstance)
				ToggleSyncEdge.performOperation(session, (ChangeableInstance) getModel(), getStartNode(),
						getEndNode(), getUpdateManager());
			else
				ToggleSyncEdge.performOperation(session, (ChangeableTemplate) getModel(), getStartNode(),
						getEndNode(), getUpdateManager());
		}
	}

	/**
	 * @see de.bellero.adept2.ui.processediting.actions.changeoperations.
	 *      ChangeOperationAction#getChangeOperationDescription()
	 */
	@Override
	public String getChangeOperationDescription() {
		return "";
	}
}
