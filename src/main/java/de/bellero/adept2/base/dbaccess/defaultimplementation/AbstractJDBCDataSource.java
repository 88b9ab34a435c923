package de.bellero.adept2.base.dbaccess.defaultimplementation;

import de.bellero.adept2.base.configuration.AbortServiceException;
import de.bellero.adept2.base.configuration.ConfigurationDescription;
import de.bellero.adept2.base.configuration.Property;
import de.bellero.adept2.base.dbaccess.DBAccessProvider;
import de.bellero.adept2.base.dbaccess.DatabaseName;
import de.bellero.adept2.base.dbaccess.ExtendedConnection;
import de.bellero.adept2.base.dbaccess.JDBCDataSource;
import de.bellero.adept2.base.dbaccess.JDBCTools;
import de.bellero.adept2.base.dbaccess.providers.SQLServerAccessProvider;
import de.bellero.adept2.base.dbaccess.updatemanager.DbUpdateManager;
import de.bellero.adept2.base.dbaccess.updatemanager.UpdateException;
import de.bellero.adept2.base.service.AbstractADEPT2Service;
import de.bellero.adept2.base.service.Registry;
import de.bellero.adept2.model.common.collection.RemoteIterator;
import de.bellero.adept2.model.communication.ServerSideProxy;
import de.bellero.adept2.util.io.IoTools;
import de.bellero.adept2.util.threading.Adept2ThreadFactory;
import de.bellero.adept2.util.threading.ExecutorTools;
import de.bellero.adept2.util.threading.LoggingScheduledThreadPoolExecutor;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.net.URI;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.List;
import java.util.logging.Level;

import lombok.SneakyThrows;

import org.apache.commons.configuration2.Configuration;

/**
 * A data source providing JDBC connections. Configured values define the
 * connections database and other properties.
 *
 */
@ConfigurationDescription(properties = { @Property(
        name = AbstractJDBCDataSource.CONF_MAX_STATEMENT_LENGTH,
        description = "The maximum length for SQL statements. This limit is not enforced, but should be respected when "
                + "dynamically creating statements. This limit however should only be relevant for unusually long "
                + "statements.",
        type = Property.Type.INT,
        defaultValue = "2000000"
), @Property(
        name = AbstractJDBCDataSource.CONF_MAX_PARAMETER_COUNT,
        description = "The maximum number of parameters in prepared statements. This limit is not enforced, but should "
                + "be respected when dynamically creating statements.",
        type = Property.Type.INT,
        defaultValue = "2000"
), @Property(
        name = AbstractJDBCDataSource.CONF_MAX_IN_OPERATOR_PARAMETER_COUNT,
        description = "The maximum number of parameters within the IN-operator. This limit is not enforced, but "
                + "should be respected when dynamically creating statements.",
        type = Property.Type.INT,
        defaultValue = "1000"
), @Property(
        name = AbstractJDBCDataSource.CONF_META_UPDATE_ALLOWED,
        description = "Whether this data source is allowed to perform a meta data update, if appropriate. That is, "
                + "this data source updates sequences, stored procedures and other metadata that is required for "
                + "implementing the JDBCDataSource interface completely. Since this adds and changes existing data "
                + "(sequences, stored procedures, ...) and also creates new tables, it can be disabled. This is "
                + "especially useful for data sources accessing foreign databases, for instance databases providing "
                + "events. These should not be changed, however, with the meta data updates missing, some functions of "
                + "this data source may fail at runtime, for instance, sequences or meta data changes like changing "
                + "primary keys. ",
        type = Property.Type.BOOLEAN,
        defaultValue = "false"
), @Property(
        name = "LockTablePollTime",
        description = "The time in milliseconds when to poll for a table lock. This is only relevant for DBMS which do "
                + "not support locking a table with a timeout.",
        type = Property.Type.LONG,
        defaultValue = AbstractJDBCDataSource.DEFAULT_LOCK_TABLE_POLL_TIME + ""
), @Property(
        name = "MaxSequenceCount",
        description = "The amount of IDs (entries) in a sequence table before that table is cleared. A higher value "
                + "causes less but longer clearing runs. This only applies to simulated sequences.",
        type = Property.Type.LONG,
        defaultValue = "10000"
) })
public abstract class AbstractJDBCDataSource extends AbstractADEPT2Service implements JDBCDataSource {

