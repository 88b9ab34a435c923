/*
 * Wraps the selection in a loop block. Only the block type, images, action name key and ID differ
 * from the shared surrounding-block action.
 */
package de.bellero.adept2.ui.processediting.actions.changeoperations;

import de.bellero.adept2.model.globals.ProcessConstants;
import de.bellero.adept2.ui.processediting.views.ChangeOperationsView;

public class CreateSurroundingLoopBlockAction extends CreateSurroundingBlockAction
{
	/**
	 * Nested under the change operations view's ID.
	 */
	public static final String ID = ChangeOperationsView.ID + "/CreateSurroundingLoopBlock";


	public CreateSurroundingLoopBlockAction()
	{
		super( "/images/changeoperations/insertLOOPBlock_active.gif",
			"/images/changeoperations/insertLOOPBlock_passive.gif", "Action.SurroundingLoopBlock" );
	}


	@Override
	protected ProcessConstants.BlockType getBlockType()
	{
		return ProcessConstants.BlockType.LOOP_BLOCK;
	}
}
