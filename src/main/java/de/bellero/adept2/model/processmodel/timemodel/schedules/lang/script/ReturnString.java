/*
 * Return statement that carries a plain string rather than an expression. The constructor rejects
 * null, so the string is always present and the statement is never empty.
 */
package de.bellero.adept2.model.processmodel.timemodel.schedules.lang.script;

public class ReturnString implements ReturnStmt
{

    private final String str;

    /**
     * Sets new String.
     * 
     * @param str
     */
    public ReturnString(String str)
    {
        // Rejecting null here is what lets isStmtEmpty return false unconditionally.
        if (str == null)
        {
            throw new IllegalArgumentException("null");
        }
        this.str = str;

    }

    /**
     * Return String
     * 
     * @return str
     */
    public String getIdentString()
    {
        return this.str;
    }

    @Override
    public String toString()
    {
        return "return(" + this.str + ")";
    }

    @Override
    public boolean isStmtEmpty()
    {
        return false;
    }
}
