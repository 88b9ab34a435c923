package de.bellero.adept2.ui.processediting.actions;

import de.bellero.adept2.model.globals.ProcessConstants;

/**
 * Action that surrounds a node or block with a xor block.
 *  
 */
public class SurroundWithXORBlockAction extends AbstractSurroundWithBlockAction {

	/**
	 * Default constructor
	 */
	public SurroundWithXORBlockAction() {
		// The XOR block is created with BlockType.OR_BLOCK, as in InsertXORBlockAction.
		super("Sorround with XOR block", ProcessConstants.BlockType.OR_BLOCK);
	}

}
