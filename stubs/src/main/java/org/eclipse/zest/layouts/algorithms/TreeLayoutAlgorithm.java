// Stand-in for Eclipse Zest (not served by Maven Central): places the nodes in levels from top to bottom.
package org.eclipse.zest.layouts.algorithms;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.zest.layouts.dataStructures.InternalNode;
import org.eclipse.zest.layouts.dataStructures.InternalRelationship;

/**
 * Gives each node a level (its distance from the roots, the nodes without incoming
 * relationships) and places the levels in rows from top to bottom, the nodes of a level spread
 * evenly across the width.
 */
public class TreeLayoutAlgorithm extends AbstractLayoutAlgorithm {

	private final boolean horizontal;

	public TreeLayoutAlgorithm(int styles) {
		this(styles, false);
	}

	/**
	 * @param horizontal true to place the levels in columns from left to right
	 */
	protected TreeLayoutAlgorithm(int styles, boolean horizontal) {
		super(styles);
		this.horizontal = horizontal;
	}

	/**
	 * @return the successors of each node, by node index
	 */
	static List<List<Integer>> successors(InternalNode[] nodes, InternalRelationship[] rels) {
		Map<InternalNode, Integer> index = new HashMap<InternalNode, Integer>();
		List<List<Integer>> result = new ArrayList<List<Integer>>();
		for (int i = 0; i < nodes.length; i++) {
			index.put(nodes[i], i);
			result.add(new ArrayList<Integer>());
		}
		for (InternalRelationship rel : rels)
			result.get(index.get(rel.getSource())).add(index.get(rel.getDestination()));
		return result;
	}

	/**
	 * Breadth-first distance from the roots. Nodes that no root reaches start a new search
	 * as roots themselves.
	 */
	protected int[] getLevels(InternalNode[] nodes, InternalRelationship[] rels) {
		List<List<Integer>> succ = successors(nodes, rels);
		boolean[] hasIncoming = new boolean[nodes.length];
		for (List<Integer> targets : succ)
			for (int t : targets)
				hasIncoming[t] = true;
		int[] level = new int[nodes.length];
		java.util.Arrays.fill(level, -1);
		for (int pass = 0; pass < 2; pass++) {
			for (int start = 0; start < nodes.length; start++) {
				if (level[start] >= 0 || (pass == 0 && hasIncoming[start]))
					continue;
				Deque<Integer> queue = new ArrayDeque<Integer>();
				level[start] = 0;
				queue.add(start);
				while (!queue.isEmpty()) {
					int n = queue.poll();
					for (int t : succ.get(n)) {
						if (level[t] < 0) {
							level[t] = level[n] + 1;
							queue.add(t);
						}
					}
				}
			}
		}
		return level;
	}

	@Override
	protected void applyLayoutInternal(InternalNode[] nodes, InternalRelationship[] rels, double x, double y,
			double width, double height) {
		int[] level = getLevels(nodes, rels);
		List<List<InternalNode>> levels = byLevel(nodes, level);
		double across = horizontal ? height : width;
		double along = horizontal ? width : height;
		for (int l = 0; l < levels.size(); l++) {
			List<InternalNode> row = levels.get(l);
			for (int i = 0; i < row.size(); i++) {
				InternalNode node = row.get(i);
				double a = (i + 0.5) * across / row.size();
				double b = (l + 0.5) * along / levels.size();
				if (horizontal)
					node.setInternalLocation(Math.max(x, x + b - node.getWidth() / 2), Math.max(y, y + a - node.getHeight() / 2));
				else
					node.setInternalLocation(Math.max(x, x + a - node.getWidth() / 2), Math.max(y, y + b - node.getHeight() / 2));
			}
		}
	}

	/**
	 * @return the nodes grouped by level, level 0 first
	 */
	static List<List<InternalNode>> byLevel(InternalNode[] nodes, int[] level) {
		List<List<InternalNode>> levels = new ArrayList<List<InternalNode>>();
		for (int i = 0; i < nodes.length; i++) {
			while (levels.size() <= level[i])
				levels.add(new ArrayList<InternalNode>());
			levels.get(level[i]).add(nodes[i]);
		}
		return levels;
	}
}