    /** The maximum length for SQL statements. */
    public final static String    CONF_MAX_STATEMENT_LENGTH = "MaxStatementLength";
    /** The default time in milliseconds when to poll for a table lock. */
    public final static long      DEFAULT_LOCK_TABLE_POLL_TIME = 250l;

    /** The maximum length for SQL statements. */
    protected final int           maxStatementLength;

    /** The maximum number of parameters in prepared statements. */
    public final static String    CONF_MAX_PARAMETER_COUNT  = "MaxParameterCount";
    /** The maximum number of parameters in prepared statements. */
    protected final int           maxParameterCount;
    /** The maximum number of parameters within the IN operator. */
    public final static String    CONF_MAX_IN_OPERATOR_PARAMETER_COUNT = "MaxInOperatorParameterCount";
    /** The maximum number of parameters within the IN operator. */
    protected final int           maxInOperatorParameterCount;

    /** Whether a meta data update is allowed to run. */
    public final static String    CONF_META_UPDATE_ALLOWED  = "MetaUpdateAllowed";
    /** Whether a meta data update is allowed to run. */
    protected final boolean       metaUpdate;

    /** The provider of the services database access. */
    public static final String    CONF_DB_ACCESS_PROVIDER   = "DBAccessProvider";

    /** The executor queue dropping unused iterators. */
    protected LoggingScheduledThreadPoolExecutor dropper;

    /** The provider of the services database access. */
    protected DBAccessProvider                   dbAccessProvider;

    /**
     * Creates a new data source with the given configuration.
     *
     * @param conf
     *            The configuration to use.
     * @param registry
     *            The registry with the server configuration. May be
     *            <code>null</code> if the server is not available (eg. in local
     *            mode).
     */
    protected AbstractJDBCDataSource(Configuration conf, Registry registry) {
        // No services are required at startup or at runtime.
        this(conf, registry, new String[0], new String[0]);
    }

    /**
     * Creates a new data source with the given configuration.
     *
     * @param conf
     *            The configuration to use.
     * @param registry
     *            The registry with the server configuration. May be
     *            <code>null</code> if the server is not available (eg. in local
     *            mode).
     * @param startupRequiredServices
     *            The services required on startup.
     * @param runtimeRequiredServices
     *            The services required on runtime.
     */
    protected AbstractJDBCDataSource(Configuration conf, Registry registry, String[] startupRequiredServices, String[] runtimeRequiredServices) {
        super(conf, registry, startupRequiredServices, runtimeRequiredServices, JDBCDataSource.class);
        // There is no fallback value here. A missing key makes Configuration.getInt or getBoolean
        // throw, so conf must contain all four keys. The limits are advisory and are not enforced
        // by this class.
        maxStatementLength = conf.getInt(CONF_MAX_STATEMENT_LENGTH);
        maxParameterCount = conf.getInt(CONF_MAX_PARAMETER_COUNT);
        maxInOperatorParameterCount = conf.getInt(CONF_MAX_IN_OPERATOR_PARAMETER_COUNT);
        metaUpdate = conf.getBoolean(CONF_META_UPDATE_ALLOWED);
    }

    @Override
    public void init(URI[] localExportedUris, URI[] globalExportedUris) throws AbortServiceException {
        super.init(localExportedUris, globalExportedUris);
        final Adept2ThreadFactory dropFactory = new Adept2ThreadFactory("Remote iterator dropper", logger);
        // The dropper exists only after init. registerRemoteIterator needs it, and closeNow
        // tolerates its absence.
        dropper = ExecutorTools.createScheduledExecutor(2, dropFactory, true);
    }

