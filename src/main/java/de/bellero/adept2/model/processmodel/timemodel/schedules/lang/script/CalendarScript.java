/*
 * Collects the statements of a script block in insertion order and filters out null and empty
 * statements as they arrive. It renders the list followed by the return statement as text.
 */
package de.bellero.adept2.model.processmodel.timemodel.schedules.lang.script;

import java.util.LinkedList;

public class CalendarScript
{
    private LinkedList<CalendarStatement> stmtList = new LinkedList<CalendarStatement>();
    private ReturnStmt                    returnStmt;

    public void addStatement(CalendarStatement statement)
    {
        // only not-trivial statements are added
        if ((statement != null) && !statement.isStmtEmpty())
        {
            this.stmtList.add(statement);
        }
    }

    /**
     * Return statement list
     * 
     * @return statementsList
     */
    public LinkedList<CalendarStatement> getStmtList()
    {
        // The live list is returned, not a copy, so anything added through it bypasses the filter
        // in addStatement.
        return this.stmtList;
    }

    @Override
    public String toString()
    {
        return this.stmtList.toString() + this.returnStmt;
    }
}
