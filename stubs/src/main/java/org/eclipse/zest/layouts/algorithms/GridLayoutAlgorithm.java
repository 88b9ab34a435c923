// Stand-in for Eclipse Zest (not served by Maven Central): places the nodes in a grid.
package org.eclipse.zest.layouts.algorithms;

import org.eclipse.zest.layouts.dataStructures.InternalNode;
import org.eclipse.zest.layouts.dataStructures.InternalRelationship;

/**
 * Places the nodes row by row in a grid of about square shape, each centred in its cell.
 */
public class GridLayoutAlgorithm extends AbstractLayoutAlgorithm {

	public GridLayoutAlgorithm(int styles) {
		super(styles);
	}

	/**
	 * @return the number of columns for the given number of nodes
	 */
	protected int getColumns(int count) {
		return (int) Math.ceil(Math.sqrt(count));
	}

	@Override
	protected void applyLayoutInternal(InternalNode[] nodes, InternalRelationship[] rels, double x, double y,
			double width, double height) {
		if (nodes.length == 0)
			return;
		int columns = Math.max(1, getColumns(nodes.length));
		int rows = (nodes.length + columns - 1) / columns;
		double cellWidth = width / columns;
		double cellHeight = height / rows;
		for (int i = 0; i < nodes.length; i++) {
			InternalNode node = nodes[i];
			double nx = x + (i % columns + 0.5) * cellWidth - node.getWidth() / 2;
			double ny = y + (i / columns + 0.5) * cellHeight - node.getHeight() / 2;
			node.setInternalLocation(Math.max(x, nx), Math.max(y, ny));
		}
	}
}
