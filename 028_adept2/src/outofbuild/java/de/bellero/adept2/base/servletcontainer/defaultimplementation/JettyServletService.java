/*
 * Runs an embedded Jetty HTTP server and deploys and removes servlets on it at runtime, each
 * servlet in its own context handler. The constructor resolves the bind host, the external host
 * and the port from configuration. init then builds the server, connector and handler collection,
 * start launches it and fixes the base URL from the external host and the port actually bound, and
 * shutdown stops it. deployWebApp and undeployWebApp add and remove context handlers under the
 * instance lock and track them in a map keyed by context and servlet name. Calls must come in the
 * order constructor, init, start before any deployment, because the server and the base URL are
 * only set by then.
 */
package de.bellero.adept2.base.servletcontainer.defaultimplementation;

import de.bellero.adept2.base.configuration.AbortServiceException;
import de.bellero.adept2.base.configuration.ConfigurationDescription;
import de.bellero.adept2.base.configuration.ConfigurationException;
import de.bellero.adept2.base.configuration.Property;
import de.bellero.adept2.base.service.AbstractADEPT2Service;
import de.bellero.adept2.base.service.Registry;
import de.bellero.adept2.base.servletcontainer.DynamicServlet;
import de.bellero.adept2.base.servletcontainer.ServletDeploymentException;
import de.bellero.adept2.base.servletcontainer.ServletService;
import de.bellero.adept2.util.ArgChecks;
import de.bellero.adept2.util.StringTools;
import de.bellero.adept2.util.types.Pair;

import java.io.IOException;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.URI;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;

import org.apache.commons.configuration2.Configuration;
import org.eclipse.jetty.server.AbstractNetworkConnector;
import org.eclipse.jetty.server.Handler;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.server.handler.ContextHandlerCollection;
import org.eclipse.jetty.server.handler.HandlerCollection;
import org.eclipse.jetty.server.session.SessionHandler;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.eclipse.jetty.util.log.JavaUtilLog;
import org.eclipse.jetty.util.log.Log;
import org.eclipse.jetty.util.resource.Resource;
import org.eclipse.jetty.util.thread.ThreadPool;

/**
 * Registers and controls the servlets.
 */
@ConfigurationDescription(properties = {
  @Property(name = JettyServletService.CONF_THREAD_COUNT,
    type = Property.Type.INT, defaultValue = "100",
    description = "The amount of concurrent web service requests the servlet container can handle."),
  @Property(name = JettyServletService.CONF_HOST, type = Property.Type.STRING,
    description = "This configuration entry is used to set the address of the server. It can be either a host name or an IP address. But it has to be valid for the current machine. Validity will be checked when starting. You can use 0.0.0.0 or * to listen on all available network interfaces. In this case you have to provide an external host name/IP address! If nothing is provided, the default address of the actual machine will be used."),
  @Property(name = JettyServletService.CONF_PORT, type = Property.Type.INT, defaultValue = "0",
    description = "This property is used to set the port where the socket should listen for incoming messages. The default port is '80'."),
  @Property(name = JettyServletService.CONF_EXTERNAL_HOST, type = Property.Type.STRING,
    description = "This configuration entry is used to set the external host name/IP address of the server. This will be used in exported URIs with which clients connect to the server. It can be a host name or an IP address. No validity will be checked so make sure that clients can connect to this address and their requests will be forwarded appropriately to the server. If nothing is provided, the host name/IP address determined from the network interfaces will be used.")
})
public class JettyServletService extends AbstractADEPT2Service implements ServletService {

  // Configuration key for the maximum number of Jetty worker threads.
  protected static final String CONF_THREAD_COUNT = "ThreadCount";

  protected static final String CONF_HOST = "Host";

  // Configuration key for the listening port; the declared default of 0 leaves the choice of port
  // to the operating system.
  protected static final String CONF_PORT = "Port";

  // Configuration key for the host name that is written into URLs handed to clients.
  protected static final String CONF_EXTERNAL_HOST = "ExternalHost";

