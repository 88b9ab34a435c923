/*
 * Declares the log manager service, which gives out the execution history and runs SQL over the
 * logs. formatCondition builds condition text for a given Log, and a Log delegates its own
 * formatCondition here. getConfiguration exposes the manager's Commons Configuration settings.
 */
package de.bellero.adept2.core.logmanager;

import de.bellero.adept2.base.service.ADEPT2Service;
import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.core.logmanager.logs.ExecutionHistory;
import de.bellero.adept2.model.communication.ProxyAllow;
import de.bellero.adept2.model.communication.ProxyFollow;
import de.bellero.adept2.util.DataSourceException;

import java.io.Serializable;
import java.sql.ResultSet;
import java.sql.SQLException;
import org.apache.commons.configuration2.Configuration;

/**
 * The log manager holds the logs of the system, above all the {@link ExecutionHistory}.
 */
@ProxyAllow
public interface LogManager extends ADEPT2Service {

	/**
	 * The only log this interface returns directly; other logs are reached through Log instances
	 * passed in.
	 */
	@ProxyFollow
	ExecutionHistory getExecutionHistory();

	/**
	 * Runs a query on the logs.
	 *
	 * @param maxEntries the maximum number of rows, 0 or less for all
	 */
	ResultSet query(SessionToken session, String sqlQuery, int maxEntries) throws SQLException;

	/**
	 * Formats a condition on the columns of a log: the placeholders of the format are filled
	 * with the given values in the database's format.
	 */
	String formatCondition(SessionToken session, Log log, String conditionFormat, Serializable... values) throws DataSourceException;

	/** @return the configuration of this log manager */
	Configuration getConfiguration(SessionToken session);

}
