package de.bellero.adept2.model.timemodel.tcn.defaultimplementation;

import de.bellero.adept2.model.common.timedata.TimeDistance;

/**
 * A {@link ContingentLabeledValue} that also contains a contingency value that can be used to extend the STN value.
 */
public interface ContingentLabeledValueWithContingency extends ContingentLabeledValue {

    /**
     * Returns the contingency value where the calculation of this value probably depends on the original contingency value.
     * 
     * @return the value for contingency
     */
    TimeDistance getContingency();
}
