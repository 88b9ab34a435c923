package de.bellero.adept2.ui.htmlgui.httpservice;

import de.bellero.adept2.base.configuration.AbortServiceException;
import de.bellero.adept2.base.configuration.ConfigurationDescription;
import de.bellero.adept2.base.configuration.ConfigurationException;
import de.bellero.adept2.base.configuration.Property;
import de.bellero.adept2.base.service.AbstractADEPT2Service;
import de.bellero.adept2.base.service.Registry;
import de.bellero.adept2.base.sessionmanagement.SessionToken;

import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.URI;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.Enumeration;
import java.util.logging.Level;

import org.apache.commons.configuration2.Configuration;
import org.mortbay.jetty.Connector;
import org.mortbay.jetty.Server;
import org.mortbay.jetty.bio.SocketConnector;
import org.mortbay.jetty.handler.ContextHandler;
import org.mortbay.jetty.servlet.ServletHandler;
import org.mortbay.jetty.servlet.ServletHolder;
import org.mortbay.log.Log;
import org.mortbay.thread.QueuedThreadPool;
import org.mortbay.thread.ThreadPool;

/**
 * Runs one Jetty server with a single socket connector and one servlet under
 * /BelleRoHTTPService. With the default Port 0 the real port is only known after start, which
 * then rewrites myTcpPort and builds myURL from it.
 */
@ConfigurationDescription(properties={
		@Property(name=JettyHTTPD.PROPERTY_THREAD_COUNT, type=Property.Type.INT, defaultValue="100", description="The amount of concurrent requests this HTTP-service can" +
    "handle."),
		@Property(name=JettyHTTPD.PROPERTY_PORT, type=Property.Type.INT, defaultValue="0", description="The port on which this HTTP-service will listen." +
				" Usually a random port will be picked for not interfering with other applications."),
		@Property(name=JettyHTTPD.PROPERTY_IP_ADDRESS, type=Property.Type.STRING, description="Specifies the address of this HTTP-service." +
        " This is needed to set the right network interface, if e.g. there is more than one network interface card. If the designated address is not registered on the actual machine" +
        " a configuration exception is thrown. If nothing is provided, the default address of the actual machine will be used."),
        @Property(name=JettyHTTPD.PROPERTY_LOCALHOST_FLAG, type=Property.Type.BOOLEAN, defaultValue="false", description="This property is used to signal," +
                " if localhost, i.e. 127.0.0.1, should be used as address. If nothing is provided, false will be assumed.")
		})

 
public class JettyHTTPD extends AbstractADEPT2Service implements HTTPService {
    
	/**
	 * Configuration property key for the thread count.
	 */
	public static final String PROPERTY_THREAD_COUNT = "ThreadCount";
    
	/**
	 * Configuration property key for the port number.
	 */
	public static final String PROPERTY_PORT = "Port";
    
	/**
	 * Configuration property key for the ip address.
	 */
	public static final String PROPERTY_IP_ADDRESS = "IPAddress";
	
	/**
     * Configuration property key for the localhost flag.
     */
    public static final String PROPERTY_LOCALHOST_FLAG = "Localhost";
    
        
    // Holds the configured port until start; afterwards it holds the port the connector actually
    // bound, so a configured 0 becomes the port that was picked.
    protected int myTcpPort;
        
    protected int threadCount;
    
    // Used both as the connector's bind host and as the host part of myURL, so clients are given
    // the same address the server listens on.
    protected String serverHost = null;
    
    // Only set once start has bound the connector.
    protected URL myURL;
    
    protected Server jetty;
    
    protected Connector connector;
    
    // Created in init; registerReplyHandler and deregisterReplyHandler rely on init having run
    // first.
    private BelleRoHTTPService httpService;
    
