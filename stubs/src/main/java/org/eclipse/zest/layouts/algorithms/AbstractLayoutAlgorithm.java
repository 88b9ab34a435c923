// Stand-in for Eclipse Zest (not served by Maven Central): base class of the layout algorithms.
package org.eclipse.zest.layouts.algorithms;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.zest.layouts.Filter;
import org.eclipse.zest.layouts.LayoutAlgorithm;
import org.eclipse.zest.layouts.LayoutEntity;
import org.eclipse.zest.layouts.LayoutRelationship;
import org.eclipse.zest.layouts.dataStructures.InternalNode;
import org.eclipse.zest.layouts.dataStructures.InternalRelationship;

/**
 * Runs a layout in one pass: the filter removes items, the subclass moves the internal nodes,
 * and the new locations are written back to the entities.
 */
public abstract class AbstractLayoutAlgorithm implements LayoutAlgorithm {

	/** Style flags, see LayoutStyles. */
	protected final int layoutStyle;

	private Filter filter;

	public AbstractLayoutAlgorithm(int styles) {
		// The styles are only stored and no algorithm in this stub resizes a node, whereas Zest's
		// algorithms resize nodes unless NO_LAYOUT_NODE_RESIZING is set.
		this.layoutStyle = styles;
	}

	@Override
	public void setFilter(Filter filter) {
		this.filter = filter;
	}

	@Override
	public void applyLayout(LayoutEntity[] entities, LayoutRelationship[] relationships, double x, double y,
			double width, double height) {
		Map<LayoutEntity, InternalNode> nodes = new LinkedHashMap<LayoutEntity, InternalNode>();
		for (LayoutEntity entity : entities) {
			if (filter == null || !filter.isObjectFiltered(entity))
				nodes.put(entity, new InternalNode(entity));
		}
		List<InternalRelationship> rels = new ArrayList<InternalRelationship>();
		for (LayoutRelationship rel : relationships) {
			InternalNode source = nodes.get(rel.getSourceInLayout());
			InternalNode destination = nodes.get(rel.getDestinationInLayout());
			if (source != null && destination != null && (filter == null || !filter.isObjectFiltered(rel)))
				rels.add(new InternalRelationship(source, destination, rel.getWeightInLayout()));
		}
		InternalNode[] internalNodes = nodes.values().toArray(new InternalNode[0]);
		// an empty graph (e.g. before its viewer has an input) has nothing to place
		if (internalNodes.length > 0 && run(internalNodes, rels.toArray(new InternalRelationship[0]), x, y, width, height))
			updateLayoutLocations(internalNodes);
	}

	/**
	 * Runs the algorithm on nodes that are already prepared (also used by CompositeLayoutAlgorithm).
	 *
	 * @return false if the algorithm refuses to run
	 */
	boolean run(InternalNode[] nodes, InternalRelationship[] rels, double x, double y, double width, double height) {
		// This stub always asks for a synchronous, non-continuous run and silently skips the
		// layout on refusal, whereas Zest's applyLayout takes both flags as arguments and throws
		// InvalidLayoutConfiguration.
		if (!isValidConfiguration(false, false))
			return false;
		preLayoutAlgorithm(nodes, rels, x, y, width, height);
		applyLayoutInternal(nodes, rels, x, y, width, height);
		postLayoutAlgorithm(nodes, rels);
		return true;
	}

	/**
	 * Writes the internal locations of the nodes to their entities.
	 */
	protected void updateLayoutLocations(InternalNode[] nodes) {
		for (InternalNode node : nodes)
			node.getLayoutEntity().setLocationInLayout(node.getCurrentX(), node.getCurrentY());
	}

	/**
	 * @return true if the algorithm can run in the given mode (the stand-in always runs synchronously and once)
	 */
	protected boolean isValidConfiguration(boolean asynchronous, boolean continuous) {
		return true;
	}

	protected void preLayoutAlgorithm(InternalNode[] entitiesToLayout, InternalRelationship[] relationshipsToConsider,
			double x, double y, double width, double height) {
	}

	protected abstract void applyLayoutInternal(InternalNode[] entitiesToLayout,
			InternalRelationship[] relationshipsToConsider, double boundsX, double boundsY, double boundsWidth,
			double boundsHeight);

	protected void postLayoutAlgorithm(InternalNode[] entitiesToLayout, InternalRelationship[] relationshipsToConsider) {
	}

	/**
	 * The step count is fixed at one here, while Zest's algorithms report their own step counts
	 * for progress events.
	 */
	protected int getTotalNumberOfLayoutSteps() {
		return 1;
	}

	protected int getCurrentLayoutStep() {
		return 1;
	}

	/**
	 * Keeps a coordinate of a node of the given size inside [start, start + length] where possible.
	 */
	static double clamp(double value, double size, double start, double length) {
		return Math.max(start, Math.min(value, start + length - size));
	}
}
