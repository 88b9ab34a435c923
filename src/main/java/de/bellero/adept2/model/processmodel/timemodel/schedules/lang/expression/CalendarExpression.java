package de.bellero.adept2.model.processmodel.timemodel.schedules.lang.expression;

/**
 * Interface for all calendar elements.
 */
public interface CalendarExpression {

    /**
     * Returns the basic calendar describing the granule of this calendar.
     */
    BasicCalendar getGranule();

}
