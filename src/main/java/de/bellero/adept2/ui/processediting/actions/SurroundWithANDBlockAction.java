package de.bellero.adept2.ui.processediting.actions;

import de.bellero.adept2.model.globals.ProcessConstants;

/**
 * Action to surround a node or a block with a AND block.
 *  
 */
public class SurroundWithANDBlockAction extends AbstractSurroundWithBlockAction {

	/**
	 * Default constructor
	 */
	public SurroundWithANDBlockAction() {
		// The label names the transaction; AND_BLOCK selects the block placed around the
		// selection.
		super("Sorround with AND block", ProcessConstants.BlockType.AND_BLOCK);
	}

}
