/*
 * Supplies connections from a DataSource that is either injected through the configuration or
 * looked up via JNDI during init, and picks the vendor-specific access provider from an explicit
 * class name or by asking the database over a probe connection. The constructor only reads the
 * three configuration values, so init must run before getConfiguredConnection, which refuses to
 * work while the data source or the provider is still null. Each handed-out connection gets
 * read-only, auto-commit and isolation set, is wrapped with the provider and the inherited
 * statement limits, and is then wrapped again in a guard. shutdown borrows one more connection so
 * the provider can clean up, then commits. The nested validator rejects configurations that offer
 * neither a JNDI name nor a DataSource object.
 */
package de.bellero.adept2.base.dbaccess.defaultimplementation;

import de.bellero.adept2.base.configuration.AbortServiceException;
import de.bellero.adept2.base.configuration.ConfigurationDescription;
import de.bellero.adept2.base.configuration.ConfigurationException;
import de.bellero.adept2.base.configuration.Property;
import de.bellero.adept2.base.dbaccess.DatabaseName;
import de.bellero.adept2.base.dbaccess.ExtendedConnection;
import de.bellero.adept2.base.dbaccess.JDBCTools;
import de.bellero.adept2.base.dbaccess.wrapper.simple.DefaultExtendedConnection;
import de.bellero.adept2.base.dbaccess.wrapper.simple.DefaultExtendedConnectionGuard;
import de.bellero.adept2.base.service.Registry;
import de.bellero.adept2.util.StringTools;
import de.bellero.adept2.util.io.IoTools;

import java.net.URI;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Level;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.sql.DataSource;

import org.apache.commons.configuration2.Configuration;

import lombok.SneakyThrows;

/**
 * JDBC data source using a {@link DataSource} provided by the application
 * (server).
 * <p>
 * The data source is either injected via the configuration (<b>DataSource</b>)
 * or looked up via JNDI by its logical name (<b>DataSourceName</b>). An
 * injected data source has precedence over a named one. Before handing out a
 * connection, read-only, auto-commit and transaction isolation are set on it.
 */
@ConfigurationDescription(properties = {
        @Property(name = "DataSource", defaultNull = true, description = "The injected data source (instead of a JNDI look-up). "
                        + "If an object of type DataSource is provided, this will be preferred to the configured JNDI name."),
        @Property(name = "DataSourceName", defaultNull = true, description = "The logical name of a data source for JNDI look-up. "
                        + "This only applies if no valid DataSource has been injected into the configuration."),
        @Property(name = "DBAccessProvider", defaultNull = true, description = "The explicitly configured DB access provider class. "
                        + "If present, this will be used instead of an automatically detected one based on the datasource name.") }, //
        validator = AppServerJDBCDataSource.ConfigurationValidator.class)
public class AppServerJDBCDataSource extends AbstractJDBCDataSource {
    /**
     * Configuration parameter for the name of a data source (for JNDI look up).
     */
    public static final String CONF_DATASOURCE_NAME = "DataSourceName";

    /**
     * The name of the <code>DataSource</code> to be looked up by JNDI.
     */
    private final String dataSourceName;

    /**
     * Configuration parameter for a data source injected as Java object (
     * {@link DataSource}).
     */
    public static final String CONF_DATASOURCE = "DataSource";

    /**
     * An instance of a <code>DataSource</code> provided by the application
     * (server).
     */
    private DataSource dataSource;

    // Set only when init detects the provider by probing the database; it stays null when a
    // provider class is configured, and shutdown then reports the configured class instead.
    private DatabaseName dbName;

    // Enables configuration of an own DBAccessProvider
    protected final String dbAccessProviderClass;

    // Performs no look-up; an injected DataSource read here is kept by init, and the JNDI name is
    // used only when this value is null.
    public AppServerJDBCDataSource(Configuration configuration, Registry registry) {
        super(configuration, registry);
        this.dataSource = configuration.get(DataSource.class, CONF_DATASOURCE, null);
        this.dataSourceName = configuration.getString(CONF_DATASOURCE_NAME, null);
        this.dbAccessProviderClass = configuration.getString("DBAccessProvider", null);
    }

