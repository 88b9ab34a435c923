/*
 * Leaf of the expression tree that wraps one BasicCalendar, which is both its content and its
 * granule.
 */
package de.bellero.adept2.model.processmodel.timemodel.schedules.lang.expression;

/**
 * Basic version of a calendar expression.
 */
public class BasicCalendarExpression implements CalendarExpression {

    private BasicCalendar basicCalendar;

    public BasicCalendarExpression(BasicCalendar basicCalendar) {
        this.basicCalendar = basicCalendar;
    }

    public BasicCalendar getBasicCalendar() {
        return basicCalendar;
    }

    @Override
    public BasicCalendar getGranule() {
        return basicCalendar;
    }

    @Override
    public String toString() {
        // Prints the constant's name, e.g. DAYS, or null when no calendar was given.
        return "" + basicCalendar;
    }
}
