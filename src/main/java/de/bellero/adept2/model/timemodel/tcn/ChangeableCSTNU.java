package de.bellero.adept2.model.timemodel.tcn;

/**
 * Allows simple changes to a CSTN with uncertainty.
 */
public interface ChangeableCSTNU extends CSTNU, ChangeableTCN<LabeledTimePoint, LabeledEdge>, ChangeableSTNU<LabeledTimePoint, LabeledValueSet, LabeledEdge>,
		ChangeableCSTN {
}
