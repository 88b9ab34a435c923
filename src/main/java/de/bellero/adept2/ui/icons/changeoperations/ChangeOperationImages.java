/*
 * Holds the image file names for process change operations as string constants, with one active
 * and one passive file for each operation and three bare keys at the end. The values are plain
 * file names, so any code that loads them must resolve them against a resource location; nothing
 * is loaded here. Many operations point at the same pair of placeholder files, so they look
 * identical wherever these constants are used.
 */
package de.bellero.adept2.ui.icons.changeoperations;

public interface ChangeOperationImages {

	/**
	 * Each operation has an ACTIVE and a PASSIVE constant whose files differ only in the
	 * _active/_passive suffix. The $NON-NLS-1$ marker tells Eclipse's externalization check that
	 * the literal is not user-facing text.
	 */
	public static final String DELETE_BRANCH_ACTIVE_IMAGE = "ChangeOp_deleteBranch_active.gif"; //$NON-NLS-1$

	public static final String DELETE_BRANCH_PASSIVE_IMAGE = "ChangeOp_deleteBranch_passive.gif"; //$NON-NLS-1$

	public static final String DELETE_NODE_ACTIVE_IMAGE = "ChangeOp_deleteNode_active.gif"; //$NON-NLS-1$

	public static final String DELETE_NODE_PASSIVE_IMAGE = "ChangeOp_deleteNode_passive.gif"; //$NON-NLS-1$

	/**
	 * The AND, LOOP and OR block insertions each have their own file pair, named with the block
	 * type in capitals.
	 */
	public static final String INSERT_AND_BLOCK_ACTIVE_IMAGE = "ChangeOp_insertANDBlock_active.gif"; //$NON-NLS-1$

	public static final String INSERT_AND_BLOCK_PASSIVE_IMAGE = "ChangeOp_insertANDBlock_passive.gif"; //$NON-NLS-1$

	public static final String INSERT_BRANCH_ACTIVE_IMAGE = "ChangeOp_insertBranch_active.gif"; //$NON-NLS-1$

	public static final String INSERT_BRANCH_PASSIVE_IMAGE = "ChangeOp_insertBranch_passive.gif"; //$NON-NLS-1$

	public static final String INSERT_LOOP_BLOCK_ACTIVE_IMAGE = "ChangeOp_insertLOOPBlock_active.gif"; //$NON-NLS-1$

	public static final String INSERT_LOOP_BLOCK_PASSIVE_IMAGE = "ChangeOp_insertLOOPBlock_passive.gif"; //$NON-NLS-1$

	public static final String INSERT_NODE_ACTIVE_IMAGE = "ChangeOp_insertNode_active.gif"; //$NON-NLS-1$

	public static final String INSERT_NODE_PASSIVE_IMAGE = "ChangeOp_insertNode_passive.gif"; //$NON-NLS-1$

	public static final String INSERT_OR_BLOCK_ACTIVE_IMAGE = "ChangeOp_insertORBlock_active.gif"; //$NON-NLS-1$

	public static final String INSERT_OR_BLOCK_PASSIVE_IMAGE = "ChangeOp_insertORBlock_passive.gif"; //$NON-NLS-1$

	/**
	 * From here to the end of the operation constants, every value is one of the two placeholder
	 * files. Comparing these constants by value therefore cannot tell the operations apart.
	 */
	public static final String DELETE_BORDER_NODES_ACTIVE_IMAGE = "ChangeOp_placeHolder_active.gif"; //$NON-NLS-1$

	public static final String DELETE_BORDER_NODES_PASSIVE_IMAGE = "ChangeOp_placeHolder_passive.gif"; //$NON-NLS-1$

	public static final String INSERT_DATA_ELEMENT_ACTIVE_IMAGE = "ChangeOp_placeHolder_active.gif"; //$NON-NLS-1$

	public static final String INSERT_DATA_ELEMENT_PASSIVE_IMAGE = "ChangeOp_placeHolder_passive.gif"; //$NON-NLS-1$

	public static final String DELETE_DATA_ELEMENT_ACTIVE_IMAGE = "ChangeOp_placeHolder_active.gif"; //$NON-NLS-1$

