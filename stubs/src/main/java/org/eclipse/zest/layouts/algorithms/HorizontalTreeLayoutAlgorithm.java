// Stand-in for Eclipse Zest (not served by Maven Central): places the nodes in levels from left to right.
package org.eclipse.zest.layouts.algorithms;

/**
 * The tree layout with the levels in columns from left to right.
 */
public class HorizontalTreeLayoutAlgorithm extends TreeLayoutAlgorithm {

	public HorizontalTreeLayoutAlgorithm(int styles) {
		super(styles, true);
	}
}
