/*
 * Polls a database with a configured select statement and turns the result into events.
 * Configuration is read in two steps. The constructor loads the keys without enforcing required
 * values. setConfiguration(conf, id) reloads them and then verifies that poll time, connection
 * settings, query and notification mode are present. Each poll opens a connection, runs the query
 * on a scrollable result set and decides from the row count and the notify-empty flag whether to
 * forward an event. nextHandler rewinds that shared result set before each handler. Failures
 * during a poll are logged and never stop later polls.
 */
package de.bellero.adept2.core.eventmanager.dbevents;

import de.bellero.adept2.base.configuration.ConfigurationDescriptionTools;
import de.bellero.adept2.base.configuration.ConfigurationException;
import de.bellero.adept2.base.configuration.PropertyNotSetException;
import de.bellero.adept2.base.service.Registry;
import de.bellero.adept2.base.service.ServiceNotKnownException;
import de.bellero.adept2.core.eventmanager.common.AbstractEventSource;
import de.bellero.adept2.core.eventmanager.common.DefaultEventManager;
import de.bellero.adept2.model.events.EventHandlingException;
import de.bellero.adept2.model.events.ResultSetEvent;
import de.bellero.adept2.model.events.sources.PollingSource;
import de.bellero.adept2.model.events.sources.ResultSetSource;
import de.bellero.adept2.util.ConfigurationTools;
import de.bellero.adept2.util.io.IoTools;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Arrays;
import java.util.logging.Level;

import org.apache.commons.configuration2.Configuration;

/**
 * Creates a {@link ResultSetEvent} of a default implementation if the poll
 * returns a result set with more than 0 rows or, if configured to notify on
 * empty result sets only, a result set without rows.
 */
