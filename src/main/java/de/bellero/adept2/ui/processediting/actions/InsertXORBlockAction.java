package de.bellero.adept2.ui.processediting.actions;

import de.bellero.adept2.model.globals.ProcessConstants;

/**
 * Action that inserts a new empty xor block.
 *  
 */
public class InsertXORBlockAction extends AbstractInsertEmptyBlockAction {

	/**
	 * Default constructor
	 */
	public InsertXORBlockAction() {
		// An XOR block is inserted using BlockType.OR_BLOCK, as in SurroundWithXORBlockAction.
		super("Insert XOR Block", ProcessConstants.BlockType.OR_BLOCK);
	}
}
