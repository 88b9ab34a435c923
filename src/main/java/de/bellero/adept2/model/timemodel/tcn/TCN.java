package de.bellero.adept2.model.timemodel.tcn;

import de.bellero.adept2.model.timemodel.tools.DirectedGraph;

import java.util.Collection;

/**
 * Directed graph of time points whose edges carry constraint values. clone yields a copy of the
 * network.
 */
public interface TCN<N extends TCNTimePoint, E extends TCNEdge<N, ?>>
        extends Cloneable, DirectedGraph<N, E> {
    /**
     * @return the time base event within the network
     */
    N getTimeBaseEvent();

    /**
     * Returns the edge if there is one between <code>a</code> and
     * <code>b</code>
     *
     * @return the edge or <code>null</code> if there is none
     */
    E getEdge(N a, N b);

    /**
     * @return the edges within the time-model
     */
    @Override
    Collection<E> getEdges();

    /**
     * @return all timepoints of this time model
     */
    Collection<N> getTimePoints();

    /**
     * True if the time point belongs to this network. addNodeMapping uses it to reject unknown
     * points.
     */
    boolean contains(N timePoint);

    /**
     * Performs a consistency-check on the model.
     *
     * @return false, if model is inconsistent, true else
     */
    boolean isConsistent();

    /**
     * Creates a copy of this network.
     *
     * @return the copy
     */
    TCN<N, E> clone();

    /**
     * Edges whose target is the time point. getOutgoingEdges gives those whose source is.
     */
    Collection<E> getIncomingEdges(N timePoint);

    Collection<E> getOutgoingEdges(N timePoint);
}
