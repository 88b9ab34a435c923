package de.bellero.adept2.extensions.scripting.ext.filero;

import de.bellero.adept2.base.service.ServiceAccess;
import de.bellero.adept2.base.service.ServiceNotKnownException;
import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.extensions.filerodatasource.FileroDataSource;
import de.bellero.adept2.extensions.scripting.common.AbstractScriptingExtension;
import de.bellero.adept2.extensions.scripting.common.ScriptEnvironmentException;
import de.bellero.adept2.extensions.scripting.common.ScriptingExtension;
import de.bellero.adept2.model.common.Configuration;
import de.bellero.adept2.model.processmodel.EBPInstanceReference;
import de.bellero.adept2.util.ArgChecks;
import de.bellero.adept2.util.ConfigurationTools;
import de.bellero.adept2.util.StringTools;
import de.bellero.filero.datasource.FileroAccessDeniedException;
import de.bellero.filero.datasource.FileroCommunicationException;
import de.bellero.filero.datasource.FileroConnection;
import de.bellero.filero.datasource.FileroDataSourceManager;
import de.bellero.filero.datasource.FileroException;
import de.bellero.filero.datasource.FileroNameAlreadyExistsException;
import de.bellero.filero.datasource.FileroNonUniqueRecordException;
import de.bellero.filero.datasource.FileroNotFoundException;

import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Provides access to FileroDataSource.
 */
public class FileroExtension extends AbstractScriptingExtension {

	private static final String CONF_URL = "url";
	private static final String CONF_USERNAME = "username";
	private static final String CONF_PASSWORD = "password";
	private static final String CONF_PROVIDER = "provider";
	private static final String CONF_SERVICE_NAME = "serviceName";

	/**
	 * One manager per extension instance. Every Filero contribution uses it for URL-based
	 * connections, and shutdown() closes it.
	 */
	private FileroDataSourceManager dataSourceManager = new FileroDataSourceManager();

	/** New instance. */
	public FileroExtension() {

		super("filero");
	}

	@Override
	public String getDescription() {

		return "Provides access to FILERO through a convenient API.";
	}

	@Override
	public boolean hasDocumentation() {

		return true;
	}

	@Override
	public Map<String, String> getConfigurationKeys() {

		Map<String, String> keys = new HashMap<>();

		keys.put(CONF_URL, "The URL to the FILERO web service. Will be ignored if a FileroDataSource service is also configured. If neither a URL nor a service name are provided, the default FileroDataSource will be used.");
		keys.put(CONF_USERNAME, "The user name.");
		keys.put(CONF_PASSWORD, "The password.");
		keys.put(CONF_PROVIDER, "The communication provider. Leave empty for default.");
		keys.put(CONF_SERVICE_NAME, "The service instance name of the ADEPT2 FileroDataSource to be used. Can either be the simple name (e.g. FileroDataSource) or the full hierachical name (e.g. /FileroDataSource/FileroDataSource). If this name is specified, 'url' will be ignored; and properties like 'username' etc. will have no effect. Leave empty to use default instance. If neither a URL nor a service name are provided, the default FileroDataSource will be used.");

		return keys;
	}

	/** Provides access to Filero through a convenient API. */
	public class Filero implements ScriptingExtension.Contribution {

		private final SessionToken session;
		private final ServiceAccess serviceAccess;
		private final Configuration conf;
		private EBPInstanceReference ebpInstRef;
		/**
		 * Every connection handed out is recorded here so _close() can close it.
		 */
		private final List<FileroConnection> openedConnections;

		/**
		 * Constructor.
		 *
		 * @param context
		 *            the contribution context to use
		 */
		public Filero(ScriptingExtension.ContributionContext context) {

			this.session = context.getSession();
			this.serviceAccess = context.getServiceAccess();
			this.conf = context.getConfiguration();

			this.ebpInstRef = context.getEbpInstanceReference();
			this.openedConnections = new ArrayList<>(); // for potential clean up
		}

