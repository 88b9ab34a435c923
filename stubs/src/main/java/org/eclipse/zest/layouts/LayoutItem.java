// Stand-in for Eclipse Zest (not served by Maven Central): an item (node or relationship) that a layout sees.
package org.eclipse.zest.layouts;

/**
 * An item handed to a layout algorithm.
 */
public interface LayoutItem {

	/**
	 * @return the graph object (a graph node or connection) behind this item
	 */
	Object getGraphData();
}
