package de.bellero.adept2.model.processmodel.timemodel.schedules.lang.expression;

/**
 *
 * Interface of slicing operations
 */
public interface Slicing extends CalendarExpression {

    /**
     * Set the underlying expression to be sliced.
     *
     */
    void setCalendarExpression(CalendarExpression calendarExpression);

    /**
     * Get CalendarExpression
     *
     * @return calendarExpression
     */
    CalendarExpression getCalendarExpression();

}