		/**
		 * Creates and returns a FILERO connection.
		 * <p>
		 * Make sure to call close as soon as you don't need the connection any more.
		 * <p>
		 * The values to be used are taken from the configuration keys {@code url}, {@code username}, {@code password},
		 * {@code provider} and {@code serviceName}.
		 * </p>
		 * <p>
		 * Either {@code url} or {@code serviceName} may be specified. The behavior changes accordingly:
		 * </p>
		 * <ul>
		 * <li>URL: URL, username and password to be used are the properties described above.</li>
		 * <li>Service name: FileroDataSource service with the specified name will be used.</li>
		 * </ul>
		 * <p>
		 * To use the default FileroDataSource service, simply leave everything empty.
		 * </p>
		 * 
		 * @return a Filero connection
		 * @throws FileroException
		 *             if no connection could be established
		 */
		public FileroConnection getConnection() throws FileroException {

			String url = conf.getString(CONF_URL);
			String username = conf.getString(CONF_USERNAME);
			String password = conf.getString(CONF_PASSWORD);
			String provider = conf.getString(CONF_PROVIDER);
			String serviceName = conf.getString(CONF_SERVICE_NAME);

			FileroConnection connection;

			// Precedence: serviceName first, then url, then the default FileroDataSource.
			// username, password and provider apply only to the url branch.
			if (StringTools.hasValue(serviceName)) {
				// If a service name has been specified, get the service with that name.
				FileroDataSource dataSource = getFileroDataSource(serviceName);
				connection = dataSource.getConnection();

			} else if (StringTools.hasValue(url)) {
				// If an URL has been specified.
				try {
					// Decodes an encoded password. If decoding fails, the configured text is used
					// unchanged.
					password = ConfigurationTools.parsePassword(password);
				} catch (GeneralSecurityException e) {
					// Fallback: use password as-is.
				}

				Map<String, Object> connConf = new HashMap<>();
				// The provider property is only set when configured, leaving the manager's default
				// otherwise.
				if (StringTools.hasValue(provider)) {
					connConf.put("de.bellero.filero.datasource.communicationProvider", provider);
				}
				connection = dataSourceManager.getConnection(url, username, password, connConf);
			} else {
				// If neither a service name nor an URL has been specified, get the default FileroDataSource service.
				FileroDataSource dataSource = getFileroDataSource(null);
				connection = dataSource.getConnection();
			}

			// Recorded before the app context is set, so the connection is still closed by
			// _close() if setting the context throws.
			openedConnections.add(connection);

			// Set application context.
			connection.setAppContext("InstanceLogID:", ebpInstRef.getInstanceLogId().toString());
			connection.setAppContext("InstanceID:", ebpInstRef.getInstanceID().toString());
			connection.setAppContext("NodeID:", Integer.toString(ebpInstRef.getNodeID()));
			connection.setAppContext("NodeIteration:", Integer.toString(ebpInstRef.getNodeIteration()));
			connection.setAppContext("EC:", "de.bellero.tools.Scripting");

			return connection;
		}

		/**
		 * Retrieves a FileroDataSource service from the BelleRo ADEPT2 Core.
		 * 
		 * @param serviceName
		 *            Service name. If not specified, the default FileroDataSource service is retrieved by its type.
		 * @return FileroDataSource
		 */
		private FileroDataSource getFileroDataSource(String serviceName) {
			// Resolves the data source by type when no name is given, otherwise by name.
			FileroDataSource ret;
			try {
				if (!StringTools.hasValue(serviceName)) {
					// Only relabels the name for the error message below.
					serviceName = "default FileroDataSource";
					ret = this.serviceAccess.getServiceOfType(this.session, "FileroDataSource", FileroDataSource.class);
				} else {
					// A simple name like "Main" becomes "/FileroDataSource/Main". Names containing
					// "/" are used unchanged.
					if (!serviceName.contains("/")) {
						serviceName = "/FileroDataSource/" + serviceName;
					}
					ret = this.serviceAccess.getService(this.session, serviceName, FileroDataSource.class);
				}
			} catch (ServiceNotKnownException ex) {
				String msg = "FileroDataSource with the service name '%s' not found.";
				msg = String.format(msg, serviceName);
				throw new FileroException(msg, ex);
			}
			return ret;
		}

