/*
 * DefaultUndirectedGraph implements this by storing each edge once under the smaller key, so
 * getEdge ignores argument order.
 */
package de.bellero.adept2.model.timemodel.tools;

import java.util.Collection;

public interface UndirectedGraph<V, E> extends Graph<V, E> {
	@Override
	Collection<V> getVertices();

	@Override
	E getEdge(V sourceVertex, V targetVertex);

	@Override
	void visit(GraphVisitor<V, E> visitor);

	Collection<V> getAdjacenceList(V vertex);
}
