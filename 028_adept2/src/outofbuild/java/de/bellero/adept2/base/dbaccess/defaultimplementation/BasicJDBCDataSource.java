/*
 * Hands out database connections opened straight from the driver manager, one new physical
 * connection per request, with no pooling. The constructor only reads the library directory,
 * driver, access provider class, URL and credentials. init loads the driver, loads the access
 * provider into the inherited dbAccessProvider field and checks the URL against it.
 * getConfiguredConnection passes that field on, so init has to run first. Each connection is
 * wrapped in a DefaultExtendedConnection and then a guard. shutdown opens one connection so the
 * access provider can terminate the database.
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

import java.net.URI;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.logging.Level;

import org.apache.commons.configuration2.Configuration;

/**
 * The <code>BasicJDBCDataSource</code> is a dummy implementation of a <code>JDBCDataSource</code>. It
 * does not perform pooling of connections but should be fine for demonstration purposes.
 */
@ConfigurationDescription(properties = {
    @Property(name = BasicJDBCDataSource.CONF_LIB_DIRECTORY,
        defaultValue = "${arflow:arflow.libdir}",
        description = "The name of the directory providing the JDBC libraries. " +
            "This is actually the directory containing a directory named 'jdbc4' " +
            "which in turn contains the JDBC drivers."),
    @Property(name = "Driver",
        isRequired = true),
    @Property(name = "DBAccessProvider",
        isRequired = true),
    @Property(name = "ConnectionURL",
        isRequired = true),
    @Property(name = "UserName"),
    @Property(name = "Password")
})
public class BasicJDBCDataSource extends AbstractJDBCDataSource {
    
    // Shared by the property annotation and the constructor, so both use the same configuration
    // key.
    public static final String CONF_LIB_DIRECTORY = "LibDirectory";
    
    // Passed to DriverManager.getInstance in both init and getConfiguredConnection, so the driver
    // is loaded into and fetched from the same manager.
    protected final String libDirectory;
    protected final String driver;
    protected final String dbAccessProviderClass;
    protected final String connectionURL;
    protected final String userName;
    // Read through parsePasswordTolerant rather than getString, unlike the other settings, and the
    // only field here that is not final.
    protected String password;
    
    
    // Only reads values: the driver, access provider and URL are checked in init, not here.
    public BasicJDBCDataSource(Configuration configuration, Registry registry) {
        super(configuration, registry);
        this.libDirectory = configuration.getString(CONF_LIB_DIRECTORY);
        this.driver = configuration.getString("Driver");
        this.dbAccessProviderClass = configuration.getString("DBAccessProvider");
        this.connectionURL = configuration.getString("ConnectionURL");
        this.userName = configuration.getString("UserName");
        this.password = ConfigurationTools.parsePasswordTolerant(configuration, "Password");
    }


    /**
     * @see de.bellero.adept2.base.dbaccess.JDBCDataSource#getConfiguredConnection(java.lang.Boolean, java.lang.Integer)
     */
    @Override
    public ExtendedConnection getConfiguredConnection(Boolean readOnly, Integer isolation) throws SQLException {
        // Stays false until both wrappers are built.
        boolean successful = false;
        Connection con = null;
        try {
            con = DriverManager.getInstance(this.libDirectory).getConnection(
                this.connectionURL, this.userName, this.password);
            
            // Auto-commit follows readOnly. If readOnly is true, auto-commit is on. If it is false
            // or null, auto-commit is off and the caller gets a manual transaction. For example,
            // readOnly=null skips setReadOnly and sets auto-commit to false.
            boolean autoCommit = false;
            if (readOnly != null) {
                con.setReadOnly(readOnly);
                autoCommit = readOnly;
            }
            con.setAutoCommit(autoCommit);
            // A null isolation keeps the driver's default level.
            if (isolation != null) {
                con.setTransactionIsolation(isolation);
            }
            
            ExtendedConnection eCon = new DefaultExtendedConnection(con,
                this.dbAccessProvider, this.maxStatementLength, this.maxParameterCount, this.maxInOperatorParameterCount, this.logger);
            eCon = new DefaultExtendedConnectionGuard(eCon, false, false, this.logger);
            successful = true;
            return eCon;
        }
        catch (SQLException ex) {
            // The SQLException is passed through JDBCTools.generalise with the logger and the
            // result is thrown instead; the finally block still runs.
            throw JDBCTools.generalise(ex, this.logger);
        }
        finally {
            // This covers unchecked exceptions as well as SQLExceptions, so a raw connection never
            // leaks when wrapping fails.
            if ( ! successful) {
                JDBCTools.closeQuietly(con);
            }
        }
    }