    @Override
    @SneakyThrows
	public void start() throws AbortServiceException {
        // Meta updates are off by default. In that case SchemaVersions is neither created nor
        // updated, and the service still starts.
        if (metaUpdate) {
            try (IoTools.Quiet<ExtendedConnection> qCon = IoTools.quiet(logger, getConnection(false))) {
                final ExtendedConnection eCon = qCon.getWrapped();
                final DatabaseName dbName = eCon.getDatabaseName();

                // Create schema version table, if necessary.
                if (!eCon.tableExists("SchemaVersions")) {
                    // One row per service, keyed by serviceName, holding that service's schema
                    // version.
                    String sql = "CREATE TABLE SchemaVersions (serviceName %s NOT NULL, version %s NOT NULL, PRIMARY KEY (serviceName))";
                    // Column types are mapped per DBMS, for instance VARCHAR with length 50 for
                    // the service name.
                    sql = String.format(sql, eCon.getCorrespondingDBType(Types.VARCHAR, 50), eCon.getCorrespondingDBType(Types.INTEGER));
                    try (IoTools.Quiet<Statement> qs = IoTools.quiet(logger, eCon.createStatement())) {
                        qs.getWrapped().executeUpdate(sql);
                    }
                }

                // This passes this class rather than getClass(), matching the serviceName used in
                // the manual UPDATE statements. All subclasses therefore share one version entry.
                DbUpdateManager um = new DbUpdateManager(AbstractJDBCDataSource.class, logger);

                // Initial revision, nothing to do.
                um.registerUpdate(new DbUpdateManager.Update(-1, 2) {

                    // Moves a database without a version entry straight to version 2.
                    @Override
                    public void performUpdate(ExtendedConnection con) throws Exception {}
                });

                // Starting with revision 2, read committed snapshot for
                // SQL Server.
                um.registerUpdate(new DbUpdateManager.Update(2, 4) {

                    @Override
                    @SneakyThrows
                    public void performUpdate(ExtendedConnection con) throws Exception {
                        // dbName comes from the connection opened in start. Unlike the next
                        // update, Azure is not included. Every other DBMS only advances the
                        // version.
                        if (dbName.equals(DatabaseName.SQL_SERVER)) {
                            boolean acom = con.getAutoCommit();
                            // ALTER DATABASE cannot run inside a user transaction on SQL Server,
                            // so auto-commit is switched on here and the caller's setting is
                            // restored in the outer finally.
                            con.setAutoCommit(true);
                            try {
                                // msg1 names the ALTER statement in progress and msg2 tells the
                                // operator what to do. Both are updated step by step so that the
                                // log entry in the catch below describes the point of failure.
                                String msg1 = "", msg2 = null;
                                // Enabling snapshot isolation is done in
                                // single user mode. Thus, if necessary, switch
                                // to single user mode temporarily.
                                String sql = "SELECT is_read_committed_snapshot_on, user_access FROM sys.databases WHERE name=db_name()";
                                msg2 = "The configured database user does not have sufficient rights to check for whether read committed snapshot isolation is on or off.\n"
                                        + "Either grant the user the rights and restart the platform. Or enable read committed snapshot isolation manually "
                                        + "and execute the statement:\n"
                                        + "UPDATE SchemaVersions SET version = 4 WHERE serviceName = '" + AbstractJDBCDataSource.class.getSimpleName() + "'";
                                // This message is set before the query runs, so a failure to read
                                // sys.databases is reported as missing rights.
                                try (IoTools.Quiet<Statement> qs = IoTools.quiet(logger, con.createStatement());
                                        IoTools.Quiet<ResultSet> qr = IoTools.quiet(logger, qs.getWrapped().executeQuery(sql))) {
                                    Statement stmt = qs.getWrapped();
                                    ResultSet rs = qr.getWrapped();
                                    // The query succeeded, so from here on a failure is not about
                                    // rights to read the state.
                                    msg2 = "Cannot check for whether the configured database has read committed snapshot isolation on or off.\n"
                                            + "Please enable read committed snapshot isolation manually or make sure it is enabled. Afterwards execute the statement:\n"
                                            + "UPDATE SchemaVersions SET version = 4 WHERE serviceName = '" + AbstractJDBCDataSource.class.getSimpleName()
                                            + "'";
                                    if (rs.next()) {
                                        if (rs.getByte(1) < 1) { // Snapshot not enabled.
                                            boolean multiUser = rs.getByte(2) < 1; // Multiuser if not single user. 0 -> multiuser, 1 -> singleuser
                                            msg2 = "Cannot enable read committed snapshot isolation for configured database.\n" //
                                                    + "Either grant the corresponding dabase user sufficient access rights and restart the platform. Or enable read committed snapshot isolation manually "
                                                    + "and execute the statement:\n" //
                                                    + "UPDATE SchemaVersions SET version = 4 WHERE serviceName = '" + AbstractJDBCDataSource.class.getSimpleName()
                                                    + "'";
                                            if (multiUser) { // Need to set single user.
                                                // ROLLBACK IMMEDIATE rolls back other sessions' open
                                                // transactions, so single user mode is entered
                                                // without waiting for them.
                                                sql = "ALTER DATABASE \"%s\" SET SINGLE_USER WITH ROLLBACK IMMEDIATE";
                                                sql = String.format(sql, con.getCatalog());
                                                msg1 = "Setting single user mode failed.\n";
                                                stmt.executeUpdate(sql);
                                            }
                                            sql = "ALTER DATABASE \"%s\" SET READ_COMMITTED_SNAPSHOT ON";
                                            sql = String.format(sql, con.getCatalog());
                                            msg1 = "Enabling read committed snapshot isolation failed.\n";
                                            try {
                                                stmt.executeUpdate(sql);
                                                // An empty msg2 marks success. A later failure to
                                                // restore multi-user mode then logs only msg1.
                                                msg2 = "";
                                            } finally { // Try to reset.
                                                // This runs even if enabling the snapshot fails, so
                                                // the database is not left in single user mode. It
                                                // only runs if this code switched to single user
                                                // mode itself.
                                                if (multiUser) { // Need to set multi user again.
                                                    sql = "ALTER DATABASE \"%s\" SET MULTI_USER";
                                                    sql = String.format(sql, con.getCatalog());
                                                    msg1 = "Re-enabling multi-user failed. Please enable it manually and restart the platform.\n";
                                                    stmt.executeUpdate(sql);
                                                }
                                            }
                                        }
                                    } else { // Query failed.
                                        // No row for the current database. This UpdateException
                                        // aborts the service start through the handler at the end
                                        // of start.
                                        throw new UpdateException(msg2);
                                    }
                                } catch (SQLException sqle) {
                                    // Both messages are logged, then the exception is rethrown in
                                    // generalised form. SneakyThrows lets the checked result pass
                                    // through.
                                    getLogger().log(Level.SEVERE, msg1 + msg2, sqle);
                                    throw JDBCTools.generalise(sqle, null);
                                }
                            } finally {
                                con.setAutoCommit(acom);
                            }
                        }
                    }
                });

                // Revision 5, SQL Server specific upgrade.
                um.registerUpdate(new DbUpdateManager.Update(4, 5) {

                    @Override
                    public void performUpdate(ExtendedConnection con) throws Exception {
                        // Both SQL Server and Azure rely on dbAccessProvider being a
                        // SQLServerAccessProvider. dbAccessProvider must be set before start runs
                        // with meta updates enabled, because it is dereferenced here.
                        if (DatabaseName.SQL_SERVER == dbAccessProvider.getDatabaseName() || DatabaseName.AZURE == dbAccessProvider.getDatabaseName()) {
                            ((SQLServerAccessProvider) dbAccessProvider).upgradeTo5(con);
                        }
                    }
                });

                // The updates run on the connection opened above. They are committed only if all
                // of them succeed, because any exception skips the commit.
                um.performUpdates(eCon);
                eCon.commit();
            } catch (SQLException sqle) {
                Throwable gen = JDBCTools.generalise(sqle, logger);
                // Connection and SQL failures abort the start with the subclass's connection
                // message.
                throw new AbortServiceException(getConnectionExceptionMessage(), gen);
            } catch (UpdateException ue) {
                String msg = "Could not apply updates for " + AbstractJDBCDataSource.class.getSimpleName() + ".";
                throw new AbortServiceException(msg, ue);
            }
        }
        // The service starts only after the updates have been committed, or when they are
        // disabled.
        super.start();
    }

