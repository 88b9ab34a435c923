package de.bellero.adept2.base.dbaccess.defaultimplementation;

import de.bellero.adept2.base.dbaccess.DBAccessProvider;
import de.bellero.adept2.base.dbaccess.ExtendedConnection;
import de.bellero.adept2.base.dbaccess.drivermanager.DriverManager;
import de.bellero.adept2.base.dbaccess.wrapper.simple.DefaultExtendedConnection;
import de.bellero.adept2.util.ArgChecks;
import de.bellero.adept2.util.objectpool.ObjectLifeCycle;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Properties;
import java.util.logging.Logger;

/**
 * ObjectLifeCycle class to handle creation of DefaultExtendedConnection objects.
 */
public class ExtendedConnectionLifeCycle implements ObjectLifeCycle<ExtendedConnection, SQLException> {
    
    private final Logger logger;
    private final String libDir;
    private final String connectionUrl;
    private final Properties props;
    private final DBAccessProvider dbAccessProvider;
    private final int maxStatementLength;
    private final int maxParameterCount;
    private final int maxInOperatorParameterCount;
    private final int validTimeout;
    
    private Integer defaultTransactionIsolation;
    private Boolean defaultReadOnly;
    private String defaultCatalog;
    
    
    /**
     * Creates a new object lifecycle to handle DefaultExtendedConnection objects.
     * 
     * @param libDir                     The lib directory.
     * @param connectionUrl              The connection url.
     * @param username                   The username.
     * @param password                   The password.
     * @param dbAccessProvider           The DB access provider.
     * @param maxStatementLength         The maximum statement length to be handed to a database.
     * @param maxParameterCount          The maximum number of parameters to be handed to a database.
     * @param maxInOperatorParameterCount The maximum number of parameters in an IN-operator.
     * @param validTimeout               The timout in seconds, for checking the validity of a connection. 0 means waiting forever, which is usually not recommended.
     * @param logger                     The logger.
     */
    public ExtendedConnectionLifeCycle(String libDir, String connectionUrl, String username, String password,
            DBAccessProvider dbAccessProvider, int maxStatementLength, int maxParameterCount, int maxInOperatorParameterCount,
            int validTimeout, Logger logger) {
        // libDir must be non-empty. The other strings only need to be non-null, so an empty user
        // name or password is accepted.
        ArgChecks.notEmpty(libDir, "libDir");
        ArgChecks.notNull(connectionUrl, "connectionUrl");
        ArgChecks.notNull(username, "username");
        ArgChecks.notNull(password, "password");
        ArgChecks.notNull(dbAccessProvider, "dbAccessProvider");
        
        this.logger = logger;
        this.libDir = libDir;
        this.connectionUrl = connectionUrl;
        this.dbAccessProvider = dbAccessProvider;
        this.maxStatementLength = maxStatementLength;
        this.maxParameterCount = maxParameterCount;
        this.maxInOperatorParameterCount = maxInOperatorParameterCount;
        this.validTimeout = validTimeout;
        
        // Every connection this lifecycle creates shares one property set. The provider may adapt
        // it before the first connection is opened.
        this.props = new Properties();
        this.props.setProperty("user", username);
        this.props.setProperty("password", password);
        dbAccessProvider.adaptProperties(props);
    }
    
    
    /**
     * @see  de.bellero.adept2.util.objectpool.ObjectLifeCycle#create()
     */
    @Override
    public ExtendedConnection create() throws SQLException {
        String msg = "Opening SQL connection to %s.";
        this.logger.fine(String.format(msg, this.connectionUrl));
        
        Connection con = DriverManager.getInstance(this.libDir).getConnection(this.connectionUrl, this.props);
        
        // The defaults are taken from the first connection that reports a value. activate() later
        // resets borrowed connections to these values. A null catalog is captured again from the
        // next connection created.
        if (this.defaultTransactionIsolation == null) {
            this.defaultTransactionIsolation = con.getTransactionIsolation();
        }
        if (this.defaultReadOnly == null) {
            this.defaultReadOnly = con.isReadOnly();
        }
        if (this.defaultCatalog == null) {
            this.defaultCatalog = con.getCatalog();
        }
        
        return new DefaultExtendedConnection(con, this.dbAccessProvider, this.maxStatementLength, this.maxParameterCount,
            this.maxInOperatorParameterCount, this.logger);
    }

    /**
     * @see  de.bellero.adept2.util.objectpool.ObjectLifeCycle#activate(Object)
     */
    @Override
    public void activate(ExtendedConnection connection) throws SQLException {
        // Settings are only written when they differ from the defaults, which avoids needless
        // driver calls on every checkout.
        if (this.defaultTransactionIsolation != null &&
           connection.getTransactionIsolation() != this.defaultTransactionIsolation) {
            connection.setTransactionIsolation(this.defaultTransactionIsolation);
        }
        if (this.defaultReadOnly != null &&
            connection.isReadOnly() != this.defaultReadOnly) {
            connection.setReadOnly(this.defaultReadOnly);
        }
        // A connection that reports a null catalog is left as it is.
        if (connection.getCatalog() != null &&
            ! connection.getCatalog().equals(this.defaultCatalog)) {
            connection.setCatalog(this.defaultCatalog);
        }
        
        // Clear possible warnings of previous usages of this connection
        connection.clearWarnings();
    }

    /**
     * @see  de.bellero.adept2.util.objectpool.ObjectLifeCycle#passivate(Object)
     */
    @Override
    public void passivate(ExtendedConnection connection) throws SQLException {
        if (! connection.isClosed()) {
            // The rollback must come before setAutoCommit(true), because under JDBC enabling
            // auto-commit in the middle of a transaction commits it. This way a borrower's
            // uncommitted work is discarded, not committed. Closed connections are skipped
            // entirely.
            if ( ! connection.getAutoCommit() ) {
                connection.rollback();
                connection.setAutoCommit(true);
                connection.setDefaultLockTimeout();
            }
        }
    }

    /**
     * @see  de.bellero.adept2.util.objectpool.ObjectLifeCycle#destroy(Object)
     */
    @Override
    public void destroy(ExtendedConnection connection) throws SQLException {
        connection.close();
    }

    /**
     * @see de.bellero.adept2.util.objectpool.ObjectLifeCycle#isValid(java.lang.Object)
     */
    @Override
    public boolean isValid(ExtendedConnection con) {
        try {
            // A timeout of 0 waits forever. A SQLException from the check counts as an invalid
            // connection instead of propagating.
            return con.isValid(this.validTimeout);
        }
        catch (SQLException ex) {
            return false;
        }
    }

    @Override
    public long getLastActiveTime(ExtendedConnection object) {
        // Returns -1 for every connection, so this lifecycle never reports a last-active time.
        return -1;
    }

}
