/*
 * Names classpath icons for change operations, each with an _ACTIVE and a _PASSIVE variant, and
 * hands out their descriptors through an ImageProvider that caches by path. From
 * CH_OPS_DELETE_BORDER_NODES onward, every constant points at one of two placeholder files. Those
 * operations therefore show the same icon and, because the cache is keyed by path string, share
 * one cached descriptor per variant. Looking up a path whose file is missing logs a warning and
 * returns the JFace missing-image descriptor.
 */
package de.bellero.adept2.ui.images;

import org.eclipse.jface.resource.ImageDescriptor;

public final class ChangeOperations {

	/**
	 * Anchored at this class; the leading slash in each path makes lookups start at the classpath
	 * root.
	 */
	private static final ImageProvider provider = new ImageProvider(ChangeOperations.class);

	/**
	 * In each pair the two paths differ only in the _active or _passive part of the file name.
	 */
	public static final String CH_OPS_DELETE_BRANCH_ACTIVE = "/images/changeoperations/deleteBranch_active.gif";

	public static final String CH_OPS_DELETE_BRANCH_PASSIVE = "/images/changeoperations/deleteBranch_passive.gif";

	public static final String CH_OPS_DELETE_NODE_ACTIVE = "/images/changeoperations/deleteNode_active.gif";

	public static final String CH_OPS_DELETE_NODE_PASSIVE = "/images/changeoperations/deleteNode_passive.gif";

	/**
	 * The upper-case part of the file name must match the resource exactly, because classpath
	 * lookups are case-sensitive on most class loaders.
	 */
	public static final String CH_OPS_INSERT_AND_BLOCK_ACTIVE = "/images/changeoperations/insertANDBlock_active.gif";

	public static final String CH_OPS_INSERT_AND_BLOCK_PASSIVE = "/images/changeoperations/insertANDBlock_passive.gif";

	public static final String CH_OPS_INSERT_BRANCH_ACTIVE = "/images/changeoperations/insertBranch_active.gif";

	public static final String CH_OPS_INSERT_BRANCH_PASSIVE = "/images/changeoperations/insertBranch_passive.gif";

	public static final String CH_OPS_INSERT_LOOP_BLOCK_ACTIVE = "/images/changeoperations/insertLOOPBlock_active.gif";

	public static final String CH_OPS_INSERT_LOOP_BLOCK_PASSIVE = "/images/changeoperations/insertLOOPBlock_passive.gif";

	public static final String CH_OPS_INSERT_NODE_ACTIVE = "/images/changeoperations/insertNode_active.gif";

	public static final String CH_OPS_INSERT_NODE_PASSIVE = "/images/changeoperations/insertNode_passive.gif";

	public static final String CH_OPS_INSERT_OR_BLOCK_ACTIVE = "/images/changeoperations/insertORBlock_active.gif";

	public static final String CH_OPS_INSERT_OR_BLOCK_PASSIVE = "/images/changeoperations/insertORBlock_passive.gif";

	public static final String CH_OPS_INSERT_DFRD_XOR_BLOCK_ACTIVE = "/images/changeoperations/insertDfrdXORBlock_active.gif";

	public static final String CH_OPS_INSERT_DFRD_XOR_BLOCK_PASSIVE = "/images/changeoperations/insertDfrdXORBlock_passive.gif";

	/**
	 * Here the placeholder run begins. To give one operation its own icon, point only its constant
	 * at a new file. Replacing the placeholder file itself changes every operation that shares it.
	 */
	public static final String CH_OPS_DELETE_BORDER_NODES_ACTIVE = "/images/changeoperations/placeHolder_active.gif";

	public static final String CH_OPS_DELETE_BORDER_NODES_PASSIVE = "/images/changeoperations/placeHolder_passive.gif";

	public static final String CH_OPS_INSERT_DATA_ELEMENT_ACTIVE = "/images/changeoperations/placeHolder_active.gif";

	public static final String CH_OPS_INSERT_DATA_ELEMENT_PASSIVE = "/images/changeoperations/placeHolder_passive.gif";

	public static final String CH_OPS_DELETE_DATA_ELEMENT_ACTIVE = "/images/changeoperations/placeHolder_active.gif";

