// Stand-in for Eclipse Zest (not served by Maven Central): places the nodes in one column.
package org.eclipse.zest.layouts.algorithms;

/**
 * A grid with a single column.
 */
public class VerticalLayoutAlgorithm extends GridLayoutAlgorithm {

	public VerticalLayoutAlgorithm(int styles) {
		super(styles);
	}

	@Override
	protected int getColumns(int count) {
		return 1;
	}
}
