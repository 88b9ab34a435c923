// Stand-in for Eclipse Zest (not served by Maven Central): a node as a layout algorithm sees it.
package org.eclipse.zest.layouts;

/**
 * A node to be placed by a layout algorithm. Locations are the top left corner of the node.
 */
public interface LayoutEntity extends LayoutItem {

	/**
	 * Nodes can only be moved through this interface, unlike Zest's LayoutEntity, which also
	 * declares setSizeInLayout.
	 */
	double getXInLayout();

	double getYInLayout();

	double getWidthInLayout();

	double getHeightInLayout();

	/**
	 * Moves the node to the given top left corner.
	 */
	void setLocationInLayout(double x, double y);
}
