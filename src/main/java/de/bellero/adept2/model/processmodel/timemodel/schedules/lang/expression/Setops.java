package de.bellero.adept2.model.processmodel.timemodel.schedules.lang.expression;

/**
 * Enum containing all possible setop operations.
 */
public enum Setops {
    /**
     * Dicing.toString prints these names verbatim between its operands.
     */
    during, overlaps, contains, meets, moreThan, lessThan, moreThanEqual, lessThanEqual
}
