// Stand-in for Eclipse Zest (not served by Maven Central): places the nodes in layers along the edge direction.
package org.eclipse.zest.layouts.algorithms;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.zest.layouts.dataStructures.InternalNode;
import org.eclipse.zest.layouts.dataStructures.InternalRelationship;

/**
 * A layered layout: each node gets the length of the longest path that leads to it, so every
 * relationship points downwards. Relationships that close a cycle are ignored for the layering.
 */
public class DirectedGraphLayoutAlgorithm extends TreeLayoutAlgorithm {

	public DirectedGraphLayoutAlgorithm(int styles) {
		super(styles);
	}

	@Override
	protected int[] getLevels(InternalNode[] nodes, InternalRelationship[] rels) {
		// This stub takes the levels from a depth-first topological order and keeps input order
		// within a level, whereas Zest runs Draw2d's DirectedGraphLayout, which also orders the
		// nodes within each rank.
		List<List<Integer>> succ = successors(nodes, rels);
		int[] state = new int[nodes.length];
		List<Integer> finished = new ArrayList<Integer>();
		for (int i = 0; i < nodes.length; i++)
			if (state[i] == 0)
				visit(i, succ, state, finished);
		// reverse finishing order is a topological order once the cycle-closing edges are dropped
		int[] position = new int[nodes.length];
		for (int i = 0; i < finished.size(); i++)
			position[finished.get(i)] = finished.size() - 1 - i;
		int[] level = new int[nodes.length];
		for (int i = finished.size() - 1; i >= 0; i--) {
			int n = finished.get(i);
			for (int t : succ.get(n))
				if (position[t] > position[n])
					level[t] = Math.max(level[t], level[n] + 1);
		}
		return level;
	}

	private static void visit(int n, List<List<Integer>> succ, int[] state, List<Integer> finished) {
		state[n] = 1;
		for (int t : succ.get(n))
			if (state[t] == 0)
				visit(t, succ, state, finished);
		state[n] = 2;
		finished.add(n);
	}
}
