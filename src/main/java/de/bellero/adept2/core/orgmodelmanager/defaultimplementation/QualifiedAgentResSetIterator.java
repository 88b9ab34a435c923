package de.bellero.adept2.core.orgmodelmanager.defaultimplementation;

import de.bellero.adept2.base.sessionmanagement.QualifiedAgent;
import de.bellero.adept2.core.transactionmanager.ManagedResultSet;
import de.bellero.adept2.core.transactionmanager.ResultSetRemoteIterator;
import de.bellero.adept2.util.DataSourceException;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.logging.Logger;

/**
 * Provides an iterator over a result set containing QualifiedAgents.
 */
public class QualifiedAgentResSetIterator extends ResultSetRemoteIterator<QualifiedAgent>
{
  /**
   * Creates an iterator over the given result set.
   * 
   * @param resultSet
   *        underlying result set.
   * 
   * @param aliveTime
   *        max. number of milliseconds the result data is expected to be kept.
   * 
   * @throws DataSourceException
   *         If the result set could not be prepared.
   */
  @Deprecated(since = "15.0.0", forRemoval = true)
  public QualifiedAgentResSetIterator(ManagedResultSet resultSet, long aliveTime) throws DataSourceException
  {
    super(resultSet, aliveTime);
  }

  /**
   * @see ResultSetRemoteIterator#ResultSetRemoteIterator(ManagedResultSet, long, long, Logger)
   */
  public QualifiedAgentResSetIterator(ManagedResultSet resultSet, long aliveTime, long aliveTimeExtension, Logger logger) throws DataSourceException
  {
    super(resultSet, aliveTime, aliveTimeExtension, logger);
  }

  // columns: org position id, org position name, agent id, agent user name
  @Override
  protected QualifiedAgent getObject(ResultSet resultSet) throws SQLException
  {
    String orgPosName = resultSet.getString(2);
    if (orgPosName == null)
    {
      orgPosName = "";
    }
    return QualifiedAgent.create(resultSet.getLong(3), resultSet.getString(4), resultSet.getLong(1), orgPosName);
  }
}
