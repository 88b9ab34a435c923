package de.bellero.adept2.base.servlet;

import de.bellero.adept2.base.configuration.AbortServiceException;
import de.bellero.adept2.base.configuration.ConfigurationDescription;
import de.bellero.adept2.base.configuration.ConfigurationException;
import de.bellero.adept2.base.configuration.Property;
import de.bellero.adept2.base.security.AuthenticationException;
import de.bellero.adept2.base.service.AbstractAuthenticatedService;
import de.bellero.adept2.base.service.Registry;
import de.bellero.adept2.base.servletcontainer.DynamicServlet;
import de.bellero.adept2.base.servletcontainer.ServletDeploymentException;
import de.bellero.adept2.base.servletcontainer.ServletService;
import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.util.ArrayTools;

import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.util.Arrays;
import java.util.logging.Level;

import org.apache.commons.configuration2.Configuration;

/**
 * Abstract base service for servlet-based services providing files and assets.
 * 
 */
@ConfigurationDescription(
		properties = {
				@Property(name = AbstractServingServletService.CONF_SERVLET_PATH, isRequired = true, description = "The prefix for the name of the servlet used in the URL."),
				@Property(name = AbstractServingServletService.CONF_WEB_APP_NAME, defaultNull = true, description = "The name of the servlet. If this is not set, the value of the servlet path will be used.") })