public class DBEventSource extends AbstractEventSource<ResultSetEvent> implements PollingSource<ResultSetEvent>,
    ResultSetSource
{
  /**
   * Required. getPollTime unboxes it, so it must be set before polling starts.
   */
  protected Long pollTime = null;

  /**
   * Optional; getStartTime reports 0 while it stays null.
   */
  protected Long startTime = null;

  /**
   * When non-null, polling gets connections through this named data source instead of the driver,
   * URL and credential fields.
   */
  protected String dataSource = null;

  protected String jdbcDriver;

  protected String jdbcConnectionURL;

  protected String jdbcUserName;

  protected String jdbcPassword;

  protected String selectStatement = null;

  /**
   * Required. It is unboxed in the notification decision of every poll.
   */
  protected Boolean notifyEmptyOnly = null;

  protected final DefaultEventManager eventManager;

  public DBEventSource(Configuration conf, DefaultEventManager eventManager, Registry registry)
      throws ConfigurationException
  {
    super(registry, "DBResultSetEvent");

    this.eventManager = eventManager;
    ConfigurationDescriptionTools.validateConfiguration(conf, DBEventSource.class, true, sourceType);

    // This dispatches to a subclass override before the subclass constructor has run. Because
    // completed is false, no required value is enforced at construction.
    setConfiguration(conf, false);
  }

  /**
   * Copies only keys present in conf, so a missing key leaves the value from an earlier call in
   * place.
   */
  protected void setConfiguration(Configuration conf, boolean completed) throws ConfigurationException
  {
    if (conf.containsKey("PollTime"))
      pollTime = conf.getLong("PollTime");
    if (conf.containsKey("StartPoint"))
      startTime = conf.getLong("StartPoint");
    if (conf.containsKey("JDBCDataSource"))
      dataSource = conf.getString("JDBCDataSource");
    if (conf.containsKey("Driver"))
      jdbcDriver = conf.getString("Driver");
    if (conf.containsKey("ConnectionURL"))
      jdbcConnectionURL = conf.getString("ConnectionURL");
    if (conf.containsKey("UserName"))
      jdbcUserName = conf.getString("UserName");
    if (conf.containsKey("Password"))
      jdbcPassword = conf.getString("Password");
    if (conf.containsKey("SelectStatement"))
      selectStatement = conf.getString("SelectStatement");
    if (conf.containsKey("NotifyEmptyOnly"))
      notifyEmptyOnly = conf.getBoolean("NotifyEmptyOnly");

    if (completed)
      verifyConfigurationValues();
  }

  protected void verifyConfigurationValues() throws ConfigurationException
  {
    String msg = null;
    // jdbcManually is true when no usable data source name is set; driver and URL are then
    // required, while user name and password never are. The checks run in a fixed order and report
    // only the first gap. For example, with neither poll time nor select statement set, only
    // PollTime is named.
    boolean jdbcManually = !ConfigurationTools.stringValid(dataSource);
    if (pollTime == null)
    {
      msg = "The poll time needs to be set for event source '%s': %s.";
      msg = String.format(msg, getHierarchicalSourceName(), "PollTime");
    }
    else if (jdbcManually && !ConfigurationTools.stringValid(jdbcDriver))
    {
      msg = "A JDBC driver or a JDBC data source need to be set for event source '%s': %s or %s.";
      msg = String.format(msg, getHierarchicalSourceName(), "Driver", "JDBCDataSource");
    }
    else if (jdbcManually && !ConfigurationTools.stringValid(jdbcConnectionURL))
    {
      msg = "A JDBC connection URL or a JDBC data source need to be set for event source '%s': %s or %s.";
      msg = String.format(msg, getHierarchicalSourceName(), "ConnectionURL", "JDBCDataSource");
    }
    else if (!ConfigurationTools.stringValid(selectStatement))
    {
      msg = "The select statement needs to be set for event source '%s': %s.";
      msg = String.format(msg, getHierarchicalSourceName(), "SelectStatement");
    }
    else if (notifyEmptyOnly == null)
    {
      msg = "Whether notification should take place with an empty result set"
          + "only needs to be set for event source '%s': %s.";
      msg = String.format(msg, getHierarchicalSourceName(), "NotifyEmptyOnly");
    }

    if (msg != null)
      throw new PropertyNotSetException(msg);
  }

  @Override
  public void setConfiguration(Configuration conf, String id) throws ConfigurationException
  {
    super.setConfiguration(conf, id);

    // The base class configuration runs first. The keys are then read again and verified.
    setConfiguration(conf, true);
  }

  @Override
  public long getPollTime()
  {
    return pollTime;
  }

  @Override
  public long getStartTime()
  {
    return startTime == null ? 0L : startTime;
  }

  @Override
  public void init()
  {
  }

  @Override
  public void checkForAndHandleEvent()
  {
    // Each poll opens its own connection, statement and result set. Try-with-resources closes them
    // in reverse order when the block ends, which is after forwardEvent has returned.
    try (IoTools.Quiet<Connection> qCon = dataSource != null ? IoTools.quiet(logger, eventManager.getConnection(
        dataSource, false))
        : IoTools.quiet(logger, eventManager.getConnection(jdbcDriver, jdbcConnectionURL, jdbcUserName, jdbcPassword));
        IoTools.Quiet<Statement> qs = IoTools.quiet(logger, qCon.getWrapped().createStatement(
            ResultSet.TYPE_SCROLL_SENSITIVE, ResultSet.CONCUR_UPDATABLE, ResultSet.HOLD_CURSORS_OVER_COMMIT)))
    {
      Statement statement = qs.getWrapped();
      // Asks the driver to fetch rows in batches of 50.
      statement.setFetchSize(50);

      try (IoTools.Quiet<ResultSet> qrs = IoTools.quiet(logger, statement.executeQuery(selectStatement)))
      {
        ResultSet resultSet = qrs.getWrapped();
        // first() both tests for rows and leaves the cursor on row one. The XOR below notifies in
        // two cases: rows with notifyEmptyOnly false (true^false), and no rows with
        // notifyEmptyOnly true (false^true). Rows with the flag true give true^true, so nothing is
        // forwarded.
        boolean hasRows = resultSet.first();

        // notify if result set isn't empty or if it should be notified only when
        // it is empty
        if (hasRows ^ notifyEmptyOnly)
        {
          String msg = "Polling '%s' returns a result set at %,d.";
          logger.finer(String.format(msg, getHierarchicalSourceName(), System.currentTimeMillis()));

          // Forwarding is skipped when createResultSetEvent returns null, which a subclass
          // override may do.
          ResultSetEvent event = createResultSetEvent(resultSet);
          if (event != null)
          {
            msg = "Handling event '%s' occurred at %,d.";
            logger.finest(String.format(msg, getHierarchicalSourceName(), System.currentTimeMillis()));

            // forward the event for handling
            super.forwardEvent(event, false, false);
          }
        }
      }
    }
    catch (ServiceNotKnownException snke)
    {
      // All four handlers log and return, so a failed poll leaves the polling schedule running.
      // Only configuration errors are logged at WARNING level.
      String msg = "Retrieving the connection to the configured data source for event source '%s' "
          + "having select statement '%s' failed. Polling will continue.";
      msg = String.format(msg, getHierarchicalSourceName(), selectStatement);
      logger.log(Level.INFO, msg, snke);
    }
    catch (ConfigurationException ce)
    {
      String msg = "Retrieving the connection to the configured JDBC-database "
          + "for event source '%s' having select statement '%s' failed. Polling will continue.";
      msg = String.format(msg, getHierarchicalSourceName(), selectStatement);
      logger.log(Level.WARNING, msg, ce);
    }
    catch (SQLException sqle)
    {
      String msg = "Accessing the database for select statement '%s' for event source '%s' failed. Polling will continue.";
      msg = String.format(msg, selectStatement, getHierarchicalSourceName());
      logger.log(Level.INFO, msg, sqle);
    }
    catch (EventHandlingException ehe)
    {
      String msg = "Handling the event of event source '%s' for select statement '%s' failed. Polling will continue.";
      msg = String.format(msg, getHierarchicalSourceName(), selectStatement);
      logger.log(Level.INFO, msg, ehe);
    }
  }

  @Override
  public void terminate()
  {
  }

  /**
   * Returns a default implementation of the result set event.
   *
   * @param resultSet
   *          the result set to be wrapped by the event
   * @return the result set event
   */
  protected ResultSetEvent createResultSetEvent(ResultSet resultSet)
  {
    // The event wraps the live result set, so it is usable only until the poll closes that set.
    // Subclasses can override this method to build a different event.
    return new ResultSetEventImpl(eventManager.getURIs(), eventType, getType(), getID(), resultSet);
  }

  @Override
  protected boolean nextHandler(ResultSetEvent event, boolean consumed, boolean concurrent)
  {
    // Returns true also when repositioning fails; that failure is only logged.
    boolean ret = true;
    try
    {
      // position cursor of result set again at first row, so the result set can
      // be used by the next handler
      event.getResultSet().first();
    }
    catch (SQLException sqle)
    {
      String msg = "Positioning the result set for event handling of event '%s/%s/%s/%s' "
          + "(service: '%s') failed. Aborting event handling but continuing polling.";
      msg = String.format(msg, event.getEventType(), event.getSourceType(), event.getSourceID(), event.getID(),
          Arrays.toString(event.getEventManager()));
      logger.log(Level.WARNING, msg, sqle);
    }

    return ret;
  }
}
