/*
 * Extends a labeled value (label plus STN value, inherited) with a contingent reading: a trigger
 * event, a lower or upper case, and an optional contingent value. toString shows the case by
 * framing the trigger text. equals compares all five fields and tolerates nulls. dominates adds a
 * contingent-value test to the usual label-subsumption and value test.
 */
package de.bellero.adept2.model.timemodel.tcn.defaultimplementation;

import de.bellero.adept2.model.common.timedata.TimeDistance;
import de.bellero.adept2.model.timemodel.tcn.Label;
import de.bellero.adept2.model.timemodel.tcn.LabeledTimePoint;
import de.bellero.adept2.model.timemodel.tcn.LabeledValue;

/**
 * The default implementation of a Contingent Temporal Labeled Value - an {@link LabeledValue} with contingent case interpretation.
 */
public class DefaultContingentLabeledValue extends DefaultLabeledValue implements ContingentLabeledValue {

    /**
     * The same two slash characters frame the trigger in both cases, swapped: a lowercase trigger
     * prints as \trigger/ and an uppercase one as /TRIGGER\.
     */
    public static final String DOWN_LEFT = "\\";
    public static final String DOWN_RIGHT = "/";
    public static final String UP_LEFT = DOWN_RIGHT;
    public static final String UP_RIGHT = DOWN_LEFT;

    /** the trigger event of this contingent labeled value */
    private final LabeledTimePoint trigger;
    /**
     * May be null. equals and dominates tolerate that.
     */
    private final TimeDistance contingentValue;
    /** the case of the contingent time value */
    protected final ConstraintCase constraintCase;

    public DefaultContingentLabeledValue(Label proposition, ConstraintCase cstnuCase, TimeDistance value, LabeledTimePoint trigger,
            TimeDistance contingentValue) {
        super(proposition, value);

        // The assert only runs when assertions are enabled, so a null trigger or case may
        // otherwise get through; toString would then fail on the trigger.
        assert trigger != null && cstnuCase != null;

        this.trigger = trigger;
        this.contingentValue = contingentValue;
        this.constraintCase = cstnuCase;
    }

    /**
     * Output has the form <label, STN value, framed trigger, contingent value>; a null contingent
     * value prints as "null".
     */
    @Override
    public String toString() {
        // trigger in between
        String caseLabel = ConstraintCase.LOWERCASE.equals(constraintCase) ? (DOWN_LEFT + trigger.toString().toLowerCase() + DOWN_RIGHT)
                : (UP_LEFT + trigger.toString().toUpperCase() + UP_RIGHT);
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append('<').append(label.toString()).append(", ").append(getSTNValue()).append(", ").append(caseLabel).append(", ")
                .append(getContingentValue()).append('>');
        return stringBuilder.toString();
    }

    @Override
    public LabeledTimePoint getTrigger() {
        return trigger;
    }

    @Override
    public ConstraintCase getCase() {
        return constraintCase;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        // Comparing exact classes means an instance never equals an instance of a subclass, even
        // with identical inherited fields.
        if (getClass() != obj.getClass()) {
            return false;
        }
        DefaultContingentLabeledValue other = (DefaultContingentLabeledValue) obj;
        if (contingentValue == null) {
            if (other.contingentValue != null) {
                return false;
            }
        }
        else if (!contingentValue.equals(other.contingentValue)) {
            return false;
        }
        if (constraintCase != other.constraintCase) {
            return false;
        }
        if (label == null) {
            if (other.label != null) {
                return false;
            }
        }
        else if (!label.equals(other.label)) {
            return false;
        }
        if (trigger == null) {
            if (other.trigger != null) {
                return false;
            }
        }
        else if (!trigger.equals(other.trigger)) {
            return false;
        }
        if (value == null) {
            if (other.value != null) {
                return false;
            }
        }
        else if (!value.equals(other.value)) {
            return false;
        }
        return true;
    }

    @Override
    public TimeDistance getContingentValue() {
        return contingentValue;
    }

    /**
     * No buffer is added at this level, so the STN value is just the inherited value.
     */
    @Override
    public TimeDistance getSTNValue() {
        return getValue();
    }

    /**
     * This value dominates another when the other's label subsumes this label and this value is
     * not larger. A plain labeled value needs nothing more. Example: values 10 against 12 with
     * contingent values 5 against 7 gives true, and 8 against 7 gives false.
     */
    @Override
    public boolean dominates(LabeledValue other) {
        if (other.getLabel().subsumes(label) && value.compareTo(other.getValue()) <= 0) {
            if (!(other instanceof ContingentLabeledValue)) {
                return true;
            }
            ContingentLabeledValue c1 = (ContingentLabeledValue) other;
            // If either contingent value is null, reference equality is true only when both are
            // null, so a null never dominates or is dominated by a set value.
            if (getContingentValue() == null || c1.getContingentValue() == null) {
                return getContingentValue() == c1.getContingentValue();
            }
            if (getContingentValue().compareTo(c1.getContingentValue()) <= 0) {
                return true;
            }
        }

        return false;
    }

}
