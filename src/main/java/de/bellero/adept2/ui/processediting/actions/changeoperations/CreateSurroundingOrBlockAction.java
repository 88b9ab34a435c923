/*
 * Wraps the selection in an OR block. Only the block type, images, action name key and ID differ
 * from the shared surrounding-block action.
 */
package de.bellero.adept2.ui.processediting.actions.changeoperations;

import de.bellero.adept2.model.globals.ProcessConstants;
import de.bellero.adept2.ui.processediting.views.ChangeOperationsView;

public class CreateSurroundingOrBlockAction extends CreateSurroundingBlockAction
{

	/**
	 * Nested under the change operations view's ID.
	 */
	public static final String ID = ChangeOperationsView.ID + "/CreateSurroundingOrBlock";


	public CreateSurroundingOrBlockAction()
	{
		super( "/images/changeoperations/insertORBlock_active.gif",
			"/images/changeoperations/insertORBlock_passive.gif", "Action.SurroundingXorBlock" );
	}


	@Override
	protected ProcessConstants.BlockType getBlockType()
	{
		return ProcessConstants.BlockType.OR_BLOCK;
	}
}
