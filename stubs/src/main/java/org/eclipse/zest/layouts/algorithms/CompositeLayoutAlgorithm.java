// Stand-in for Eclipse Zest (not served by Maven Central): runs several layouts one after the other.
package org.eclipse.zest.layouts.algorithms;

import org.eclipse.zest.layouts.LayoutAlgorithm;
import org.eclipse.zest.layouts.dataStructures.InternalNode;
import org.eclipse.zest.layouts.dataStructures.InternalRelationship;

/**
 * Runs its algorithms in order on the same nodes, each starting from the result of the one
 * before. Its own filter applies to all of them.
 */
public class CompositeLayoutAlgorithm extends AbstractLayoutAlgorithm {

	private final LayoutAlgorithm[] algorithms;

	public CompositeLayoutAlgorithm(int styles, LayoutAlgorithm[] algorithms) {
		super(styles);
		this.algorithms = algorithms;
	}

	@Override
	protected void applyLayoutInternal(InternalNode[] nodes, InternalRelationship[] rels, double x, double y,
			double width, double height) {
		for (LayoutAlgorithm algorithm : algorithms)
			((AbstractLayoutAlgorithm) algorithm).run(nodes, rels, x, y, width, height);
	}
}
