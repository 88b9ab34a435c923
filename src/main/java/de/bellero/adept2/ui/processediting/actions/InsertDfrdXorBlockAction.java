/*
 * Inserts an empty deferred XOR block, passing the fixed transaction label and block type to the
 * base class.
 */
package de.bellero.adept2.ui.processediting.actions;

import de.bellero.adept2.model.globals.ProcessConstants;

/**
 * Inserts a new empty deferred XOR-block.
 * 
 */

public class InsertDfrdXorBlockAction extends AbstractInsertEmptyBlockAction {

	public InsertDfrdXorBlockAction() {
		super("Insert deferred XOR Block", ProcessConstants.BlockType.DFRD_XOR_BLOCK);
	}

}