    /**
     * A new {@link JettyHTTPD} based on the configuration provided. 
     * See the class annotation for more information about the settings.
     * 
     * @param configuration
     *             (importance: 2)
     *             The configuration.
     * @param serviceRegistry
     *             (importance: 2)
     *             The service registry to lookup other services.
     * @throws ConfigurationException 
     *             Thrown if a required property was not set or could not be evaluated as it is e.g. the case for properties requiring an IP address
     *             as value.
     */
    public JettyHTTPD(Configuration configuration, Registry serviceRegistry) throws ConfigurationException {
    	super(configuration, serviceRegistry, HTTPService.class);
    	threadCount = configuration.getInt(PROPERTY_THREAD_COUNT);
    	
    	try{
    		String infoMessage = "Configure Jetty...";
			logger.info(infoMessage);
    		boolean localhost = configuration.getBoolean(PROPERTY_LOCALHOST_FLAG);
    		infoMessage = String.format("Set localhost flag to \'%s\'.", localhost);
			logger.info(infoMessage);
    		myTcpPort = configuration.getInt(PROPERTY_PORT);
        	String ipAddress = configuration.getString(PROPERTY_IP_ADDRESS);
        	// The localhost flag takes precedence: when it is true, any configured IPAddress is
        	// ignored.
        	if(localhost){
				serverHost = "localhost";
				infoMessage = String.format("Localhost flag was set to \'TRUE\', so set serverHostIP to \'%s\'!", serverHost);
				logger.info(infoMessage);
			}else if(ipAddress == null || ipAddress.trim().length() == 0){
	    		//if no host ip address is set we take per default the ip address of the machine running this platform
	    		serverHost = InetAddress.getLocalHost().getHostAddress();
	    		infoMessage = String.format("No serverHostIP was configured and localhost flag was not set, so set serverHostIP to default value \'%s\'!", serverHost);
	    		logger.info(infoMessage);
	    	}else{
	    		//we have to check if the configured address is a valid address of this machine
	    		serverHost = ipAddress;
	    		// Rejects a configured host that does not resolve, as well as one that resolves to
	    		// an address not assigned to any local interface.
	    		if(isRemoteAddress(serverHost)){
	    			throw new ConfigurationException("The ip address specified in the configuration is not from the actual machine! Cancelling execution!");
	    		}else{
	    			infoMessage = String.format("Set serverHostIP to \'%s\' as configured!", serverHost);
	    			logger.info(infoMessage);
	    		}
	    	}
        	infoMessage = "Configure TCP_IP_Invocation_CommunicationService... done.";
			logger.info(infoMessage);
    	}catch(UnknownHostException e){
    		// Raised by getLocalHost when no IPAddress is configured, or by the address lookup.
    		throw new ConfigurationException("Hostname couldn't be resolved! Cancelling execution!", e);
    	}catch(SocketException se){
    		// Raised while enumerating the network interfaces in isRemoteAddress.
    		throw new ConfigurationException("Network interfaces couldn't be resolved! Cancelling execution!", se);
    	}catch(NumberFormatException e){
    		throw new ConfigurationException("NumberFormatException for " + PROPERTY_PORT + ": specified value is not of type int! Cancelling execution!", e);
    	}
    
    }
        
    /**
     * Checks, if the given host string can be resolved to an address and - if yes - if that address is configured on the local machine.
     * 
     * @param hostString
     *             (importance: 3)
     *             The host string to resolve.
     * @return Whether the given host string cannot be resolved or is not an address of the local machine.
     * @throws SocketException
     *             If the network interfaces of the local machine cannot be retrieved.
     */
    private boolean isRemoteAddress(String hostString) throws SocketException{
        InetAddress ipToCheck;
        try{
            // A host name is accepted as well; only the single address returned here is compared
            // against the interfaces.
            ipToCheck = InetAddress.getByName(hostString);
        }catch(UnknownHostException e){
            logger.severe("Unable to resolve configured host string: " + hostString);
            return true;
        }
        boolean remoteAddress = true;
        Enumeration<NetworkInterface> ifaces = NetworkInterface.getNetworkInterfaces();
        while(ifaces.hasMoreElements()){
            NetworkInterface iface = ifaces.nextElement();
            Enumeration<InetAddress> addresses = iface.getInetAddresses();
            // The inner loop ends at the first match; once the flag is false, the remaining
            // interfaces add nothing.
            while(addresses.hasMoreElements() && remoteAddress){
                InetAddress ia = addresses.nextElement();
                if(ia.equals(ipToCheck)){
                    remoteAddress = false;
                    break;
                }
            }
        }
        return remoteAddress;
    }
    
	/**
	 * Delegates to BelleRoHTTPService.registerReplyHandler.
	 * @param token Token of the session.
	 * @param sessionID Session ID to identify the current session.
	 * @param replayHandler The reply handler for this session.
     * @throws MalformedURLException For internal errors.
	 */
    @Override
    public void registerReplyHandler(SessionToken token, String sessionID, HTTPReplyHandler replayHandler) throws MalformedURLException {    
    	// The session is marked finished in the finally block, so it is released even when the
    	// delegation throws.
    	super.sessionActive(token);
    	try{ 
        	httpService.registerReplyHandler(token, sessionID, replayHandler);    		
    	}finally{
    		super.sessionFinished(token);
    	}
    }

