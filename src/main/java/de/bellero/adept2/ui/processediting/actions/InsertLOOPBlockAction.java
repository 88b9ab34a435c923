package de.bellero.adept2.ui.processediting.actions;

import de.bellero.adept2.model.globals.ProcessConstants;

/**
 * Action that inserts a new empty loop block.
 *  
 */
public class InsertLOOPBlockAction extends AbstractInsertEmptyBlockAction {

	/**
	 * Default constructor
	 */
	public InsertLOOPBlockAction() {
		// The label names the transaction; LOOP_BLOCK selects which empty block is inserted.
		super("Insert LOOP Block", ProcessConstants.BlockType.LOOP_BLOCK);
	}
}
