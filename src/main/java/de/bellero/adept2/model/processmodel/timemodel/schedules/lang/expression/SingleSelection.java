/*
 * Picks one element of an underlying calendar expression with a selection function: any, the, or a
 * number n. The two setSelectionFunction overloads decide the mode, and toString prints the chosen
 * mode followed by the wrapped expression.
 */
package de.bellero.adept2.model.processmodel.timemodel.schedules.lang.expression;

/**
 * A single selection is a slicing with a single-selection-function and an underlying expression.
 */
public class SingleSelection implements SimpleSlicing {
    /**
     * selection function, e.g. any
     */
    public SelectionFunctions selectionFunction;

    /**
     * Only used in case {@link SelectionFunctions#n}
     */
    public int intSelectionFunction;
    private CalendarExpression calendarExpression;

    @Override
    public void setCalendarExpression(CalendarExpression calendarExpression) {
        this.calendarExpression = calendarExpression;
    }

    @Override
    public CalendarExpression getCalendarExpression() {
        return calendarExpression;
    }

    /**
     * Set SelectionFunction
     */
    public void setSelectionFunction(SelectionFunctions selectionFunction) {
        // intSelectionFunction keeps whatever value it had; toString reads it only when the mode
        // is n.
        this.selectionFunction = selectionFunction;
    }

    /**
     * Set intSelectionFunction
     */
    public void setSelectionFunction(int intSelectionFunction) {
        // Choosing a number always switches the mode to n, so a number is never set without its
        // mode.
        this.selectionFunction = SelectionFunctions.n;
        this.intSelectionFunction = intSelectionFunction;
    }

    /**
     * Get SelectionFunction
     *
     * @return SelectionFunction
     */
    public SelectionFunctions getSelectionFunction() {
        return selectionFunction;
    }

    /**
     * Get IntSelectionFunction
     *
     * @return the intSelectionFunction
     */
    public int getIntSelectionFunction() {
        return intSelectionFunction;
    }

    @Override
    public BasicCalendar getGranule() {
        return calendarExpression != null ? calendarExpression.getGranule() : null;
    }

    @Override
    public String toString() {
        StringBuilder s = new StringBuilder();

        // A selection function must be set first, because switching on a null enum throws
        // NullPointerException. Mode n prints the number, e.g. 3 over DAYS gives 3/DAYS.
        switch (selectionFunction) {
            case any:
                s.append("any");
                break;
            case the:
                s.append("the");
                break;
            case n:
                s.append(intSelectionFunction);
                break;
        }
        s.append("/");
        s.append(calendarExpression);
        return s.toString();
    }
}
