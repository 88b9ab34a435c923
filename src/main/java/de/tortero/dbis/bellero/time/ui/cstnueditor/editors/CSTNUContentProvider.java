/*
 * Feeds a Zest graph viewer from a TCN of labeled time points and edges. inputChanged stores the
 * viewer input in cstnu, getElements returns its time points as the graph nodes, and
 * getRelationships together with getSource and getDestination turn each edge into a connection
 * between its two end points. A NodeMapping element is treated as a container whose nodes are
 * shown as its nested children.
 */
package de.tortero.dbis.bellero.time.ui.cstnueditor.editors;

import de.bellero.adept2.model.timemodel.tcn.LabeledEdge;
import de.bellero.adept2.model.timemodel.tcn.LabeledTimePoint;
import de.bellero.adept2.model.timemodel.tcn.NodeMapping;
import de.bellero.adept2.model.timemodel.tcn.TCN;

import java.util.HashSet;
import java.util.Set;

import org.eclipse.jface.viewers.Viewer;
import org.eclipse.zest.core.viewers.IGraphEntityRelationshipContentProvider;
import org.eclipse.zest.core.viewers.INestedContentProvider;

/**
 * This content provider can be used to display the timepoints of the CSTNU 
 * as nodes and the edges in between.
 *
 */
class CSTNUContentProvider implements IGraphEntityRelationshipContentProvider, INestedContentProvider {

	/**
	 * Set by inputChanged and null while the viewer has no input, in which case getElements
	 * returns an empty array.
	 */
	protected TCN<LabeledTimePoint, LabeledEdge> cstnu;
	
	public CSTNUContentProvider() {
		
	}
	
	@SuppressWarnings("unchecked")
	@Override
	public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
		if(newInput != null) {
			// Only the raw TCN type is checked at run time; the type arguments are erased, so a
			// wrongly typed TCN would fail later, not here.
			cstnu = (TCN<LabeledTimePoint, LabeledEdge>) newInput;
		} else {
			cstnu = null;
		}
	}

	@Override
	public void dispose() {
		//Do nothing
	}

	@Override
	public Object getSource(Object rel) {
		LabeledEdge edge = (LabeledEdge) rel;
		return edge.getSourceNode();
	}

	@Override
	public Object[] getElements(Object input) {		
		if(cstnu != null){
			// The HashSet removes duplicate time points, but the array order then no longer
			// follows getTimePoints.
			Set<Object> nodes = new HashSet<Object>();
					
			nodes.addAll(cstnu.getTimePoints());
			
			return nodes.toArray();
		}
		
		return new Object[] {};
	}

	@Override
	public Object[] getRelationships(Object source, Object dest) {
		if (source instanceof LabeledTimePoint && dest instanceof LabeledTimePoint) {
			// At most one edge is returned for an ordered pair of time points, so a pair with
			// edges in both directions yields two separate connections.
			LabeledEdge edge = cstnu.getEdge((LabeledTimePoint) source, (LabeledTimePoint) dest);
			if (edge != null) {
				return new Object[] { edge };
			}
		}		
		// Null, not an empty array, is returned both when no edge exists and when either argument
		// is not a time point.
		return null;
	}

	@Override
	public Object getDestination(Object rel) {
		LabeledEdge edge = (LabeledEdge) rel;
		return edge.getTargetNode();
	}

	@Override
	public boolean hasChildren(Object element) {
		if (element instanceof NodeMapping) {
			return true;
		} else {
			return false;
		}
	}

	@Override
	public Object[] getChildren(Object element) {
		if (element instanceof NodeMapping) {
			// Returns null for any other element, which matches hasChildren answering false for
			// it.
			return ((NodeMapping) element).getNodes().toArray();
		} else {
			return null;
		}
	}
		
}