	public static final String CH_OPS_DELETE_DATA_ELEMENT_PASSIVE = "/images/changeoperations/placeHolder_passive.gif";

	/**
	 * The placeholder constants hold equal strings. For example,
	 * CH_OPS_MOVE_NODE_ACTIVE.equals(CH_OPS_COPY_NODE_ACTIVE) is true, so these values cannot tell
	 * operations apart when used as map keys or in comparisons.
	 */
	public static final String CH_OPS_MOVE_NODE_ACTIVE = "/images/changeoperations/placeHolder_active.gif";

	public static final String CH_OPS_MOVE_NODE_PASSIVE = "/images/changeoperations/placeHolder_passive.gif";

	public static final String CH_OPS_COPY_NODE_ACTIVE = "/images/changeoperations/placeHolder_active.gif";

	public static final String CH_OPS_COPY_NODE_PASSIVE = "/images/changeoperations/placeHolder_passive.gif";

	public static final String CH_OPS_READ_DATA_ELEMENT_ACTIVE = "/images/changeoperations/placeHolder_active.gif";

	public static final String CH_OPS_READ_DATA_ELEMENT_PASSIVE = "/images/changeoperations/placeHolder_passive.gif";

	public static final String CH_OPS_REMOVE_DATA_ACCESS_ACTIVE = "/images/changeoperations/placeHolder_active.gif";

	public static final String CH_OPS_REMOVE_DATA_ACCESS_PASSIVE = "/images/changeoperations/placeHolder_passive.gif";

	public static final String CH_OPS_REMOVE_EBP_ACTIVE = "/images/changeoperations/placeHolder_active.gif";

	public static final String CH_OPS_REMOVE_EBP_PASSIVE = "/images/changeoperations/placeHolder_passive.gif";

	public static final String CH_OPS_TOGGLE_SYNC_EDGE_ACTIVE = "/images/changeoperations/placeHolder_active.gif";

	public static final String CH_OPS_TOGGLE_SYNC_EDGE_PASSIVE = "/images/changeoperations/placeHolder_passive.gif";

	public static final String CH_OPS_WRITE_DATA_ELEMENT_ACTIVE = "/images/changeoperations/placeHolder_active.gif";

	public static final String CH_OPS_WRITE_DATA_ELEMENT_PASSIVE = "/images/changeoperations/placeHolder_passive.gif";

	public static final String CH_OPS_ASSIGN_EMPTY_EMBEDDED_SUBPROCESS_ACTIVE = "/images/changeoperations/placeHolder_active.gif";

	public static final String CH_OPS_ASSIGN_EMPTY_EMBEDDED_SUBPROCESS_PASSIVE = "/images/changeoperations/placeHolder_passive.gif";

	/**
	 * This pair has the same paths as every other placeholder pair above and below it.
	 */
	public static final String CH_OPS_PLACE_HOLDER_ACTIVE = "/images/changeoperations/placeHolder_active.gif";

	public static final String CH_OPS_PLACE_HOLDER_PASSIVE = "/images/changeoperations/placeHolder_passive.gif";

	public static final String CH_OPS_INSERT_BETWEEN_NODE_SETS_ACTIVE = "/images/changeoperations/placeHolder_active.gif";

	public static final String CH_OPS_INSERT_BETWEEN_NODE_SETS_PASSIVE = "/images/changeoperations/placeHolder_passive.gif";

	public static final String CH_OPS_TOGGLE_DATA_EDGE_OPTIONAL_ATTRIBUTE_ACTIVE = "/images/changeoperations/placeHolder_active.gif";

	public static final String CH_OPS_TOGGLE_DATA_EDGE_OPTIONAL_ATTRIBUTE_PASSIVE = "/images/changeoperations/placeHolder_passive.gif";

	public static final String CH_OPS_TOGGLE_NODE_VIBILITY_ACTIVE = "/images/changeoperations/placeHolder_active.gif";

	public static final String CH_OPS_TOGGLE_NODE_VIBILITY_PASSIVE = "/images/changeoperations/placeHolder_passive.gif";

	/**
	 * Accepts any path, not only these constants. Requests for the same path return the same
	 * cached descriptor.
	 */
	public static ImageDescriptor getDescriptor(String name) {
		return provider.getDescriptor(name);
	}

}
