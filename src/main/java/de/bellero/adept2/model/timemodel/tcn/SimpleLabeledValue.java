package de.bellero.adept2.model.timemodel.tcn;

/**
 * A labeled value that is also a simple constraint value.
 */
public interface SimpleLabeledValue
        extends LabeledValue, SimpleConstraintValue {
}
