// Stand-in for Eclipse Zest (not served by Maven Central): removes horizontal overlaps of nodes.
package org.eclipse.zest.layouts.algorithms;

import java.util.Arrays;
import java.util.Comparator;

import org.eclipse.zest.layouts.dataStructures.InternalNode;
import org.eclipse.zest.layouts.dataStructures.InternalRelationship;

/**
 * Keeps the nodes where they are but moves a node to the right while it overlaps a node further
 * left in the same row.
 */
public class HorizontalShift extends AbstractLayoutAlgorithm {

	private static final double GAP = 10;

	public HorizontalShift(int styles) {
		super(styles);
	}

	@Override
	protected void applyLayoutInternal(InternalNode[] nodes, InternalRelationship[] rels, double x, double y,
			double width, double height) {
		InternalNode[] sorted = nodes.clone();
		Arrays.sort(sorted, Comparator.comparingDouble(InternalNode::getCurrentX));
		for (int i = 0; i < sorted.length; i++) {
			InternalNode node = sorted[i];
			for (int j = 0; j < i; j++) {
				InternalNode left = sorted[j];
				boolean sameRow = left.getCurrentY() < node.getCurrentY() + node.getHeight()
						&& node.getCurrentY() < left.getCurrentY() + left.getHeight();
				double minX = left.getCurrentX() + left.getWidth() + GAP;
				if (sameRow && node.getCurrentX() < minX && node.getCurrentX() + node.getWidth() + GAP > left.getCurrentX())
					node.setInternalLocation(minX, node.getCurrentY());
			}
		}
	}
}
