package de.bellero.adept2.model.timemodel.tcn;

import de.bellero.adept2.model.common.timedata.TimeDistance;

/**
 * Constraint value that holds a single time distance.
 */
public interface SimpleConstraintValue
        extends ConstraintValue {

    /**
     * Retrieves the temporal distance
     *
     * @return the temporal distance
     */
    TimeDistance getValue();

}
