package de.bellero.adept2.extensions.scripting.ext.jdbc;

import de.bellero.adept2.base.dbaccess.JDBCDataSource;
import de.bellero.adept2.base.dbaccess.JDBCTools;
import de.bellero.adept2.base.dbaccess.drivermanager.DriverManager;
import de.bellero.adept2.base.dbaccess.drivermanager.DriverNotFoundException;
import de.bellero.adept2.base.service.ServiceAccess;
import de.bellero.adept2.base.service.ServiceNotKnownException;
import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.extensions.scripting.common.AbstractScriptingExtension;
import de.bellero.adept2.extensions.scripting.common.LibDirAware;
import de.bellero.adept2.extensions.scripting.common.ScriptEnvironmentException;
import de.bellero.adept2.extensions.scripting.common.ScriptingExtension;
import de.bellero.adept2.model.common.Configuration;
import de.bellero.adept2.util.ArgChecks;
import de.bellero.adept2.util.ConfigurationTools;
import de.bellero.adept2.util.StringTools;

import java.security.GeneralSecurityException;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.sql.DataSource;

public class JdbcExtension
       extends AbstractScriptingExtension
       implements LibDirAware
{
  private static final String CONF_URL               = "url";
  private static final String CONF_DRIVER            = "driver";
  private static final String CONF_USERNAME          = "username";
  private static final String CONF_PASSWORD          = "password";
  private static final String CONF_JNDI_DATASOURCE   = "jndiDataSource";
  private static final String CONF_AF_DATASOURCE     = "afDataSource";

  private static final Map<String, String> getDefaultDrivers()
  {
    final Map<String, String> drivers = new HashMap<>(9);


    drivers.put("jdbc:sqlserver:"  , "com.microsoft.sqlserver.jdbc.SQLServerDriver");
    drivers.put("jdbc:oracle:"     , "oracle.jdbc.OracleDriver");
    drivers.put("jdbc:postgresql:" , "org.postgresql.Driver");
    drivers.put("jdbc:hsqldb"      , "org.hsqldb.jdbcDriver");
    drivers.put("jdbc:h2"          , "org.h2.Driver");
    drivers.put("jdbc:derby:"      , "org.apache.derby.jdbc.EmbeddedDriver");
    drivers.put("jdbc:db2:"        , "com.ibm.db2.jcc.DB2Driver");
    drivers.put("jdbc:Cache:"      , "com.intersystems.jdbc.IRISDriver");
    drivers.put("jdbc:IRIS"        , "com.intersystems.jdbc.IRISDriver");

    return drivers;
  }

  protected String libDir;

  public JdbcExtension()
  {
    super("jdbc");
  }

  @Override
  public void setLibDir(String libDir)
  {
    // Rejects null or empty, so the driver manager is never asked for an unset library directory
    // through this setter.
    this.libDir = ArgChecks.notEmpty(libDir, "libDir");
  }

  @Override
  public String getDescription()
  {
    return "Provides access an SQL database through JDBC.";
  }

  @Override
  public Map<String, String> getConfigurationKeys()
  {
    Map<String, String> keys = new HashMap<>();

    // The configured key value is a short description of its usage.
    keys.put(CONF_URL     , "The connection URL (not used for data sources).");
    keys.put(CONF_DRIVER  , "The class name of the JDBC driver (can be determined automatically in most cases; not used for data sources).");
    keys.put(CONF_USERNAME, "The user name (not used for data sources).");
    keys.put(CONF_PASSWORD, "The password (not used for data sources).");
    keys.put(CONF_JNDI_DATASOURCE, "The JNDI DataSource name to be looked up.");
    keys.put(CONF_AF_DATASOURCE  , "The BelleRo JDBCDataSource name to be looked up.\nUse the simple instance name instead of the full hierarchical name, e. g. DefaultDataSource.");

    return keys;
  }

  @Override
  public boolean hasDocumentation()
  {
    // We have a documentation available.
    return true;
  }

  @Override
  public ScriptingExtension.Contribution createContribution(ScriptingExtension.ContributionContext context) throws ScriptEnvironmentException
  {
    return new Jdbc(context.getSession(), context.getServiceAccess(), context.getConfiguration(), libDir);
  }

  /**
   * Class import definitions to be used in groovy scripts based on this extension.
   *
   * @return The class import definitions.
   */
  @Override
  public List<String> getClassImports()
  {
    // Lets scripts use groovy.sql.Sql by its simple name on the connections provided here.
    return Arrays.asList("groovy.sql.Sql");
  }


  /**
   * The contribution of the JDBC extension providing database connections to scripts.
   */
  public static class Jdbc
         implements ScriptingExtension.Contribution
  {
    private final SessionToken  session;
    private final ServiceAccess serviceAccess;
    private final Configuration conf;
    private final String        libDir;

    private final List<Connection> openedConnections;


    public Jdbc(SessionToken session, ServiceAccess serviceAccess, Configuration conf, String libDir)
    {
      this.session       = session;
      this.serviceAccess = serviceAccess;
      this.conf          = conf;
      this.libDir        = libDir;

      this.openedConnections = new ArrayList<>();
    }

    /**
     * Loads a JDBC driver using the driver manager of the library directory
     * of this extension. Note that having the driver libraries within this
     * directory is necessary in order to make the driver available.
     *
     * @param driverClass the JDBC driver class
     * @throws DriverNotFoundException thrown if the driver cannot be found
     */
    public void loadDriver(String driverClass) throws DriverNotFoundException
    {
      DriverManager.getInstance(this.libDir).loadDriver(driverClass);
    }

    /**
     * Configuration precedence: an BelleRo data source first, then a JNDI data source, then a
     * plain URL. Username and password are read in every case but are only used for the URL
     * connection.
     */
    public Connection getConnection() throws DriverNotFoundException, SQLException
    {
      Connection con;

      String url = this.conf.getString(CONF_URL);
      String username = this.conf.getString(CONF_USERNAME);
      String password = this.conf.getString(CONF_PASSWORD);
      try
      {
        // A value that cannot be parsed as an encoded password is used as given.
        password = ConfigurationTools.parsePassword(password);
      }
      catch (GeneralSecurityException ex)
      {
        // Assume that the password has not been obfuscated.
      }
      String afDataSource = this.conf.getString(CONF_AF_DATASOURCE);
      String jndiDataSource = this.conf.getString(CONF_JNDI_DATASOURCE);

      if (StringTools.hasValue(afDataSource))
      {
        // A bare name is expanded to a service name. For example, "DefaultDataSource" becomes
        // "/JDBCDataSource/DefaultDataSource". A name that already contains "/" is used unchanged.
        if (!afDataSource.contains("/"))
        {
          afDataSource = new StringBuilder("/JDBCDataSource/").append(afDataSource).toString();
        }
        try
        {
          JDBCDataSource dataSource = this.serviceAccess.getService(this.session, afDataSource, JDBCDataSource.class);
          con = dataSource.getConnection(false);
        }
        catch (ServiceNotKnownException ex)
        {
          String msg = "JDBCDataSource with the service name '%s' not found.";
          msg = String.format(msg, afDataSource);
          throw new SQLException(msg, ex);
        }
      }
      else if (StringTools.hasValue(jndiDataSource))
      {
        try
        {
          Context ctx = new InitialContext();
          Object object = ctx.lookup(jndiDataSource);
          // A null lookup result also fails this check and is reported as null in the message.
          if (object instanceof DataSource)
          {
            DataSource dataSource = (DataSource) object;
            con = dataSource.getConnection();
          }
          else
          {
            String msg = "The object referenced by the JNDI logical name '%s' is no javax.sql.DataSource: %s";
            msg = String.format(msg, jndiDataSource, (object == null) ? null : object.getClass().getName());
            throw new SQLException(msg);
          }
        }
        catch (NamingException ex)
        {
          String msg = "Failed to retrieve the DataSource by its JNDI logical name '%s'.";
          msg = String.format(msg, jndiDataSource);
          throw new SQLException(msg, ex);
        }
      }
      // JDBC connection.
      else
      {
        // Try to load the driver.
        prepareDriver(url);
        // Retrieve a JDBC connection.
        if (StringTools.hasValue(username))
        {
          con = DriverManager.getInstance(this.libDir).getConnection(url, username, password);
        }
        else
        {
          con = DriverManager.getInstance(this.libDir).getConnection(url);
        }
      }

      // Every connection handed out is tracked so _close can roll it back and close it, even if
      // the script never closes it.
      this.openedConnections.add(con);

      return con;
    }

    /**
     * Creates a connection to the given database.
     *
     * @param url A database url of the form  jdbc:<em>subprotocol</em>:<em>subname</em>.
     * @return     A Connection object that represents a connection to the URL.
     * @throws SQLException
     *            if a database access error occurs or the url is {@code null}
     * @throws DriverNotFoundException
     *            if there is no appropriate driver for the given URL in the {@code DriverManager}
     */
    public Connection getConnection(String url) throws DriverNotFoundException, SQLException
    {
      prepareDriver(url);
      Connection con = DriverManager.getInstance(this.libDir).getConnection(url);
      this.openedConnections.add(con);
      return con;
    }

    /**
     * Creates a connection to the given database.
     *
     * @param url      A database url of the form  jdbc:<em>subprotocol</em>:<em>subname</em>.
     * @param username The database user on whose behalf the connection is being made.
     * @param password The user's password.
     *
     * @return A Connection object that represents a connection to the URL.
     *
     * @throws SQLException
     *            if a database access error occurs
     * @throws DriverNotFoundException
     *            if there is no appropriate driver for the given URL in the {@code DriverManager}
     */
    public Connection getConnection(String url, String username, String password)
                      throws DriverNotFoundException, SQLException
    {
      try
      {
        // Same rule as for the configured password: a value that cannot be parsed is used as
        // given.
        password = ConfigurationTools.parsePassword(password);
      }
      catch (GeneralSecurityException ex)
      {
        // Assume that the password has not been obfuscated.
      }

      prepareDriver(url);
      Connection con = DriverManager.getInstance(this.libDir).getConnection(url, username, password);
      this.openedConnections.add(con);
      return con;
    }

    /**
     * Does nothing if a driver already accepts the URL. Otherwise a configured driver class takes
     * precedence over guessing from the URL prefix. With no configured class and no matching
     * prefix, nothing is loaded.
     */
    private void prepareDriver(String url)
    {
      DriverManager driverManager = DriverManager.getInstance(this.libDir);
      // Check if the driver is already registered.
      try
      {
        driverManager.getDriver(url);
      }
      catch (SQLException e)
      {
        try
        {
          // Try to load the configured driver class.
          String defaultDriver = this.conf.getString(CONF_DRIVER);
          if (StringTools.hasValue(defaultDriver))
          {
            driverManager.loadDriver(defaultDriver);
          }
          else
          {
            // Try to guess the driver to be loaded based on the URL.
            for (Map.Entry<String, String> driver : getDefaultDrivers().entrySet())
            {
              if (url.startsWith(driver.getKey()))
              {
                driverManager.loadDriver(driver.getValue());
                return;
              }
            }
          }
        }
        catch (DriverNotFoundException notFound)
        {
          // Just try using the driver defined by the connection string.
        }
      }
    }

    @Override
    public void _close()
    {
      // Rolls back before closing so uncommitted work from the script is discarded. The quiet
      // variants keep one failing connection from stopping the cleanup of the others.
      for (Connection con : this.openedConnections)
      {
        JDBCTools.rollbackQuietly(con);
        JDBCTools.closeQuietly(con);
      }
    }
  }
}
