/*
 * Builds a FILERO data source from the service configuration and exposes its connections and user
 * authentication as an ADEPT2 service. The constructor decrypts the password when it can and
 * copies every other configuration key into a map. It then adds entries for web service call
 * logging, SSL checks, timeouts and the per-user connection limit. Finally it creates a JAX-WS
 * data source and requires that source to offer the UserAuthentication extension. Connection
 * requests are handed straight to that data source. Shutdown, which also runs when init fails,
 * shuts the data source down after the base service.
 */
package de.bellero.adept2.extensions.filerodatasource.defaultimplementation;

import de.bellero.adept2.base.configuration.AbortServiceException;
import de.bellero.adept2.base.configuration.ConfigurationDescription;
import de.bellero.adept2.base.configuration.Property;
import de.bellero.adept2.base.service.AbstractADEPT2Service;
import de.bellero.adept2.base.service.Registry;
import de.bellero.adept2.extensions.filerodatasource.FileroDataSource;
import de.bellero.adept2.util.ConfigurationTools;
import de.bellero.adept2.util.StringTools;
import de.bellero.filero.datasource.FileroAuthenticationException;
import de.bellero.filero.datasource.FileroConnection;
import de.bellero.filero.datasource.FileroException;
import de.bellero.filero.datasource.ext.UserAuthentication;
import de.bellero.filero.datasource.ws.LoggingWsCallListener;
import de.bellero.filero.datasource.ws.WebServiceOperation;
import de.bellero.filero.datasource.ws.jaxws.JaxWsFileroDataSource;

import java.net.URI;
import java.security.GeneralSecurityException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;

import org.apache.commons.configuration2.Configuration;

/**
 * Both timeout defaults of -2147483648 are below zero, so the constructor passes no timeout to the
 * data source unless a non-negative value is configured.
 */
@ConfigurationDescription(
	properties = {
		@Property(name = FileroDataSourceService.CONF_ENDPOINT,
				isRequired = true,
				description = "The web service endpoint of the FILERO instance to use."),
		@Property(name = FileroDataSourceService.CONF_USERNAME,
				isRequired = true,
				description = "The default user name with which to access FILERO. " +
						"This is used when no user is provided when retrieving the FileroConnection."),
		@Property(name = FileroDataSourceService.CONF_PASSWORD,
				isRequired = true,
				description = "The encrypted password for the default user with which to access FILERO " +
						"when no user is provided when retrieving the FileroConnection."),
		@Property(name = FileroDataSourceService.CONF_CONNECTION_TIMEOUT,
				type = Property.Type.INT,
				defaultValue = "-2147483648",
				description = "The time in seconds to wait for the connection to FILERO to be established."),
		@Property(name = FileroDataSourceService.CONF_REQUEST_TIMEOUT,
				type = Property.Type.INT,
				defaultValue = "-2147483648",
				description = "The time in seconds to wait for a reply from FILERO to a request."),
		@Property(name = FileroDataSourceService.CONF_SKIP_CERTIFICATE_VALIDATION,
				type = Property.Type.BOOLEAN,
				defaultValue = "false",
				description = "Whether to skip the SSL certificate validation, " +
						"that is, the host certificate of the HTTPS connection to the FILERO server may be invalid (with respect to the system certificates). " +
						"When not skipped (the default), verification requires the certificate or one of the certificate chain to be accepted by the system."),
		@Property(name = FileroDataSourceService.CONF_SKIP_HOST_NAME_VERIFICATION,
				type = Property.Type.BOOLEAN,
				defaultValue = "false",
				description = "Whether to skip the host name verification, " +
						"that is, the actual host name of the HTTPS connection to the FILERO server does not need to match " +
						"the host name of the corresponding SSL certificate."),
		@Property(name = FileroDataSourceService.CONF_MAX_CONNECTIONS_PER_USER,
				type = Property.Type.INT,
				defaultValue = "12",
				description = "The maximum amount of connections allowed per user. This is a (licence) restriction of the FILERO server."),
		@Property(name = FileroDataSourceService.CONF_LOGGED_WEB_SERVICE_OPERATIONS,
				defaultValue = "",
				defaultNull = true,
				description = "A list of all FILERO web service operations to be logged. " +
						"If this is not configured, all operations will be logged. " +
						"If the configuration value is empty, no operation will be logged.")
	}
)
public class FileroDataSourceService extends AbstractADEPT2Service implements FileroDataSource
{
	public static final String CONF_ENDPOINT = "Endpoint";
	public static final String CONF_USERNAME = "UserName";
	public static final String CONF_PASSWORD = "Password";
	public static final String CONF_CONNECTION_TIMEOUT = "ConnectionTimeout";
	public static final String CONF_REQUEST_TIMEOUT = "RequestTimeout";
	public static final String CONF_SKIP_CERTIFICATE_VALIDATION = "SkipCertificateValidation";
	public static final String CONF_SKIP_HOST_NAME_VERIFICATION = "SkipHostNameVerification";
	public static final String CONF_MAX_CONNECTIONS_PER_USER = "MaxConnectionsPerUser";
	public static final String CONF_LOGGED_WEB_SERVICE_OPERATIONS = "LoggedWebServiceOperations";

