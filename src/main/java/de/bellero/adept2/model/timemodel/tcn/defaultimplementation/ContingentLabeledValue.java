package de.bellero.adept2.model.timemodel.tcn.defaultimplementation;

import de.bellero.adept2.model.common.timedata.TimeDistance;
import de.bellero.adept2.model.timemodel.tcn.LabeledTimePoint;
import de.bellero.adept2.model.timemodel.tcn.LabeledValue;

/**
 * An extension of a {@link LabeledValue} (which is also a distance function, that assigns propositions in predicates to distances of a regular
 * STN) with a contingency interpretation. The contingency interpretation allows to choose a trigger event and a linear contingent function which
 * maps the label of the LabeledValue to an interval.
 * 
 * A contingent constraint is interpreted with the chosen trigger event. For example, let A_S be chosen as trigger event for (A_S, A_E, lc:10). It
 * can be interpreted as "the STN constraint interval 10 ms is with an additional 20% percent tolerance (or: 30% for positive and 10% for negative
 * deviations)". A contingent constraint should be created in a way that all outgoing edges of the related events fall into the interval. An
 * incoming edge should be activated if the edge length falls into the interval.
 */
public interface ContingentLabeledValue extends LabeledValue {

    /**
     * The trigger event must dominate all events in the label. For example, consider the label (A_S, B_S). The event A_S dominates this label, so A_S
     * may be used as trigger event. Consider another label (A_E, B_S). Now B_S may not be used, since it does not dominate the A_E. As
     * counter-example consider the label (A_S) only: it is not even allowed to activate the edge.
     * 
     * @return the event that triggers the contingency activation
     */
    LabeledTimePoint getTrigger();

    /**
     * @return the case of the original contingent constraint that was transformed to this {@link ContingentLabeledValue}. If an outgoing edge leads
     *         towards the trigger event, it would be {@link ConstraintCase#LOWERCASE}, else it would be {@link ConstraintCase#UPPERCASE}
     */
    ConstraintCase getCase();

    /**
     * @return the contingent value of this transformed {@link ContingentLabeledValue}. The value is always positive.
     */
    TimeDistance getContingentValue();

    /**
     * @return the STN value (upper bound) of this transformed {@link ContingentLabeledValue}. This is either equal to {@link #getContingentValue()}
     *         or includes an additional buffer for implementations of {@link ContingentLabeledValueWithContingency}.
     */
    TimeDistance getSTNValue();

    /**
     * The case follows the edge direction: an edge leading towards the trigger is LOWERCASE, and
     * any other edge is UPPERCASE.
     */
    public enum ConstraintCase {
        /**
         * The contingent constraint denotes a hidden duration.
         */
        UPPERCASE,

        /**
         * The contingent constraint denotes a hidden delay.
         */
        LOWERCASE;

        /**
         * Swaps the two cases, so applying it twice yields the original case.
         */
        public ConstraintCase invert() {
            return (this == UPPERCASE) ? LOWERCASE : UPPERCASE;
        }
    }

}
