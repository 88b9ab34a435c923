// Stand-in for Eclipse Zest (not served by Maven Central): a force-directed layout.
package org.eclipse.zest.layouts.algorithms;

import org.eclipse.zest.layouts.dataStructures.InternalNode;
import org.eclipse.zest.layouts.dataStructures.InternalRelationship;

/**
 * Force-directed placement: all nodes push each other away, relationships pull their ends
 * together (stronger with a higher weight), and the moves shrink from iteration to iteration.
 */
public class SpringLayoutAlgorithm extends ContinuousLayoutAlgorithm {

	/**
	 * This stub fixes the count at 200 with no setter, whereas Zest's SpringLayoutAlgorithm lets
	 * the caller set it with setIterations.
	 */
	private static final int ITERATIONS = 200;

	private int iteration;

	public SpringLayoutAlgorithm(int styles) {
		super(styles);
	}

	@Override
	protected void preLayoutAlgorithm(InternalNode[] nodes, InternalRelationship[] rels, double x, double y,
			double width, double height) {
		iteration = 0;
	}

	@Override
	protected boolean performAnotherNonContinuousIteration() {
		return iteration < ITERATIONS;
	}

	@Override
	protected void computeOneIteration(InternalNode[] nodes, InternalRelationship[] rels, double x, double y,
			double width, double height) {
		iteration++;
		int n = nodes.length;
		if (n == 0)
			return;
		// ideal distance of two nodes: a bit less than the space per node, so the nodes keep off the border
		double k = 0.6 * Math.sqrt(Math.max(1, width * height) / n);
		double[] dx = new double[n];
		double[] dy = new double[n];
		java.util.Map<InternalNode, Integer> index = new java.util.HashMap<InternalNode, Integer>();
		for (int i = 0; i < n; i++)
			index.put(nodes[i], i);
		for (int i = 0; i < n; i++) {
			for (int j = i + 1; j < n; j++) {
				double[] d = delta(nodes[i], nodes[j], i + j);
				double dist = Math.hypot(d[0], d[1]);
				double force = k * k / dist;
				dx[i] += d[0] / dist * force;
				dy[i] += d[1] / dist * force;
				dx[j] -= d[0] / dist * force;
				dy[j] -= d[1] / dist * force;
			}
		}
		for (InternalRelationship rel : rels) {
			int s = index.get(rel.getSource());
			int t = index.get(rel.getDestination());
			if (s == t)
				continue;
			double[] d = delta(nodes[s], nodes[t], s + t);
			double dist = Math.hypot(d[0], d[1]);
			double force = dist * dist / k * Math.max(0.1, Math.abs(rel.getWeight()));
			dx[s] -= d[0] / dist * force;
			dy[s] -= d[1] / dist * force;
			dx[t] += d[0] / dist * force;
			dy[t] += d[1] / dist * force;
		}
		double temperature = Math.max(width, height) / 10 * (1 - (double) iteration / (ITERATIONS + 1));
		for (int i = 0; i < n; i++) {
			double len = Math.max(Math.hypot(dx[i], dy[i]), 1e-9);
			double move = Math.min(len, temperature);
			InternalNode node = nodes[i];
			node.setInternalLocation(clamp(node.getCurrentX() + dx[i] / len * move, node.getWidth(), x, width),
					clamp(node.getCurrentY() + dy[i] / len * move, node.getHeight(), y, height));
		}
	}

	/**
	 * @return the vector between the centres of a and b (a minus b); nodes on the same spot get a
	 *         small offset in a direction that depends on the seed
	 */
	private static double[] delta(InternalNode a, InternalNode b, int seed) {
		double ddx = a.getCurrentX() + a.getWidth() / 2 - b.getCurrentX() - b.getWidth() / 2;
		double ddy = a.getCurrentY() + a.getHeight() / 2 - b.getCurrentY() - b.getHeight() / 2;
		if (Math.hypot(ddx, ddy) < 0.01) {
			ddx = Math.cos(seed);
			ddy = Math.sin(seed);
		}
		return new double[] { ddx, ddy };
	}
}
