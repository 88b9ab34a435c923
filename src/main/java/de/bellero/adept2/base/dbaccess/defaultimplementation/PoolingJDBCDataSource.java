/*
 * Serves connections from a GenericObjectPool instead of opening one per request. The constructor
 * adds pool limits, timeouts and notification settings to the parent's connection settings. start
 * builds the pool from two parts: an ExtendedConnectionLifeCycle, which opens, resets and
 * validates connections, and an ExtendedConnectionWrapperLifeCycle, which wraps checked-out
 * connections. It then attaches an exhaustion listener and calls the parent's start.
 * getConfiguredConnection checks a connection out and applies read-only, auto-commit and isolation
 * as the parent does. getIteratorConnection bypasses the pool. objectPool exists only after start,
 * and shutdown drains the pool after the parent has terminated the database.
 */
package de.bellero.adept2.base.dbaccess.defaultimplementation;

import de.bellero.adept2.base.configuration.AbortServiceException;
import de.bellero.adept2.base.configuration.ConfigurationDescription;
import de.bellero.adept2.base.configuration.ConfigurationException;
import de.bellero.adept2.base.configuration.Property;
import de.bellero.adept2.base.dbaccess.ExtendedConnection;
import de.bellero.adept2.base.dbaccess.JDBCTools;
import de.bellero.adept2.base.service.Registry;
import de.bellero.adept2.util.objectpool.ObjectLifeCycle;
import de.bellero.adept2.util.objectpool.ObjectWrapperLifeCycle;
import de.bellero.adept2.util.objectpool.generic.GenericObjectPool;
import de.bellero.adept2.util.objectpool.generic.PoolConfiguration;

import java.sql.SQLException;

import org.apache.commons.configuration2.Configuration;

/**
 * A JDBC data source which pools connection objects.
 */
@ConfigurationDescription(properties = {
    @Property(name = "MaxConnections",
        description = "The maximum number of concurrent connections to the database" +
            " that are allowed by this data source.",
        type = Property.Type.INT,
        defaultValue = "20"),
    @Property(name = "MaxLeaseTime",
        description = "The period of time in seconds that a borrower is guaranteed to have" +
            " the right to use a connection before the pool may decide to reclaim it." +
            " A connection will be reclaimed if both MaxLeaseTime and AbandonedTimeout expire.",
        type = Property.Type.INT,
        defaultValue = "300"),
    @Property(name = "AbandonedTimeout",
        description = "The duration in seconds after which the pool considers a connection" +
            " as abandoned by the borrower if no method is called on the connection or any" +
            " of the created statements and result sets." +
            " A connection will be reclaimed if both MaxLeaseTime and AbandonedTimeout expire.",
        type = Property.Type.INT,
        defaultValue = "300"),
    @Property(name = "PoolExhaustionNotificationThreshold",
        description = "If the number of available slots in the pool drops below this threshold, a warning" +
            " will be logged. A value of 0 or less will deactivate this feature.",
        type = Property.Type.INT,
        defaultValue = "0"),
    @Property(name = "PoolExhaustionNotificationRatio",
        description = "If the ratio of available to total slots in the pool drops below this value, a warning" +
            " will be logged. A value of 0 or less will deactivate this feature.",
        type = Property.Type.FLOAT,
        defaultValue = "0"),
    @Property(name = "PoolRecoveryNotification",
        description = "This flag determines if an info message will be logged to signal" +
            " when the pool is back above the configuration exhaustion threshold and ratio.",
        type = Property.Type.BOOLEAN,
        defaultValue = "false"),
    @Property(name = PoolingJDBCDataSource.CONF_CACHE_PREPARED_STATEMENTS,
        description = "Whether to cache prepared and callable statements within a connection.",
        type = Property.Type.BOOLEAN,
        defaultValue = "true"),
    @Property(name = PoolingJDBCDataSource.CONF_UNWRAP_ALLOWED,
        description = "Whether the connection, statement and result set guards should allow for" +
            " unwrapping (java.sql.Wrapper). Note that using unwrapped objects may be problematic," +
            " for instance closing an unwrapped connection.",
        type = Property.Type.BOOLEAN,
        defaultValue = "false"),
    @Property(name = PoolingJDBCDataSource.CONF_VALID_TIMEOUT,
        description = "The timeout in seconds, for checking the validity of a connection. 0 means waiting forever," +
            " which is usually not recommended.",
        type = Property.Type.INT,
        restrictions = "range: 0 to x",
        defaultValue = "900")
})
public class PoolingJDBCDataSource extends BasicJDBCDataSource {

