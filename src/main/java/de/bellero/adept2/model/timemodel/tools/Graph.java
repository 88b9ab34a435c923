/*
 * Common graph contract: vertex and edge collections, edge lookup by vertex pair, and
 * visitor-driven traversal.
 */
package de.bellero.adept2.model.timemodel.tools;

import java.util.Collection;

public interface Graph<V, E> {
	Collection<V> getVertices();

	Collection<E> getEdges();

	E getEdge(V sourceVertex, V targetVertex);

	void visit(GraphVisitor<V, E> visitor);
}
