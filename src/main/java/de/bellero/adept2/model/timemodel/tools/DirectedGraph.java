/*
 * Marks a graph as directed; DepthFirstSearch checks this type, and DefaultDirectedGraph visits
 * every ordered vertex pair.
 */
package de.bellero.adept2.model.timemodel.tools;

import java.util.Collection;

public interface DirectedGraph<V, E> extends Graph<V, E> {
	@Override
	Collection<V> getVertices();

	@Override
	Collection<E> getEdges();

	@Override
	E getEdge(V sourceVertex, V targetVertex);

	@Override
	void visit(GraphVisitor<V, E> visitor);
}