	// The underlying data source, shared by every connection request and shut down together with
	// this service.
	protected final de.bellero.filero.datasource.FileroDataSource fds;
	// Taken from fds in the constructor and checked there, so it is non-null whenever construction
	// succeeds.
	protected final UserAuthentication authentication;

	public FileroDataSourceService(Configuration conf, Registry registry) throws AbortServiceException
	{
		super(conf, registry, FileroDataSource.class);

		String endpoint = conf.getString(CONF_ENDPOINT);
		String username = conf.getString(CONF_USERNAME);
		String password = conf.getString(CONF_PASSWORD);
		if (password != null) {
			try {
				// If parsing throws GeneralSecurityException, the configured string is kept as it
				// is and used as a plain-text password.
				password = ConfigurationTools.parsePassword(password);
			}
			catch (GeneralSecurityException e) {
				String msg = "Password for user '%s' and FILERO at '%s' is unencrypted in the corresponding configuration.";
				logger.fine(String.format(msg, username, endpoint));
			}
		}

		Map<String, Object> dsConf = new HashMap<String, Object>();
		Iterator<String> keys = conf.getKeys();
		while (keys.hasNext()) {
			String key = keys.next();
			// Endpoint, user name and password are passed as constructor arguments instead, so
			// they are left out of the map. Every other key, including this service's own
			// settings, is copied unchanged.
			if (CONF_ENDPOINT.equals(key) || CONF_USERNAME.equals(key) || CONF_PASSWORD.equals(key))
				continue;
			dsConf.put(key, conf.get(Object.class, key, null));
		}

		List<String> loggedOps = null;
		// The raw value is tested first so that a missing key, which leaves loggedOps null and
		// logs everything, is told apart from an empty value, which logs nothing.
		if (conf.get(Object.class, CONF_LOGGED_WEB_SERVICE_OPERATIONS, null) != null)
			loggedOps = ConfigurationTools.getList(conf, CONF_LOGGED_WEB_SERVICE_OPERATIONS);
		Set<WebServiceOperation> loggedWsOps = getLoggedWsOps(loggedOps);

		// null means all operations are logged, an empty set means none
		if (loggedWsOps == null || loggedWsOps.size() > 0) {
			String wsCallListenerxkey = "de.bellero.filero.datasource.ws.webServiceCallListener";
			// The listener receives the resolved set, which is null when every operation should be
			// logged.
			dsConf.put(wsCallListenerxkey, new LoggingWsCallListener(loggedWsOps, logger));
		}

		String skipCertificationValidationKey = "de.bellero.filero.datasource.ssl.skipCertificateValidation";
		// Both SSL flags are always put into the map as Boolean values, whether or not they were
		// configured.
		dsConf.put(skipCertificationValidationKey, conf.getBoolean(CONF_SKIP_CERTIFICATE_VALIDATION));
		String skipHostnameVerificationKey = "de.bellero.filero.datasource.ssl.skipHostnameVerification";
		dsConf.put(skipHostnameVerificationKey, conf.getBoolean(CONF_SKIP_HOST_NAME_VERIFICATION));

		int i = conf.getInt(CONF_CONNECTION_TIMEOUT);
		// Negative values, including the declared default, leave the key out of the map, while
		// zero is passed on.
		if (i >= 0) {
			String connectionTimeoutKey = "de.bellero.filero.datasource.connectionTimeout";
			dsConf.put(connectionTimeoutKey, i);
		}
		i = conf.getInt(CONF_REQUEST_TIMEOUT);
		if (i >= 0) {
			String requestTimeoutKey = "de.bellero.filero.datasource.requestTimeout";
			dsConf.put(requestTimeoutKey, i);
		}

		i = conf.getInt(CONF_MAX_CONNECTIONS_PER_USER);
		// The same rule applies to the connection limit: only non-negative values are passed on,
		// such as the declared default of 12.
		if (i >= 0) {
			String maxConnectionsPerUserKey = "de.bellero.filero.datasource.maxConnectionsPerUser";
			dsConf.put(maxConnectionsPerUserKey, i);
		}

		// Receives the map built above, which holds the copied keys plus the entries added after
		// them.
		fds = new JaxWsFileroDataSource(endpoint, username, password, dsConf);

		authentication = fds.getExtension(UserAuthentication.class);
		// The authenticate method depends on this extension, so construction aborts when the data
		// source does not provide it.
		if (authentication == null) {
			String msg = "The FILERO data source does not support authentication. "
					+ "Please provide an appropriate library.";
			throw new AbortServiceException(msg);
		}
	}

