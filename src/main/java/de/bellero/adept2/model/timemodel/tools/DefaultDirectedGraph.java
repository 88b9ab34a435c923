package de.bellero.adept2.model.timemodel.tools;

import java.util.Collection;

/**
 * Each ordered pair of keys has its own cell, so a->b and b->a are independent edges and self
 * loops are allowed.
 */
public class DefaultDirectedGraph<V, E> extends AbstractGraph<V, E> implements DirectedGraph<V, E> {

	public DefaultDirectedGraph(Collection<V> vertices) {
		super(vertices);
	}

	// addEdge returns true if we already had an edge there and it got overwritten
	@Override
	public boolean addEdge(V v1, V v2, E edge) {
		int key1 = getNodeKey(v1);
		int key2 = getNodeKey(v2);
		return internalSetEdge(key1, key2, edge);
	}

	@Override
	public E getEdge(V v1, V v2) {
		int key1 = getNodeKey(v1);
		int key2 = getNodeKey(v2);
		return internalGetEdge(key1, key2);
	}

	@Override
	public void visit(GraphVisitor<V, E> visitor) {
		visitor.discoverGraph(this);

		// All vertices are reported before any edge, each discover immediately followed by its
		// finish.
		Object[] vertices = getVertices().toArray();
		// first iterate over the nodes
		for (Object o : vertices) {
			V e = (V) o;
			visitor.discoverVertex(e);
			visitor.finishVertex(e);
		}
		// then over the edges
		for (int i = 0; i < vertices.length; i++) {
			V ei = (V) vertices[i];
			for (int j = 0; j < vertices.length; j++) {
				V ej = (V) vertices[j];
				E e = getEdge(ei, ej);
				if (e != null) {
					visitor.discoverEdge(ei, ej, e);
					visitor.finishEdge(ei, ej, e);
				}
			}
		}
		visitor.finishGraph(this);
	}
}
