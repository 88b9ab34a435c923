/*
 * Gives scripts JDBC database access. The extension lists its configuration keys and, for each
 * script context, builds a Jdbc contribution that holds the session, service access,
 * configuration, logger and library directory. A script gets connections from the contribution in
 * one of two ways: from configuration (a named JDBCDataSource service, a JNDI DataSource, or a URL
 * through the library-directory driver manager), or from explicit URL arguments. Every connection
 * handed out is recorded, so that _close can roll it back and close it. The library directory is
 * copied into each contribution when it is created, so a later setLibDir call does not reach
 * existing contributions.
 */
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
import de.bellero.adept2.util.LoggerTools;
import de.bellero.adept2.util.StringTools;
import de.bellero.adept2.util.io.IoTools;

import java.security.GeneralSecurityException;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.sql.DataSource;

/**
 * Provides access to an SQL database through JDBC.
 * The driver will be loaded automatically based on the first portion of the URL or by the configured classname.
 */
public class JdbcExtension extends AbstractScriptingExtension implements LibDirAware {

    /**
     * Keys read from the contribution's Configuration; getConfigurationKeys describes the same
     * keys to users.
     */
    private static final String CONF_URL = "url";
    private static final String CONF_DRIVER = "driver";
    private static final String CONF_USERNAME = "username";
    private static final String CONF_PASSWORD = "password";
    private static final String CONF_JNDI_DATASOURCE = "jndiDataSource";
    private static final String CONF_AF_DATASOURCE = "afDataSource";

    /**
     * Maps URL prefixes to driver class names and is used by prepareDriver only when no driver
     * class is configured. A new map is built on every call. A HashMap iterates in no fixed order,
     * so picking the first matching prefix is only deterministic because no prefix here is a
     * prefix of another.
     */
    private static final Map<String, String> getDefaultDrivers() {
        Map<String, String> ret = new HashMap<>(9);
        ret.put("jdbc:sqlserver:", "com.microsoft.sqlserver.jdbc.SQLServerDriver");
        ret.put("jdbc:oracle:", "oracle.jdbc.OracleDriver");
        ret.put("jdbc:postgresql:", "org.postgresql.Driver");
        ret.put("jdbc:hsqldb", "org.hsqldb.jdbcDriver");
        ret.put("jdbc:h2", "org.h2.Driver");
        ret.put("jdbc:derby:", "org.apache.derby.jdbc.EmbeddedDriver");
        ret.put("jdbc:db2:", "com.ibm.db2.jcc.DB2Driver");
        ret.put("jdbc:Cache:", "com.intersystems.jdbc.IRISDriver");
        ret.put("jdbc:IRIS", "com.intersystems.jdbc.IRISDriver");
        return ret;
    }


    /**
     * Passed to DriverManager.getInstance to pick the driver manager for this directory; stays
     * null until setLibDir is called.
     */
    protected String libDir;

    public JdbcExtension() {
        super("jdbc");
    }

    @Override
    public void setLibDir(String libDir) {
        // ArgChecks.notEmpty returns the value it checked, so an empty directory is rejected
        // before it is stored.
        this.libDir = ArgChecks.notEmpty(libDir, "libDir");
    }

    @Override
    public String getDescription() {
        return "Provides access an SQL database through JDBC.";
    }

    @Override
    public Map<String, String> getConfigurationKeys() {
        Map<String, String> keys = new HashMap<>();
        keys.put(CONF_URL, "The connection URL (not used for data sources).");
        keys.put(CONF_DRIVER, "The class name of the JDBC driver (can be determined automatically in most cases; not used for data sources).");
        keys.put(CONF_USERNAME, "The user name (not used for data sources).");
        keys.put(CONF_PASSWORD, "The password (not used for data sources).");
        keys.put(CONF_JNDI_DATASOURCE, "The JNDI DataSource name to be looked up.");
        keys.put(CONF_AF_DATASOURCE, "The BelleRo JDBCDataSource name to be looked up.\n"
                + "Use the simple instance name instead of the full hierarchical name, e. g. DefaultDataSource.");
        return keys;
    }

    @Override
    public boolean hasDocumentation() {
        return true;
    }

    @Override
    public ScriptingExtension.Contribution createContribution(ScriptingExtension.ContributionContext context) throws ScriptEnvironmentException {
        // Each context gets a fresh contribution carrying the libDir value current at this moment.
        return new Jdbc(context.getSession(), context.getServiceAccess(), context.getConfiguration(), libDir, context.getLogger());
    }

    @Override
    public List<String> getClassImports() {
        // Makes the Groovy Sql class available to scripts by its simple name, so they can wrap the
        // returned connections.
        return Arrays.asList("groovy.sql.Sql");
    }

    public static class Jdbc implements ScriptingExtension.Contribution {

        private final SessionToken session;
        private final ServiceAccess serviceAccess;
        private final Configuration conf;

        protected final Logger logger;

        private final String libDir;
        /**
         * Connections are only ever added and never removed. A connection the script already
         * closed itself is therefore still rolled back and closed again in _close.
         */
        private final List<Connection> openedConnections;

        @Deprecated(since = "16.0.0") // only retained for backward compatibility
        public Jdbc(SessionToken session, ServiceAccess serviceAccess, Configuration conf, String libDir) {
            // Kept for older callers; they get the logger of the ScriptingExtension class instead
            // of one from the context.
            this(session, serviceAccess, conf, libDir, LoggerTools.getLogger(ScriptingExtension.class));
        }

