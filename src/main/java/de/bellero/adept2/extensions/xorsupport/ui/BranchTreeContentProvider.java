/*
 * Feeds a JFace tree viewer from BranchTreeNode objects alone. Children come from each node's
 * child list and parents from its parent link, and any other object is treated as a leaf without a
 * parent.
 */
package de.bellero.adept2.extensions.xorsupport.ui;

import de.bellero.adept2.extensions.xorsupport.model.dynamic.BranchTreeManager;
import de.bellero.adept2.extensions.xorsupport.model.dynamic.BranchTreeNode;

import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.Viewer;

/**
 * Tree shape: the input is the overall root of the tree manager, whose children (the roots of
 * the exclusion predicates and of the branch tree) are the top-level elements; every node's
 * children are its child nodes in the model's order.
 */
public class BranchTreeContentProvider implements ITreeContentProvider {

	protected BranchTreeManager treeManager;

	public BranchTreeContentProvider(BranchTreeManager treeManager) {
		this.treeManager = treeManager;
	}

	@Override
	public void dispose() {
		// unused
	}

	@Override
	public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
		// unused
	}

	@Override
	public Object[] getElements(Object inputElement) {
		// Delegating to getChildren keeps the input node itself hidden, so the viewer's first
		// level is its children.
		return getChildren(inputElement);
	}

	@Override
	public Object[] getChildren(Object parentElement) {
		if (parentElement instanceof BranchTreeNode) {
			return ((BranchTreeNode) parentElement).getChildren().toArray();
		}
		// Non-node elements get an empty array rather than null.
		return new Object[0];
	}

	@Override
	public Object getParent(Object element) {
		if (element instanceof BranchTreeNode) {
			// The top-level nodes have the overall root, the viewer's input, as parent.
			return ((BranchTreeNode) element).getParent();
		}
		return null;
	}

	@Override
	public boolean hasChildren(Object element) {
		// Agrees with getChildren, so the viewer shows an expand marker only for nodes that
		// actually have children.
		return (element instanceof BranchTreeNode) && !((BranchTreeNode) element).getChildren().isEmpty();
	}
}