    // Database pooling

    protected final int maxConnections;
    // Configured in seconds; start converts it to milliseconds for the pool's maximum lease
    // period.
    protected final int maxLeaseTime;
    // Configured in seconds; start converts it to milliseconds for the abandoned-object timeout.
    protected final int abandonedTimeout;
    // Passed with the ratio below to ConnectionPoolListener; the property description says a value
    // of 0 or less turns the warning off.
    protected final int poolExhaustionNotificationThreshold;
    protected final float poolExhaustionNotificationRatio;
    protected final boolean poolRecoveryNotification;
    // Protected constants, so the annotation on this class can name them.
    protected static final String CONF_CACHE_PREPARED_STATEMENTS = "CachePreparedStatements";
    protected final boolean cachePreparedStatements;
    protected static final String CONF_UNWRAP_ALLOWED = "UnwrapAllowed";
    // Passed to ExtendedConnectionWrapperLifeCycle along with cachePreparedStatements.
    protected final boolean unwrapAllowed;

    protected static final String CONF_VALID_TIMEOUT = "ValidTimeout";
    // Equals the ValidTimeout annotation default of 900 seconds.
    public static final int DEFAULT_VALID_TIMEOUT_SECONDS = 15 * 60;
    /**
     * The timeout in seconds, for checking the validity of a connection.
     * The magic number of 0 as sanctioned by {@link java.sql.Connection#isValid(int timeout)} means waiting forever, which is strongly discouraged.
     */
    protected final int validTimeout;

    /**
     * Pool used to reuse connections.
     */
    private GenericObjectPool<ExtendedConnection, SQLException> objectPool;


    /**
     * @param configuration configuration
     * @param registry registry
     * @throws ConfigurationException on configuration error
     */
    public PoolingJDBCDataSource(Configuration configuration, Registry registry)
        throws ConfigurationException {
        // The parent constructor reads the connection settings; the pool itself is not created
        // until start.
        super(configuration, registry);

        // pooling
        this.maxConnections = configuration.getInt("MaxConnections");
        this.maxLeaseTime = configuration.getInt("MaxLeaseTime");
        this.abandonedTimeout = configuration.getInt("AbandonedTimeout");
        this.poolExhaustionNotificationThreshold = configuration.getInt("PoolExhaustionNotificationThreshold");
        this.poolExhaustionNotificationRatio = configuration.getFloat("PoolExhaustionNotificationRatio");
        this.poolRecoveryNotification = configuration.getBoolean("PoolRecoveryNotification");
        this.cachePreparedStatements = configuration.getBoolean(CONF_CACHE_PREPARED_STATEMENTS);
        this.unwrapAllowed = configuration.getBoolean(CONF_UNWRAP_ALLOWED);
        // Used only in start, where it is handed to ExtendedConnectionLifeCycle for its isValid
        // checks.
        this.validTimeout = configuration.getInt(CONF_VALID_TIMEOUT);
    }


    /**
     * @see de.bellero.adept2.base.dbaccess.defaultimplementation.BasicJDBCDataSource#getConfiguredConnection(java.lang.Boolean, java.lang.Integer)
     */
    @Override
    public ExtendedConnection getConfiguredConnection(Boolean readOnly, Integer isolation) throws SQLException {
        boolean successful = false;
        ExtendedConnection con = null;

        try {
            // Takes a pooled connection; objectPool is null until start has run.
            con = this.objectPool.checkOut();

            // Same rule as the parent: a read-only request gets auto-commit, and a null or false
            // request gets a manual transaction.
            boolean autoCommit = false;
            if (readOnly != null) {
                con.setReadOnly(readOnly);
                autoCommit = readOnly;
            }
            con.setAutoCommit(autoCommit);
            if (isolation != null) {
                con.setTransactionIsolation(isolation);
            }

            successful = true;
            return con;
        }
        catch (SQLException sqle) {
            throw JDBCTools.generalise(sqle, this.logger);
        }
        finally {
            // The check for null covers a failed checkOut, where there is nothing to return.
            // Otherwise a connection that could not be configured goes back to the pool with the
            // flag set to true.
            if (!successful && con != null) {
                this.objectPool.checkIn(con, true);
            }
        }
    }