  protected static final String CONF_VERSION = "Version";

  // Read once in the constructor and applied in init only when Jetty's thread pool supports a
  // maximum size.
  protected final int THREAD_COUNT;

  // Holds the configured port until start, then the port actually bound, so a configured 0 becomes
  // the port the operating system picked.
  protected int PORT;

  // Null means the connector listens on all interfaces; otherwise a name or address that matched a
  // local interface.
  protected final String serverHost;

  // Never null after construction, because the constructor falls back to the bind host and then to
  // the local canonical host name.
  protected final String extHost;

  // Stays null until start succeeds; deployWebApp resolves every context URL against it.
  protected URL jettyURL;

  protected Server jetty;

  protected HandlerCollection contexts;

  // Keys hold the context string exactly as passed to deployWebApp plus the servlet name; access
  // is guarded by the instance lock.
  protected final Map<Pair<String, String>, Handler> handlers;

  protected AbstractNetworkConnector connector;

  // Pauses the calling thread for 100 milliseconds; an interrupt just ends the pause early.
  protected static final class Sleep implements Runnable {

    @Override
    public void run() {
      try {
        Thread.sleep(100);
      }
      catch (InterruptedException e) {
        // can be safely ignored.
      }
    }
  }

  /**
   * The constructor just performs the necessary initializations. Afterwards, the service should be in a valid state
   * but may not be ready for work. {@link #start()} must be called to start the service.
   * 
   * @param configuration
   *          The configuration for the service. This parameter must not be <code>null</code>.
   * @param registry
   *          The service registry to retrieve other components from. This parameter is never <code>null</code>.
   * @throws ConfigurationException
   *           iff an unrecoverable problem occurred while parsing the configuration entries.
   */
  public JettyServletService(Configuration configuration, Registry registry) throws ConfigurationException {
    // The superclass is set up first so that the logger used below is available.
    super(configuration, registry, ServletService.class);
    this.THREAD_COUNT = configuration.getInt(CONF_THREAD_COUNT);
    this.handlers = new HashMap<Pair<String, String>, Handler>();

    try {
      String msg = "Configuring Jetty ...";
      logger.info(msg);

      // Blank entries become null here, so they count as not configured.
      String hostConf = StringTools.trimToNull(configuration.getString(CONF_HOST));
      String extHostConf = StringTools.trimToNull(configuration.getString(CONF_EXTERNAL_HOST));
      this.PORT = configuration.getInt(CONF_PORT);

      if (hostConf != null) {
        // Both wildcard spellings leave the host null, which tells the connector to bind every
        // interface.
        if ("0.0.0.0".equals(hostConf) || "*".equals(hostConf)) {
          this.serverHost = null;
        }
        else if (isRemoteAddress(hostConf)) {
          // seems to be an IP address of another machine
          msg = "The host name/IP address '%s' specified in the configuration is not from the actual machine! Cancelling execution!";
          msg = String.format(msg, hostConf);
          throw new ConfigurationException(msg);
        }
        else {
          this.serverHost = hostConf;
        }
      }
      else {
        // With no host configured, the server binds to the machine's canonical host name.
        this.serverHost = InetAddress.getLocalHost().getCanonicalHostName();
      }

      // The external host is chosen in order: the configured value, then the bind host, then the
      // local canonical name, so Host "*" with no ExternalHost yields the local canonical name.
      if (StringTools.hasValue(extHostConf)) {
        this.extHost = extHostConf;
      }
      else if (this.serverHost != null) {
        this.extHost = this.serverHost;
      }
      else {
        this.extHost = InetAddress.getLocalHost().getCanonicalHostName();
      }

      if (logger.isLoggable(Level.INFO)) {
        msg = "Server configured to listen on '%s' using '%s' as external address.";
        msg = String.format(msg, this.serverHost, this.extHost);
        logger.info(msg);
      }
    }
    catch (UnknownHostException e) {
      // Resolution failures from either host lookup are turned into a configuration failure, which
      // aborts construction.
      throw new ConfigurationException("Hostname could not be resolved! Cancelling execution!", e);
    }
    catch (SocketException se) {
      // Raised by the interface scan in isRemoteAddress.
      throw new ConfigurationException("Network interfaces could not be resolved! Cancelling execution!", se);
    }
  }

