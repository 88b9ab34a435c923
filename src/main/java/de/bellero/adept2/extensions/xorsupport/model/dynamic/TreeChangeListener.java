/*
 * Callback for structural decision-tree changes, given the kind of change and the list of affected
 * nodes.
 */
package de.bellero.adept2.extensions.xorsupport.model.dynamic;

import java.util.List;

public interface TreeChangeListener
{
	public static enum TreeChangeKind
	{
		SUBTREE_ADDED,
		SUBTREE_REMOVED,
		SUBTREE_UPDATED,
		NODE_UPDATED,
		TREE_REBUILT;
	}

	public void treeChanged( TreeChangeKind type, List<BranchTreeNode> affectedNodes );
}
