package de.bellero.adept2.model.timemodel.tcn;

/**
 * Allows simple changes to a CSTN.
 * @see STN
 */
public interface ChangeableCSTN extends CSTN, ChangeableTCN<LabeledTimePoint, LabeledEdge>, ChangeableSTN<LabeledTimePoint, LabeledEdge> {
}
