package de.bellero.adept2.ui.processediting.actions;

import de.bellero.adept2.model.globals.ProcessConstants;

/**
 * Action that surrounds a node or block with a loop block.
 *  
 */
public class SurroundWithLOOPBlockAction extends AbstractSurroundWithBlockAction {

	/**
	 * Default constructor
	 */
	public SurroundWithLOOPBlockAction() {
		// The label names the transaction; LOOP_BLOCK selects the block placed around the
		// selection.
		super("Sorround with LOOP block", ProcessConstants.BlockType.LOOP_BLOCK);
	}

}
