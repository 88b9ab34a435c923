package de.bellero.adept2.model.processmodel.timemodel.schedules.lang.script;

import de.bellero.adept2.model.processmodel.timemodel.schedules.lang.expression.CalendarExpression;

/**
 * Node for if statements
 * 
 * 
 */
public class IfStmt implements CalendarStatement
{
    private CalendarExpression condition;
    /**
     * Both branches start as empty scripts, so the getters never return null and callers can add
     * statements to them directly.
     */
    private CalendarScript     trueScript  = new CalendarScript();
    private CalendarScript     falseScript = new CalendarScript();

    /**
     * Gets condition of if statement
     * 
     * @return condition
     */
    public CalendarExpression getCondition()
    {
        return this.condition;
    }

    /**
     * Sets condition of if statement
     * 
     * @param condition
     */
    public void setCondition(CalendarExpression condition)
    {
        this.condition = condition;
    }

    /**
     * Gets true statements of if
     * 
     * @return trueStatement
     */
    public CalendarScript getTrueScript()
    {
        return this.trueScript;
    }

    /**
     * Gets false statements of if
     * 
     * @return falseStatement
     */
    public CalendarScript getFalseScript()
    {
        return this.falseScript;
    }

    /**
     * Only a missing condition makes the node empty. An if with a condition but no branch
     * statements is still kept by addStatement.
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
        // The else part is always printed, even when it holds no statements.
        return "if (" + this.condition + ") {" + this.trueScript + "} else {" + this.falseScript + "}";
    }
}
