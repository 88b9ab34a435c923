package de.bellero.adept2.model.processmodel.timemodel.schedules.lang.script;

import de.bellero.adept2.model.processmodel.timemodel.schedules.lang.expression.CalendarExpression;

/**
 * Representation of ReturnExpression Stmt, based on CalendarExpressions
 * 
 * 
 */
public class ReturnExpression implements ReturnStmt
{
    /**
     * Never null once constructed.
     */
    private final CalendarExpression calendarExpression;

    /**
     * Creates new Return Expression
     * 
     * @param calendarExpression
     */
    public ReturnExpression(CalendarExpression calendarExpression)
    {

        // check parameters
        if (calendarExpression == null)
        {
            // Rejecting null here lets toString and getCalendarExpression use the expression
            // without checks.
            throw new IllegalArgumentException("null");
        }
        this.calendarExpression = calendarExpression;

    }

    @Override
    public String toString()
    {
        return "return(" + this.calendarExpression.toString() + ")";
    }

    /**
     * Returns Calendar Expression
     * 
     * @return the exp
     */
    public CalendarExpression getCalendarExpression()
    {
        return this.calendarExpression;
    }

    /**
     * A return is never empty, so addStatement always keeps it.
     */
    @Override
    public boolean isStmtEmpty()
    {
        return false;
    }
}
