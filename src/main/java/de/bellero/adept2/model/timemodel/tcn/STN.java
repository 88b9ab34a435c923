package de.bellero.adept2.model.timemodel.tcn;

/**
 * Narrows TCN, keeping the time point and edge types generic.
 */
public interface STN<N extends TCNTimePoint, E extends TCNEdge<N, ?>>
        extends TCN<N, E> {

    /**
     * Performs a consistency-check on this STN.
     *
     * @return true, if the STN is consistent, false else.
     */
    @Override
    boolean isConsistent();
}
