/*
 * Adds a stored contingency distance to the contingent labeled value. toString appends it after an
 * up-down arrow. equals compares it on top of the inherited fields, but dominates leaves it out.
 */
package de.bellero.adept2.model.timemodel.tcn.defaultimplementation;

import de.bellero.adept2.model.common.timedata.TimeDistance;
import de.bellero.adept2.model.timemodel.tcn.Label;
import de.bellero.adept2.model.timemodel.tcn.LabeledTimePoint;
import de.bellero.adept2.model.timemodel.tcn.LabeledValue;

/**
 * The default implementation of a Contingent Temporal Labeled Value with a documented contingency (and not just a flag whether it
 * is in {@link ConstraintCase#UPPERCASE} or {@link ConstraintCase#LOWERCASE} case).
 */
public class DefaultContingentLabeledValueWithContingency extends DefaultContingentLabeledValue implements ContingentLabeledValueWithContingency {

    public static final String UP_DOWN_ARROW = "\u2195";
    private TimeDistance contingency;

    public DefaultContingentLabeledValueWithContingency(Label proposition, ConstraintCase cstnuCase, TimeDistance value, LabeledTimePoint trigger,
            TimeDistance contingentValue, TimeDistance contingency) {
        super(proposition, cstnuCase, value, trigger, contingentValue);

        // The contingency is stored as given and may be null. toString then prints "null", and
        // equals treats two null contingencies as equal.
        this.contingency = contingency;
    }

    @Override
    public TimeDistance getContingency() {
        return contingency;
    }

    @Override
    public String toString() {
        return super.toString() + (UP_DOWN_ARROW) + contingency;
    }

    /**
     * Two values that differ only in contingency pass this test as the inherited fields do, so
     * each may dominate the other.
     */
    @Override
    public boolean dominates(LabeledValue other) {
        // the contingency is not evaluated here
        return super.dominates(other);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        // The superclass check already requires the exact same class and equal inherited fields,
        // so only the contingency is left to compare here.
        if (!super.equals(obj)) {
            return false;
        }
        if (!(obj instanceof DefaultContingentLabeledValueWithContingency)) {
            return false;
        }
        DefaultContingentLabeledValueWithContingency other = (DefaultContingentLabeledValueWithContingency) obj;
        if (contingency == null) {
            if (other.contingency != null) {
                return false;
            }
        }
        else if (!contingency.equals(other.contingency)) {
            return false;
        }
        return true;
    }
}