    /**
     * @see de.bellero.adept2.base.dbaccess.defaultimplementation.AbstractJDBCDataSource#init(java.net.URI[], java.net.URI[])
     */
    @Override
    public void init(URI[] localExportedUris, URI[] globalExportedUris) throws AbortServiceException {
        // The order matters: the driver must be loaded first, and the URL check needs the access
        // provider loaded in the step before it.
        super.init(localExportedUris, globalExportedUris);
        
        // load JDBC driver
        try {
            // A missing driver is logged as severe and turned into a ConfigurationException, which
            // ends init.
            DriverManager.getInstance(this.libDirectory).loadDriver(this.driver);
        }
        catch (DriverNotFoundException ex) {
            String msg = String.format(
                "Unable to load specified JDBC-driver '%s'. Please check the path and the configuration.", this.driver);
            this.logger.severe(msg);
            throw new ConfigurationException(msg, ex);
        }
        
        // load and initialize SQL access provider
        try {
            // Any exception from loading the provider becomes a ConfigurationException; unlike a
            // driver failure, it is not logged here.
            this.dbAccessProvider = loadAccessProvider(this.dbAccessProviderClass);
        } catch (Exception ex) {
            String msg = "The configured DBAccessProvider implementation '%s' could not be loaded!";
            msg = String.format(msg, this.dbAccessProviderClass);
            
            throw new ConfigurationException(msg, ex);
        }
        
        // ----------------------------------------------------------------------------------------
        // check connection URL
        // ----------------------------------------------------------------------------------------
        String[] urlTokens = this.connectionURL.split(":", 3);
        // Splitting with limit 3 keeps later colons in the subname. For example,
        // "jdbc:h2:mem:test" gives "jdbc", "h2" and "mem:test". The "jdbc" prefix is compared
        // case-insensitively.
        if (urlTokens.length >= 3 && urlTokens[0].equalsIgnoreCase("jdbc")) {
            // check whether sub protocol is recognized
            String subProtocol = urlTokens[1];
            String subName = urlTokens[2];
            
            // The access provider decides whether it supports this subprotocol and subname pair.
            if (! this.dbAccessProvider.isSupportedConnectionURL(subProtocol, subName) ) {
                String msg = "The connection URL '%s' is not supported by the DBAccessProvider implementation '%s'!";
                msg = String.format(msg, this.connectionURL, this.dbAccessProviderClass);

                throw new ConfigurationException(msg);
            }
        }
        else {
            // Reached when the URL has fewer than three colon-separated parts or another prefix.
            // For example, "h2:mem:test" fails because its first token is "h2".
            String msg = "'%s' is not a JDBC connection URL of the form 'jdbc:<subprotocol>:<subname>'!";
            msg = String.format(msg, this.connectionURL);
            
            throw new ConfigurationException(msg);
        }
    }
    
    
    /**
     * @see de.bellero.adept2.base.dbaccess.defaultimplementation.AbstractJDBCDataSource#shutdown(boolean)
     */
    @Override
    public void shutdown(boolean emergency) {
        // The parent's shutdown runs first, then a connection is obtained only so the access
        // provider can run its termination on it.
        super.shutdown(emergency);

        // This stays null if getConnection fails, and the finally block then closes that value.
        ExtendedConnection con = null;
        
        try {
            con = getConnection(false);
            this.dbAccessProvider.terminate(con);

            // H2's and HSQL's database engines shut down automatically if the session running the SHUTDOWN statement closes.
            // Thus, a connection must not be closed prior to terminate()!
            if (DatabaseName.H2 != con.getDatabaseName() && DatabaseName.HSQL != con.getDatabaseName()) {
                // Only databases other than H2 and HSQL are closed here; con is reassigned to what
                // JDBCTools.close returns.
                con = JDBCTools.close(con);
            }
        }
        catch (SQLException ex) {
            // Any SQLException from the try block is logged at INFO and not rethrown, so shutdown
            // carries on without failing.
            String msg = "No connection could be established to the database '%s' for shutting down.";
            msg = String.format(msg, this.connectionURL);
            this.logger.log(Level.INFO, msg, ex);
        }
        finally {
            // For H2 and HSQL this is the only close, and it happens after terminate has run.
            JDBCTools.closeQuietly(con);
        }
    }

    /**
     * @see de.bellero.adept2.base.dbaccess.defaultimplementation.AbstractJDBCDataSource#getConnectionExceptionMessage()
     */
    @Override
    protected String getConnectionExceptionMessage() {
        // Gives the message the superclass uses when no connection can be opened; it includes the
        // configured URL.
        String msg = "No connection could be established to the database: %s";
        return String.format(msg, this.connectionURL);
    }
    
}
