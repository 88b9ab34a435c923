/*
 * Makes every query operation it overrides fail at once with an UnsupportedOperationException
 * carrying the same message, instead of returning empty results. Being abstract, it leaves the Log
 * methods it does not override to its subclasses.
 */
package de.bellero.adept2.core.logmanager.nullimplementation;

import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.core.logmanager.Log;
import de.bellero.adept2.model.logmanagement.LogEntry;
import de.bellero.adept2.model.logmanagement.LogEntrySet;
import de.bellero.adept2.util.DataSourceException;

import java.io.Serializable;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Null-pattern base of the logs of the {@link NullLogManager}: nothing is stored, so every
 * read throws UnsupportedOperationException. Name and schema come from the subclasses.
 */
public abstract class AbstractNullLog implements Log {

	@Override
	public LogEntry read(SessionToken session, long logEntryID, String... columnNames) throws DataSourceException {
		throw new UnsupportedOperationException("not supported in NullLogManager");
	}

	@Override
	public LogEntrySet read(SessionToken session, String sqlWhereClause, String sqlOrderByClause, int maxEntries,
			String... columnNames) throws DataSourceException {
		throw new UnsupportedOperationException("not supported in NullLogManager");
	}

	@Override
	public LogEntrySet read(SessionToken session, String sqlWhereClause, String sqlOrderByClause, int startEntry,
			int maxEntries, String... columnNames) throws DataSourceException {
		throw new UnsupportedOperationException("not supported in NullLogManager");
	}

	/**
	 * count throws as well instead of returning 0, so callers cannot use it to test for an empty
	 * log.
	 */
	@Override
	public long count(SessionToken session, String sqlWhereClause) throws DataSourceException {
		throw new UnsupportedOperationException("not supported in NullLogManager");
	}

	/**
	 * The declared SQLException is never thrown here; only the unchecked exception leaves this
	 * method.
	 */
	@Override
	public ResultSet query(SessionToken session, String sqlQuery, int maxEntries) throws SQLException {
		throw new UnsupportedOperationException("not supported in NullLogManager");
	}

	/**
	 * Even formatting a condition throws, so no where clause for the read calls can be built
	 * through this log either.
	 */
	@Override
	public String formatCondition(SessionToken session, String conditionFormat, Serializable... values)
			throws DataSourceException {
		throw new UnsupportedOperationException("not supported in NullLogManager");
	}
}
