/*
 * Provides a two-step copy and paste of a process node in the editing toolbar. The copy tool item
 * records the currently selected start node in nodeToCopy. The paste action then checks that node
 * and inserts a copy of it between a newly selected start and end node, in either a changeable
 * instance or a changeable template. update rederives start and end from the primary pre- and
 * post-selection lists, enables the copy item only for a single valid node, and refreshes both
 * tool tips from the last check report entry. The report given to isPossible is kept so
 * runChangeOp can refresh the items after pasting.
 */
package de.bellero.adept2.ui.processediting.actions.changeoperations;

import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.core.changeoperations.CopyNode;
import de.bellero.adept2.model.common.LocalisedCheckReport;
import de.bellero.adept2.model.common.i18n.LocalisedString;
import de.bellero.adept2.model.processmodel.ChangeableInstance;
import de.bellero.adept2.model.processmodel.ChangeableTemplate;
import de.bellero.adept2.model.processmodel.Node;
import de.bellero.adept2.ui.images.SharedPlatformImages;
import de.bellero.adept2.ui.processediting.views.ChangeOperationsView;
import de.bellero.adept2.util.CheckReport;

import java.net.URI;

import nl.ProcessEditingMessagesLoader;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;
import org.eclipse.ui.ISharedImages;

public class CopyNodeAction extends ChangeOperationAction
{
	public static final String ID = ChangeOperationsView.ID + "/CopyNode";

	/**
	 * Node recorded by the copy item. It stays null until copy is clicked and is reset after a
	 * paste and when the model changes, and while it is null the paste is refused.
	 */
	Node nodeToCopy = null;

	ToolItem copyItem;

	protected ToolItem copyHintItem;

	/**
	 * Report last passed to isPossible, reused by runChangeOp when it refreshes the items.
	 */
	CheckReport checkReport;


	public CopyNodeAction()
	{
		// The inherited action item is the paste step, hence the paste name key; the copy item
		// reuses these same images.
		super( "/images/changeoperations/placeHolder_active.gif",
			"/images/changeoperations/placeHolder_passive.gif", "Action.PasteNode" );
	}


	@Override
	protected boolean isPossible( CheckReport checkReport )
	{

		// Pasting needs a recorded node plus both a start and an end node, with no data element or
		// edge selected; a selection with only a start node fails here.
		if ( getModel() != null && getNodeToCopy() != null && getStartNode() != null && getEndNode() != null
			&& getStartDataElement() == null && getEndDataElement() == null && getEdge() == null )
		{
			this.checkReport = checkReport;

			// The same model is given as both of the first two arguments; any model that is not a
			// ChangeableInstance is cast to ChangeableTemplate, and a model of neither type throws
			// ClassCastException.
			if ( getModel() instanceof ChangeableInstance )
				return CopyNode.isPossible( (ChangeableInstance)getModel(),
					(ChangeableInstance)getModel(), getNodeToCopy().getID(), getStartNode().getID(),
					getEndNode().getID(), checkReport );

			return CopyNode.isPossible( (ChangeableTemplate)getModel(),
				(ChangeableTemplate)getModel(), getNodeToCopy().getID(), getStartNode().getID(),
				getEndNode().getID(), checkReport );

		}

		final String checkId = "Copy Node";

		LocalisedCheckReport.addLocalisedReportEntry( checkReport, checkId,
			CheckReport.ResultType.FAILURE, new URI[0], "Report.StartEndElementsAreNeeded",
			ProcessEditingMessagesLoader.getProvider(), new LocalisedString[0] );

		this.checkReport = checkReport;

		return false;

	}


	@Override
	public void runChangeOp( SessionToken session )
	{
		// The recorded node, start node and end node are dereferenced without checks, so all three
		// must be non-null, as isPossible requires.
		if ( getModel() instanceof ChangeableInstance )
			CopyNode.performOperation( session, (ChangeableInstance)getModel(),
				(ChangeableInstance)getModel(), getNodeToCopy().getID(), getStartNode().getID(),
				getEndNode().getID(), getUpdateManager() );
		else
			CopyNode.performOperation( session, (ChangeableTemplate)getModel(),
				(ChangeableTemplate)getModel(), getNodeToCopy().getID(), getStartNode().getID(),
				getEndNode().getID(), getUpdateManager() );

		// Clearing the recorded node means a second paste needs a new copy click; update then
		// re-reads the selection using the stored report.
		nodeToCopy = null;

		update( checkReport );
	}


	@Override
	public void createToolItem( ToolBar toolBar )
	{
		// Two items are created: the copy item first, then the inherited paste item, which is
		// wired to the shared push-down and property-change listeners.
		copyItem = new ToolItem( toolBar, SWT.PUSH );
		copyItem.setText( actionNames.getString( "Action.CopyNode", new Object[0] ) );
		copyItem.setEnabled( isEnabled() );
		copyItem.setImage( getSharedImage( enabledImage ) );
		copyItem.setDisabledImage( getSharedImage( disabledImage ) );
		copyItem.setToolTipText( getToolTipText() );

		copyItem.addSelectionListener( new SelectionListener()
		{
			@Override
			public void widgetSelected( SelectionEvent e )
			{
				// the currently selected start node becomes the node to copy
				nodeToCopy = getStartNode();
			}


			// A default selection behaves like a normal click.
			public void widgetDefaultSelected( SelectionEvent e )
			{
				widgetSelected( e );
			}
		} );

		item = new ToolItem( toolBar, SWT.PUSH );
		item.setText( getText() );
		item.setEnabled( isEnabled() );
		item.setImage( getSharedImage( enabledImage ) );
		item.setDisabledImage( getSharedImage( disabledImage ) );
		item.setToolTipText( getToolTipText() );
		item.addSelectionListener( pushDownListener );

		// Keeps the paste item in step with the action's property changes; the copy item's state
		// is set by update instead.
		addPropertyChangeListener( new ChangeOperationAction.PropertyChangeListener( item ) );
	}


