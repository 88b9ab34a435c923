/*
 * Represents one single-entry/single-exit region as a node in a tree of regions, holding its entry
 * and exit nodes, the nodes it contains, its child regions and a link back to its parent. The
 * package-private mutators let a builder in the same package fill the region after it is
 * constructed, and the getters return the live lists rather than copies.
 */
package de.bellero.adept2.model.processmodel.algorithms.sesedecomposition;

import de.bellero.adept2.model.processmodel.Node;

import java.util.ArrayList;
import java.util.List;

/**
 * A single-entry/single-exit region consisting of nodes.
 */
public class SESERegion {

	private final Node					entryNode;
	private final Node					exitNode;
	/**
	 * Starts out holding the entry node and then the exit node, so it always has at least these
	 * two elements and any added nodes come after them.
	 */
	private final List<Node>			nodes	= new ArrayList<Node>();
	private final List<SESERegion>		children = new ArrayList<SESERegion>();
	private SESERegion					parent;

	public SESERegion(Node entryNode, Node exitNode) {
		this.entryNode = entryNode;
		this.exitNode = exitNode;
		nodes.add(entryNode);
		nodes.add(exitNode);
	}

	public Node getEntryNode() {
		return entryNode;
	}

	public Node getExitNode() {
		return exitNode;
	}
	
	@Override
	public String toString() {
		StringBuilder stringBuilder = new StringBuilder();
		stringBuilder.append("\n[");
		stringBuilder.append(entryNode);
		stringBuilder.append("--");
		stringBuilder.append(exitNode);
		stringBuilder.append("]");
		stringBuilder.append("{");
		String sep = "";
		for (Node n : nodes) {
			stringBuilder.append(sep);
			stringBuilder.append(n);
			sep = ", ";
		}
		stringBuilder.append("}");
		stringBuilder.append("{\n");
		sep = "";
		for (SESERegion child : getChildren()) {
			stringBuilder.append(sep);
			stringBuilder.append(child);
			sep = ", ";
		}
		stringBuilder.append("\n}\n");
		return stringBuilder.toString();
	}

	void addNode(Node node) {
		nodes.add(node);
	}

	/**
	 * Sets the child's parent link together with adding it to the child list, so both directions
	 * of the tree stay in step; if a region is added to two parents, it keeps only the last one as
	 * its parent.
	 */
	void addChildRegion(SESERegion region) {
		getChildren().add(region);
		region.parent = this;
	}

	public List<Node> getNodes() {
		return nodes;
	}

	public List<SESERegion> getChildren() {
		return children;
	}

	public SESERegion getParent() {
		return parent;
	}
}