        public Jdbc(SessionToken session, ServiceAccess serviceAccess, Configuration conf, String libDir, Logger logger) {
            this.session = session;
            this.serviceAccess = serviceAccess;
            this.conf = conf;
            this.libDir = libDir;
            this.openedConnections = new ArrayList<>();
            this.logger = logger;
        }

        public void loadDriver(String driverClass) throws DriverNotFoundException {
            DriverManager.getInstance(libDir).loadDriver(driverClass);
        }

        /**
         * Precedence is afDataSource, then jndiDataSource, then url; username and password only
         * matter on the url path. Whichever path is taken, the connection is recorded for _close.
         */
        public Connection getConnection() throws DriverNotFoundException, SQLException {
            String url = conf.getString(CONF_URL);
            String username = conf.getString(CONF_USERNAME);
            String password = conf.getString(CONF_PASSWORD);
            try {
                // Decrypts an encrypted password; on GeneralSecurityException the value read from
                // configuration is used unchanged as plain text.
                password = ConfigurationTools.parsePassword(password);
            } catch (GeneralSecurityException e) {
                // if the password is unencrypted
            }

            String afDataSource = conf.getString(CONF_AF_DATASOURCE);
            String jndiDataSource = conf.getString(CONF_JNDI_DATASOURCE);

            Connection connection;
            if (StringTools.hasValue(afDataSource)) {
                // use an BelleRo JDBCDataSource
                if (!afDataSource.contains("/")) {
                    // use default simple instance name
                    afDataSource = "/JDBCDataSource/" + afDataSource;
                }

                try {
                    JDBCDataSource dataSource = serviceAccess.getService(session, afDataSource, JDBCDataSource.class);
                    connection = dataSource.getConnection(false);
                } catch (ServiceNotKnownException ex) {
                    String msg = "JDBCDataSource with the service name '%s' not found.";
                    msg = String.format(msg, afDataSource);
                    // Rewrapped as SQLException so callers only deal with the exceptions this
                    // method declares.
                    throw new SQLException(msg, ex);
                }
            } else if (StringTools.hasValue(jndiDataSource)) {
                // use the specified JNDI DataSource
                try {
                    Context ctx = new InitialContext();
                    Object object = ctx.lookup(jndiDataSource);
                    // instanceof is also false for null, so a null lookup result reaches this
                    // branch and the message reports null as the class name.
                    if (!(object instanceof DataSource)) {
                        String msg =
                                "The object referenced by the JNDI logical name '%s' is no javax.sql.DataSource: %s";
                        msg = String.format(msg, jndiDataSource, object == null ? null : object.getClass().getName());
                        throw new SQLException(msg);
                    }
                    DataSource dataSource = (DataSource) object;
                    connection = dataSource.getConnection();
                } catch (NamingException ex) {
                    String msg = "Failed to retrieve the DataSource by its JNDI logical name '%s'.";
                    msg = String.format(msg, jndiDataSource);
                    // Naming failures are likewise reported as SQLException, with the cause kept.
                    throw new SQLException(msg, ex);
                }
            } else {
                // go through the (BelleRo) JDBC DriverManager
                prepareDriver(url);
                if (StringTools.hasValue(username)) {
                    connection = DriverManager.getInstance(libDir).getConnection(url, username, password);
                } else {
                    connection = DriverManager.getInstance(libDir).getConnection(url);
                }
            }

            openedConnections.add(connection);
            return connection;
        }

        /**
         * Uses only the given URL; the configured username and password are not applied here.
         */
        public Connection getConnection(String url) throws DriverNotFoundException, SQLException {
            prepareDriver(url);
            Connection connection = DriverManager.getInstance(libDir).getConnection(url);
            openedConnections.add(connection);
            return connection;
        }

        public Connection getConnection(String url, String username, String password) throws DriverNotFoundException, SQLException {
            try {
                // Same fallback as the configured path: a value that cannot be decrypted is
                // treated as plain text.
                password = ConfigurationTools.parsePassword(password);
            } catch (GeneralSecurityException e) {
                // if the password is unencrypted
            }
            prepareDriver(url);
            Connection connection = DriverManager.getInstance(libDir).getConnection(url, username, password);
            openedConnections.add(connection);
            return connection;
        }

        private void prepareDriver(String url) {
            DriverManager driverManager = DriverManager.getInstance(libDir);
            try {
                driverManager.getDriver(url);
            } catch (SQLException ex) {
                try {
                    String defaultDriver = conf.getString(CONF_DRIVER);
                    if (!StringTools.hasValue(defaultDriver)) {
                        for (Map.Entry<String, String> driver : getDefaultDrivers().entrySet()) {
                            if (url.startsWith(driver.getKey())) {
                                driverManager.loadDriver(driver.getValue());
                                return;
                            }
                        }
                        // No prefix matched, so nothing is loaded.
                        return;
                    }
                    driverManager.loadDriver(defaultDriver);
                } catch (DriverNotFoundException e) {
                    // NO_OP
                }
            }
        }

        @Override
        public void _close() {
            // Rollback comes before close, so uncommitted work on each connection is discarded
            // rather than left to the driver's close behaviour.
            for (Connection con : openedConnections) {
                JDBCTools.rollbackLogged(logger, con);
                IoTools.closeLogged(logger, con);
            }
        }

    }

}
