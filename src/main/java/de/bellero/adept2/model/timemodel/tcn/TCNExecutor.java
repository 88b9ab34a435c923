/*
 * Turns a network into an executable form with the same node and edge types.
 */
package de.bellero.adept2.model.timemodel.tcn;

public interface TCNExecutor {

    <N extends TCNTimePoint, E extends TCNEdge<N, ?>>
    ExecutableTCN<N, E> prepareForExecution(TCN<N, E> tcn);
}