  /**
   * Checks if the host string is a valid ip address matching one of the local network interfaces.
   * 
   * @param hostString
   *          The IP-Address (LocalAddress) to check.
   * @return true, if the host string does not match one of the local network interface addresses, false otherwise.
   * @throws SocketException
   *           is thrown if an I/O error occurs.
   */
  private boolean isRemoteAddress(String hostString) throws SocketException {

    InetAddress ipToCheck;
    try {
      // Resolves the string to one address, so a host name is compared by its resolved address.
      ipToCheck = InetAddress.getByName(hostString);
    }
    catch (UnknownHostException e) {
      logger.severe("Unable to resolve configured host string: " + hostString);
      // A name that cannot be resolved is treated as remote, which makes the constructor reject
      // it.
      return true;
    }

    boolean remoteAddress = true;

    // Compares the address with every address of every local interface, loopback included.
    Enumeration<NetworkInterface> ifaces = NetworkInterface.getNetworkInterfaces();
    while (ifaces.hasMoreElements()) {
      NetworkInterface iface = ifaces.nextElement();
      Enumeration<InetAddress> addresses = iface.getInetAddresses();

      // The remoteAddress check ends the inner loops of later interfaces once a match has been
      // found.
      while (addresses.hasMoreElements() && remoteAddress) {
        InetAddress ia = addresses.nextElement();
        if (ia.equals(ipToCheck)) {
          remoteAddress = false;
          break;
        }
      }
    }

    return remoteAddress;
  }

  @Override
  public void init(URI[] localExportedUris, URI[] globalExportedUris) throws AbortServiceException {
    super.init(localExportedUris, globalExportedUris);

    // necessary such that the Jetty logging is routed into the ADEPT2 logging
    Log.setLog(new JavaUtilLog(this.logger.getName()));

    this.jetty = new org.eclipse.jetty.server.Server();

    // Other pool types keep Jetty's default limit, and ThreadCount is then ignored.
    ThreadPool threadPool = this.jetty.getThreadPool();
    if (threadPool instanceof ThreadPool.SizedThreadPool) {
      ((ThreadPool.SizedThreadPool) threadPool).setMaxThreads(this.THREAD_COUNT);
    }

    this.connector = new ServerConnector(this.jetty);
    this.connector.setPort(this.PORT);
    // A null host binds all interfaces, matching the wildcard case from the constructor.
    this.connector.setHost(this.serverHost);

    this.jetty.addConnector(this.connector);

    // A ContextHandlerCollection dispatches each request to the context whose path matches, and
    // deployWebApp adds handlers to it while the server runs.
    this.contexts = new ContextHandlerCollection();
    this.jetty.setHandler(this.contexts);
  }

  @Override
  public void start() throws AbortServiceException {
    super.start();

    try {
      // jetty is only created in init, so init must have run before this.
      jetty.start();
    }
    catch (Exception e) {
      // Releases whatever Jetty managed to start before the failure is reported.
      terminate(false);
      String msg = "Unable to start the Jetty HTTP-service on address '%s' on port %d. Aborting start.";
      throw new AbortServiceException(String.format(msg, this.serverHost, this.PORT), e);
    }

    // Reads the real port, which differs from the configured one when it was 0.
    this.PORT = this.connector.getLocalPort();

    // A value of -1 is taken to mean the connector holds no open port.
    if (this.PORT == -1) {
      String msg = "Unable to retrieve a port number for the Jetty HTTP-service. Aborting start.";
      throw new AbortServiceException(msg);
    }

    try {
      this.jettyURL = new URL("http", this.extHost, this.PORT, "");
    }
    catch (MalformedURLException mue) {
      String msg = "Unable to create a URL for the Jetty servlet service. Aborting start.";
      throw new ConfigurationException(msg, mue);
    }

    if (logger.isLoggable(Level.INFO)) {
      logger.info(String.format("Jetty running on '%s'.", this.jettyURL));
    }
  }