    /**
     * Loads the database access provider set in the configuration.
     *
     * @param accessProviderClass
     *            The class of the access provider specified within the
     *            configuration.
     * @return The database access provider.
     * @throws ClassNotFoundException
     *             If the set provider is not available.
     * @throws NoSuchMethodException
     *             If the default constructor cannot be loaded.
     * @throws InstantiationException
     *             If the provider cannot be instantiated.
     * @throws IllegalAccessException
     *             If the default constructor cannot be accessed.
     * @throws InvocationTargetException
     *             If the new instance cannot be created.
     */
    protected DBAccessProvider loadAccessProvider(String accessProviderClass)
            throws ClassNotFoundException, NoSuchMethodException, InstantiationException, IllegalAccessException, InvocationTargetException {
        // The provider class must have an accessible no-argument constructor. Each failure
        // surfaces as one of the declared reflection exceptions.
        DBAccessProvider ret = (DBAccessProvider) Class.forName(accessProviderClass).getDeclaredConstructor().newInstance();

        // Without a registry, as in local mode, the provider is initialised with a null
        // application name.
        String appName = null;
        // First do a registry check as this may be used locally.
        if (registry != null) {
            // The application name is derived from the registry's instance name.
            appName = "BelleRo:" + registry.getInstanceName();
        }
        ret.init(configuration, appName);

        return ret;
    }

