/*
 * Configures a database polling event source for one activity instance. Values from the service
 * configuration are read first. Then any connection, query, notification and poll-time values in
 * the activity's own configuration override them. Parameter references in the select statement are
 * filled from the session's data context. A connection is opened once and closed at once, so an
 * unreachable database stops activity setup here rather than failing later during polling. The
 * base class checks for required values run only after all overrides are applied.
 */
package de.bellero.adept2.core.eventmanager.dbevents;

import de.bellero.adept2.base.configuration.ConfigurationException;
import de.bellero.adept2.base.service.Registry;
import de.bellero.adept2.base.service.ServiceNotKnownException;
import de.bellero.adept2.core.eventmanager.common.DefaultEventManager;
import de.bellero.adept2.core.eventmanager.common.ParamRefTools;
import de.bellero.adept2.model.common.ActivityConfiguration;
import de.bellero.adept2.model.events.ResultSetEvent;
import de.bellero.adept2.model.events.sources.ActivityEventSource;
import de.bellero.adept2.model.processmodel.EBPInstanceReference;
import de.bellero.adept2.model.runtimeenvironment.SimpleSessionContext;
import de.bellero.adept2.util.io.IoTools;

import java.sql.Connection;
import java.sql.SQLException;

import org.apache.commons.configuration2.Configuration;

public class DBActivityEventSource extends DBEventSource implements ActivityEventSource<ResultSetEvent>
{

  public DBActivityEventSource(Configuration conf, DefaultEventManager eventManager, Registry registry)
      throws ConfigurationException
  {
    super(conf, eventManager, registry);
  }

  @Override
  protected void setConfiguration(Configuration conf, boolean completed) throws ConfigurationException
  {
    // When the constructor chain calls this method, completed is false, so the session context is
    // demanded only in the full configuration step. A missing context, or a value of another type
    // under that key, fails before any field is changed.
    if (completed)
    {
      if (!conf.containsKey("SimpleSessionContext")
          || !(conf.get(Object.class, "SimpleSessionContext", null) instanceof SimpleSessionContext))
      {
        String msg = "The configuration for activity event source '%s' cannot be set since it does not provide the required simple session context.";
        msg = String.format(msg, getHierarchicalSourceName());
        throw new ConfigurationException(msg);
      }
    }

    // Passing false reads the base keys without verifying them, because required values such as
    // the select statement may still come from the activity configuration below.
    super.setConfiguration(conf, false);

    if (completed)
    {
      // process configuration specified in activity using this service
      SimpleSessionContext sessionContext = conf.get(SimpleSessionContext.class,
          "SimpleSessionContext");

      // Each activity value replaces the service value only when it is present; absent keys keep
      // what the base step set.
      ActivityConfiguration actConf = sessionContext.getActivityInstance().getConfiguration();
      if (actConf.getString("JDBCDataSource") != null)
        dataSource = actConf.getString("JDBCDataSource");
      if (actConf.getString("Driver") != null)
        jdbcDriver = actConf.getString("Driver");
      if (actConf.getString("ConnectionURL") != null)
        jdbcConnectionURL = actConf.getString("ConnectionURL");
      if (actConf.getString("UserName") != null)
        jdbcUserName = actConf.getString("UserName");
      if (actConf.getString("Password") != null)
        jdbcPassword = actConf.getString("Password");

      if (actConf.getString("SelectStatement") != null)
        selectStatement = actConf.getString("SelectStatement");
      if (actConf.getBoolean("NotifyEmptyOnly") != null)
        notifyEmptyOnly = actConf.getBoolean("NotifyEmptyOnly");
      // The activity stores the poll time as an integer, which is widened here to the long the
      // base class keeps, e.g. 5000 becomes 5000L.
      if (actConf.getInteger("PollTime") != null)
        pollTime = actConf.getInteger("PollTime").longValue();

      // replace parameter references in the select statement by the values of the data context
      selectStatement = ParamRefTools.replaceParams(selectStatement, sessionContext.getDataContext());

      // test connection and eventually abort activity initialization early
      EBPInstanceReference activity = sessionContext.getEBPInstanceReference();
      // The Quiet wrapper closes the connection as soon as the empty block ends. The boolean
      // passed for a named data source differs from the one used when polling.
      try (IoTools.Quiet<Connection> qCon = dataSource != null ? IoTools.quiet(logger, eventManager.getConnection(
          dataSource, true))
          : IoTools.quiet(logger, eventManager.getConnection(jdbcDriver, jdbcConnectionURL, jdbcUserName, jdbcPassword)))
      {
        // the connection is only retrieved to check it can be established
      }
      catch (ServiceNotKnownException snke)
      {
        // Every failure to obtain the connection is rethrown as a ConfigurationException naming
        // the data source, event type and activity, so callers handle a single exception type.
        String msg = "Could not retrieve the data source '%s' configured for event type '%s' for activity '%s'. Aborting activity.";
        msg = String.format(msg, dataSource, eventType, activity);
        throw new ConfigurationException(msg, snke);
      }
      catch (ConfigurationException ce)
      {
        String msg = "Could not retrieve the data source '%s' configured for event type '%s' for activity '%s'. Aborting activity.";
        msg = String.format(msg, dataSource, eventType, activity);
        throw new ConfigurationException(msg, ce);
      }
      catch (SQLException sqle)
      {
        String msg = "Could not retrieve a connection to the data source '%s' configured for event type '%s' for activity '%s'. Aborting activity.";
        msg = String.format(msg, dataSource, eventType, activity);
        throw new ConfigurationException(msg, sqle);
      }

      // Runs last so the checks see the activity overrides and the select statement with its
      // parameters substituted.
      verifyConfigurationValues();
    }
  }

}