	/**
	 * Delegates to BelleRoHTTPService.deregisterReplyHandler.
	 * @param token Token of the session.
	 * @param sessionID Session ID to identify the current session.
	 */
	@Override
	public void deregisterReplyHandler(SessionToken token, String sessionID){
		super.sessionActive(token);
    	try{
    		httpService.deregisterReplyHandler(token, sessionID);    		
    	}finally{
    		super.sessionFinished(token);
    	}
	}

	/**{@inheritDoc}
	 * Initializes this HTTP-service.
	 */
    @Override
    public void init(URI[] myURIs, URI[] globalExportedUris) throws AbortServiceException {    
        // Builds the server without starting it; start must follow init.
        super.init(myURIs, globalExportedUris);
        Log.setLog(null);
    	jetty = new Server();
    	// threadCount caps the pool, and with it the number of requests handled concurrently.
    	ThreadPool threadPool = new QueuedThreadPool(threadCount);
        jetty.setThreadPool(threadPool);
        
    	connector = new SocketConnector();
        connector.setPort(myTcpPort);
        // Binding to serverHost limits listening to that one address; "localhost" means loopback
        // only.
        connector.setHost(serverHost);
        jetty.addConnector(connector);

        ContextHandler contextHandler = new ContextHandler();
        // This path must match the path used for myURL in start.
        contextHandler.setContextPath( "/BelleRoHTTPService" );
        jetty.addHandler(contextHandler);

        ServletHandler servletHandler = new ServletHandler();        
        contextHandler.addHandler(servletHandler);
		
		httpService = new BelleRoHTTPService();
		// The platform that starts this service serves the servlet; start hands it its URL.
		httpService.embedded = true;
		ServletHolder servlet = new ServletHolder( httpService );
		// Every request under the context goes to the single BelleRoHTTPService instance.
		servletHandler.addServletWithMapping( servlet, "/" );
	}

    /**{@inheritDoc}
     * Starts this HTTP-service.
     */
	@Override
	public void start() throws AbortServiceException {
		super.start();
		try {
			jetty.start();			
		} catch (Exception e) {
			String msg = "Unable to start the Jetty HTTP-service on address '%s' on port%d. Aborting start.";
			throw new ConfigurationException(String.format(msg, serverHost, myTcpPort), e);
		}
		
		// The bound port is read back from the connector, for example 0 becomes 41873. A result of
		// -1 means the connector is not open.
		if ((myTcpPort = connector.getLocalPort()) == -1) {
			String msg = "Unable to retrieve a port number for the Jetty HTTP-service. Aborting start.";
			throw new ConfigurationException(msg);
		}
		
		try {
			// The path repeats the context path from init, with a trailing slash.
			myURL = new URL("http", serverHost, myTcpPort, "/BelleRoHTTPService/");
		} catch (MalformedURLException mue) {
			throw new ConfigurationException("Unable to create a URL for the Jetty HTTP-service. Aborting start", mue);
		}
		
		// Set before signalStart, so the servlet knows its URL before the service is reported as
		// started.
		httpService.setURL(myURL);
		
		super.signalStart();
		logger.info(String.format("Jetty running on '%s'.", myURL));
	}

	/**{@inheritDoc}
     * Checks, if this HTTP-service is active.
     */
	@Override
	public boolean isActive() {
	    return super.isActive();
	}

	/**{@inheritDoc}
     * Stops this HTTP-service.
     */
	@Override
	public void shutdown(boolean emergency) {
		logger.info("Shutting down Jetty ...");
		// The base service is shut down before Jetty, and join waits for the server threads to
		// end.
		super.shutdown(emergency);
		
		try {
			jetty.stop();
			jetty.join();
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Exception while stopping the HTTP service.", e);
			// If stopping fails, Jetty is asked to stop when the JVM exits instead.
			jetty.setStopAtShutdown(true);
		}
		
		logger.info("done.");
	}

    /**{@inheritDoc}
     * Activates an emergency shutdown of this HTTP-service.
     */
	public void emergencyShutdown() {		
		logger.info("Emergency shut down of Jetty...");
		// Uses the same stop sequence as shutdown.
		super.shutdown(true);
		
		try {
			jetty.stop();
			jetty.join();
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Exception while stopping the HTTP service.", e);
			jetty.setStopAtShutdown(true);
		}
		
		logger.info("done.");
	}
	
	
}