    /**
     * Creates a db connection with the configured properties and the given
     * values.
     *
     * @param readOnly
     *            If set to true the connection will be set to read-only, else
     *            the configured value is used.
     * @param isolation
     *            If this is not <code>null</code>, the isolation level is set
     *            to this value, else the default value is used.
     * @return The requested connection.
     * @throws SQLException
     *             if creating the connection fails.
     */
    protected abstract ExtendedConnection getConfiguredConnection(Boolean readOnly, Integer isolation) throws SQLException;

    @Override
    public ExtendedConnection getConnection(boolean readOnly) throws SQLException {
        // A null isolation leaves the configured default isolation level in place.
        return getConfiguredConnection(readOnly, null);
    }

    @Override
    public ExtendedConnection getConnection(boolean readOnly, int isolation) throws SQLException {
        return getConfiguredConnection(readOnly, Integer.valueOf(isolation));
    }

    @Override
    public ExtendedConnection getIteratorConnection() throws SQLException {
        // Iterator connections are always read-only and use read committed isolation.
        return getConfiguredConnection(true, Connection.TRANSACTION_READ_COMMITTED);
    }

    @Override
    public void registerRemoteIterator(RemoteIterator<?> iterator, long aliveTime) {
        // Closing is scheduled on the dropper. Exceptions thrown while closing are logged with the
        // message built below and then ignored.
        ServerSideProxy.scheduleClose(iterator, dropper, logger, null,
                e -> {
                    String msg;
                    if (e instanceof IOException) {
                        msg = "An IOException";
                    } else {
                        msg = "A runtime exception";
                    }
                    return String.format("%1$s occured while closing a remote iterator. Ignoring it. Closing failed.", msg);
                }, null);
    }

    @Override
    public void shutdown(boolean emergency) {
        // The base service shuts down first. Pending iterator closes then run at once instead of
        // at their scheduled time, and finally closes that are already running are awaited.
        super.shutdown(emergency);
        closeNow(); // Close iterators immediately.
        ExecutorTools.awaitTermination(dropper);
    }

    /** Closes all iterators immediately. */
    private void closeNow() {
        if (dropper != null) {
            // shutdownNow returns the tasks that never started. Running them here closes those
            // iterators now.
            List<Runnable> closeIterators = dropper.shutdownNow();
            for (Runnable close : closeIterators) {
                try {
                    close.run();
                } catch (RuntimeException re) {
                    String msg = "A runtime exception occured while shutting down the executor service closing active iterators. Ignoring it.";
                    logger.log(Level.INFO, msg, re);
                }
            }
        }
    }

    /**
     * @return The message to display if creation of database connection has
     *         failed.
     */
    protected abstract String getConnectionExceptionMessage();
}
