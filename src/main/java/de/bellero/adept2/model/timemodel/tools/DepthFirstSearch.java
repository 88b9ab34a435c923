package de.bellero.adept2.model.timemodel.tools;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

/**
 * Recursive depth-first traversal from a single start vertex; vertices not reachable from it are
 * never reported.
 */
public class DepthFirstSearch<V, E> {
	enum VertexState {
		White, Gray, Black
	}

	private Graph<V, E> graph;
	private boolean directed;

	public DepthFirstSearch(Graph<V, E> graph) {
		this.graph = graph;
		this.directed = graph instanceof DirectedGraph;
	}

	public void performDepthFirstSearch(GraphVisitor<V, E> visitor, V startNode) {
		Collection<V> vertices = graph.getVertices();

		int vertexCount = vertices.size();

		visitor.discoverGraph(graph);
		// Set capacities are 1.5 times the expected counts to limit rehashing.
		runDFS(visitor, startNode, new HashSet<V>((int) (vertexCount * 1.5)), new HashSet<E>((int) (graph.getEdges()
				.size() * 1.5)));
		visitor.finishGraph(graph);
	}

	/**
	 * Start exploring all vertices and edges of the graph from vertex u.
	 * 
	 * @param visitor
	 *            the visitor to notify
	 * @param u
	 *            first vertex
	 * @param markedVertices
	 *            already visited vertices
	 * @param markedEdges
	 *            already visited edges
	 */
	protected void runDFS(GraphVisitor<V, E> visitor, V u, Set<V> markedVertices, HashSet<E> markedEdges) {
		// notify about the vertex u to explore
		visitor.discoverVertex(u);
		// Marking before the loop stops cycles and self loops from recursing back into u.
		markedVertices.add(u);
		// explore all adjacent vertices
		for (V v : graph.getVertices()) {
			E edge = graph.getEdge(u, v);
			if (edge != null) {
				// notify about the new edge
				markedEdges.add(edge);
				visitor.discoverEdge(u, v, edge);
				if (!markedVertices.contains(v)) {
					runDFS(visitor, v, markedVertices, markedEdges);
				}
				// Called only after the target's whole subtree has been explored, or at once if
				// the target was already marked.
				visitor.finishEdge(u, v, edge);
			}
		}
		// finish exploring of all adjacent vertices
		visitor.finishVertex(u);
	}

}
