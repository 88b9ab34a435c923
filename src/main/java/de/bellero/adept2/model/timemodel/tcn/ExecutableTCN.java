package de.bellero.adept2.model.timemodel.tcn;

/**
 * A TCN which can be executed.
 *
 * @param <N> The type of the used time points.
 * @param <E> The type of the used constraints.
 */
public interface ExecutableTCN<N extends TCNTimePoint, E extends TCNEdge<N, ?>> extends TCN<N, E> {

}
