// Stand-in for Eclipse Zest (not served by Maven Central): a layout computed in repeated iterations.
package org.eclipse.zest.layouts.algorithms;

import org.eclipse.zest.layouts.dataStructures.InternalNode;
import org.eclipse.zest.layouts.dataStructures.InternalRelationship;

/**
 * Computes one iteration, then more while the subclass asks for another one (at most
 * MAX_ITERATIONS in one run, so an algorithm that never reports completion still ends).
 */
public abstract class ContinuousLayoutAlgorithm extends AbstractLayoutAlgorithm {

	private static final int MAX_ITERATIONS = 1000;

	public ContinuousLayoutAlgorithm(int styles) {
		super(styles);
	}

	@Override
	protected void applyLayoutInternal(InternalNode[] entitiesToLayout, InternalRelationship[] relationshipsToConsider,
			double x, double y, double width, double height) {
		int iterations = 0;
		do {
			computeOneIteration(entitiesToLayout, relationshipsToConsider, x, y, width, height);
		} while (++iterations < MAX_ITERATIONS && performAnotherNonContinuousIteration());
	}

	/**
	 * @return true if another iteration is to be computed
	 */
	protected abstract boolean performAnotherNonContinuousIteration();

	protected abstract void computeOneIteration(InternalNode[] entitiesToLayout,
			InternalRelationship[] relationshipsToConsider, double x, double y, double width, double height);
}
