package de.bellero.adept2.model.processmodel.timemodel.schedules.lang.script;

/**
 * Interface for the Statement
 */
public interface CalendarStatement
{
    /**
     * Checks if a statement node needs to be created
     * 
     * @return <code>true</code> if the current statement is trivial
     */
    boolean isStmtEmpty();
}
