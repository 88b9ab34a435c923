package de.bellero.adept2.model.timemodel.tcn;

/**
 * Marker-interface Constraint Values in (Conditional) Simple Temporal Networks (with Uncertainty).
 * <p>
 * Ensures the uniformity of arguments.
 * </p>
 */
public interface ConstraintValue {

}