  @Override
  public void shutdown(boolean emergency) {
    if (logger.isLoggable(Level.INFO)) {
      String msg;
      if (!emergency) {
        msg = "Shutting down Jetty ...";
      }
      else {
        msg = "Emergency shut down of Jetty...";
      }
      logger.info(msg);
    }

    // The superclass shutdown runs before Jetty is stopped.
    super.shutdown(emergency);

    terminate(emergency);

    if (logger.isLoggable(Level.INFO)) {
      logger.info("done.");
    }
  }

  protected void terminate(boolean emergency) {
    try {
      this.jetty.stop();
      // join blocks until the server threads have finished, so terminate returns only after Jetty
      // is down.
      this.jetty.join();
    }
    catch (Exception e) {
      this.logger.log(Level.SEVERE, "Exception while stopping the servlet service.", e);

      // let Jetty stop when the VM shuts down
      this.jetty.setStopAtShutdown(true);
    }

    logger.info("done.");
  }

  @Override
  public URL getBaseURL() {
    return jettyURL;
  }

  @Override
  public URL deployWebApp(String hierarchicalContext, DynamicServlet servlet, Map<String, Object> contextAttrs)
      throws ServletDeploymentException {
    // Short form with no base class, init parameters or URL mapping; the mapping then defaults to
    // "/".
    return deployWebApp(hierarchicalContext, null, servlet, null, contextAttrs, null);
  }