    /**
     * @see de.bellero.adept2.base.dbaccess.defaultimplementation.BasicJDBCDataSource#getIteratorConnection()
     */
    @Override
    public ExtendedConnection getIteratorConnection() throws SQLException {
        // Calls the parent's method directly, so an iterator gets a fresh unpooled connection.
        // That connection is read-only, has auto-commit on, sits inside a guard and is outside the
        // MaxConnections limit.
        return super.getConfiguredConnection(true, null);
    }


    /**
     * @see de.bellero.adept2.base.dbaccess.defaultimplementation.AbstractJDBCDataSource#start()
     */
    @Override
    public void start() throws AbortServiceException {
        // Create pool with object lifecycle
        ObjectLifeCycle<ExtendedConnection, SQLException> objectLifeCycle =
            new ExtendedConnectionLifeCycle(this.libDirectory, this.connectionURL, this.userName, this.password,
                this.dbAccessProvider, this.maxStatementLength, this.maxParameterCount, this.maxInOperatorParameterCount,
                this.validTimeout, this.logger);


        // Wraps checked-out connections; these two flags decide statement caching and whether the
        // guards allow unwrapping.
        ObjectWrapperLifeCycle<ExtendedConnection, SQLException> wrapperLifeCycle =
                new ExtendedConnectionWrapperLifeCycle(this.cachePreparedStatements, this.unwrapAllowed, this.getLogger());

        // Only the maximum count, lease period and abandoned timeout are set here. The exhaustion
        // settings go to the listener instead.
        PoolConfiguration conf = new PoolConfiguration();
        conf.setMaxObjectCount(this.maxConnections);
        // Seconds become milliseconds: the default of 300 becomes 300000.
        conf.setMaxLeasePeriod(this.maxLeaseTime * 1000);
        conf.setAbandonedObjectTimeout(this.abandonedTimeout * 1000);

        try {
            // The pool must exist before the parent's start runs, so that any failure below can be
            // cleaned up through shutdown.
            this.objectPool = new GenericObjectPool<>(objectLifeCycle, wrapperLifeCycle, conf, this.logger);
            this.objectPool.setObjectPoolListener(
                new ConnectionPoolListener(this.poolExhaustionNotificationThreshold, this.poolExhaustionNotificationRatio,
                    this.poolRecoveryNotification, this.logger));

            // If pool construction or the parent's start throws, an emergency shutdown runs before
            // the exception is rethrown.
            super.start();
        }
        catch (RuntimeException re) {
            // objectPool may still be null here if the GenericObjectPool constructor threw;
            // shutdown checks for that.
            shutdown(true);
            throw re;
        }
        catch (AbortServiceException ase) {
            shutdown(true);
            throw ase;
        }
    }


    /**
     * @see de.bellero.adept2.base.dbaccess.defaultimplementation.BasicJDBCDataSource#shutdown(boolean)
     */
    @Override
    public void shutdown(boolean emergency) {
        // The parent's database termination runs before the pool is shut down.
        super.shutdown(emergency);

        if (this.objectPool != null) {
            // An ordinary shutdown calls shutdown on the pool, while an emergency calls
            // forceShutdown with 10000 as its argument.
            if ( ! emergency) {
                this.objectPool.shutdown();
            }
            else {
                this.objectPool.forceShutdown(10000);
            }
        }

        // wait for pool termination
        if (this.objectPool != null) {
            // awaitTermination is repeated until isTerminated reports true, and interruptions are
            // swallowed. This method therefore does not return before the pool has terminated.
            while ( ! this.objectPool.isTerminated()) {
                try {
                    this.objectPool.awaitTermination();
                }
                catch (InterruptedException ie) {
                    // ignore
                }
            }
        }
    }

}