	// Converts configured operation names into enum values after trimming each one. A null list
	// yields null, meaning log all. Blank entries are skipped. Unknown names trigger a warning and
	// are skipped rather than failing the service.
	protected Set<WebServiceOperation> getLoggedWsOps(List<String> loggedOps)
	{
		Set<WebServiceOperation> ret = null;
		if (loggedOps != null) {
			ret = new HashSet<WebServiceOperation>(loggedOps.size());
			for (String loggedOp : loggedOps) {
				try {
					loggedOp = StringTools.trim(loggedOp);
					if (loggedOp.length() > 0)
						ret.add(WebServiceOperation.valueOf(loggedOp));
				}
				catch (IllegalArgumentException e) {
					String msg = "Cannot log FILERO web service calls for unknown operation '%s'. Please check configuration.";
					msg = String.format(msg, loggedOp);
					logger.warning(msg);
				}
			}
		}
		return ret;
	}

	@Override
	public void init(URI[] localExportedUris, URI[] globalExportedUris) throws AbortServiceException
	{
		// The flag catches any failure of the base init, including unchecked exceptions, without
		// swallowing it. shutdown(true) then releases the data source and the exception still
		// propagates.
		boolean successful = false;
		try {
			super.init(localExportedUris, globalExportedUris);
			successful = true;
		}
		finally {
			if (! successful)
				shutdown(true);
		}
	}

	@Override
	public void shutdown(boolean emergency)
	{
		super.shutdown(emergency);
		// Runs after the base shutdown, including when it is called from a failed init.
		fds.shutdown();
	}

	@Override
	public FileroConnection getConnection() throws FileroException
	{
		// Delegates to the data source, which was built with the configured user name and
		// password.
		return fds.getConnection();
	}

	@Override
	public FileroConnection getConnection(String username) throws FileroException
	{
		return fds.getConnection(username);
	}

	@Override
	public boolean authenticate(String userName, String password) throws FileroException
	{
		// Only a FileroAuthenticationException turns into false. Any other FileroException
		// propagates to the caller.
		boolean ret = false;
		try {
			authentication.authenticate(userName, password);
			ret = true;
		}
		catch (FileroAuthenticationException fae) {
			// The level check avoids formatting the message when INFO is disabled. Only the user
			// name and the exception are logged, never the password.
			if (logger.isLoggable(Level.INFO)) {
				String msg = "Authenticating user '%s' at FILERO failed.";
				msg = String.format(msg, userName);
				logger.log(Level.INFO, msg, fae);
			}
		}
		return ret;
	}
}
