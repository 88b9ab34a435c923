/*
 * Gives each library directory its own entry point for loading JDBC drivers and opening
 * connections. getInstance fetches the instance held by the directory's JDBCClassLoader, so a
 * driver has to be loaded through loadDriver on that same instance before getDriver or
 * getConnection can find it.
 */
package de.bellero.adept2.base.dbaccess.drivermanager;

import java.sql.Connection;
import java.sql.Driver;
import java.sql.SQLException;
import java.util.Properties;

/**
 * Loads JDBC drivers from the <tt>jdbc4</tt> directory below a library directory and opens connections with them. There
 * is one instance per library directory: it is created within the {@link JDBCClassLoader} of that directory, so that
 * {@link java.sql.DriverManager} accepts the drivers this class loader has loaded.
 */
public abstract class DriverManager {

    protected DriverManager() {
    }

    /**
     * @param libDir
     *        The library directory whose sub directory <tt>jdbc4</tt> holds the driver jars.
     * @return The driver manager for this library directory.
     */
    public static DriverManager getInstance(String libDir) {
        // Instances are obtained from the directory's class loader rather than constructed here.
        return JDBCClassLoader.getInstance(libDir).getJDBCDriverManager();
    }

    /**
     * Loads and registers the JDBC driver with the given class name.
     */
    public abstract void loadDriver(String driverClass) throws DriverNotFoundException;

    /**
     * @return A registered driver that accepts the URL.
     * @throws SQLException
     *         If no driver accepts the URL.
     */
    public abstract Driver getDriver(String url) throws SQLException;

    public abstract Connection getConnection(String url) throws SQLException;

    public abstract Connection getConnection(String url, String user, String password) throws SQLException;

    public abstract Connection getConnection(String url, Properties info) throws SQLException;
}
