/*
 * Viewer filter that hides implicit edges and implicit constraint pairs from the graph viewer.
 * Every other element, including nodes, always passes.
 */
package de.tortero.dbis.bellero.time.ui.cstnueditor.editors;

import de.bellero.adept2.model.timemodel.tcn.LabeledEdge;

import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerFilter;

final class ImplicitEdgeFilter extends ViewerFilter {

	/**
	 * Filters out implicit edges and implicit constraint pairs.
	 * 
	 * @see ViewerFilter#select(Viewer, Object, Object)
	 */
	@Override
	public boolean select(Viewer viewer, Object parentElement, Object element) {

		if (element instanceof LabeledEdge) {
			return !((LabeledEdge) element).isImplicit();

		} else if (element instanceof SingleArrowCSTNUContentProvider.ConstraintPair) {
			return !((SingleArrowCSTNUContentProvider.ConstraintPair) element).isImplicit();
		}
		// Elements that are neither a LabeledEdge nor a ConstraintPair are kept unconditionally.
		return true;
	}
}
