/*
 * Holds one integer selection value together with the underlying expression it slices. The granule
 * comes from that expression, or is null while none is set.
 */
package de.bellero.adept2.model.processmodel.timemodel.schedules.lang.expression;

/**
 * Slicing with multi selection function.
 */
public class MultiSelection implements SimpleSlicing {
    /**
     * Plain value with no range check; toString is not overridden, so instances print in the
     * default Object form.
     */
    private int anyIntFunction;
    private CalendarExpression calendarExpression;

    /**
     * Get AnyIntFunction
     */
    public int getAnyIntFunction() {
        return anyIntFunction;
    }

    public void setAnyIntFunction(int anyIntFunction) {
        this.anyIntFunction = anyIntFunction;
    }

    @Override
    public void setCalendarExpression(CalendarExpression calendarExpression) {
        this.calendarExpression = calendarExpression;
    }

    @Override
    public CalendarExpression getCalendarExpression() {
        return calendarExpression;
    }

    @Override
    public BasicCalendar getGranule() {
        return calendarExpression != null ? calendarExpression.getGranule() : null;
    }

}