		/**
		 * <p>
		 * Returns a FILERO connection specific for a given ID. The id must be not null or blank. URL, user name and password are
		 * taken from the configuration keys prefixed with the id (e.g. {@code <id>.url}); if such a key is missing, the
		 * corresponding key without prefix is used.
		 * </p>
		 * 
		 * @param fileroDataSourceId
		 *            Name of the FILERO data source to take the initialization values from. May not be null or blank.
		 * @return returns a FILERO connection
		 * @throws FileroException
		 *             if anything goes wrong
		 */
		public FileroConnection getConnection(String fileroDataSourceId) throws FileroException {

			FileroConnection connection;

			// We provide values using a prefixed property. If no prefixed property is
			// found for the current data source, we initialize the connection with the default
			// values for url, username, and password.

			ArgChecks.notBlank(fileroDataSourceId, "fileroDataSourceId");

			// For id "archive" this reads "archive.url" and falls back to "url". The fallback
			// happens only when the prefixed key is absent. An empty prefixed value is kept.
			String url = conf.getString(fileroDataSourceId + "." + CONF_URL);
			if (url == null) {
				url = conf.getString(CONF_URL);
			}

			String username = conf.getString(fileroDataSourceId + "." + CONF_USERNAME);
			if (username == null) {
				username = conf.getString(CONF_USERNAME);
			}

			String password = conf.getString(fileroDataSourceId + "." + CONF_PASSWORD);
			if (password == null) {
				password = conf.getString(CONF_PASSWORD);
			}

			try {
				// The password is decoded whether it came from the prefixed key or the plain one.
				// If decoding fails, it is used as-is.
				password = ConfigurationTools.parsePassword(password);
			} catch (GeneralSecurityException e) {
				// Fallback: use password as-is.
			}

			Map<String, Object> dsconf = new HashMap<>();
			String provider = conf.getString(fileroDataSourceId + "." + CONF_PROVIDER);
			if (provider == null) {
				provider = conf.getString(CONF_PROVIDER);
			}

			if (StringTools.hasValue(provider)) {
				dsconf.put("de.bellero.filero.datasource.communicationProvider", provider);
			}

			connection = dataSourceManager.getConnection(url, username, password, dsconf);
			openedConnections.add(connection);
			return connection;
		}

		@Override
		public void _close() {

			// Close failures are ignored so that every remaining connection still gets a close
			// attempt.
			for (FileroConnection con : openedConnections) {
				try {
					con.close();
				} catch (FileroException e) {
					// Ignore
				}
			}
		}
	}

	@Override
	public ScriptingExtension.Contribution createContribution(ScriptingExtension.ContributionContext context) throws ScriptEnvironmentException {

		return new Filero(context);
	}

	@Override
	public List<String> getClassImports() {

		return Arrays.asList(FileroException.class.getName(), FileroCommunicationException.class.getName(), FileroAccessDeniedException.class.getName(), FileroNotFoundException.class.getName(), FileroNonUniqueRecordException.class.getName(), FileroNameAlreadyExistsException.class.getName());
	}

	@Override
	public boolean shouldRetry(Throwable ex) {

		// Only Filero errors the data source marks as possibly temporary are retried.
		return ex instanceof FileroException && ((FileroException) ex).isPossiblyTemporary();
	}

	@Override
	public void shutdown() {

		// Closes the shared manager used by all contributions of this extension.
		this.dataSourceManager.shutdown();
	}
}