	public static final String DELETE_DATA_ELEMENT_PASSIVE_IMAGE = "ChangeOp_placeHolder_passive.gif"; //$NON-NLS-1$

	public static final String MOVE_NODE_ACTIVE_IMAGE = "ChangeOp_placeHolder_active.gif"; //$NON-NLS-1$

	public static final String MOVE_NODE_PASSIVE_IMAGE = "ChangeOp_placeHolder_passive.gif"; //$NON-NLS-1$

	public static final String READ_DATA_ELEMENT_ACTIVE_IMAGE = "ChangeOp_placeHolder_active.gif"; //$NON-NLS-1$

	public static final String READ_DATA_ELEMENT_PASSIVE_IMAGE = "ChangeOp_placeHolder_passive.gif"; //$NON-NLS-1$

	public static final String REMOVE_DATA_ACCESS_ACTIVE_IMAGE = "ChangeOp_placeHolder_active.gif"; //$NON-NLS-1$

	public static final String REMOVE_DATA_ACCESS_PASSIVE_IMAGE = "ChangeOp_placeHolder_passive.gif"; //$NON-NLS-1$

	public static final String REMOVE_EBP_ACTIVE_IMAGE = "ChangeOp_placeHolder_active.gif"; //$NON-NLS-1$

	public static final String REMOVE_EBP_PASSIVE_IMAGE = "ChangeOp_placeHolder_passive.gif"; //$NON-NLS-1$

	public static final String TOGGLE_SYNC_EDGE_ACTIVE_IMAGE = "ChangeOp_placeHolder_active.gif"; //$NON-NLS-1$

	public static final String TOGGLE_SYNC_EDGE_PASSIVE_IMAGE = "ChangeOp_placeHolder_passive.gif"; //$NON-NLS-1$

	public static final String WRITE_DATA_ELEMENT_ACTIVE_IMAGE = "ChangeOp_placeHolder_active.gif"; //$NON-NLS-1$

	public static final String WRITE_DATA_ELEMENT_PASSIVE_IMAGE = "ChangeOp_placeHolder_passive.gif"; //$NON-NLS-1$

	public static final String ASSIGN_EMPTY_EMBEDDED_SUBPROCESS_ACTIVE_IMAGE = "ChangeOp_placeHolder_active.gif"; //$NON-NLS-1$

	public static final String ASSIGN_EMPTY_EMBEDDED_SUBPROCESS_PASSIVE_IMAGE = "ChangeOp_placeHolder_passive.gif"; //$NON-NLS-1$

	/**
	 * The placeholder pair under its own name. The operation constants above and below hold
	 * exactly these two strings.
	 */
	public static final String PLACE_HOLDER_ACTIVE_IMAGE = "ChangeOp_placeHolder_active.gif"; //$NON-NLS-1$

	public static final String PLACE_HOLDER_PASSIVE_IMAGE = "ChangeOp_placeHolder_passive.gif"; //$NON-NLS-1$

	public static final String INSERT_BETWEEN_NODE_SETS_ACTIVE_IMAGE = "ChangeOp_placeHolder_active.gif"; //$NON-NLS-1$

	public static final String INSERT_BETWEEN_NODE_SETS_PASSIVE_IMAGE = "ChangeOp_placeHolder_passive.gif"; //$NON-NLS-1$
	
	/**
	 * This pair also uses the placeholder files.
	 */
	public static final String TOGGLE_DATA_EDGE_OPTIONAL_ATTRIBUTE_ACTIVE_IMAGE = "ChangeOp_placeHolder_active.gif"; //$NON-NLS-1$

	public static final String TOGGLE_DATA_EDGE_OPTIONAL_ATTRIBUTE_PASSIVE_IMAGE = "ChangeOp_placeHolder_passive.gif"; //$NON-NLS-1$
	
	/**
	 * These three keys have no file extension and no NON-NLS marker, so unlike the constants above
	 * they name no image file. They only resolve through a lookup that registers them under these
	 * exact strings.
	 */
	public static final String MISSING_IMAGE = "missing";

	public static final String WARNING_IMAGE = "warning";

	public static final String INFO_IMAGE = "info";

}
