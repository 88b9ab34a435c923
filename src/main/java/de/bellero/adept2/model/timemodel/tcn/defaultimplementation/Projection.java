package de.bellero.adept2.model.timemodel.tcn.defaultimplementation;

import de.bellero.adept2.model.timemodel.tcn.TCN;
import de.bellero.adept2.model.timemodel.tcn.TCNEdge;
import de.bellero.adept2.model.timemodel.tcn.TCNTimePoint;

/**
 * A projection of a TCN.
 *
 * @param <N> Types of Time Points
 * @param <E> Type of Edge of base TCN
 * @param <T> Type of Edges for the projection
 */
public interface Projection<N extends TCNTimePoint, E extends TCNEdge<N, ?>,T extends TCNEdge<N, ?>>  extends TCN<N, T>
{
    /** Get the TCN base for this projection.
     * @return the base
     */
    public TCN<? extends TCNTimePoint, ? extends TCNEdge<N,?>> getBaseTCN();
}
