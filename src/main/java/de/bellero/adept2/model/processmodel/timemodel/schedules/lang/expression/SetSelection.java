/*
 * Selects an explicit list of positions out of an underlying calendar expression and reports that
 * expression's granule.
 */
package de.bellero.adept2.model.processmodel.timemodel.schedules.lang.expression;

import java.util.LinkedList;
import java.util.List;

/**
 * Slicing using a set of selections.
 */
public class SetSelection implements Slicing {
    private List<Integer> setSelection;
    private CalendarExpression calendarExpression;

    public SetSelection() {
        // The LinkedList keeps positions in insertion order, duplicates included; getSetSelection
        // hands out this same list, so changes made through it show up here.
        setSelection = new LinkedList<>();
    }

    public void setCalendarExpression(CalendarExpression calendarExpression) {
        this.calendarExpression = calendarExpression;
    }

    /**
     * Get CalendarExpression
     *
     * @return calendarExpression
     */
    public CalendarExpression getCalendarExpression() {
        return calendarExpression;
    }

    @Override
    public String toString() {
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("[");

        // The separator starts empty so that no comma comes before the first entry: positions 1
        // and 3 over MONTHS print as [1, 3]/MONTHS, and an empty set prints as []/MONTHS.
        String sep = "";
        for (Integer sl : setSelection) {
            stringBuilder.append(sep);
            sep = ", ";
            stringBuilder.append(sl);
        }

        stringBuilder.append("]").append("/").append(calendarExpression);
        return stringBuilder.toString();
    }

    public void addSelection(Integer ssl) {
        setSelection.add(ssl);
    }

    /**
     *
     * @return the setSelection
     */
    public List<Integer> getSetSelection() {
        return setSelection;
    }

    @Override
    public BasicCalendar getGranule() {
        return calendarExpression != null ? calendarExpression.getGranule() : null;
    }
}
