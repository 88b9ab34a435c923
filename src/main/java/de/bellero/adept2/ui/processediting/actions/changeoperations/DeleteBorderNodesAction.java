/*
 * Deletes a selected start and end node through DeleteBorderNodes on a changeable instance or
 * template, after isPossible has checked the model, both nodes, and that no edge is selected.
 * Before deleting, runChangeOp stores the IDs of the start node's first control predecessor and
 * the end node's first control successor in pred and succ. showChanges later looks those nodes up
 * in the same template and reveals them in the viewer, so it depends on runChangeOp having run
 * first. After the change the selection is cleared.
 */
package de.bellero.adept2.ui.processediting.actions.changeoperations;

import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.core.changeoperations.DeleteBorderNodes;
import de.bellero.adept2.model.common.LocalisedCheckReport;
import de.bellero.adept2.model.common.i18n.LocalisedString;
import de.bellero.adept2.model.globals.ProcessConstants;
import de.bellero.adept2.model.processmodel.ChangeableInstance;
import de.bellero.adept2.model.processmodel.ChangeableTemplate;
import de.bellero.adept2.model.processmodel.Node;
import de.bellero.adept2.model.processmodel.Template;
import de.bellero.adept2.ui.processediting.views.ChangeOperationsView;
import de.bellero.adept2.ui.processvisualisation.UISettings;
import de.bellero.adept2.util.CheckReport;

import java.net.URI;

import nl.ProcessEditingMessagesLoader;

import org.eclipse.gef.EditPart;
import org.eclipse.gef.GraphicalViewer;

public class DeleteBorderNodesAction extends ChangeOperationAction
{
	public static final String ID = ChangeOperationsView.ID + "/DeleteBorderNodes";

	/**
	 * Node IDs of the neighbours found by runChangeOp; both stay 0 until it runs.
	 */
	private int pred, succ;


	public DeleteBorderNodesAction()
	{
		super( "/images/changeoperations/placeHolder_active.gif",
			"/images/changeoperations/placeHolder_passive.gif", "Action.DeleteBorderNodes" );
	}


	@Override
	protected boolean isPossible( CheckReport checkReport )
	{
		final String checkId = "Delete Border Nodes";

		if ( getModel() != null )
		{
			// Both nodes must be set and no edge selected; a missing node produces a selection
			// entry, while a missing model produces its own entry.
			if ( getStartNode() != null && getEndNode() != null && getEdge() == null )
			{
				if ( getModel() instanceof ChangeableInstance )
					return DeleteBorderNodes.isPossible( (ChangeableInstance)getModel(), getStartNode(), getEndNode(), checkReport );

				return DeleteBorderNodes.isPossible( (ChangeableTemplate)getModel(), getStartNode(), getEndNode(), checkReport );
			}

			LocalisedCheckReport.addLocalisedReportEntry( checkReport, checkId,
				CheckReport.ResultType.FAILURE, new URI[0],
				"Report.SplitJoinNodesMustSelected",
				ProcessEditingMessagesLoader.getProvider(), new LocalisedString[0] );

		}
		else
		{
			LocalisedCheckReport.addLocalisedReportEntry( checkReport, checkId,
				CheckReport.ResultType.FAILURE, new URI[0], "Report.ModelNotExist",
				ProcessEditingMessagesLoader.getProvider(), new LocalisedString[0] );

		}

		return false;
	}


	@Override
	public void runChangeOp( SessionToken session )
	{
		// Does nothing while the action is disabled.
		if ( isEnabled() )
		{
			Node startNode = getStartNode();
			Node endNode = getEndNode();

			// Neighbour lookups go through a Template, taken from the instance when the model is a
			// ChangeableInstance.
			Template template = null;

			if ( getModel() instanceof ChangeableInstance )
				template = ( (ChangeableInstance)getModel() ).getTemplate();
			else
				template = (ChangeableTemplate)getModel();

			// remember the neighbours of the block so they can be revealed after the deletion
			this.pred = template.getPredByEdgeType( startNode.getID(), new ProcessConstants.EdgeType[] { ProcessConstants.EdgeType.ET_CONTROL } )[0];
			// Only the first control successor is kept, and an empty result array would throw.
			// Both lookups come before the deletion, while the selected nodes are still in the
			// template.
			this.succ = template.getSuccByEdgeType( endNode.getID(), new ProcessConstants.EdgeType[] { ProcessConstants.EdgeType.ET_CONTROL } )[0];

			if ( getModel() instanceof ChangeableInstance )
				DeleteBorderNodes.performOperation( session, (ChangeableInstance)getModel(), startNode, endNode, getUpdateManager() );
			else
				DeleteBorderNodes.performOperation( session, (ChangeableTemplate)getModel(), startNode, endNode, getUpdateManager() );

		}
	}


	@Override
	protected void updateSelection()
	{
		super.updateSelection();

		// Clears the selection after the inherited refresh.
		clearSelection();
	}


	@Override
	protected void showChanges( GraphicalViewer viewer, UISettings uiSettings )
	{
		Template template = null;

		if ( getModel() instanceof ChangeableInstance )
			template = ( (ChangeableInstance)getModel() ).getTemplate();
		else
			template = (ChangeableTemplate)getModel();

		// The edit part registry is keyed by model node; a neighbour with no edit part is skipped
		// rather than revealed.
		EditPart part = (EditPart)viewer.getEditPartRegistry().get( template.getNode( pred ) );

		if ( part != null )
			viewer.reveal( part );

		part = (EditPart)viewer.getEditPartRegistry().get( template.getNode( succ ) );

		if ( part != null )
			viewer.reveal( part );

	}


	@Override
	public String getChangeOperationDescription()
	{
		return "";
	}
}
