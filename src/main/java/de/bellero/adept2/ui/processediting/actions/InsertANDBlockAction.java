/*
 * Inserts an empty AND block, passing the fixed transaction label and block type to the base
 * class.
 */
package de.bellero.adept2.ui.processediting.actions;

import de.bellero.adept2.model.globals.ProcessConstants;

/**
 * Inserts a new empty AND-block.
 * 
 */

public class InsertANDBlockAction extends AbstractInsertEmptyBlockAction {

	public InsertANDBlockAction() {
		super("Insert AND Block", ProcessConstants.BlockType.AND_BLOCK);
	}

}
