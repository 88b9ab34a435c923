/*
 * Loads a driver class with this class's own loader, whose initialisation registers the driver,
 * and forwards lookups and connection requests unchanged to java.sql.DriverManager.
 */
package de.bellero.adept2.base.dbaccess.drivermanager;

import java.sql.Connection;
import java.sql.Driver;
import java.sql.SQLException;
import java.util.Properties;

/**
 * The {@link DriverManager} that {@link JDBCClassLoader} defines itself for each library directory. Its calls to
 * {@link java.sql.DriverManager} therefore come from a class of that loader, which can see the drivers loaded from the
 * directory.
 */
final class DriverManagerImpl extends DriverManager {

    private DriverManagerImpl() {
    }

    @Override
    public void loadDriver(String driverClass) throws DriverNotFoundException {
        // The loader of this class is the directory's loader, so the driver jars of that directory
        // are searched.
        try {
            // Initialising the class registers it with java.sql.DriverManager.
            Class.forName(driverClass, true, DriverManagerImpl.class.getClassLoader());
        } catch (ClassNotFoundException | LinkageError ex) {
            // LinkageError covers a class that is found but fails to link or initialise, such as
            // one with a missing dependency or an exception in its static initialiser.
            throw new DriverNotFoundException(String.format("The JDBC driver '%s' could not be loaded.", driverClass), ex);
        }
    }

    @Override
    public Driver getDriver(String url) throws SQLException {
        return java.sql.DriverManager.getDriver(url);
    }

    @Override
    public Connection getConnection(String url) throws SQLException {
        return java.sql.DriverManager.getConnection(url);
    }

    @Override
    public Connection getConnection(String url, String user, String password) throws SQLException {
        return java.sql.DriverManager.getConnection(url, user, password);
    }

    @Override
    public Connection getConnection(String url, Properties info) throws SQLException {
        return java.sql.DriverManager.getConnection(url, info);
    }
}
