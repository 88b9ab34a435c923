/*
 * Declares a log's access: the read overloads return single entries or LogEntrySets limited to the
 * named columns, and count and query take SQL text. Where and order-by arguments are SQL fragments
 * passed as text; formatCondition produces such fragments with values in the database's format.
 */
package de.bellero.adept2.core.logmanager;

import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.model.communication.ProxyAllow;
import de.bellero.adept2.model.logmanagement.LogEntry;
import de.bellero.adept2.model.logmanagement.LogEntrySet;
import de.bellero.adept2.model.logmanagement.Schema;
import de.bellero.adept2.util.DataSourceException;

import java.io.Serializable;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * A log of the log manager: a table of entries that follow the log's {@link Schema}.
 */
@ProxyAllow
public interface Log {

	/**
	 * @return the name of the log
	 */
	String getName();

	/**
	 * @return the schema of the entries of this log
	 */
	Schema getSchema();

	/**
	 * Reads one entry.
	 *
	 * @param logEntryID the ID of the entry
	 * @param columnNames the columns to read; none for all
	 */
	LogEntry read(SessionToken session, long logEntryID, String... columnNames) throws DataSourceException;

	/**
	 * Reads at most maxEntries entries that match the where clause, in the order given, limited to
	 * the named columns.
	 */
	LogEntrySet read(SessionToken session, String sqlWhereClause, String sqlOrderByClause, int maxEntries, String... columnNames) throws DataSourceException;

	/**
	 * @param startEntry the first entry to return, counted from 1
	 */
	LogEntrySet read(SessionToken session, String sqlWhereClause, String sqlOrderByClause, int startEntry, int maxEntries, String... columnNames) throws DataSourceException;

	/**
	 * Counts the entries that match the where clause.
	 */
	long count(SessionToken session, String sqlWhereClause) throws DataSourceException;

	/**
	 * Runs a complete SQL query and returns the raw JDBC rows, at most maxEntries of them.
	 */
	ResultSet query(SessionToken session, String sqlQuery, int maxEntries) throws SQLException;

	/**
	 * Formats a condition for this log, see {@link LogManager#formatCondition(SessionToken, Log, String, Serializable...)}.
	 */
	String formatCondition(SessionToken session, String conditionFormat, Serializable... values) throws DataSourceException;

}
