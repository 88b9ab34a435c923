/*
 * Wraps the selection in an AND block. Only the block type, images, action name key and ID differ
 * from the shared surrounding-block action.
 */
package de.bellero.adept2.ui.processediting.actions.changeoperations;

import de.bellero.adept2.model.globals.ProcessConstants;
import de.bellero.adept2.ui.processediting.views.ChangeOperationsView;

public final class CreateSurroundingAndBlockAction extends CreateSurroundingBlockAction
{

	/**
	 * Nested under the change operations view's ID.
	 */
	public static final String ID = ChangeOperationsView.ID + "/CreateSurroundingAndBlock";


	public CreateSurroundingAndBlockAction()
	{
		super( "/images/changeoperations/insertANDBlock_active.gif",
			"/images/changeoperations/insertANDBlock_passive.gif", "Action.SurroundingAndBlock" );
	}


	@Override
	protected ProcessConstants.BlockType getBlockType()
	{
		return ProcessConstants.BlockType.AND_BLOCK;
	}
}
