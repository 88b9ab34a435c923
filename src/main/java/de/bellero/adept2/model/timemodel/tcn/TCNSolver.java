package de.bellero.adept2.model.timemodel.tcn;

import de.bellero.adept2.model.timemodel.ChangeSet;
import de.bellero.adept2.model.timemodel.defaultimplementation.Triangle;

/**
 * This interface offers functionality to run consistency checks on TCNs.
 *
 * @param <N> the vertex type
 * @param <V> the edge value type
 * @param <E> the edge type
 */
public interface TCNSolver<N extends TCNTimePoint, V extends ConstraintValue, E extends TCNEdge<N, V>> {
    /**
     * Checks whether the given network is consistent.
     *
     * @param tcn The network which's consistency needs to be checked.
     * @return the solved network.
     * @throws TCNInconsistencyException If <code>tcn</code> is inconsistent.
     * @throws InterruptedException      If the thread was interrupted while checking for consistency.
     */
    <T extends ChangeableTCN<N, E>> T solve(T tcn)
            throws TCNInconsistencyException, InterruptedException;

    <T extends ChangeableTCN<N, E>> T solve(T stn, ChangeSet<E, V, Triangle<N>> dirtyTriangles)
            throws TCNInconsistencyException, InterruptedException;
}
