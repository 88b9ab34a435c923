package de.bellero.adept2.model.timemodel.tools;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Upper triangle values only but accessing a lower index is possible and will be mirrored to the non-zero part
 */
public class DefaultUndirectedGraph<V, E> extends AbstractGraph<V, E> implements UndirectedGraph<V, E> {

	public DefaultUndirectedGraph(Collection<V> vertices) {
		super(vertices);
	}

	@Override
	public boolean addEdge(V v1, V v2, E edge) {
		int keyV1 = getNodeKey(v1);
		int keyV2 = getNodeKey(v2);
		// only set one of both to use only the upper triangle
		int key1 = Math.min(keyV1, keyV2);
		int key2 = Math.max(keyV1, keyV2);
		return internalSetEdge(key1, key2, edge);
	}

	@Override
	public E getEdge(V v1, V v2) {
		int keyV1 = getNodeKey(v1);
		int keyV2 = getNodeKey(v2);
		// if the key is lower than the other, swap keys
		int key1 = Math.min(keyV1, keyV2);
		int key2 = Math.max(keyV1, keyV2);
		return internalGetEdge(key1, key2);
	}

	@Override
	public Collection<V> getAdjacenceList(V v) {
		List<V> adjacenceList = new ArrayList<V>();
		for (V vertex : getVertices()) {
			if (getEdge(v, vertex) != null) {
				adjacenceList.add(vertex);
			}
		}
		return adjacenceList;
	}

	@Override
	public void visit(GraphVisitor<V, E> visitor) {
		visitor.discoverGraph(this);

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
			// Starting j at i reports each edge once, with the vertex of lower key passed as
			// startVertex.
			for (int j = i; j < vertices.length; j++) {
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
