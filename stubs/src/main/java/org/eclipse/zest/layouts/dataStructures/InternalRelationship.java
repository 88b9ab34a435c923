// Stand-in for Eclipse Zest (not served by Maven Central): working copy of a relationship during a layout run.
package org.eclipse.zest.layouts.dataStructures;

/**
 * A directed relationship between two internal nodes.
 */
public class InternalRelationship {

	private final InternalNode source;
	private final InternalNode destination;
	private final double weight;

	public InternalRelationship(InternalNode source, InternalNode destination, double weight) {
		this.source = source;
		this.destination = destination;
		this.weight = weight;
	}

	public InternalNode getSource() {
		return source;
	}

	public InternalNode getDestination() {
		return destination;
	}

	public double getWeight() {
		return weight;
	}
}
