// Stand-in for Eclipse Zest (not served by Maven Central): style flags handed to the layout algorithms.
package org.eclipse.zest.layouts;

/**
 * Style flags of a layout algorithm. The stand-in's algorithms never change the size of a node.
 */
public interface LayoutStyles {

	/** No special style. */
	int NONE = 0;

	/** The algorithm keeps the size of every node. */
	int NO_LAYOUT_NODE_RESIZING = 1;
}
