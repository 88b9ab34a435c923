// Stand-in for Eclipse Zest (not served by Maven Central): places the nodes of a graph.
package org.eclipse.zest.layouts;

/**
 * A layout algorithm places entities within a rectangular area.
 */
public interface LayoutAlgorithm {

	/**
	 * Sets the filter for items to be ignored (null: none).
	 */
	void setFilter(Filter filter);

	/**
	 * Places the entities that the filter keeps, considering the relationships that the filter
	 * keeps and whose two ends are placed.
	 */
	void applyLayout(LayoutEntity[] entities, LayoutRelationship[] relationships, double x, double y, double width,
			double height);
}
