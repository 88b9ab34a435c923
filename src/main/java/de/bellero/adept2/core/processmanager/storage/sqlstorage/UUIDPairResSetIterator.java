/*
 * Turns each row of a managed result set into a pair of UUIDs. Each UUID is rebuilt from two long
 * columns, its most and least significant halves, and the four column names are given to the
 * constructor. The ResultSetRemoteIterator superclass handles iteration and lifetime. This class
 * only supplies getObject, the conversion from one row to one pair.
 */
package de.bellero.adept2.core.processmanager.storage.sqlstorage;

import de.bellero.adept2.core.transactionmanager.ManagedResultSet;
import de.bellero.adept2.core.transactionmanager.ResultSetRemoteIterator;
import de.bellero.adept2.util.DataSourceException;
import de.bellero.adept2.util.types.SerialisablePair;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.UUID;
import java.util.logging.Logger;

/**
 * Implementation of ResultSetIterator. Requires a ResultSet that contains two UUID values. Each row of the result set represents one UUID pair, defined by
 * the combination of both values.
 * 
 */
public class UUIDPairResSetIterator extends ResultSetRemoteIterator<SerialisablePair<UUID, UUID>> {

  /**
   * Column labels read with getLong. The High and Low columns hold the most and least significant
   * 64 bits of each UUID.
   */
  protected final String firstHigh;
  protected final String firstLow;
  protected final String secondHigh;
  protected final String secondLow;

  @Deprecated(since = "15.0.0", forRemoval = true)
  public UUIDPairResSetIterator(ManagedResultSet resultSet, long aliveTime, String firstHigh, String firstLow, String secondHigh, String secondLow)
    throws DataSourceException {
    // Delegates with a null recTables array.
    this(resultSet, aliveTime, null, firstHigh, firstLow, secondHigh, secondLow);
  }

  @Deprecated(since = "15.0.0", forRemoval = true)
  public UUIDPairResSetIterator(ManagedResultSet resultSet, long aliveTime, String[] recTables, String firstHigh, String firstLow, String secondHigh,
    String secondLow) throws DataSourceException {
    // The single aliveTime is passed as both the alive time and its extension, and no logger is
    // passed.
    super(resultSet, aliveTime, aliveTime, null, recTables);

    this.firstHigh = firstHigh;
    this.firstLow = firstLow;
    this.secondHigh = secondHigh;
    this.secondLow = secondLow;
  }

  public UUIDPairResSetIterator(ManagedResultSet resultSet, long aliveTime, long aliveTimeExtension, String firstHigh, String firstLow, String secondHigh,
    String secondLow, Logger logger, String... recTables) throws DataSourceException {
    // recTables is varargs, so callers may omit it and pass an empty array.
    super(resultSet, aliveTime, aliveTimeExtension, logger, recTables);
    this.firstHigh = firstHigh;
    this.firstLow = firstLow;
    this.secondHigh = secondHigh;
    this.secondLow = secondLow;
  }

  @Override
  protected SerialisablePair<UUID, UUID> getObject(ResultSet resultSet) throws SQLException {
    // UUID(high, low) takes the most significant bits first. For example, high=1 and low=2 give
    // 00000000-0000-0001-0000-000000000002. JDBC getLong returns 0 for SQL NULL, so a NULL column
    // becomes zero bits.
    UUID first = new UUID(resultSet.getLong(firstHigh), resultSet.getLong(firstLow));
    UUID second = new UUID(resultSet.getLong(secondHigh), resultSet.getLong(secondLow));
    return new SerialisablePair<>(first, second);
  }

}
