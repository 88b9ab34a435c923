/*
 * Selects a range of positions, from one index to another, out of an underlying calendar
 * expression, and reports that expression's granule.
 */
package de.bellero.adept2.model.processmodel.timemodel.schedules.lang.expression;

/**
 * Slicing with interval selection set.
 */
public class IntervalSelection implements Slicing {
    private int from;
    private int to;
    private CalendarExpression calendarExpression;

    /**
     * Both bounds are stored exactly as given.
     */
    public IntervalSelection(int from, int to) {
        this.from = from;
        this.to = to;
    }

    @Override
    public void setCalendarExpression(CalendarExpression calendarExpression) {
        this.calendarExpression = calendarExpression;
    }

    @Override
    public CalendarExpression getCalendarExpression() {
        return calendarExpression;
    }

    /**
     * Get StartIndext
     */
    public int getStartIndext() {
        return from;
    }

    /**
     * Get EndIndex
     */
    public int getEndIndex() {
        return to;
    }

    @Override
    public BasicCalendar getGranule() {
        return calendarExpression != null ? calendarExpression.getGranule() : null;
    }

    @Override
    public String toString() {
        // Renders e.g. [2-5]/DAYS for from 2 and to 5 over a DAYS expression; the expression
        // prints as null until it is set.
        return "[" + from + "-" + to + "]" + "/" + calendarExpression;
    }
}