	@Override
	public void createHintToolItem( ToolBar hintToolBar )
	{
		// Created before the inherited hint item, so the copy hint comes first in the hint
		// toolbar.
		createCopyHintToolItem( hintToolBar );
		super.createHintToolItem( hintToolBar );
	}


	public void createCopyHintToolItem( ToolBar hintToolBar )
	{
		// Reads copyItem's tool tip when the action is disabled, so createToolItem must have run
		// first. The choice here uses the action's enabled state, whereas updateSelectToolTips
		// uses the copy item's own state.
		copyHintItem = new ToolItem( hintToolBar, SWT.PUSH );

		if ( isEnabled() )
		{
			copyHintItem.setImage( SharedPlatformImages.getImage(
				ISharedImages.IMG_OBJS_INFO_TSK ) );
			copyHintItem.setToolTipText( getValidNodeToCopyDescription() );
		}
		else
		{
			copyHintItem.setImage( SharedPlatformImages.getImage(
				ISharedImages.IMG_OBJS_WARN_TSK ) );
			copyHintItem.setToolTipText( copyItem.getToolTipText() );
		}
		copyHintItem.addSelectionListener( hintPushDownListener );
	}


	@Override
	protected void update( CheckReport checkReport )
	{
		setStartElement( ( getPrimPreSelList().size() == 0 ) ? null : getPrimPreSelList().get( 0 ).getModel() );
		setEndElement( ( getPrimPostSelList().size() == 0 ) ? null : getPrimPostSelList().get( 0 ).getModel() );

		// Copy is allowed only with exactly one pre-selected element that is a node and nothing
		// post-selected. For example, one pre- and one post-selected element, as chosen for a
		// paste, disable the copy item.
		if ( getPrimPreSelList().size() > 1 || getPrimPostSelList().size() > 0 || getModel() == null || getStartNode() == null )
		{
			final String checkId = "Copy Nodes";

			LocalisedCheckReport.addLocalisedReportEntry( checkReport, checkId,
				CheckReport.ResultType.FAILURE, new URI[0], "Report.SingleNodeIsNeeded",
				ProcessEditingMessagesLoader.getProvider(), new LocalisedString[0] );

			copyItem.setEnabled( false );
		}
		else
		{
			// Whether the node may be copied decides the copy item's state, and this check can add
			// its own report entry.
			if ( getModel() instanceof ChangeableInstance )
				copyItem.setEnabled( CopyNode.isValidNodeToCopy( (ChangeableInstance)getModel(),
					getStartNode().getID(), checkReport ) );
			else
				copyItem.setEnabled( CopyNode.isValidNodeToCopy( (ChangeableTemplate)getModel(),
					getStartNode().getID(), checkReport ) );

		}

		// Runs before super.update, so the last report entry read for the tool tips is the one
		// added by this method or by isValidNodeToCopy.
		updateSelectToolTips( checkReport );
		super.update( checkReport );
	}


	protected Node getNodeToCopy()
	{
		return nodeToCopy;
	}


	@Override
	protected void clear( boolean modelChanged )
	{
		// A plain clear keeps the recorded node, so a selection change between copy and paste does
		// not lose it.
		if ( modelChanged )
			nodeToCopy = null;

		super.clear( modelChanged );
	}


	@Override
	public String getChangeOperationDescription()
	{
		return "";
	}


	protected String getValidNodeToCopyDescription()
	{
		return "";
	}


	protected void updateSelectToolTips( CheckReport checkReport )
	{
		if ( copyItem != null )
		{
			if ( !copyItem.isEnabled() )
			{
				String text = "";

				// A disabled copy item shows the message of the last report entry as its reason,
				// or an empty text when there is none.
				if ( checkReport != null )
				{
					CheckReport.ReportEntry entry = checkReport.getLastAddedReportEntry();

					if ( entry != null )
						text = entry.getMessage();

				}

				copyItem.setToolTipText( text );
			}
			else
				copyItem.setToolTipText( null );

		}

		if ( copyHintItem != null )
		{
			// The hint mirrors the copy item: an info icon with the description when it is
			// enabled, otherwise a warning icon with the copy item's reason.
			if ( copyItem.isEnabled() )
			{
				copyHintItem.setImage( SharedPlatformImages.getImage( ISharedImages.IMG_OBJS_INFO_TSK ) );
				copyHintItem.setToolTipText( getChangeOperationDescription() );
			}
			else
			{
				copyHintItem.setImage( SharedPlatformImages.getImage( ISharedImages.IMG_OBJS_WARN_TSK ) );
				copyHintItem.setToolTipText( copyItem.getToolTipText() );
			}
		}
	}
}
