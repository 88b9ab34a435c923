/*
 * Supplies connections opened through a DriverManager that loads JDBC drivers from a configured
 * library directory, using a connection URL and user and password properties prepared in the
 * constructor. init loads the driver, takes the access provider class from the configuration or
 * from the database over a probe connection, instantiates it, checks the URL format and whether
 * the provider supports it, and lets the provider adapt the shared connection properties. It must
 * therefore run before connections are requested. getConfiguredConnection opens each connection
 * with those properties, sets read-only, auto-commit and isolation, and wraps it with the provider
 * and a guard. shutdown lets the provider clean up over one last connection.
 */
package de.bellero.adept2.base.dbaccess.defaultimplementation;

import de.bellero.adept2.base.configuration.AbortServiceException;
import de.bellero.adept2.base.configuration.ConfigurationDescription;
import de.bellero.adept2.base.configuration.ConfigurationException;
import de.bellero.adept2.base.configuration.Property;
import de.bellero.adept2.base.dbaccess.DatabaseName;
import de.bellero.adept2.base.dbaccess.ExtendedConnection;
import de.bellero.adept2.base.dbaccess.JDBCTools;
import de.bellero.adept2.base.dbaccess.drivermanager.DriverManager;
import de.bellero.adept2.base.dbaccess.drivermanager.DriverNotFoundException;
import de.bellero.adept2.base.dbaccess.wrapper.simple.DefaultExtendedConnection;
import de.bellero.adept2.base.dbaccess.wrapper.simple.DefaultExtendedConnectionGuard;
import de.bellero.adept2.base.service.Registry;
import de.bellero.adept2.util.ConfigurationTools;
import de.bellero.adept2.util.io.IoTools;

import java.lang.reflect.InvocationTargetException;
import java.net.URI;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Level;

import org.apache.commons.configuration2.Configuration;

import lombok.SneakyThrows;

/**
 * Implementation of JDBCDataSource backed by JDBC drivers. This implementation
 * takes a library directory, a driver class and a connection URL and retrieves
 * the connections via a DriverManager.
 *
 * @see JDBCDataSource
 */
@ConfigurationDescription(properties = { //
        @Property(name = BasicJDBCDataSource.CONF_LIB_DIRECTORY, defaultValue = "${arflow:arflow.libdir}", description = "The name of the directory providing the JDBC libraries. "
                        + "This is actually the directory containing a directory named 'jdbc4' which in turn contains the JDBC drivers."),
        @Property(name = BasicJDBCDataSource.CONF_DRIVER_CLASS, isRequired = true),
        @Property(name = "DBAccessProvider", defaultNull = true,
                        description = "The name of the used implementation of "
                        + "'de.bellero.adept2.base.dbaccess.DBAccessProvider' to encapsulate vendor-specific stuff. "
                        + "Usually, this class is automatically detected using driver and URL to ask the DBMS."),
        @Property(name = BasicJDBCDataSource.CONF_CONNECTION_URL, isRequired = true), @Property(name = BasicJDBCDataSource.CONF_USERNAME),
        @Property(name = BasicJDBCDataSource.CONF_PASSWORD) })
public class BasicJDBCDataSource extends AbstractJDBCDataSource {

    /**
     * Configuration parameter for the name of the directory where the JDBC
     * driver libraries are located.
     */
    public static final String CONF_LIB_DIRECTORY = "LibDirectory";
    // Passed to DriverManager.getInstance both in init and on every connection request, so the
    // driver loaded in init is looked up under the same directory.
    protected final String libDirectory;

    /**
     * Configuration parameter for the JDBC driver class to use.
     */
    public static final String CONF_DRIVER_CLASS = "Driver";
    protected final String driver;
    // Null when not configured, in which case init asks the database which provider class to use.
    protected final String dbAccessProviderClass;

    /**
     * Configuration parameter for the JDBC connection URL.
     */
    public static final String CONF_CONNECTION_URL = "ConnectionURL";
    protected final String connectionURL;

    /**
     * Configuration parameter for the name of the user.
     */
    @Deprecated
    static final String CONF_USERNAME = "UserName";

