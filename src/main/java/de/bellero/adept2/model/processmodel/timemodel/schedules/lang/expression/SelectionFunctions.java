package de.bellero.adept2.model.processmodel.timemodel.schedules.lang.expression;

/**
 * Enum containing all possible selections.
 */
public enum SelectionFunctions {
    /**
     * SingleSelection.toString prints any and the by their names.
     */
    any,
    the,
    /**
     * indicates that n will be found in {@link SingleSelection#getIntSelectionFunction()}
     */
    n
}
