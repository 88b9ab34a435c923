/*
 * Runs an embedded Jetty server that hosts servlets added and removed at runtime. The constructor
 * reads the configuration once: it works out the local bind host, the external host, port and
 * protocol used in published URLs, and optional SSL keystore settings. init builds the Server, its
 * connector and a ContextHandlerCollection as root handler, and start launches it, reads the bound
 * port and builds the base URL. deployWebApp wraps each servlet in its own started
 * ServletContextHandler, records it in handlers and adds it to that collection; undeployWebApp
 * reverses this. The calls must run in order: constructor, init, start, then deploys, since
 * contexts is set in init and jettyURL in start.
 */
package de.bellero.adept2.base.servletcontainer.defaultimplementation;

import de.bellero.adept2.base.configuration.AbortServiceException;
import de.bellero.adept2.base.configuration.ConfigurationDescription;
import de.bellero.adept2.base.configuration.ConfigurationException;
import de.bellero.adept2.base.configuration.Property;
import de.bellero.adept2.base.configuration.Property.Type;
import de.bellero.adept2.base.service.AbstractADEPT2Service;
import de.bellero.adept2.base.service.Registry;
import de.bellero.adept2.base.servletcontainer.DynamicServlet;
import de.bellero.adept2.base.servletcontainer.ServletDeploymentException;
import de.bellero.adept2.base.servletcontainer.ServletService;
import de.bellero.adept2.util.ArgChecks;
import de.bellero.adept2.util.ConfigurationTools;
import de.bellero.adept2.util.StringTools;
import de.bellero.adept2.util.net.NetworkTools;
import de.bellero.adept2.util.types.Pair;

import java.io.File;
import java.io.IOException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.SocketException;
import java.net.URI;
import java.net.URL;
import java.net.UnknownHostException;
import java.security.GeneralSecurityException;
import java.util.HashMap;
import java.util.Map;
import java.util.Map.Entry;
import java.util.logging.Level;

import org.apache.commons.configuration2.Configuration;
import org.eclipse.jetty.server.AbstractNetworkConnector;
import org.eclipse.jetty.server.ConnectionFactory;
import org.eclipse.jetty.server.Handler;
import org.eclipse.jetty.server.HttpConfiguration;
import org.eclipse.jetty.server.HttpConnectionFactory;
import org.eclipse.jetty.server.SecureRequestCustomizer;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.server.SslConnectionFactory;
import org.eclipse.jetty.server.handler.ContextHandlerCollection;
import org.eclipse.jetty.server.handler.HandlerCollection;
import org.eclipse.jetty.server.session.SessionHandler;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.eclipse.jetty.util.resource.Resource;
import org.eclipse.jetty.util.ssl.SslContextFactory;
import org.eclipse.jetty.util.thread.ThreadPool;

/**
 * Servlet service based on Jetty.
 * 
 */