  @Override
  public URL deployWebApp(String hierarchicalContext, Class<?> baseClass, DynamicServlet servlet,
      Map<String, String> initParams, Map<String, Object> contextAttrs, String urlMapping)
      throws ServletDeploymentException {
    ArgChecks.notEmpty(hierarchicalContext, "hierarchicalContext");
    ArgChecks.notNull(servlet, "servlet");

    String servletName = servlet.getServletName();

    String termContext, nonTermContext;
    // Builds both forms of the context: "orders/" gives term "orders/" and non-term "orders", and
    // "orders" gives the same pair.
    if (hierarchicalContext.endsWith("/")) {
      termContext = hierarchicalContext;
      nonTermContext = hierarchicalContext.substring(0, hierarchicalContext.length() - 1);
    }
    else {
      termContext = hierarchicalContext + "/";
      nonTermContext = hierarchicalContext;
    }

    URL ret;
    try {
      // The trailing-slash form is resolved relative to the base URL, so the returned URL points
      // at the context itself rather than at a sibling path.
      ret = new URL(this.jettyURL, termContext);
    }
    catch (MalformedURLException mue) {
      String msg = "Cannot create a URL for the servlet '%s'. Maybe its context path '%s' is not allowed in an URL.";
      msg = String.format(msg, servletName, hierarchicalContext);
      throw new ServletDeploymentException(msg, mue);
    }

    ServletContextHandler contextHandler = new ServletContextHandler();
    try {
      // try to set the base of the class path as the base resource for this servlet
      if (baseClass != null) {
        // Looks up the base class's own class file; for a class Foo in package a.b this yields a
        // URL ending in a/b/Foo.class.
        String baseClassName = baseClass.getSimpleName() + ".class";
        URL virtualBase = baseClass.getResource(baseClassName);
        if (virtualBase != null) {
          StringBuilder sb = new StringBuilder(virtualBase.toString());
          // Cuts off the trailing "Foo.class" part, leaving the URL of the directory that holds
          // the class file.
          sb.delete(sb.length() - baseClassName.length(), sb.length());
          virtualBase = new URL(sb.toString());
          try (Resource base = Resource.newResource(virtualBase)) {
            if (base == null) {
              String msg = "'%s' could not be resolved to a valid base path.";
              throw new IOException(String.format(msg, virtualBase));
            }
            if (!base.exists()) {
              String msg = "'%s' does not exist.";
              throw new IOException(String.format(msg, virtualBase));
            }
            // Static resources of the context are served from that directory.
            contextHandler.setBaseResource(base);
          }
        }
      }

      if (contextAttrs != null) {
        // Every entry becomes a servlet context attribute, readable by the servlet through its
        // ServletContext.
        for (Map.Entry<String, Object> entry : contextAttrs.entrySet()) {
          contextHandler.setAttribute(entry.getKey(), entry.getValue());
        }
      }
    }
    catch (IOException ioe) {
      throw new ServletDeploymentException(ioe);
    }

    // Jetty context paths start with "/", so "orders" becomes "/orders" while "/orders" is kept as
    // it is.
    if (nonTermContext.startsWith("/")) {
      contextHandler.setContextPath(nonTermContext);
    }
    else {
      contextHandler.setContextPath("/" + nonTermContext);
    }

    if (urlMapping == null) {
      urlMapping = "/";
    }
    // The listener receives the same servlet instance and mapping that are registered below.
    contextHandler.addEventListener(new DynamicServletListener(servlet, urlMapping));

    // Wraps the caller's servlet instance, so that instance serves the requests instead of a new
    // one.
    ServletHolder servletHolder = new ServletHolder(servlet);

    // set servlet's init parameters
    if (initParams != null) {
      for (Map.Entry<String, String> entry : initParams.entrySet()) {
        servletHolder.setInitParameter(entry.getKey(), entry.getValue());
      }
    }
    servletHolder.setName(servletName);
    contextHandler.addServlet(servletHolder, urlMapping);
    // Gives each context its own session handler, so sessions are not shared between deployed
    // servlets.
    contextHandler.setSessionHandler(new SessionHandler());

    // Synchronize while adding handler. Concurrent changes might result in inconsistent data
    synchronized (this) {
      // Adding, starting and recording all happen under one lock, so undeployWebApp never sees a
      // handler that is half registered.
      this.contexts.addHandler(contextHandler);

      try {
        contextHandler.start();
      }
      catch (Exception e) {
        // A handler that failed to start is taken out again, so no broken context stays reachable.
        this.contexts.removeHandler(contextHandler);

        String msg = "An unspecified exception occurred when starting the context handler for the servlet '%s' (context '%s').";
        msg = String.format(msg, servletName, hierarchicalContext);
        throw new ServletDeploymentException(msg, e);
      }

      // Recorded only after a successful start, using the context string as given, not its
      // normalised form.
      this.handlers.put(Pair.pair(hierarchicalContext, servletName), contextHandler);
    }

    return ret;
  }

  @Override
  public void undeployWebApp(String hierarchicalContext, String servletName) throws ServletDeploymentException {
    // Must match the strings used at deployment exactly: a servlet deployed under "orders/" is not
    // found under "orders".
    Pair<String, String> pair = Pair.pair(hierarchicalContext, servletName);

    Handler handler;
    // Synchronize while removing handler. Concurrent changes might result in inconsistent data
    synchronized (this) {
      // Removing from the map and from the collection together keeps the two consistent for
      // concurrent deployments.
      handler = this.handlers.remove(pair);
      if (handler == null) {
        String msg = "The servlet '%s' (context '%s') is not deployed to this servlet service. Is all the data for the web application provided?";
        msg = String.format(msg, servletName, hierarchicalContext);
        throw new ServletDeploymentException(msg);
      }

      this.contexts.removeHandler(handler);
    }

    try {
      // Stopping happens outside the lock; if it fails, the handler has already been unregistered
      // and stays unregistered.
      handler.stop();
    }
    catch (Exception e) {
      String msg = "An unspecified exception occurred when stopping the context handler for the servlet '%s' (context '%s').";
      msg = String.format(msg, servletName, hierarchicalContext);
      throw new ServletDeploymentException(msg, e);
    }
  }
}
