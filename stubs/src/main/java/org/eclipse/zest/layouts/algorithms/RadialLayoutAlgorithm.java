// Stand-in for Eclipse Zest (not served by Maven Central): places the levels of a tree on circles.
package org.eclipse.zest.layouts.algorithms;

import java.util.List;

import org.eclipse.zest.layouts.dataStructures.InternalNode;
import org.eclipse.zest.layouts.dataStructures.InternalRelationship;

/**
 * The tree levels on concentric circles around the centre of the area; a single root sits in
 * the centre.
 */
public class RadialLayoutAlgorithm extends TreeLayoutAlgorithm {

	public RadialLayoutAlgorithm(int styles) {
		super(styles);
	}

	@Override
	protected void applyLayoutInternal(InternalNode[] nodes, InternalRelationship[] rels, double x, double y,
			double width, double height) {
		List<List<InternalNode>> levels = byLevel(nodes, getLevels(nodes, rels));
		double cx = x + width / 2;
		double cy = y + height / 2;
		boolean singleRoot = !levels.isEmpty() && levels.get(0).size() == 1;
		double step = Math.min(width, height) / 2 / Math.max(1, singleRoot ? levels.size() - 1 : levels.size());
		for (int l = 0; l < levels.size(); l++) {
			List<InternalNode> ring = levels.get(l);
			double radius = (singleRoot ? l : l + 1) * step;
			for (int i = 0; i < ring.size(); i++) {
				InternalNode node = ring.get(i);
				// each ring starts at another angle, so the rings do not line up on one ray
				double angle = 2 * Math.PI * i / ring.size() + l;
				node.setInternalLocation(cx + radius * Math.cos(angle) - node.getWidth() / 2,
						cy + radius * Math.sin(angle) - node.getHeight() / 2);
			}
		}
	}
}
