package de.bellero.adept2.core.eventmanager.common;

import de.bellero.adept2.base.configuration.ConfigurationException;
import de.bellero.adept2.base.dbaccess.ExtendedConnection;
import de.bellero.adept2.base.dbaccess.JDBCDataSource;
import de.bellero.adept2.base.dbaccess.drivermanager.DriverManager;
import de.bellero.adept2.base.dbaccess.drivermanager.DriverNotFoundException;
import de.bellero.adept2.base.service.Registry;
import de.bellero.adept2.base.service.ServiceNotKnownException;

import java.sql.Connection;
import java.sql.SQLException;

import org.apache.commons.configuration2.Configuration;

/**
 * The default event manager. Next to the functionality of {@link AbstractEventManager}, it hands
 * out database connections to its event sources and handlers: from a configured JDBC data source
 * or opened with a JDBC driver from the library directory.
 */
public class DefaultEventManager extends AbstractEventManager {

	public DefaultEventManager(Configuration conf, Registry registry) throws ConfigurationException {
		super(conf, registry, new String[0], new String[0]);
	}

	/**
	 * Gets a connection of a JDBC data source service.
	 *
	 * @param dataSource the simple name of the JDBC data source
	 * @param readOnly whether the connection is read-only
	 * @throws ServiceNotKnownException if there is no such data source
	 */
	public ExtendedConnection getConnection(String dataSource, boolean readOnly) throws ServiceNotKnownException, SQLException {
		return getService("JDBCDataSource", dataSource, JDBCDataSource.class).getConnection(readOnly);
	}

	/**
	 * Opens a connection with a JDBC driver, which is loaded from the 'jdbc4' directory below the
	 * library directory.
	 *
	 * @throws ConfigurationException if the driver can't be found
	 */
	public Connection getConnection(String jdbcDriver, String jdbcConnectionURL, String jdbcUserName, String jdbcPassword)
			throws ConfigurationException, SQLException {
		DriverManager driverManager = DriverManager.getInstance(libDirectory);
		try {
			driverManager.loadDriver(jdbcDriver);
		} catch (DriverNotFoundException dnfe) {
			String msg = String.format("The JDBC driver '%s' could not be loaded from the library directory '%s'.", jdbcDriver, libDirectory);
			throw new ConfigurationException(msg, dnfe);
		}
		return driverManager.getConnection(jdbcConnectionURL, jdbcUserName, jdbcPassword);
	}
}
