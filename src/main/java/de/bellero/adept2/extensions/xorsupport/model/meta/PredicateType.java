/*
 * Lists constraint predicates. Each has a String.format pattern, a short description, the number
 * of constants it takes, and two bound-inclusion flags. Most descriptions are derived from the
 * pattern. The two interval predicates and CONSTRAINT_NOT_SATISFIED give theirs explicitly.
 */
package de.bellero.adept2.extensions.xorsupport.model.meta;

/**
 * Predicates that can be used in constraints.
 *
 */
public enum PredicateType {

    /**
     * Predicate for testing operand for {@code NULL} values.
     */
    IS_NULL("%s IS NULL", 0, true, true),
    /**
     * Predicate for testing operand for {@code NOT NULL} values.
     */
    ISNOT_NULL("%s IS NOT NULL", 0, true, true),

    /**
     * Predicate marking a constraint with an invalid variable order.
     */
    CONSTRAINT_NOT_SATISFIED("not %s (invalid var. order)", "has invalid var. order", 0, false, false),

    /**
     * Predicate for operand &lt; <code>%s</code>.
     */
    LESS_THAN("%s < %s", 1, true, false),
    /**
     * Predicate for operand &le; <code>%s</code>.
     */
    LESS_OR_EQUAL("%s \u2264 %s", 1, true, true),
    /**
     * Predicate for operand <code>=</code> <code>%s</code>.
     */
    EQUALS("%s = %s", 1, true, true),
    /**
     * Predicate for operand <code>&ne;</code> <code>%s</code>.
     */
    NOT_EQUALS("%s \u2260 %s", 1, false, false),
    /**
     * Predicate for operand &ge; <code>%s</code>.
     */
    GREATER_OR_EQUAL("%s \u2265 %s", 1, true, true),
    /**
     * Predicate for operand &gt; <code>%s</code>.
     */
    GREATER_THAN("%s > %s", 1, false, true),

    /**
     * Predicate for operand lying in an interval.
     */
    IN_INTERVAL("%s in %4$s%2$s, %3$s%5$s", "in", 2, true, true),
    /**
     * Predicate for operand not lying in an interval.
     */
    NOTIN_INTERVAL("%s not in %4$s%2$s, %3$s%5$s", "not in", 2, false, false),

    /**
     * Predicate for <code>operand = TRUE</code>.
     */
    IS_TRUE("%s = TRUE", 0, true, true),
    /**
     * Predicate for <code>operand = FALSE</code>.
     */
    IS_FALSE("%s = FALSE", 0, true, true);

    private String formatString;
    private String description;
    /**
     * 0 for tests such as IS_NULL and IS_TRUE, 1 for comparisons, 2 for the interval predicates.
     */
    private int numberOfConstants;
    /**
     * Stored as passed: LESS_THAN is (true, false), GREATER_THAN is (false, true), and NOT_EQUALS
     * and NOTIN_INTERVAL are (false, false).
     */
    private boolean includeLowerBound;
    private boolean includeUpperBound;

    private PredicateType(String formatString, String description, int numberOfConsts, boolean includeLowerBound,
        boolean includeUpperBound) {
        this.formatString = formatString;
        this.description = description;
        this.numberOfConstants = numberOfConsts;
        this.includeLowerBound = includeLowerBound;
        this.includeUpperBound = includeUpperBound;
    }

    /**
     * Derives the description by formatting with four empty strings and trimming: "%s < %s" gives
     * "<" and "%s IS NULL" gives "IS NULL". Unused extra arguments are ignored. The interval
     * patterns refer to a fifth argument, so those constants pass their description explicitly.
     */
    private PredicateType(String formatString, int numberOfConsts, boolean includeLowerBound, boolean includeUpperBound) {
        this(formatString, String.format(formatString, "", "", "", "").trim(), numberOfConsts, includeLowerBound,
            includeUpperBound);
    }

    /**
     * @return The predicate formatting string.
     */
    public String getFormatString() {
        return formatString;
    }

    public int getNumberOfConstants() {
        return numberOfConstants;
    }

    public boolean isIncludingLowerBound() {
        return includeLowerBound;
    }

    public boolean isIncludingUpperBound() {
        return includeUpperBound;
    }

    /**
     * @return The textual description of this predicate type.
     */
    public String getDescription() {
        return description;
    }

    @Override
    public String toString() {
        // Printing a predicate gives its short description, not its format string.
        return getDescription();
    }

}
