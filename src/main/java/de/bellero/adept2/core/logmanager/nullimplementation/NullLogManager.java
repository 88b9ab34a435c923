/*
 * Supplies a LogManager that answers requests without any log storage behind it. It gives out
 * execution histories that expose only a name, a schema and a writer. Condition formatting and raw
 * queries are rejected with UnsupportedOperationException, and the configuration offers no
 * changeable keys.
 */
package de.bellero.adept2.core.logmanager.nullimplementation;

import de.bellero.adept2.base.configuration.ConfigurationException;
import de.bellero.adept2.base.service.AbstractConfigurableService;
import de.bellero.adept2.base.service.Registry;
import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.core.logmanager.Log;
import de.bellero.adept2.core.logmanager.LogManager;
import de.bellero.adept2.core.logmanager.logs.ExecutionHistory;
import de.bellero.adept2.util.DataSourceException;

import java.io.Serializable;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Collections;
import java.util.List;

import org.apache.commons.configuration2.Configuration;

/**
 * NullPattern implementation of LogManager.
 */
public class NullLogManager extends AbstractConfigurableService implements LogManager {

  public NullLogManager(Configuration configuration, Registry registry) {
    // Passes an empty String array for each of the superclass constructor's two array parameters.
    super(configuration, registry, new String[0], new String[0], LogManager.class);
  }

  @Override
  public ExecutionHistory getExecutionHistory() {
    // Builds a new history on every call, so two calls yield distinct objects, each with its own
    // writer.
    return new NullExecutionHistory();
  }

  @Override
  public String formatCondition(SessionToken session, Log l, String conditionFormat, Serializable... params) throws DataSourceException {
    throw new UnsupportedOperationException("not supported in NullLogManager");
  }

  @Override
  public ResultSet query(SessionToken session, String conditionFormat, int maxEntries) throws SQLException {
    throw new UnsupportedOperationException("not supported in NullLogManager");
  }

  @Override
  public List<String> getChangeableConfigurationKeys(SessionToken session) { 
    // Collections.emptyList is immutable, so a caller that tries to add keys gets an exception.
    return Collections.emptyList(); // Null implementation doesn't allow to change its configuration
  }

  /**
   * Ignores every key and value without throwing, so a caller sees no error even though nothing is
   * stored.
   */
  @Override
  public void setConfigurationValue(SessionToken session, String key, String value) throws ConfigurationException {
    // Null implementation doesn't allow to change its configuration
  }

}
