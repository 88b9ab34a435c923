package de.bellero.adept2.model.timemodel.tcn;

/**
 * Conditional Simple Temporal Network with Uncertainty.
 * 
 * <p>
 * A CSTN which has to be dynamically controllable.
 * </p>
 */
public interface CSTNU extends CSTN, STNU<LabeledTimePoint, LabeledValueSet, LabeledEdge> {

}