public abstract class AbstractServingServletService
		extends AbstractAuthenticatedService
		implements ServingServletService {

	/**
	 * Name of the property for describing the prefix for the name of the servlet used in the URL.
	 */
	public static final String CONF_SERVLET_PATH = "ServletPath";

	/**
	 * Name of the property for the name of the servlet. If this is not set, the value of the servlet path will be used.
	 */
	public static final String CONF_WEB_APP_NAME = "ServletName";

	/**
	 * Prefix for the name of the servlet used in the URL.
	 */
	protected final String SERVLET_PATH;

	/**
	 * Name of the servlet. If this is not set, the value of the servlet path will be used.
	 */
	protected final String WEB_APP_NAME;

	/**
	 * Name of the provided library, used for descriptions.
	 */
	protected final String LIB_NAME;

	/**
	 * Basepath in a zip/jar or local directory.
	 */
	protected URL libBaseUrl;

	/**
	 * The servlet base URL.
	 */
	protected URL servletBaseUrl;

	/**
	 * Constructor.
	 * 
	 * @param conf
	 *          the configuration for {@code this}
	 * @param registry
	 *          the registry client
	 * @param libName
	 *          name of the library, used for description, e.g. "ExtJS"
	 * @param sfName
	 *          the class passed to the super constructor
	 * @throws ConfigurationException
	 *           if the configuration does not provide everything or has illegal values in it
	 */
	public AbstractServingServletService(Configuration conf,
			Registry registry,
			String libName,
			Class<?> sfName) throws ConfigurationException {
		// "ServletService" is the only service required at startup because start() looks it up to
		// deploy the web app. No services are required at runtime.
		super(conf, registry, new String[] { "ServletService" }, new String[0], sfName);

		SERVLET_PATH = conf.getString(CONF_SERVLET_PATH);
		// Without the ServletName property, the servlet name is the same as the servlet path.
		WEB_APP_NAME = conf.getString(CONF_WEB_APP_NAME, SERVLET_PATH);
		LIB_NAME = libName;
		this.servletBaseUrl = null;
	}

	/**
	 * Constructor.
	 * 
	 * @param conf
	 *          the configuration for {@code this}
	 * @param registry
	 *          the registry client
	 * @param startupRequiredServices
	 *          services required during startup
	 * @param runtimeRequiredServices
	 *          services required while running
	 * @param libName
	 *          name of the library, used for description, e.g. "ExtJS"
	 * @param sfName
	 *          the class passed to the super constructor
	 * @throws ConfigurationException
	 *           if the configuration does not provide everything or has illegal values in it
	 */
	public AbstractServingServletService(Configuration conf,
			Registry registry,
			String[] startupRequiredServices,
			String[] runtimeRequiredServices,
			String libName,
			Class<?> sfName) throws ConfigurationException {
		// "ServletService" is put in front of the caller's startup services, so start() can always
		// look it up. Callers need not list it themselves.
		super(conf,
				registry,
				ArrayTools.join(
						ArrayTools.toArray("ServletService"),
						startupRequiredServices),
				runtimeRequiredServices,
				sfName);

		SERVLET_PATH = conf.getString(CONF_SERVLET_PATH);
		WEB_APP_NAME = conf.getString(CONF_WEB_APP_NAME, SERVLET_PATH);
		LIB_NAME = libName;
		this.servletBaseUrl = null;
	}

	/**
	 * Some file name also without any URI (no leading "/"). This must exist in the same directory as the
	 * desired files to detect their location from the ClassLoader.
	 * 
	 * @return Some file name also without any URI (no leading "/").
	 */
	protected abstract String getDetectionFileRelative();

	/**
	 * Returns the file name of the root directory of the served files without any URI (no leading "/").
	 * 
	 * @return the file name of the root directory of the served files without any URI (no leading "/").
	 */
	protected abstract String getRootFileRelative();

	/**
	 * Creates an implementation of {@link DynamicServlet} for this service.
	 * 
	 * @param webAppName
	 *          The web application name.
	 * @return an implementation of {@link DynamicServlet} for this service.
	 * @throws AbortServiceException
	 *           if the servlet cannot be created or serves no purpose
	 */
	protected abstract DynamicServlet createServlet(String webAppName) throws AbortServiceException;

	// Order matters here. Authenticate first, then locate the detection file through the class
	// loader to derive libBaseUrl. If the file is missing, a dummy URL is used and servletBaseUrl
	// is set immediately, which makes start() skip deployment.
	@Override
	public void init(URI[] localExportedUris, URI[] globalExportedUris) throws AbortServiceException {
		super.init(localExportedUris, globalExportedUris);

		try {
			authenticateService();
		} catch (AuthenticationException ae) {
			String msg = "Failed to authenticate at the local security manager due to wrong authentication data. Check the configuration of the service '%s'";
			msg = String.format(msg, Arrays.toString(getURIs()));
			throw new AbortServiceException(msg, ae);
		}

		// Set only when the detection file is not on the classpath. It makes servletBaseUrl get
		// filled at the end of init.
		boolean dummy = false;
		URL resourceUrl = getClass().getClassLoader().getResource(getDetectionFileRelative());
		if (resourceUrl == null) {
			if (logger.isLoggable(Level.WARNING)) {
				String msg = "Cannot find %1$s in classpath. Continuing, but %1$s will not be provided by the server.";
				msg = String.format(msg, LIB_NAME);
				logger.warning(msg);
			}
			dummy = true;
			String dummyUrl = String.format("http://%1$s.localhost/unavailable/%2$s", LIB_NAME, getDetectionFileRelative());
			try {
				resourceUrl = new URL(dummyUrl);
			} catch (MalformedURLException mue) {
				String msg = "Cannot create dummy URL for unavailable %1$s: '%2$s'.";
				msg = String.format(msg, LIB_NAME, dummyUrl);
				throw new AbortServiceException(msg, mue);
			}
		}

		String protocol = resourceUrl.getProtocol();
		String path;
		// Inside a jar the base is always the jar root, wherever the detection file lies in the
		// jar.
		if ("jar".equalsIgnoreCase(protocol)) {
			// E.g. jar:file:/path/to/project/jars/project.jar!/
			path = "/";
		} else {
			// Cuts at the last occurrence of the detection file name, which keeps the trailing
			// "/". If that name contains directories, they are cut off as well.
			path = resourceUrl.getPath();
			// E.g. /path/to/project/classes/de/package/resources/detection.file
			// => /path/to/project/classes/de/package/resources/
			path = path.substring(0, path.lastIndexOf(getDetectionFileRelative()));
		}

		try {
			// Resolving against resourceUrl keeps its protocol and authority and replaces only the
			// path.
			libBaseUrl = new URL(resourceUrl, path);
		} catch (MalformedURLException mue) {
			String msg = "Cannot create base URL with '%1$s' and path '%2$s'.";
			msg = String.format(msg, resourceUrl, path);
			throw new AbortServiceException(msg, mue);
		}
		// For an unavailable library the servlet base is the dummy base. getServletBaseUrl() then
		// never returns null, and start() deploys nothing.
		if (dummy) {
			servletBaseUrl = libBaseUrl;
		}
	}

	@Override
	public void start() throws AbortServiceException {
		super.start();

		// Null only when the library was found. After this block it is non-null, so a second
		// start() does not deploy again.
		if (servletBaseUrl == null) {
			SessionToken st = getSessionFactory().getSessionToken(getURIs());
			// Set before createServlet because servlet constructors read getServletBaseUrl().
			// SimpleServingServlet, for example, takes it as the base for fetching resources, so
			// it must be the library location at that moment. deployWebApp then replaces it with
			// the public URL.
			servletBaseUrl = libBaseUrl;
			ServletService servletService = registry.getServiceOfType(st,
					"ServletService",
					ServletService.class);
			DynamicServlet servlet = createServlet(WEB_APP_NAME);
			try {
				// If deployment fails, servletBaseUrl remains libBaseUrl and the service aborts.
				servletBaseUrl = servletService.deployWebApp(SERVLET_PATH, servlet, null);
				// Prints to standard output, not to the logger, e.g. the deployed base URL
				// followed by the root file name.
				System.out.println(String.format("%1$s is available via '%2$s%3$s'.", LIB_NAME, servletBaseUrl, getRootFileRelative()));
			} catch (ServletDeploymentException sde) {
				throw new AbortServiceException(sde);
			}
		}
	}

	@Override
	public URL getServletBaseUrl() {
		return servletBaseUrl;
	}
}
