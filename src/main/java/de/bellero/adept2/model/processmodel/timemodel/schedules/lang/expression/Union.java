/*
 * Joins two calendar expressions of the same granule. The check runs once in the constructor, and
 * the operands are final, so a built union cannot be changed afterwards.
 */
package de.bellero.adept2.model.processmodel.timemodel.schedules.lang.expression;

/**
 * Union.
 *
 */
public class Union implements CalendarExpression {

    private final CalendarExpression first, second;

    public Union(CalendarExpression first, CalendarExpression second) {
        this.first = first;
        this.second = second;
        
        // Both operands must be non-null. A null granule on either side skips the comparison, so
        // DAYS with DAYS passes and DAYS with MONTHS throws.
        if (first.getGranule() != null && second.getGranule() != null && !first.getGranule().equals(second.getGranule())) {
            throw new IllegalArgumentException("Granules must be the same: " + first.getGranule() + " vs. " + second.getGranule());
        }
    }

    @Override
    public BasicCalendar getGranule() {
        return first.getGranule() != null ? first.getGranule() : second.getGranule();
    }

    @Override
    public String toString() {
        return getFirst() + " + " + getSecond();
    }

    /**
     * Get second
     *
     * @return the second
     */
    public CalendarExpression getSecond() {
        return second;
    }

    /**
     * Get first
     *
     * @return the first
     */
    public CalendarExpression getFirst() {
        return first;
    }
}
