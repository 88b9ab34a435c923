package de.bellero.adept2.ui.processediting.actions;

import de.bellero.adept2.model.globals.ProcessConstants;

/**
 * Action that surrounds a node or block with a deferred xor block.
 *  
 */
public class SurroundWithDfrdXorBlockAction extends AbstractSurroundWithBlockAction {

	/**
	 * Default constructor
	 */
	public SurroundWithDfrdXorBlockAction() {
		// The label names the transaction; DFRD_XOR_BLOCK selects the block placed around the
		// selection.
		super("Sorround with deferred XOR block", ProcessConstants.BlockType.DFRD_XOR_BLOCK);
	}

}
