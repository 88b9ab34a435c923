/*
 * Holds one assignment in a calendar script: an identifier paired with the calendar expression
 * assigned to it. Both parts are filled in through setters after construction. The statement
 * counts as empty until both are set, so CalendarScript.addStatement drops half-built assignments.
 */
package de.bellero.adept2.model.processmodel.timemodel.schedules.lang.script;

import de.bellero.adept2.model.processmodel.timemodel.schedules.lang.expression.CalendarExpression;
import de.bellero.adept2.model.processmodel.timemodel.schedules.lang.expression.Ident;

public class AssignementStmt implements CalendarStatement
{
    private Ident              ident;
    private CalendarExpression calendarExpression;

    public Ident getIdent()
    {
        return ident;
    }

    public void setIdent(Ident ident)
    {
        this.ident = ident;
    }

    public CalendarExpression getCalendarExpression()
    {
        return calendarExpression;
    }

    public void setCalendarExpression(CalendarExpression calendarExpression)
    {
        this.calendarExpression = calendarExpression;
    }

    @Override
    public boolean isStmtEmpty()
    {
        // Both comparisons are evaluated, and a missing identifier or a missing expression is each
        // enough to mark the statement empty.
        return this.ident == null | this.calendarExpression == null;
    }

    @Override
    public String toString()
    {
        return ident + "=" + calendarExpression;
    }

}
