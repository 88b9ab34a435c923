// Stand-in for Eclipse Zest (not served by Maven Central): places the nodes in one row.
package org.eclipse.zest.layouts.algorithms;

/**
 * A grid with a single row.
 */
public class HorizontalLayoutAlgorithm extends GridLayoutAlgorithm {

	public HorizontalLayoutAlgorithm(int styles) {
		super(styles);
	}

	@Override
	protected int getColumns(int count) {
		return count;
	}
}
