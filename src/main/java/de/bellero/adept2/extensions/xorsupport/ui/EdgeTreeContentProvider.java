/*
 * Feeds a JFace tree with two levels: a List input yields its entries as roots, and each
 * EdgeAssignment yields its associated decision IDs, sorted. getParent answers from the list given
 * to the constructor, not from the viewer's input, since inputChanged ignores new input.
 */
package de.bellero.adept2.extensions.xorsupport.ui;

import de.bellero.adept2.extensions.xorsupport.model.dynamic.EdgeAssignment;
import de.bellero.adept2.model.processmodel.DecisionStatement;

import java.util.Arrays;
import java.util.List;

import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.Viewer;

public class EdgeTreeContentProvider implements ITreeContentProvider {

	protected List<EdgeAssignment> edges;

	public EdgeTreeContentProvider(List<EdgeAssignment> edges) {
		this.edges = edges;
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
	public Object[] getChildren(Object parentElement) {
		if (parentElement instanceof List) {
			return ((List) parentElement).toArray();
		} else if (parentElement instanceof EdgeAssignment) {
			Object[] decisionIDs = ((EdgeAssignment) parentElement)
					.getAssociatedDecisionIDs().toArray();
			// Sorted by natural ordering, so the IDs must be mutually Comparable.
			Arrays.sort(decisionIDs);
			return decisionIDs;
		}
		// Any other element is a leaf.
		return null;
	}

	@Override
	public Object getParent(Object element) {
		if (element instanceof EdgeAssignment) {
			return edges;
		} else if (element instanceof DecisionStatement) {
			// The first assignment whose IDs contain the element wins; null if none does.
			for (EdgeAssignment ea : edges) {
				if (ea.getAssociatedDecisionIDs().contains(element)) {
					return ea;
				}
			}
		}
		return null;
	}

	@Override
	public boolean hasChildren(Object element) {
		if (element instanceof List) {
			if (((List) element).size() > 0) {
				return true;
			} else {
				return false;
			}
		} else if (element instanceof EdgeAssignment) {
			if (((EdgeAssignment) element).getAssociatedDecisionIDs().size() > 0) {
				return true;
			} else {
				return false;
			}
		} else {
			return false;
		}
	}

	@Override
	public Object[] getElements(Object inputElement) {
		// The input acts as the root parent.
		return getChildren(inputElement);
	}
}
