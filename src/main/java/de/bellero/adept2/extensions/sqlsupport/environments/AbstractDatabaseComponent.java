/*
 * Reads the database settings from the activity configuration during init and prepares one of two
 * connection sources. A configured data source name is looked up through JNDI and must yield a
 * javax.sql.DataSource; without one, the named JDBC driver class is loaded for use with
 * DriverManager. getConnection then opens connections from whichever source init prepared, so init
 * has to run before any subclass asks for a connection. Configuration and lookup failures are
 * raised as ApplicationEnvironmentException.
 */
package de.bellero.adept2.extensions.sqlsupport.environments;

import de.bellero.adept2.core.runtimemanager.executionenvironments.ExecutionEnvironment;
import de.bellero.adept2.model.common.ActivityConfiguration;
import de.bellero.adept2.model.execution.ActivityInstance;
import de.bellero.adept2.model.runtimeenvironment.ApplicationEnvironmentException;
import de.bellero.adept2.model.runtimeenvironment.SessionContext;
import de.bellero.adept2.util.ConfigurationTools;

import java.security.GeneralSecurityException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.sql.DataSource;

public abstract class AbstractDatabaseComponent extends ExecutionEnvironment {

	protected String dataSourceName;
	protected String driver;
	protected String connectionURL;
	protected String userName;
	protected String password;
	/**
	 * Non-null only after a successful JNDI lookup; getConnection uses that as its switch between
	 * the DataSource and the DriverManager path.
	 */
	protected DataSource dataSource;

	protected AbstractDatabaseComponent(ActivityInstance activityInstance) {
		super(activityInstance);
	}

	@Override
	public void init(SessionContext sessionContext) {
		super.init(sessionContext);
		ActivityConfiguration conf = activityInstance.getConfiguration();
		dataSourceName = conf.getString("DB.DataSourceName");
		driver = conf.getString("DB.Driver");
		connectionURL = conf.getString("DB.ConnectionURL");
		userName = conf.getString("DB.UserName");
		password = conf.getString("DB.Password");
		// A missing password is replaced by the empty string, so DriverManager always receives a
		// non-null password.
		if (password == null) {
			password = "";
		}
		else {
			try {
				// If parsing fails with a GeneralSecurityException, the raw configured string is
				// kept and used as the password.
				password = ConfigurationTools.parsePassword(password);
			}
			catch (GeneralSecurityException ignore) {
				// Keep the password as configured.
			}
		}
		// A data source name takes precedence: driver, URL, user and password are still read, but
		// getConnection ignores them on this path.
		if (dataSourceName != null) {
			try {
				Context ctx = new InitialContext();
				Object object = ctx.lookup(dataSourceName);
				// instanceof is also false for a null lookup result, which the message then
				// reports as null.
				if (object instanceof DataSource) {
					dataSource = (DataSource) object;
				}
				else {
					String msg = "The object referenced by the logical name '%s' is no javax.sql.DataSource: %s";
					msg = String.format(msg, dataSourceName, object == null ? null : object.getClass().getName());
					throw new ApplicationEnvironmentException(msg, 0);
				}
			}
			catch (NamingException ex) {
				String msg = "Failed to retrieve the DataSource by its logical name '%s'.";
				msg = String.format(msg, dataSourceName);
				throw new ApplicationEnvironmentException(msg, 0, ex);
			}
		}
		else {
			try {
				// Loading the driver class by name lets it register with DriverManager, as the
				// JDBC driver convention requires.
				Class.forName(driver).newInstance();
			}
			catch (ClassNotFoundException ex) {
				String msg = String.format("Unable to find specified JDBC-driver '%s'. Please check the path and the configuration.", driver);
				logger.severe(msg);
				throw new ApplicationEnvironmentException(msg, 0, ex);
			}
			catch (IllegalAccessException ex) {
				String msg = "Unable to access the constructor of the specified JDBC-driver '%s'. Please check the path and the configuration.";
				msg = String.format(msg, driver);
				logger.severe(msg);
				throw new ApplicationEnvironmentException(msg, 0, ex);
			}
			catch (InstantiationException ex) {
				String msg = "Unable to instantiate specified JDBC-driver '%s'. Please check the path and the configuration.";
				msg = String.format(msg, driver);
				logger.severe(msg);
				throw new ApplicationEnvironmentException(msg, 0, ex);
			}
		}
	}

	/**
	 * Each call opens a new connection, and the caller must close it.
	 */
	protected Connection getConnection() throws SQLException {
		if (dataSource != null) {
			return dataSource.getConnection();
		}
		else {
			return DriverManager.getConnection(connectionURL, userName, password);
		}
	}
}
