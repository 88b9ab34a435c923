package de.bellero.adept2.model.timemodel.tcn;

/**
 * Adds controllability to STN. Edge values are typed by V.
 */
public interface STNU<N extends TCNTimePoint, V extends ConstraintValue, E extends TCNEdge<N, V>>
        extends STN<N, E> {

    /**
     * Returns true if the STNU can be controlled.
     */
    boolean isControllable();

}
