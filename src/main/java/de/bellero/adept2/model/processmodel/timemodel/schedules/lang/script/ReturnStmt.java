package de.bellero.adept2.model.processmodel.timemodel.schedules.lang.script;

/**
 * Interface for the ReturnStmt
 */
public interface ReturnStmt extends CalendarStatement
{
}