    @Override
    @SneakyThrows
    public void init(URI[] localExportedUris, URI[] globalExportedUris) throws AbortServiceException {
        super.init(localExportedUris, globalExportedUris);

        // Look up the data source by its name, if none has been injected.
        // An injected data source has precedence over a named one.
        if (this.dataSource == null) {
            try {
                // A no-argument InitialContext uses the default JNDI environment of the running
                // process.
                Context ctx = new InitialContext();
                final Object object = ctx.lookup(this.dataSourceName);
                // instanceof is also false for null, so a name bound to null is rejected too, and
                // the message then shows null as the class name.
                if (!(object instanceof DataSource)) {
                    String msg = "The object referenced by the logical name '%s' is no javax.sql.DataSource: %s";
                    msg = String.format(msg, this.dataSourceName, object == null ? null : object.getClass().getName());
                    throw new ConfigurationException(msg);
                }

                this.dataSource = (DataSource) object;
            } catch (NamingException ex) {
                String msg = "Failed to retrieve the DataSource by its logical JNDI name '%s'.";
                msg = String.format(msg, this.dataSourceName);
                throw new ConfigurationException(msg, ex);
            }
        }

        // 1. Check if a provider has been explicitly configured
        // 2. Otherwise, initialize the provider via the configured DS
        if (StringTools.hasValue(this.dbAccessProviderClass)) {
            try {
                this.dbAccessProvider = this.loadAccessProvider(this.dbAccessProviderClass);
            } catch (Exception ex) {
                String msg = "The configured DBAccessProvider implementation '%s' could not be loaded!";
                msg = String.format(msg, this.dbAccessProviderClass);
                throw new ConfigurationException(msg, ex);
            }
        } else {
            // Declared outside the try so both error messages below can include it; it stays null
            // if opening the connection or reading the metadata fails.
            String productName = null;

            // The probe connection lives only for this block; try-with-resources closes it through
            // the Quiet wrapper, whether detection succeeds or throws.
            try (IoTools.Quiet<Connection> qCon = IoTools.quiet(this.logger, this.dataSource.getConnection())) {
                final Connection con = qCon.getWrapped();
                productName = con.getMetaData().getDatabaseProductName();
                this.dbName = DatabaseName.getDatabaseName(con);

                // If we can find out the database, load the provider.
                // Otherwise, the provider will remain null.
                if (this.dbName != null) {
                    this.dbAccessProvider = this.loadAccessProvider(this.dbName.getProviderClass());
                }
            } catch (Exception ex) {
                String msg = "Failed to detect or load an appropriate DBAccessProvider (product name: %s).";
                msg = String.format(msg, productName);

                // SQLException has no constructor taking a message and a cause here, so the cause
                // is attached with initCause; any exception from the block, including one from
                // loadAccessProvider, ends in AbortServiceException.
                SQLException sqlEx = new SQLException(msg);
                sqlEx.initCause(ex);
                throw new AbortServiceException(sqlEx);
            }

            if (this.dbAccessProvider == null) {
                String msg = "Could not find an appropriate DBAccessProvider (product name: %s).";
                msg = String.format(msg, productName);
                throw new AbortServiceException(msg);
            }
        }
    }

    @Override
    @SneakyThrows
    public void shutdown(boolean emergency) {
        // The base shutdown runs first, yet a connection is still requested afterwards for the
        // provider's clean-up.
        super.shutdown(emergency);

        // Try to clean up anything that we might have in the DB.
        try (IoTools.Quiet<ExtendedConnection> qCon = IoTools.quiet(this.logger, this.getConnection(false))) {
            final ExtendedConnection con = qCon.getWrapped();
            // The provider's terminate step runs on a regular connection; the explicit commit
            // makes whatever it changed durable before the Quiet wrapper closes the connection.
            this.dbAccessProvider.terminate(con);
            con.commit();
        } catch (SQLException ex) {
            String msg = "No connection could be established to data source '%s' via access provider '%s' for shutting down.";
            // The provider named in the log comes from the detected database when probing
            // happened, otherwise from the configured class name.
            msg = String.format(msg, this.dbName, this.dbName == null ? this.dbAccessProviderClass : this.dbName.getProviderClass());
            this.logger.log(Level.WARNING, msg, ex);
        }
    }