    /**
     * The name of the user of the connection.
     */
    @Deprecated
    protected final String userName;

    /**
     * Configuration parameter for the password of the user.
     */
    @Deprecated(since = "11.0.0", forRemoval = true)
    static final String CONF_PASSWORD = "Password";

    /**
     * The password of the user.
     */
    @Deprecated
    protected String password;
    // Built once in the constructor and reused for every connection; the probe connection in init
    // uses it before adaptProperties has run, and all later connections use it after.
    protected final Properties props;

    public BasicJDBCDataSource(final Configuration configuration, final Registry registry) {
        super(configuration, registry);
        this.libDirectory = configuration.getString(CONF_LIB_DIRECTORY);
        this.driver = configuration.getString(BasicJDBCDataSource.CONF_DRIVER_CLASS);
        this.dbAccessProviderClass = configuration.getString("DBAccessProvider");
        this.connectionURL = configuration.getString(BasicJDBCDataSource.CONF_CONNECTION_URL);
        this.userName = configuration.getString(BasicJDBCDataSource.CONF_USERNAME);

        // The password goes through ConfigurationTools.parsePasswordTolerant rather than a plain
        // getString; the suppression covers only the use of the deprecated key.
        @SuppressWarnings("deprecation") String pw = ConfigurationTools.parsePasswordTolerant(configuration, CONF_PASSWORD);
        this.password = pw;

        this.props = new Properties();
        // user and password are the standard property names that JDBC drivers read when a
        // Properties object is passed to getConnection.
        this.props.setProperty("user", this.userName);
        this.props.setProperty("password", this.password);
    }

    /**
     * Gets a connection from the driver manager and wraps it.
     *
     * @throws java.sql.SQLException when JDBC-connection can't be established.
     */
    @Override
    @SneakyThrows
    public ExtendedConnection getConfiguredConnection(final Boolean readOnly, final Integer isolation) throws SQLException {
        // Stays true until wrapping succeeds, so the Quiet wrapper closes the raw connection on
        // any failure and leaves it open only when it is handed to the caller.
        final AtomicBoolean close = new AtomicBoolean(true);
        try (IoTools.Quiet<Connection> qCon = IoTools.quiet(this.logger, close::get,
                DriverManager.getInstance(this.libDirectory).getConnection(this.connectionURL, this.props))) {
            final Connection con = qCon.getWrapped();

            // Null readOnly turns auto-commit off without touching the read-only flag; true gives
            // read-only with auto-commit on; false gives writable with auto-commit off.
            boolean autoCommit = false;
            if (readOnly != null) {
                con.setReadOnly(readOnly);
                autoCommit = readOnly;
            }
            con.setAutoCommit(autoCommit);

            if (isolation != null) {
                con.setTransactionIsolation(isolation);
            }

            ExtendedConnection eCon = new DefaultExtendedConnection(con, this.dbAccessProvider, this.maxStatementLength, this.maxParameterCount, this.maxInOperatorParameterCount,
                                    this.logger);
            // The guard becomes the outermost layer and is what the caller receives.
            eCon = new DefaultExtendedConnectionGuard(eCon, false, false, this.logger);

            close.set(false);
            return eCon;

        } catch (SQLException ex) {
            // By this point the raw connection has been closed by the resource block, because
            // close was still true.
            throw JDBCTools.generalise(ex, this.logger);
        }
    }

