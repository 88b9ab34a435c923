package de.bellero.adept2.model.timemodel.tools;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Vertices get dense integer keys 0..n-1 in iteration order. Edges live in a square matrix indexed
 * by those keys, with null meaning no edge.
 */
public abstract class AbstractGraph<V, E> implements Graph<V, E> {
	// needed to be able to return the right level of capacity
	protected int maxNodeID = 0;

	// maps nodes onto a unique integer
	protected Map<V, Integer> vertices = new LinkedHashMap<V, Integer>();

	// double array, row index matches the sources node key, the column index the target node key
	// hence edges[sourceKey][targetKey] = edge
	private Object[][] edges;

	/**
	 * A duplicate vertex keeps its first key, so maxNodeID always equals the number of distinct
	 * vertices.
	 */
	public AbstractGraph(Collection<V> vertices) {
		for (V n : vertices) {
			if (!this.vertices.containsKey(n)) {
				this.vertices.put(n, maxNodeID++);
			}
		}
		ensureCapacity(maxNodeID);
	}

	/**
	 * Throws IllegalArgumentException, with the vertex as message, for any vertex not given to the
	 * constructor.
	 */
	int getNodeKey(V sourceNode) {
		Integer key = vertices.get(sourceNode);
		if (key == null) {
			throw new IllegalArgumentException(String.valueOf(sourceNode));
		}
		assert key != null;
		return key.intValue();
	}

	/**
	 * Resize the internal arrays to the given level of capacity, if necessary.
	 * 
	 * @param size
	 *            the minimum capacity needed
	 */
	protected void ensureCapacity(int size) {
		// The first call allocates exactly size by size, which is 0 by 0 for an empty vertex
		// collection.
		if (edges == null) {
			int newSize = size;
			edges = new Object[newSize][newSize];
		} else if (edges.length <= size) {
			// Grows by 10 percent and copies the old rows into the top-left corner, e.g. size 20
			// gives a 22 by 22 matrix.
			int newSize = (int) (size * 1.1);
			Object[][] newArray = new Object[newSize][newSize];
			for (int i = 0; i < edges.length; i++) {
				System.arraycopy(edges[i], 0, newArray[i], 0, edges.length);
			}
			edges = newArray;
		}
	}

	@Override
	public Collection<E> getEdges() {
		List<E> eg = new ArrayList<E>(edges.length * 2);
		// Only keys below maxNodeID are scanned, so spare capacity beyond the vertex count is
		// ignored.
		for (int i = 0; i < maxNodeID; i++) {
			for (int j = 0; j < maxNodeID; j++) {
				E edge = internalGetEdge(i, j);
				if (edge != null) {
					eg.add(edge);
				}
			}
		}
		return Collections.unmodifiableList(eg);
	}

	@Override
	public Collection<V> getVertices() {
		return Collections.unmodifiableCollection(vertices.keySet());
	}

	public abstract boolean addEdge(V sourceVertex, V targetVertex, E edge);

	@Override
	public abstract E getEdge(V sourceVertex, V targetVertex);

	// internal update the edges array with given edge
	// >>Returns: true if there was an edge already at that position and it got overwritten
	protected boolean internalSetEdge(int key1, int key2, E edge) {
		// A null edge clears the cell; the result still reports whether it was occupied before.
		boolean exists = edges[key1][key2] != null;
		edges[key1][key2] = edge;
		return exists;
	}

	// internal lookup in the the edges array
	@SuppressWarnings("unchecked")
	E internalGetEdge(int key1, int key2) {
		return (E) edges[key1][key2];
	}



}
