/*
 * Declares a labeled time point that exposes a choice variable and its bindings.
 */
package de.bellero.adept2.model.timemodel.tcn;

public interface ObservationTimePoint
        extends LabeledTimePoint {
    Label.ChoiceVariable getChoiceVariable();

    Label.ChoiceVariableBinding[] getChoiceVariableBindings();
}
