package de.bellero.adept2.model.processmodel.timemodel.schedules.lang.script;

import de.bellero.adept2.model.processmodel.timemodel.schedules.lang.expression.CalendarExpression;

/**
 * 
 * Node for while statements
 * 
 * 
 */
public class WhileStmt implements CalendarStatement
{
    private CalendarExpression condition;
    /**
     * The body starts as an empty script, so getCalendarScript never returns null and addStatement
     * can delegate without a check.
     */
    private CalendarScript     calendarScript = new CalendarScript();

    /**
     * Returns condition of while statement
     * 
     * @return condition
     */
    public CalendarExpression getCondition()
    {
        return this.condition;
    }

    /**
     * Sets condition of while statement
     * 
     * @param condition
     */
    public void setCondition(CalendarExpression condition)
    {
        this.condition = condition;
    }

    /**
     * Returns statementsList
     * 
     * @return statementsList
     */
    public CalendarScript getCalendarScript()
    {
        return this.calendarScript;
    }

    /**
     * Adds Stmt if it is not null or empty
     * 
     * @param stmt
     */
    public void addStatement(CalendarStatement stmt)
    {
        this.calendarScript.addStatement(stmt);
    }

    /**
     * Only a missing condition makes the loop empty. A loop with a condition but an empty body is
     * still kept.
     */
    @Override
    public boolean isStmtEmpty()
    {
        if (this.condition == null)
        {
            return true;
        }
        return false;
    }

    @Override
    public String toString()
    {
        return "while (" + this.condition + ") {" + this.calendarScript + ")}";
    }
}