    @Override
    @SneakyThrows
    public void init(URI[] localExportedUris, URI[] globalExportedUris) throws AbortServiceException {
        super.init(localExportedUris, globalExportedUris);

        final DriverManager driverManager = DriverManager.getInstance(this.libDirectory);

        try {
            // The driver is loaded before any connection is attempted, so both the probe below and
            // later requests can use it; failure is logged as severe and surfaced as a
            // configuration error.
            driverManager.loadDriver(this.driver);
        } catch (DriverNotFoundException ex) {
            String msg = "Unable to load specified JDBC-driver '%s'. Please check the path and the configuration.";
            msg = String.format(msg, this.driver);
            this.logger.severe(msg);
            throw new ConfigurationException(msg, ex);
        }

        String dbAccessProvClass = this.dbAccessProviderClass;
        if (dbAccessProvClass == null) {
            // Get the name of the provider class from the DBMS itself
            try (IoTools.Quiet<Connection> qCon = IoTools.quiet(this.logger, driverManager.getConnection(this.connectionURL, this.props))) {
                final Connection con = qCon.getWrapped();
                dbAccessProvClass = DatabaseName.getDatabaseName(con).getProviderClass();

                // Commits any transaction opened by the metadata queries when auto-commit is off,
                // so nothing is left pending when the probe closes.
                if (!con.isClosed() && !con.getAutoCommit()) {
                    con.commit();
                }
            } catch (SQLException sqle) {
                // The message names both the URL and the configuration key, since setting the key
                // bypasses this detection.
                String msg = "No DBAccessProvider configured, automatic detection of the required provider for connection '%1$s' failed. "
                                + "Either fix the problem or provide the DBAccessProvider class via the configuration entry '%2$s'.";
                msg = String.format(msg, this.connectionURL, "DBAccessProvider");
                throw new ConfigurationException(msg, sqle);
            }
        }

        try {
            this.dbAccessProvider = this.loadAccessProvider(dbAccessProvClass);
        } catch (ClassNotFoundException | NoSuchMethodException | InstantiationException | IllegalAccessException | InvocationTargetException | RuntimeException ex) {
            String msg = "The configured DBAccessProvider implementation '%s' could not be loaded!";
            msg = String.format(msg, dbAccessProvClass);
            throw new ConfigurationException(msg, ex);
        }

        // A limit of 3 keeps colons inside the subname; for example "jdbc:sub:host:1/db" splits
        // into "jdbc", "sub" and "host:1/db".
        final String[] urlTokens = this.connectionURL.split(":", 3);
        // Fewer than three parts or a first part other than jdbc, ignoring case, is rejected;
        // "JDBC:x:y" passes.
        if ((urlTokens.length < 3) || (!urlTokens[0].equalsIgnoreCase("jdbc"))) {
            String msg = "'%s' is not a JDBC connection URL of the form 'jdbc:<subprotocol>:<subname>'!";
            msg = String.format(msg, this.connectionURL);
            throw new ConfigurationException(msg);
        }

        final String subProtocol = urlTokens[1];
        final String subName = urlTokens[2];
        // The provider decides from the subprotocol and subname whether it can serve this URL;
        // only after it accepts is it allowed to adapt the shared properties.
        if (!this.dbAccessProvider.isSupportedConnectionURL(subProtocol, subName)) {
            String msg = "The connection URL '%s' is not supported by the DBAccessProvider implementation '%s'!";
            msg = String.format(msg, this.connectionURL, dbAccessProvClass);
            throw new ConfigurationException(msg);
        }

        // Give the access provider the possibility to change the properties as it needs them.
        this.dbAccessProvider.adaptProperties(this.props);
    }

    @Override
    @SneakyThrows
    public void shutdown(boolean emergency) {
        super.shutdown(emergency);

        // Try to clean up anything that we might have in the DB.
        try (IoTools.Quiet<ExtendedConnection> qCon = IoTools.quiet(this.logger, this.getConnection(false))) {
            final ExtendedConnection con = qCon.getWrapped();
            this.dbAccessProvider.terminate(con);
            // For H2 and HSQL databases no commit follows terminate; for every other database the
            // work done by terminate is committed.
            if ((DatabaseName.H2 != (con.getDatabaseName())) && (DatabaseName.HSQL != (con.getDatabaseName()))) {
                con.commit();
            }
        } catch (SQLException ex) {
            // Logged at INFO and not rethrown, so shutdown finishes even when the database is
            // already unreachable.
            String msg = "No connection could be established to the database '%s' for shutting down.";
            msg = String.format(msg, this.connectionURL);
            this.logger.log(Level.INFO, msg, ex);
        }
    }

    @Override
    protected String getConnectionExceptionMessage() {
        String msg = "No connection could be established to the database: %s";
        return String.format(msg, this.connectionURL);
    }
}
