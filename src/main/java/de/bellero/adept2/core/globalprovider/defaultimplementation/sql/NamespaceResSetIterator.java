/*
 * Turns a managed result set into a remote iterator of strings, one per row, holding the
 * "namespace" column. Both constructors pass their arguments unchanged to the base iterator, which
 * walks the rows and calls getObject for each one.
 */
package de.bellero.adept2.core.globalprovider.defaultimplementation.sql;

import de.bellero.adept2.core.transactionmanager.ManagedResultSet;
import de.bellero.adept2.core.transactionmanager.ResultSetRemoteIterator;
import de.bellero.adept2.util.DataSourceException;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.logging.Logger;

public class NamespaceResSetIterator extends ResultSetRemoteIterator<String> {

	@Deprecated(since = "15.0.0", forRemoval = true)
	public NamespaceResSetIterator(ManagedResultSet resultSet, long aliveTime) throws DataSourceException {
		super(resultSet, aliveTime);
	}

	public NamespaceResSetIterator(ManagedResultSet resultSet, long aliveTime, long aliveTimeExtension, Logger logger)
			throws DataSourceException {
		super(resultSet, aliveTime, aliveTimeExtension, logger);
	}

	@Override
	protected String getObject(ResultSet resultSet) throws SQLException {
		// The column is read by its label, so the query behind the result set must return a column
		// named namespace.
		return resultSet.getString("namespace");
	}
}
