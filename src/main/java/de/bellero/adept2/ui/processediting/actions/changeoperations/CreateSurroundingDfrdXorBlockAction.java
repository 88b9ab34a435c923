/*
 * Wraps the selection in a deferred XOR block. Only the block type, images, action name key and ID
 * differ from the shared surrounding-block action.
 */
package de.bellero.adept2.ui.processediting.actions.changeoperations;

import de.bellero.adept2.model.globals.ProcessConstants;
import de.bellero.adept2.ui.processediting.views.ChangeOperationsView;

public class CreateSurroundingDfrdXorBlockAction extends CreateSurroundingBlockAction
{

	/**
	 * Nested under the change operations view's ID.
	 */
	public static final String ID = ChangeOperationsView.ID + "/CreateSurroundingDeferredXorBlock";


	public CreateSurroundingDfrdXorBlockAction()
	{
		super( "/images/changeoperations/insertDfrdXORBlock_active.gif",
			"/images/changeoperations/insertDfrdXORBlock_passive.gif",
			"Action.SurroundingDeferredXorBlock" );

	}


	@Override
	protected ProcessConstants.BlockType getBlockType()
	{
		return ProcessConstants.BlockType.DFRD_XOR_BLOCK;
	}
}
