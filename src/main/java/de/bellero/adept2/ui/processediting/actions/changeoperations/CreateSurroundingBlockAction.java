/*
 * Wraps either one selected node, or the range between a selected start and end node, in a new
 * block whose type each subclass supplies through getBlockType. update accepts one pre-selected
 * element with zero or one post-selected element, stores them as start and end, and asks
 * isPossible, which adds a failure entry to the report whenever it refuses. runChangeOp performs
 * the change on a changeable instance or template, and with no end node it passes the start node
 * as both ends. After the change the selection is cleared and the viewer is left as it is.
 */
package de.bellero.adept2.ui.processediting.actions.changeoperations;

import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.core.changeoperations.CreateSurroundingBlock;
import de.bellero.adept2.model.common.LocalisedCheckReport;
import de.bellero.adept2.model.common.i18n.LocalisedString;
import de.bellero.adept2.model.globals.ProcessConstants;
import de.bellero.adept2.model.processmodel.ChangeableInstance;
import de.bellero.adept2.model.processmodel.ChangeableTemplate;
import de.bellero.adept2.model.processmodel.Node;
import de.bellero.adept2.ui.processvisualisation.UISettings;
import de.bellero.adept2.util.CheckReport;

import java.net.URI;

import nl.ProcessEditingMessagesLoader;

import org.eclipse.gef.GraphicalViewer;

public abstract class CreateSurroundingBlockAction extends ChangeOperationAction
{
	/**
	 * Nodes returned by the last performOperation call.
	 */
	private Node[] insertedNodes;


	public CreateSurroundingBlockAction( String enabledImage, String disabledImage,
		String actionName )
	{
		super( enabledImage, disabledImage, actionName );
	}


	@Override
	public void runChangeOp( SessionToken session )
	{
		Node startNode = getStartNode();
		Node endNode = getEndNode();

		// Both branches pass the start node, which isPossible has already required to be non-null.
		if ( endNode != null )
		{
			if ( getModel() instanceof ChangeableInstance )
				this.insertedNodes = CreateSurroundingBlock.performOperation( session,
					(ChangeableInstance)getModel(), startNode, endNode, getBlockType(),
					getUpdateManager() );
			else
				this.insertedNodes = CreateSurroundingBlock.performOperation( session,
					(ChangeableTemplate)getModel(), startNode, endNode, getBlockType(),
					getUpdateManager() );

		}
		else
		{
			// only a single node is selected, so the block surrounds just this node
			if ( getModel() instanceof ChangeableInstance )
				this.insertedNodes = CreateSurroundingBlock.performOperation( session,
					(ChangeableInstance)getModel(), startNode, startNode, getBlockType(),
					getUpdateManager() );
			else
				this.insertedNodes = CreateSurroundingBlock.performOperation( session,
					(ChangeableTemplate)getModel(), startNode, startNode, getBlockType(),
					getUpdateManager() );

		}
	}


	@Override
	protected void update( CheckReport checkReport )
	{
		boolean enable = true;

		// Example: one pre- and one post-selected element wrap a range, and one pre-selected
		// element alone wraps a single node. Two or zero pre-selected elements fail with one
		// report entry.
		if ( getPrimPreSelList().size() == 1 && getPrimPostSelList().size() == 1
			|| getPrimPreSelList().size() == 1 && getPrimPostSelList().size() == 0 )
		{
			setStartElement( getPrimPreSelList().get( 0 ).getModel() );
			setEndElement( ( getPrimPostSelList().size() == 0 ) ? null : getPrimPostSelList().get( 0 ).getModel() );
			enable = isPossible( checkReport );
		}
		else
		{
			LocalisedCheckReport.addLocalisedReportEntry( checkReport, "ChangeOperationAction",
				CheckReport.ResultType.FAILURE, new URI[0],
				"Report.InvalidElementsSNodeOrElementsMustSelected",
				ProcessEditingMessagesLoader.getProvider(), new LocalisedString[0] );

			enable = false;
		}

		// Tool tips are updated with the report just filled, so every entry must be added before
		// this call.
		setEnabled( enable );
		updateToolTips( checkReport );
	}


	@Override
	protected boolean isPossible( CheckReport checkReport )
	{
		// The block type is part of the check ID, so report entries from the different subclasses
		// stay distinct.
		final String checkId = String.format( "Create Surrounding Block. Type: %s",
			getBlockType().toString() );

		if ( getModel() != null )
		{

			// A selected data element or edge rules out the operation even when nodes are set.
			if ( getStartNode() != null && getStartDataElement() == null
				&& getEndDataElement() == null && getEdge() == null )
			{
				if ( getEndNode() != null )
				{
					if ( getModel() instanceof ChangeableInstance )
						return CreateSurroundingBlock.isPossible( (ChangeableInstance)getModel(),
							getStartNode(), getEndNode(), getBlockType(), checkReport );

					return CreateSurroundingBlock.isPossible( (ChangeableTemplate)getModel(),
						getStartNode(), getEndNode(), getBlockType(), checkReport );

				}

				// Without an end node the start node is passed as both ends, matching runChangeOp.
				if ( getModel() instanceof ChangeableInstance )
					return CreateSurroundingBlock.isPossible( (ChangeableInstance)getModel(),
						getStartNode(), getStartNode(), getBlockType(), checkReport );

				return CreateSurroundingBlock.isPossible( (ChangeableTemplate)getModel(),
					getStartNode(), getStartNode(), getBlockType(), checkReport );

			}

			// The model exists but the selection is unsuitable; this entry differs from the
			// missing-model entry below.
			LocalisedCheckReport.addLocalisedReportEntry( checkReport, checkId,
				CheckReport.ResultType.FAILURE, new URI[0],
				"Report.InadequateElementsSNodeOrElementsMustSelected",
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
	protected void updateSelection()
	{
		super.updateSelection();

		// Clears the selection after the inherited refresh.
		clearSelection();
	}


	@Override
	public String getChangeOperationDescription()
	{
		return "";
	}


	/**
	 * Block type to insert; it also appears in the check ID.
	 */
	protected abstract ProcessConstants.BlockType getBlockType();


	/**
	 * Empty, so the viewer is not scrolled after the change.
	 */
	@Override
	protected void showChanges( GraphicalViewer viewer, UISettings uiSettings )
	{}
}
