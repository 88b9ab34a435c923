/*
 * Maps each result-set row to one UUID for the ResultSetRemoteIterator superclass. The UUID is
 * rebuilt from two long columns that hold its high and low halves.
 */
package de.bellero.adept2.core.processmanager.storage.sqlstorage;

import de.bellero.adept2.core.transactionmanager.ManagedResultSet;
import de.bellero.adept2.core.transactionmanager.ResultSetRemoteIterator;
import de.bellero.adept2.util.DataSourceException;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.UUID;
import java.util.logging.Logger;

/**
 * Implements {@link ResultSetRemoteIterator} with remote UUID objects.
 * 
 */
public class UUIDResSetIterator extends ResultSetRemoteIterator<UUID> {

  @Deprecated(since = "15.0.0", forRemoval = true)
  public UUIDResSetIterator(ManagedResultSet resultSet, long aliveTime) throws DataSourceException {
    super(resultSet, aliveTime);
  }

  /**
   * aliveTimeExtension and logger are passed straight through to the superclass.
   */
  public UUIDResSetIterator(ManagedResultSet resultSet, long aliveTime, long aliveTimeExtension, Logger logger) throws DataSourceException {
    super(resultSet, aliveTime, aliveTimeExtension, logger);
  }

  @Override
  protected UUID getObject(ResultSet resultSet) throws SQLException {
    // The column labels are fixed, so the query must expose the halves as IDHigh and IDLow. A NULL
    // half reads as 0.
    return new UUID(resultSet.getLong("IDHigh"), resultSet.getLong("IDLow"));
  }

}
