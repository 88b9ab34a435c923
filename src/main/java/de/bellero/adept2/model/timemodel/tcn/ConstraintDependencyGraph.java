package de.bellero.adept2.model.timemodel.tcn;

import de.bellero.adept2.model.timemodel.tools.GraphVisitor;

import java.util.Collection;

/**
 * A graph of the dependencies between constraints.
 *
 * @param <E> The type of the used constraints.
 */
public interface ConstraintDependencyGraph<E extends TCNEdge<?, ?>> {

	/**
	 * Visits this graph with the given visitor.
	 */
	public void visit(GraphVisitor<Object, Object> visitor);
	
    /**
	 * Returns a collection of all control vertices contained in this graph, i.e. constraints that are not marked as contingent.
	 * @return the Collection of all control vertices
	 */
	Collection<E> getVertices();

	/**
	 * Returns a collection of all edges contained in this Constraint Dependency Graph.
	 * @return all edges in this graph
	 */
	Collection<Object> getEdges();

	/**
	 * Returns the edge between 'start' and 'end', or 'null' if no such edge exists in this Constraint Dependency Graph.
	 *
	 * @param start Starting vertex i.e. constraint.
	 * @param end Ending vertex i.e. constraint.
	 * @return the edge between 'start' and 'end', or 'null' if no such edge exists.
	 */
	Object getEdge(E start, E end);

}