@ConfigurationDescription(properties =
{
	@Property(name = JettyServletService.CONF_THREAD_COUNT, type = Type.INT, defaultValue = "100", //
			description = "The amount of concurrent web service requests the servlet container can handle."), //
	@Property(name = JettyServletService.CONF_HOST, description = "This configuration entry is used to set the address of the server. "
			+ "It can be either a host name or an IP address and optionally have a subnet mask in CIDR notation. " //
			+ "The host name just needs to be in the corresponding subnet, it need not be a name of the current machine. Bt the current " //
			+ "machine has to have a network interface with the host name or IP address or one that is in the specified subnet. This will " //
			+ "be checked when starting. You can use 0.0.0.0 or * to listen on all available network interfaces. In this case you have to " //
			+ "provide an external host name/IP address! " //
			+ "If nothing is provided, the address of the default network interface of the current machine will be used."),
	@Property(name = JettyServletService.CONF_PORT, type = Type.INT, defaultValue = "0",
			description = "This property is used to set the port where the socket should listen for incoming messages. The default port is " //
					+ "'80'."), //
	@Property(name = JettyServletService.CONF_EXTERNAL_HOST, description = "This configuration entry is used to set the external host name/IP " //
			+ "address of the server. This will be used in exported URIs with which clients connect to the server. It can be a host name " //
			+ "or an IP address. No validity will be checked so make sure that clients can connect to this address and their requests will " //
			+ "be forwarded appropriately to the server. If nothing is provided, the host name/IP address determined from the network " //
			+ "interfaces will be used."), //
	@Property(name = JettyServletService.CONF_EXTERNAL_PORT, type = Type.INT, defaultValue = "0",
			description = "This configuration entry is used to set the external port of the server. This will be used in exported URIs with " //
					+ "which clients connect to the server, e. g. the port of a proxy which forwards to this server. No validity will be " //
					+ "checked so make sure that clients can connect to this port and their requests will be forwarded appropriately to the " //
					+ "server. If nothing is provided, the port of Jetty will be used directly."), //
	@Property(name = JettyServletService.CONF_EXTERNAL_PROTOCOL, description = "This configuration entry is used to set the external " //
			+ "protocol of the server. This will be used in exported URIs with which clients connect to the server, e. g. the protocol " //
			+ "of a proxy which forwards to this server. No validity will be checked so make sure that clients can connect to this " //
			+ "address and their requests will be forwarded appropriately to the server. If nothing is provided, the protocol of Jetty " //
			+ "will be used directly."), //
	@Property(name = JettyServletService.CS_SSL_KEYSTORE_PATH, defaultValue = "${arflow:arflow.datadir}", //
			description = "This property is used to set the certificate path that is used for the SSL encryption of the servlet container."), //
	@Property(name = JettyServletService.CS_SSL_KEYSTORE_FILE, defaultValue = "cert.jks", //
			description = "This property is used to set the certificate file that is used for the SSL encryption of the servlet container."), //
	@Property(name = JettyServletService.CS_SSL_KEYSTORE_PASS, defaultValue = "0HoviMg4O3eeKW5kfmLJaI3x8vGG+bzEsjKRdYsIIoY7+8NsB+" //
			+ "Dn2BjMhDvkhpOv9pHWuNtiKpOxKKmv9QjvRA+/jdCMZx6ebnZQNECdTiI6DuvyzuAYaZVPx3XefQS4J4lu60BlRg7ftxYr4FuMGwvEEq" //
			+ "OOEacL8JOFXXV8IibJdeoS4elqiz5pOKwr2N04Z68BSYc27qTHsopzRA93beNuxEipZ2F/mB/bSe5ZFGQMYvxx6p57GyaE2o6hj/0j/G" //
			+ "gUHJtKEWrYUu99lqxvax7Ym0LFnRjJzU8Z/cIQgh22pgYmSYweKKWAmKyrVrW4ypGwlin1ZSEGaB97cxCd5Q==", //
			description = "This property is used to set the certificate password that is needed for the SSL encryption."), //
	@Property(name = JettyServletService.CS_SSL_USAGE, type = Type.BOOLEAN, defaultValue = "false", //
			description = "This property is used to signal, whether SSL encryption should be used or not. This performs a name check of the " //
						+ "HTTPS requests, so the used SSL certificate has to contain the names (wildcards allowed) and/or IP addresses with " //
						+ "which the servlet service will receieve requests."), //
	@Property(name = JettyServletService.CONF_LOG_HTTP_CHANNEL, type = Type.BOOLEAN, defaultValue = "false", //
			description = "Whether request and response handling should be logged. Different notifications logged with different levels. So " //
						+ "configure your logger appropriately.\nEnabling this has significant impact on performance.")
})
public class JettyServletService extends AbstractADEPT2Service
									implements ServletService
{
	/** Number of available Threads for Jetty to use */
	public static final String CONF_THREAD_COUNT = "ThreadCount";

	/** conf address of the server */
	public static final String CONF_HOST = "Host";

	/** conf port for the socket to listen on */
	public static final String CONF_PORT = "Port";

	/** conf external address of the server */
	public static final String CONF_EXTERNAL_HOST = "ExternalHost";

	/** conf external port of the server */
	public static final String CONF_EXTERNAL_PORT = "ExternalPort";

	/** conf external protocol of the server */
	public static final String CONF_EXTERNAL_PROTOCOL = "ExternalProtocol";

	/** The path to the servlet container SSL keystore directory. */
	public static final String CS_SSL_KEYSTORE_PATH = "KeystorePath";

	/** The servlet container SSL keystore file. */
	public static final String CS_SSL_KEYSTORE_FILE = "KeystoreFile";

	/**
	 * The servlet container SSL keystore password, may be encrypted.
	 */
	public static final String CS_SSL_KEYSTORE_PASS = "KeystorePass";

	/** Whether SSL encryption should be used or not. */
	public static final String CS_SSL_USAGE = "UseSSL";

	/** whether HTTP Channel messages should be logged */
	public static final String CONF_LOG_HTTP_CHANNEL = "LogHTTPChannel";

	/** Number of available Threads for Jetty to use */
	protected final int THREAD_COUNT;

	/** port for the socket to listen on */
	protected int PORT;

	/** The host on which Jetty should run, may be <code>null</code>! */
	protected final String serverHost;

	/** The external host on which Jetty is reachable, not <code>null</code>! */
	protected final String extHost;

	/** The external configured port on which Jetty is reachable, may be <code>0</code> or smaller! */
	protected final int extPortConf;

	/** The external configured protocol via which Jetty is reachable, may be <code>null</code>! */
	protected final String extProtoConf;

	/** The SSL configuration of this instance */
	protected final SslContextFactory.Server sslContextFactory;

	/** whether HTTP Channel messages should be logged */
	protected final boolean logHttpChannel;

	/** The URL, where the servlet service is reachable. */
	protected URL jettyURL;

	/** The actual Jetty-object responsible for hosting the servlets */
	protected Server jetty;

	/** The #Handler for managing servlets */
	protected HandlerCollection contexts;

	/** Map with context path and servlet names */
	protected final Map<Pair<String, String>, Handler> handlers;

	/** Connector */
	protected AbstractNetworkConnector connector;


	/** simple pause runnable */
	protected static final class Sleep implements Runnable
	{
		/**
		 * Pauses the calling thread for 100 ms; an interrupt ends the pause early and the
		 * exception is discarded without restoring the interrupt flag.
		 */
		@Override
		public void run()
		{
			try { Thread.sleep(100); } catch (InterruptedException e) {}
		}
	}

	/**
	 * Constructs a new JettyServletService object and configures a new a Jetty.
	 * 
	 * @param configuration
	 *             See the ConfigurationDescription-annotation for details
	 * @param registry
	 *             The service registry.
	 * @throws ConfigurationException
	 *             Thrown when something is wrong with the configuration.
	 */
	public JettyServletService(Configuration configuration, Registry registry)
															throws ConfigurationException
	{
		super(configuration, registry, ServletService.class);

		// Applied in init as the pool's maximum thread count, but only when Jetty's pool is a
		// SizedThreadPool.
		THREAD_COUNT = configuration.getInt(CONF_THREAD_COUNT);

		// Filled by deployWebApp and emptied by undeployWebApp, each inside synchronized(this), so
		// the map and the contexts collection change together.
		handlers = new HashMap<>();

		// UnknownHostException from local host lookups and SocketException from interface lookups
		// are both turned into ConfigurationException below.
		try
		{
			String msg = "Configuring Jetty ...";
			logger.info(msg);

			// resolve configuration
			String hostConf = StringTools.trimToNull(configuration.getString(CONF_HOST));
			String extHostConf = StringTools.trimToNull(configuration.getString(CONF_EXTERNAL_HOST));

			// resolve port and host
			PORT = configuration.getInt(CONF_PORT);
			// Four host cases: a wildcard, a single address, a subnet, or nothing configured.
			if(hostConf != null)
			{
				// A wildcard leaves serverHost null, which makes the connector bind to all
				// interfaces; the external host must then come from ExternalHost or the local host
				// name.
				if("0.0.0.0".equals(hostConf) || "*".equals(hostConf))
				{
					serverHost = null;
				}
				else
				{
					InetAddress serverHostIp;

					Pair<Inet4Address, Byte> pair = NetworkTools.resolveIp4Address(hostConf);
					if(32 <= pair.getSecond())
					{
						serverHostIp = pair.getFirst();
						// A single address must belong to this machine, or startup is refused.
						if(!NetworkTools.isLocalAddress(serverHostIp))
						{
							// host resolved, but it is not local
							msg = "The host name/IP address '%s' specified in the configuration "
										+ "is not from the actual machine! Cancelling execution!";
							msg = String.format(msg, hostConf);
							throw new ConfigurationException(msg);
						}
						// Keeps the configured text, name or address, as the bind host, not the
						// resolved IP.
						serverHost = hostConf;
					}
					else
					{
						// Looks for a local interface address inside the subnet; null means none
						// matched.
						serverHostIp = NetworkTools.findInterface(pair.getFirst(), pair.getSecond());
						if(serverHostIp == null)
						{
							msg = "No appropriate network interface found in the local machine for "
									  + "host name/IP address '%s' Cancelling execution!";
							msg = String.format(msg, hostConf);
							throw new ConfigurationException(msg);
						}
						// The bind host becomes the host name of the matching interface address,
						// not the configured subnet text.
						serverHost = serverHostIp.getHostName();
					}
				}
			}
			else
			{
				// With no host configured, binds to the local host's canonical name; a failed
				// lookup ends in the UnknownHostException handler.
				serverHost = InetAddress.getLocalHost().getCanonicalHostName();
			}

			// resolve external host
			if(StringTools.hasValue(extHostConf))
			{
				// Precedence for the external host: ExternalHost, then the bind host, then the
				// local canonical name, which is reached only in the wildcard case.
				extHost = extHostConf;
			}
			else if(serverHost != null)
			{
				extHost = serverHost;
			}
			else
			{
				extHost = InetAddress.getLocalHost().getCanonicalHostName();
			}

			// resolve external port
			extPortConf = configuration.getInt(CONF_EXTERNAL_PORT);

			// resolve external protocol
			extProtoConf = StringTools.trimToNull(configuration.getString(CONF_EXTERNAL_PROTOCOL));

			if(logger.isLoggable(Level.INFO))
			{
				StringBuilder sb = new StringBuilder("Server configured to listen on '");
				sb.append(serverHost).append("' using '");
				if(extProtoConf != null)
				{
					sb.append(extProtoConf).append("://");
				}
				sb.append(extHost);
				if(extPortConf > 0)
				{
					sb.append(":").append(extPortConf);
				}
				sb.append("' as external address.");
				logger.info(sb.toString());
			}

			// With SSL enabled, both the keystore directory and file name must be non-empty,
			// otherwise configuration fails.
			if(configuration.getBoolean(CS_SSL_USAGE))
			{
				String sslCertFilePath = configuration.getString(CS_SSL_KEYSTORE_PATH);
				String sslCertFileName = configuration.getString(CS_SSL_KEYSTORE_FILE);

				String sslKeystorePass = null;

				if(!StringTools.hasValue(sslCertFilePath))
				{
					msg = String.format("When using SSL, configuring %s is required.", CS_SSL_KEYSTORE_PATH);
					throw new ConfigurationException(msg);
				}

				if(!StringTools.hasValue(sslCertFileName))
				{
					msg = String.format("When using SSL, configuring %s is required.", CS_SSL_KEYSTORE_FILE);
					throw new ConfigurationException(msg);
				}

				// Joins directory and file with the platform separator, e.g. "/data" and
				// "cert.jks" give "/data/cert.jks" on Unix.
				String keyFile = sslCertFilePath.concat(File.separator).concat(sslCertFileName);
				sslContextFactory = new SslContextFactory.Server();
				sslContextFactory.setKeyStorePath(keyFile);

				try
				{
					// The password may be stored encrypted; a GeneralSecurityException while
					// parsing it is rethrown as ConfigurationException.
					sslKeystorePass = ConfigurationTools.parsePassword(configuration, CS_SSL_KEYSTORE_PASS);
				}
				catch (GeneralSecurityException e)
				{
					throw new ConfigurationException("The password could not be parsed! Maybe it is not set.", e);
				}

				// An empty password leaves the factory's keystore password unset.
				if(StringTools.hasValue(sslKeystorePass))
				{
					sslContextFactory.setKeyStorePassword(sslKeystorePass);
				}
			}
			else
			{
				// A null factory is the signal init uses to build a plain HTTP connector.
				sslContextFactory = null;
			}
		}
		catch(UnknownHostException e)
		{
			throw new ConfigurationException("Hostname could not be resolved! Cancelling execution!", e);
		}
		catch(SocketException se)
		{
			throw new ConfigurationException("Network interfaces could not be resolved! Cancelling execution!", se);
		}

		// Read after the network block; init decides from it whether to attach HttpChannelLogger.
		logHttpChannel = configuration.getBoolean(CONF_LOG_HTTP_CHANNEL);
	}

	/** {@inheritDoc} */
	@Override
	public void init(URI[] localExportedUris, URI[] globalExportedUris) throws AbortServiceException
	{
		super.init(localExportedUris, globalExportedUris);

		// Each init creates a new Server; the fields jetty, connector and contexts all point to
		// this one instance afterwards.
		jetty = new Server();
		ThreadPool threadPool = jetty.getThreadPool();
		// Pools that cannot be sized keep their own limit, and THREAD_COUNT then has no effect.
		if(threadPool instanceof ThreadPool.SizedThreadPool)
		{
			((ThreadPool.SizedThreadPool)threadPool).setMaxThreads(THREAD_COUNT);
		}
		HttpConfiguration httpConfig = new HttpConfiguration();
		if(sslContextFactory != null)
		{
			// Added only with SSL, so secure requests get TLS details and the name check described
			// for UseSSL.
			SecureRequestCustomizer src = new SecureRequestCustomizer();
			httpConfig.addCustomizer(src);
		}

		HttpConnectionFactory http11 = new HttpConnectionFactory(httpConfig);

		if(sslContextFactory != null)
		{
			// The TLS factory comes first and is told the HTTP/1.1 protocol name, so decrypted
			// bytes are passed on to http11.
			SslConnectionFactory tls = new SslConnectionFactory(sslContextFactory, http11.getProtocol());
			connector = new ServerConnector(jetty, new ConnectionFactory[] {tls, http11});
		}
		else
		{
			connector = new ServerConnector(jetty, new ConnectionFactory[] {http11});
		}
		// a value equal to 0 finds a free port
		connector.setPort(PORT);
		// A null host, from the wildcard case, binds all interfaces.
		connector.setHost(serverHost);
		// The channel logger is attached as a connector bean only when enabled, which avoids its
		// cost otherwise.
		if(logHttpChannel)
		{
			// log HTTP channel
			connector.addBean(new HttpChannelLogger(this));
		}

		jetty.addConnector(connector);

		// Starts empty; deployWebApp adds one context per servlet while the server runs.
		contexts = new ContextHandlerCollection();
		jetty.setHandler(contexts);
	}

	/** {@inheritDoc} */
	@Override
	public void start() throws AbortServiceException
	{
		// Base service start runs before Jetty is launched.
		super.start();

		// start jetty
		try
		{
			jetty.start();
		}
		catch(Exception e)
		{
			// Stops whatever was partly started; the message shows the configured port, which may
			// be 0.
			terminate(false);
			String msg = "Unable to start the Jetty HTTP-service on address '%s' on port %d. " +
								"Aborting start.";
			throw new AbortServiceException(String.format(msg, serverHost, PORT), e);
		}

		// retrieve the actual port
		PORT = connector.getLocalPort();
		if(PORT == -1)
		{
			String msg = "Unable to retrieve a port number for the Jetty HTTP-service. " +
								"Aborting start.";
			throw new AbortServiceException(msg);
		}

		try
		{
			URI uri = jetty.getURI();
			jettyURL = new URL(extProtoConf != null ? extProtoConf : uri.getScheme(),
							   extHost, extPortConf > 0 ? extPortConf : uri.getPort(),
							   uri.getPath());
		}
		catch(MalformedURLException mue)
		{
			String msg = "Unable to create a URL for the Jetty servlet service. Aborting start.";
			throw new ConfigurationException(msg, mue);
		}

		if(logger.isLoggable(Level.INFO))
		{
			logger.info(String.format("Jetty running on '%s'.", jettyURL));
		}
	}

	/** {@inheritDoc} */
	@Override
	public void shutdown(boolean emergency)
	{
		if(logger.isLoggable(Level.INFO))
		{
			String msg;
			if(!emergency)
			{
				msg = "Shutting down Jetty ...";
			}
			else
			{
				msg = "Emergency shut down of Jetty...";
			}
			logger.info(msg);
		}

		// The base service shuts down first, then the Jetty server.
		super.shutdown(emergency);
		terminate(emergency);

		if(logger.isLoggable(Level.INFO))
		{
			logger.info("done.");
		}
	}

	/**
	 * Shuts down Jetty's HTTP-service.
	 *
	 * @param emergency
	 *            Whether or not the service has to be stopped quickly.
	 */
	protected void terminate(final boolean emergency)
	{
		try
		{
			// stop asks the server to shut down, and join waits until its threads have finished.
			jetty.stop();
			jetty.join();
		}
		catch (Exception e)
		{
			logger.log(Level.SEVERE, "Exception while stopping the servlet service.", e);
			// If stopping fails, the server is marked to be stopped when the JVM exits.
			jetty.setStopAtShutdown(true);
		}

		logger.info("done.");
	}

	/** {@inheritDoc} */
	@Override
	public URL getBaseURL()
	{
		// Null until start has built the URL.
		return jettyURL;
	}

	/** {@inheritDoc} */
	@Override
	public URL deployWebApp(final String hierarchicalContext, final DynamicServlet servlet,
							final Map<String, Object> contextAttrs)
															throws ServletDeploymentException
	{
		// No base class, init parameters or URL mapping; the mapping later defaults to "/".
		return deployWebApp(hierarchicalContext, null, servlet, null, contextAttrs, null);
	}

	/** {@inheritDoc} */
	@Override
	public URL deployWebApp(final String hierarchicalContext, final Class<?> baseClass,
							final DynamicServlet servlet, final Map<String, String> initParams,
							final Map<String, Object> contextAttrs, final String urlMapping)
															throws ServletDeploymentException
	{
		// Same as the full variant with async support turned off.
		return deployWebApp(hierarchicalContext, baseClass, servlet, initParams, contextAttrs,
							urlMapping, false);
	}

	/** {@inheritDoc} */
	@Override
	public URL deployWebApp(final String hierarchicalContext, final Class<?> baseClass,
								final DynamicServlet servlet, final Map<String, String> initParams,
								final Map<String, Object> contextAttrs, String urlMapping,
								final boolean asyncSupported)
															throws ServletDeploymentException
	{
		// The context must be non-empty and the servlet non-null before any work is done.
		ArgChecks.notEmpty(hierarchicalContext, "hierarchicalContext");
		ArgChecks.notNull(servlet, "servlet");

		String servletName = servlet.getServletName();

		// determine the context path with and without a terminating slash
		String termContext;
		String nonTermContext;
		// Builds both forms, e.g. "app/" and "app" each give "app/" and "app"; the first is used
		// for the URL, the second for the context path.
		if(hierarchicalContext.endsWith("/"))
		{
			termContext = hierarchicalContext;
			nonTermContext = hierarchicalContext.substring(0, hierarchicalContext.length() - 1);
		}
		else
		{
			termContext = hierarchicalContext + "/";
			nonTermContext = hierarchicalContext;
		}

		// create URL
		URL ret;
		try
		{
			ret = new URL(jettyURL, termContext);
		}
		catch (MalformedURLException mue)
		{
			String msg = "Cannot create a URL for the servlet '%s'. " +
							"Maybe its context path '%s' is not allowed in an URL.";
			msg = String.format(msg, servletName, hierarchicalContext);
			throw new ServletDeploymentException(msg, mue);
		}

		// configure context
		ServletContextHandler contextHandler = new ServletContextHandler();

		try
		{
			if(baseClass != null)
			{
				// define the virtual path for resources from the location of the base class
				String baseClassName = baseClass.getSimpleName() + ".class";
				URL virtualBase = baseClass.getResource(baseClassName);
				// If the class file cannot be found, no base resource is set and deployment
				// continues.
				if(virtualBase != null)
				{
					StringBuilder sb = new StringBuilder(virtualBase.toString());
					sb.delete(sb.length() - baseClassName.length(), sb.length());
					virtualBase = new URL(sb.toString());

					try(Resource base = Resource.newResource(virtualBase))
					{
						// An unresolvable or missing location aborts deployment as an IOException,
						// rethrown below as ServletDeploymentException.
						if(base == null)
						{
							String msg = "'%s' could not be resolved to a valid base path.";
							throw new IOException(String.format(msg, virtualBase));
						}

						if(!base.exists())
						{
							String msg = "'%s' does not exist.";
							throw new IOException(String.format(msg, virtualBase));
						}

						contextHandler.setBaseResource(base);
					}
				}
			}

			// add all extra attributes
			if(contextAttrs != null)
			{
				// Each attribute becomes a servlet-context attribute of this context alone.
				for(Entry<String, Object> entry : contextAttrs.entrySet())
				{
					contextHandler.setAttribute(entry.getKey(), entry.getValue());
				}
			}
		}
		catch(IOException ioe)
		{
			throw new ServletDeploymentException(ioe);
		}

		// The context path always gets one leading slash and no trailing one, e.g. "app/" becomes
		// "/app".
		if(nonTermContext.startsWith("/"))
		{
			contextHandler.setContextPath(nonTermContext);
		}
		else
		{
			contextHandler.setContextPath("/" + nonTermContext);
		}

		if(urlMapping == null)
		{
			// A null mapping maps the servlet to "/", the context's default servlet.
			urlMapping = "/";
		}
		contextHandler.addEventListener(new DynamicServletListener(servlet, urlMapping));

		// configure the servlet
		ServletHolder servletHolder = new ServletHolder(servlet);
		if(initParams != null)
		{
			for(Entry<String, String> entry : initParams.entrySet())
			{
				servletHolder.setInitParameter(entry.getKey(), entry.getValue());
			}
		}
		servletHolder.setName(servletName);
		// Async support is set only when requested, otherwise the holder's default stays.
		if(asyncSupported)
		{
			servletHolder.setAsyncSupported(asyncSupported);
		}

		contextHandler.addServlet(servletHolder, urlMapping);

		// enable session support for the servlet
		contextHandler.setSessionHandler(new SessionHandler());

		// Serializes deploy and undeploy so the contexts collection and the handlers map stay in
		// step.
		synchronized(this)
		{
			// add the context to the handler collection
			contexts.addHandler(contextHandler);
			try
			{
				// Started here so it serves at once in the running server; if startup fails, the
				// handler is taken out again and nothing is recorded.
				contextHandler.start();
			}
			catch(Exception e)
			{
				contexts.removeHandler(contextHandler);
				// remove and rethrow the exception
				String msg = "An unspecified exception occurred when starting the context handler " +
								"for the servlet '%s' (context '%s').";
				msg = String.format(msg, servletName, hierarchicalContext);
				throw new ServletDeploymentException(msg, e);
			}

			// The key uses the context string as passed in, so "app" and "app/" are different
			// keys; a repeat deploy under the same key replaces the map entry.
			handlers.put(new Pair<>(hierarchicalContext, servletName), contextHandler);
		}

		return ret;
	}

	/** {@inheritDoc} */
	@Override
	public void undeployWebApp(final String hierarchicalContext, final String servletName)
														throws ServletDeploymentException
	{
		// Must match the key deployWebApp stored, including any trailing slash on the context.
		Pair<String, String> pair = new Pair<>(hierarchicalContext, servletName);

		Handler handler;
		synchronized(this)
		{
			// Removal from both the map and the collection happens under the lock; an unknown key
			// fails without changing anything.
			handler = handlers.remove(pair);
			if(handler == null)
			{
				String msg = "The servlet '%s' (context '%s') is not deployed to this servlet service. " +
								"Is all the data for the web application provided?";
				msg = String.format(msg, servletName, hierarchicalContext);
				throw new ServletDeploymentException(msg);
			}

			contexts.removeHandler(handler);
		}

		try
		{
			// Stopped outside the lock; if stopping fails, the handler is already removed from the
			// map and the collection, and the exception is still reported.
			handler.stop();
		}
		catch(Exception e)
		{
			String msg = "An unspecified exception occurred when stopping the context handler " +
							"for the servlet '%s' (context '%s').";
			msg = String.format(msg, servletName, hierarchicalContext);
			throw new ServletDeploymentException(msg, e);
		}
	}
}
