package de.bellero.adept2.model.timemodel.tools;

/**
 * For decoupling.
 * Callback methods run implicitly from a 'visit' method of an {@link Graph}
 * 
 * @param <N>
 *            nodes
 * @param <E>
 *            edges
 */
public interface GraphVisitor<N, E> {
	/**
	 * Called once before any vertex or edge callback; finishGraph is called once after the last
	 * one.
	 */
	void discoverGraph(Graph<N, E> graph);

	void finishGraph(Graph<N, E> graph);

	void discoverVertex(N vertex);

	void finishVertex(N vertex);

	/**
	 * With regard to the (partial) ordering, it is assumed that the endVertex is 'higher' than the startVertex.
	 * 
	 * @param startVertex
	 *            source node
	 * @param endVertex
	 *            target node
	 * @param edge
	 *            the edge between 'startVertex' and 'endVertex'
	 */
	void discoverEdge(N startVertex, N endVertex, E edge);

	/**
	 * In DepthFirstSearch this follows the exploration of everything reachable through the edge.
	 */
	void finishEdge(N startVertex, N endVertex, E edge);

}
