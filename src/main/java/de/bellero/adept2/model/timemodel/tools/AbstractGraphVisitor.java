/*
 * Gives every GraphVisitor callback an empty body, so a subclass overrides only the events it
 * needs.
 */
package de.bellero.adept2.model.timemodel.tools;

public abstract class AbstractGraphVisitor<V, E> implements GraphVisitor<V, E> {

	@Override
	public void discoverGraph(Graph<V, E> graph) {
	}

	@Override
	public void finishGraph(Graph<V, E> graph) {
	}

	@Override
	public void discoverVertex(V vertex) {
	}

	@Override
	public void finishVertex(V vertex) {
	}

	/**
	 * Both default graphs and DepthFirstSearch call this only for non-null edges.
	 */
	@Override
	public void discoverEdge(V startVertex, V endVertex, E edge) {
	}

	@Override
	public void finishEdge(V startVertex, V endVertex, E edge) {
	}

}