    @Override
    protected String getConnectionExceptionMessage() {
        return String.format("No connection could be established to the data source: %s", this.dataSourceName);
    }

    @Override
    @SneakyThrows
    protected ExtendedConnection getConfiguredConnection(Boolean readOnly, Integer isolation) throws SQLException {
        // Both checks guard against calls made before init has finished setting the data source
        // and provider.
        if (this.dataSource == null) {
            throw new IllegalStateException("No data source set.");
        }

        if (this.dbAccessProvider == null) {
            throw new IllegalStateException("No appropriate access provider found for data source.");
        }

        // Starts true so the Quiet wrapper closes the raw connection if any configuration step
        // throws; it is set to false only after wrapping succeeds, so the returned connection
        // stays open and the caller owns it.
        final AtomicBoolean close = new AtomicBoolean(true);
        try (IoTools.Quiet<Connection> qCon = IoTools.quiet(this.logger, close::get, this.dataSource.getConnection())) {
            final Connection con = qCon.getWrapped();

            // The Throwable is never thrown; it only carries the stack of the checkout site and a
            // timestamp into the FINER log record, so leaked connections can be traced to their
            // caller.
            Throwable dummy = new Throwable(String.format("stacktrace of where the connection was checked out (timestamp %s)", new java.sql.Timestamp(System.currentTimeMillis()).toString()));
            String logmsg = "Connection checked out.";
            this.logger.log(Level.FINER, logmsg, dummy);

            // Null readOnly leaves the read-only flag as delivered and turns auto-commit off; true
            // gives a read-only connection with auto-commit on; false gives a writable connection
            // with auto-commit off.
            boolean autoCommit = false;
            if (readOnly != null) {
                con.setReadOnly(readOnly);
                autoCommit = readOnly;
            }
            con.setAutoCommit(autoCommit);

            // A null isolation keeps whatever level the data source delivers.
            if (isolation != null) {
                con.setTransactionIsolation(isolation);
            }

            ExtendedConnection eCon = new DefaultExtendedConnection(con, this.dbAccessProvider, this.maxStatementLength, this.maxParameterCount, this.maxInOperatorParameterCount,
                                    this.logger);
            // The guard is the outermost wrapper, so callers only ever see the guarded connection.
            eCon = new DefaultExtendedConnectionGuard(eCon, false, false, this.logger);

            close.set(false);
            return eCon;
        } catch (SQLException ex) {
            // Because close is still true here, the raw connection has already been closed by the
            // resource block when the generalised exception propagates.
            throw JDBCTools.generalise(ex, this.logger);
        }
    }

    public static class ConfigurationValidator extends de.bellero.adept2.base.configuration.ConfigurationValidator {
        @Override
        protected void validate(Configuration conf) throws ConfigurationException {
            // Read as Object rather than DataSource so that a value of the wrong type does not
            // fail the read and can be checked with instanceof below.
            final Object ds = conf.get(Object.class, CONF_DATASOURCE, null);

            // Fails when the name is absent or blank and no object at all was injected.
            if (!StringTools.hasValue(conf.getString(CONF_DATASOURCE_NAME)) && ds == null) {
                String msg = "The configuration of the app server JDBC data source has either to contain a JNDI name of the DataSource to use "
                                + "or it has to provide an instance of the DataSource directly.";
                throw new ConfigurationException(msg);
            }
            // Catches the case the first check lets through: for example an injected String with
            // no name key passes the first test because the object is non-null, but fails here
            // because it is not a DataSource.
            if (!conf.containsKey(CONF_DATASOURCE_NAME) && ((ds == null) || !(ds instanceof DataSource))) {
                String msg = "The configuration of the app server JDBC data source does not contain a JNDI name of the DataSource to use "
                                + "and no instance of a DataSource has been injected.";
                throw new ConfigurationException(msg);
            }
        }
    }
}
