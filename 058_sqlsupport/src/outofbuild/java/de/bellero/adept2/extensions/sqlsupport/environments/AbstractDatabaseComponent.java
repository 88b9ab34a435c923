package de.bellero.adept2.extensions.sqlsupport.environments;

import de.bellero.adept2.base.dbaccess.JDBCDataSource;
import de.bellero.adept2.base.dbaccess.drivermanager.DriverNotFoundException;
import de.bellero.adept2.base.service.Registry;
import de.bellero.adept2.base.service.ServiceNotKnownException;
import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.core.runtimemanager.executionenvironments.SystemExecutionEnvironment;
import de.bellero.adept2.model.execution.ActivityInstance;
import de.bellero.adept2.model.runtimeenvironment.ApplicationEnvironmentException;
import de.bellero.adept2.model.runtimeenvironment.SessionContext;
import de.bellero.adept2.util.ConfigurationTools;
import de.bellero.adept2.util.StringTools;

import java.sql.Connection;
import java.sql.SQLException;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.sql.DataSource;

/**
 * Abstract base class implementation for sql components which encapsulates
 * reading the required properties from the execution context of the specified
 * activity instance.
 *
 */
public abstract class AbstractDatabaseComponent extends SystemExecutionEnvironment {

    /**
     * The name of the data source for which the data should be retrieved.
     */
    protected String dataSourceName;

    /**
     * The name of the JDBC data source service for which the data should be
     * retrieved.
     */
    protected String jdbcDataSourceName;

    /**
     * The name of the driver to use for database access
     */
    protected String driver;

    /**
     * The URL String pointing to the database to use for database access
     */
    protected String connectionURL;

    /** The user name for database access */
    protected String userName;

    /** The password for database access */
    protected String password;

    /**
     * init sets at most one of dataSource and jdbcDataSource. If neither is set, getConnection
     * falls back to the driver manager.
     */
    protected DataSource dataSource;

    protected JDBCDataSource jdbcDataSource;

    /**
     * Instantiates an abstract base class object for a new system environment
     * without a registry.
     *
     * @param actData
     *            The activity instance
     */
    protected AbstractDatabaseComponent(ActivityInstance actData) {
        // Without a registry, a configuration that names only a JDBC data source service fails in
        // init.
        super(actData, null);
    }

    /**
     * Instantiates an abstract base class object for a new system environment using
     * the same arguments as the base class does.
     *
     * @param actData
     *            The activity instance
     * @param registry
     *            The {@link Registry} instance.
     */
    protected AbstractDatabaseComponent(ActivityInstance actData, Registry registry) {
        super(actData, registry);
    }

    /** {@inheritDoc} */
    @Override
    public void init(SessionContext pSessionContext) {
        super.init(pSessionContext);
        dataSourceName = actData.getConfString("DB.DataSourceName");
        jdbcDataSourceName = actData.getConfString("DB.JDBCDataSourceService");
        driver = actData.getConfString("DB.Driver");
        connectionURL = actData.getConfString("DB.ConnectionURL");
        userName = actData.getConfString("DB.UserName");
        // Only the password has a default. Every other key may be left null, and null is handled
        // by the hasValue checks below.
        password = actData.getConfString("DB.Password", "");
        password = ConfigurationTools.parsePasswordTolerant(password);

        // Prefer a JNDI data source, then a JDBC data source service, finally a manually loaded driver
        if (StringTools.hasValue(dataSourceName)) {
            // A JNDI name takes precedence even if a service name or driver is configured as well.
            try {
                Context ctx = new InitialContext();
                Object object = ctx.lookup(dataSourceName);

                // This also rejects a null lookup result, reported with the class name "null".
                if (!(object instanceof DataSource)) {
                    String msg = "The object referenced by the logical name '%s' is no javax.sql.DataSource: %s";
                    msg = String.format(msg, dataSourceName, object == null ? null : object.getClass().getName());
                    // This exception is not a NamingException, so it passes through the catch
                    // below unchanged.
                    throw new ApplicationEnvironmentException(msg, 0L);
                }

                this.dataSource = (DataSource) object;
            } catch (NamingException ex) {
                String msg = "Failed to retrieve the DataSource by its logical name '%s'.";
                msg = String.format(msg, dataSourceName);
                throw new ApplicationEnvironmentException(msg, 0L, ex);
            }

        } else {
            if (StringTools.hasValue(jdbcDataSourceName)) {
                // A plain name is qualified, for example "Orders" becomes
                // "/JDBCDataSource/Orders". Any name containing a slash is used as given. The
                // field keeps the qualified form, so later messages show the full name.
                if (!jdbcDataSourceName.contains("/")) {
                    this.jdbcDataSourceName = "/JDBCDataSource/" + jdbcDataSourceName;
                }

                if (registry == null) {
                    String msg = "Cannot retrieve JDBC data source service '%s' since the environment is "
                            + "not executed as system environment. Either provide the configuration for "
                            + "data source as JNDI or as manual connection or let the environment be "
                            + "executed as system environment.";
                    msg = String.format(msg, jdbcDataSourceName);
                    throw new ApplicationEnvironmentException(msg, -149987L);
                }

                // The registry lookup runs with the client session's token.
                SessionToken session = pSessionContext.getClientSessionFactory().getSessionToken();

                try {
                    this.jdbcDataSource = registry.getService(session, jdbcDataSourceName, JDBCDataSource.class);
                } catch (ServiceNotKnownException e) {
                    String msg = "JDBC data source service '%s' is not known. Please check the BelleRo "
                            + "configuration whether the JDBC data source is configured properly.";
                    msg = String.format(msg, jdbcDataSourceName);
                    throw new ApplicationEnvironmentException(msg, -6003L);
                }
            } else {
                // In this branch only the driver is loaded. A connection is opened later in
                // getConnection using the configured URL, user name and password.
                try {
                    pSessionContext.getRuntimeEnvironment().getDriverManager().loadDriver(driver);
                } catch (DriverNotFoundException ex) {
                    String msg = "Unable to load the specified JDBC-driver '%s'. Please check the path and the configuration.";
                    msg = String.format(msg, driver);
                    throw new ApplicationEnvironmentException(msg, 0L, ex);
                }
            }
        }
    }

    /**
     * Returns a database connection. This may be from a DataSource, from a
     * JDBC data source service or from the driver manager using the configured
     * driver, connection URL, user name and password.
     *
     * @return A Connection object.
     * @throws SQLException
     *             Is thrown if an unexpected error occurs while creating the
     *             Connection.
     */
    protected Connection getConnection() throws SQLException {
        // The order matches the precedence chosen in init. Nothing here keeps the returned
        // connection, so the caller has to close it.
        Connection ret = null;

        if (dataSource != null) {
            ret = dataSource.getConnection();
        } else if (jdbcDataSource != null) {
            ret = jdbcDataSource.getConnection(false);
        } else {
            ret = sessionContext.getRuntimeEnvironment().getDriverManager().getConnection(connectionURL, userName, password);
        }

        return ret;
    }

}
