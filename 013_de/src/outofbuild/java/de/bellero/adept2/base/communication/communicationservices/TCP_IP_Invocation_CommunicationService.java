/*
 * Sets up a TCP/IP transport for remote method invocation, using settings from the configuration.
 * The constructor reads those settings, picks the local address the server binds to, and builds
 * two chains. The stub chain serialises outgoing InvocationMessages and sends them through a
 * TCP_IP_Client. The skeleton chain turns received bytes into invocations for an
 * InvocationSkeleton. The TCP_IP_Server receives this service as its stack factory, so it uses the
 * skeleton chain built here. init() must run before use: it initialises the server, reads back its
 * port and only then creates the remote object identifier factory. start() starts the server, and
 * both shutdown paths stop the server before the two chains.
 */
package de.bellero.adept2.base.communication.communicationservices;

import de.bellero.adept2.base.communication.ADEPT2CallbackExport;
import de.bellero.adept2.base.communication.ADEPT2CommunicationStackFactory;
import de.bellero.adept2.base.communication.ADEPT2RemoteObjectIdentifierFactory;
import de.bellero.adept2.base.communication.ADEPT2ServiceExport;
import de.bellero.adept2.base.communication.ADEPT2StubFactory;
import de.bellero.adept2.base.communication.CommunicationService;
import de.bellero.adept2.base.communication.CommunicationStack;
import de.bellero.adept2.base.communication.defaultimplementation.DefaultADEPT2CallbackExport;
import de.bellero.adept2.base.communication.defaultimplementation.DefaultADEPT2RemoteObjectIdentifierFactory;
import de.bellero.adept2.base.communication.defaultimplementation.DefaultADEPT2ServiceExport;
import de.bellero.adept2.base.communication.invocation.CallbackInvocationStubFactory;
import de.bellero.adept2.base.communication.invocation.InvocationDelegate;
import de.bellero.adept2.base.communication.invocation.InvocationMessage;
import de.bellero.adept2.base.communication.invocation.InvocationReplyMessage;
import de.bellero.adept2.base.communication.invocation.InvocationSkeleton;
import de.bellero.adept2.base.communication.invocation.InvocationStub;
import de.bellero.adept2.base.communication.invocation.ServiceInvocationStubFactory;
import de.bellero.adept2.base.communication.serialisation.XStreamDeserialiserSerialiser;
import de.bellero.adept2.base.communication.serialisation.XStreamSerialiserDeserialiser;
import de.bellero.adept2.base.communication.tcp_ip.TCP_IP_Client;
import de.bellero.adept2.base.communication.tcp_ip.TCP_IP_Server;
import de.bellero.adept2.base.configuration.AbortServiceException;
import de.bellero.adept2.base.configuration.ConfigurationDescription;
import de.bellero.adept2.base.configuration.ConfigurationException;
import de.bellero.adept2.base.configuration.Property;
import de.bellero.adept2.base.registry.AbstractRegistry;
import de.bellero.adept2.base.service.ADEPT2Service;
import de.bellero.adept2.base.service.AbstractADEPT2Service;
import de.bellero.adept2.base.service.Registry;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.URI;
import java.net.UnknownHostException;
import java.util.Enumeration;

import org.apache.commons.configuration.Configuration;

/**
 * Declares every key the constructor reads, with its type and declared default; the IP address key
 * has no default, and the constructor handles a missing or blank value itself.
 */
@ConfigurationDescription(
        properties =
        {
                @Property(
                        name = TCP_IP_Invocation_CommunicationService.CS_TCP_IP_INVOCATION_IP_ADDRESS,
                        type = Property.Type.STRING,
                        description = "This property is used to set the address of the socket. This is "
                                + "needed to set the right interface, if e.g. a server has more than one network interface card. "
                                + "If the given address is not registered on the actual machine a "
                                + "configuration exception is thrown. If nothing is provided, the default address of the actual machine will be used."),
                @Property(
                        name = TCP_IP_Invocation_CommunicationService.CS_TCP_IP_INVOCATION_PORT,
                        type = Property.Type.INT,
                        description = "This property is used to set the port where the socket should listen for incoming messages. The default port is '50001'.",
                        defaultValue = "50001"),
                @Property(
                        name = TCP_IP_Invocation_CommunicationService.CS_TCP_IP_INVOCATION_LOCALHOST_FLAG,
                        type = Property.Type.BOOLEAN,
                        description = "This property is used to signal, if localhost, i.e. 127.0.0.1, "
                                + "should be used as address. If nothing is provided, false will be assumed.",
                        defaultValue = "false"),
                @Property(
                        name = TCP_IP_Invocation_CommunicationService.CS_TCP_IP_INVOCATION_CLIENT_TIMEOUT,
                        type = Property.Type.LONG,
                        description = "The time in milliseconds [ms] the TCP_IP_Client waits "
                                + "for server responses. The default timeout is 60 seconds.",
                        defaultValue = "60000"),
                @Property(
                        name = TCP_IP_Invocation_CommunicationService.CS_TCP_IP_INVOCATION_SERVER_TIMEOUT,
                        type = Property.Type.LONG,
                        description = "The time in milliseconds [ms] the TCP_IP_Server waits "
                                + "for server requests. The default timeout is 60 seconds.",
                        defaultValue = "60000"),
                @Property(
                        name = TCP_IP_Invocation_CommunicationService.CS_TCP_IP_INVOCATION_ROUTER_IP,
                        type = Property.Type.STRING,
                        description = "This property is used to set the ip address of a network router. "
                                + "This property is used for a workaround to be abled to connect to a server from within a local network."
                                + "The default value is the empty string.",
                        defaultValue = ""),
                @Property(
                        name = TCP_IP_Invocation_CommunicationService.CS_TCP_IP_INVOCATION_VERSION,
                        type = Property.Type.STRING,
                        description = "This property is used to set the version of the applications. The communication"
                                + " will check, if the version matches, to prohibit possible mismatches in the API.",
                        defaultValue = "Release0808")
                
        }
    )
public class TCP_IP_Invocation_CommunicationService extends AbstractADEPT2Service
        implements CommunicationService<byte[], byte[], InvocationMessage, InvocationReplyMessage>,
        ADEPT2CommunicationStackFactory<byte[], byte[], InvocationMessage, InvocationReplyMessage>
{


  // An InvocationStub bound to the configured version, handed out unchanged by
  // getInvocationDelegate.
  private final InvocationDelegate invocationDelegate;
  // Stays null until init() has read the server port, so getADEPT2RemoteObjectIdentifierFactory
  // returns null before init.
  protected ADEPT2RemoteObjectIdentifierFactory roiFactory;
  private final ADEPT2ServiceExport serviceExport;
  private final ADEPT2StubFactory<ADEPT2Service> serviceStubFactory;
  private final ADEPT2CallbackExport callbackExport;
  private final ADEPT2StubFactory<Object> callbackStubFactory;

  // Outgoing chain: an InvocationMessage is serialised with XStream and the bytes go to the
  // TCP_IP_Client, which waits up to clientTimeout for the reply.
  protected CommunicationStack<InvocationMessage, InvocationReplyMessage> stubCommunicationStack;

  // Incoming chain: raw bytes are deserialised and passed to the InvocationSkeleton, and the reply
  // comes back as bytes for the server to send.
  private final CommunicationStack<byte[], byte[]> skeletonCommunicationStack;

  // Built in the constructor; init, start and both shutdown paths delegate to it.
  protected TCP_IP_Server server;

  // When non-empty, this address replaces the bind address inside the remote object identifiers;
  // the server still binds to serverHostIP.
  protected String routerIP;

  // Holds the simpleInstanceName passed to the constructor and becomes the first argument of every
  // identifier factory created in init.
  private final String  SCHEMA_IDENTIFIER;
  
  // The key names below are the same constants the class annotation uses, so the declared
  // properties and the keys read always match.
  public static final String CS_TCP_IP_INVOCATION_LOCALHOST_FLAG   = "Localhost";

  public static final String CS_TCP_IP_INVOCATION_IP_ADDRESS        = "IPAddress";

  public static final String CS_TCP_IP_INVOCATION_PORT              = "Port";

  public static final String CS_TCP_IP_INVOCATION_ROUTER_IP         = "RouterIP";

  public static final String CS_TCP_IP_INVOCATION_CLIENT_TIMEOUT    = "ClientTimeout";

  public static final String CS_TCP_IP_INVOCATION_SERVER_TIMEOUT    = "ServerTimeout";

  public static final String CS_TCP_IP_INVOCATION_VERSION           = "Version";

  // das ist die InetAddress, auf die der Server gebunden wird
  protected InetAddress      serverHostIP   = null;

  // The port the server reports after its own init, not the configured one; it stays 0 until init
  // runs.
  protected int              port;

  // Both values are in milliseconds and fixed at construction; clientTimeout goes to the
  // TCP_IP_Client, serverTimeout to the TCP_IP_Server.
  protected final long       clientTimeout;
  protected final long       serverTimeout;

  /**
   * Creates a new TCP/IP CommunicationService with the specified configuration. Attention: you have
   * to call {@link #init(URI[]) init} before use!
   * 
   * @param configuration
   * @param registryWrapper
   * @param registry
   * @param simpleInstanceName
   * @throws ConfigurationException
   */
  @SuppressWarnings("unchecked")
  public TCP_IP_Invocation_CommunicationService(Configuration configuration, Registry registryWrapper,
          AbstractRegistry registry, String simpleInstanceName) throws ConfigurationException
  {
    super(configuration, registryWrapper);
    String infoMessage;      
    String version;
    int configuredPort;

    // The final fields clientTimeout, serverTimeout and SCHEMA_IDENTIFIER are assigned inside this
    // try; this compiles only because every catch below throws, so no path leaves them unset.
    try
    { 
      infoMessage = "Configure TCP_IP_Invocation_CommunicationService...";
      logger.info(infoMessage);
      
      // The same version string goes to both the stub and the skeleton, so outgoing and incoming
      // invocations are tagged and checked against one value.
      version = configuration.getString(CS_TCP_IP_INVOCATION_VERSION);
      
      boolean localhost  = configuration.getBoolean(CS_TCP_IP_INVOCATION_LOCALHOST_FLAG);
      infoMessage = String.format("Set localhost flag to '%s'.", localhost);
      logger.info(infoMessage);
      
      // Passed to the server unchanged; the port actually in use is read back from the server in
      // init.
      configuredPort = configuration.getInt(CS_TCP_IP_INVOCATION_PORT);
      
      routerIP = configuration.getString(CS_TCP_IP_INVOCATION_ROUTER_IP);
      infoMessage = String.format("Set routerIP to '%s'.", routerIP);
      logger.info(infoMessage);
      
      clientTimeout = configuration.getLong(CS_TCP_IP_INVOCATION_CLIENT_TIMEOUT);
      infoMessage = String.format("Set client timeout to '%s'.", clientTimeout);
      logger.info(infoMessage);
      
      serverTimeout = configuration.getLong(CS_TCP_IP_INVOCATION_SERVER_TIMEOUT);
      infoMessage = String.format("Set server timeout to '%s'.", serverTimeout);
      logger.info(infoMessage);
      
      
      SCHEMA_IDENTIFIER = simpleInstanceName;
      infoMessage = String.format("Set SCHEMA_IDENTIFIER to '%s'.", SCHEMA_IDENTIFIER);
      logger.info(infoMessage);
      
      String ipAddress = configuration.getString(CS_TCP_IP_INVOCATION_IP_ADDRESS);

      // Three cases pick the bind address: the localhost flag wins, then a blank address falls
      // back to the machine's default host, and otherwise the configured address is resolved and
      // must be local.
      if (localhost)
      {
        // InetAddress.getByName(null) yields the loopback address.
        serverHostIP = InetAddress.getByName(null);
        infoMessage = String.format("Localhost flag was set to 'TRUE', so set serverHostIP to '%s'!",
                serverHostIP);
        logger.info(infoMessage);
      } 
      else
      {
        // A whitespace-only value such as "  " counts as not configured, the same as a missing
        // key.
        if ((ipAddress == null) || (ipAddress.trim().length() == 0))
        {
          serverHostIP = InetAddress.getLocalHost();
          infoMessage = String.format(
                        "No serverHostIP was configured and localhost flag was not set, so set serverHostIP to default value '%s'!", 
                        serverHostIP);
          logger.info(infoMessage);
        } 
        else
        {
          // getByName accepts a host name as well as a literal address; a name that cannot be
          // resolved throws UnknownHostException, which becomes a ConfigurationException below.
          serverHostIP = InetAddress.getByName(ipAddress);
          
          // An address that matches none of this machine's interfaces is rejected here, so the
          // server is never created with it.
          if (isRemoteAddress(serverHostIP))
          {
              throw new ConfigurationException("The ip address specified in the configuration is not from the actual machine! Cancelling execution!");
          }
          infoMessage = String.format("Set serverHostIP to '%s' as configured!", serverHostIP);
          logger.info(infoMessage);
        }
      }
      
      infoMessage = "Configure TCP_IP_Invocation_CommunicationService...done";
      logger.info(infoMessage);
      
      
    } catch (UnknownHostException e)
    {
      throw new ConfigurationException(
              "Hostname couldn't be resolved! Cancelling execution!", e);
    } catch (NumberFormatException e)
    {
      throw new ConfigurationException(
              "NumberFormatException for Port: specified value is not of type int! Cancelling execution!",
              e);
    } catch (SocketException e)
    {
        // Only isRemoteAddress throws SocketException here, while it enumerates the network
        // interfaces.
        throw new ConfigurationException("SocketException while trying to check whether the configured IP address is from the actual machine.");
    }

    // The chains and factories are built after the try, so every configuration value they use is
    // already set and validated.
    invocationDelegate = new InvocationStub(configuration, registryWrapper, this, version);

    // The skeleton terminates the incoming chain: the deserialiser in front of it decodes bytes
    // into InvocationMessages for it.
    CommunicationStack<InvocationMessage, InvocationReplyMessage> skeletonStackTerminator = new InvocationSkeleton(
            this, version);

    skeletonCommunicationStack = new XStreamDeserialiserSerialiser<InvocationMessage, InvocationReplyMessage>(
            skeletonStackTerminator);

    // The TCP client terminates the outgoing chain; the serialiser in front of it turns
    // InvocationMessages into the bytes it sends.
    CommunicationStack<byte[], byte[]> stubStackTerminator = new TCP_IP_Client(this.clientTimeout);
    stubCommunicationStack = new XStreamSerialiserDeserialiser<InvocationMessage, InvocationReplyMessage>(
            stubStackTerminator);

    // Service and callback exports and stub factories all work through this service; only the
    // service stub factory also gets the registry.
    serviceExport = new DefaultADEPT2ServiceExport(this);
    serviceStubFactory = new ServiceInvocationStubFactory(registry, this);
    callbackExport = new DefaultADEPT2CallbackExport(this);
    callbackStubFactory = new CallbackInvocationStubFactory(this);

    // Runs last, so both chains the server obtains through getADEPT2CommunicationStackFactory
    // (this service) already exist.
    server = new TCP_IP_Server(this, serverHostIP, configuredPort, 
                              serverTimeout, getADEPT2CommunicationStackFactory());
  }
  
  // Steps must stay in this order: server.init() must run before getPort(), and the identifier
  // factory needs that port.
  @Override
  public void init(URI[] myURIs) throws AbortServiceException
  {
    super.init(myURIs);
    server.init();
    this.port = server.getPort();
    
    // a configured router address takes precedence over the local address
    String ip;
    if (routerIP != null && routerIP.length() > 0) {
      ip = routerIP;
    }
    else {
      ip = serverHostIP.getHostAddress();
    }
    
    this.roiFactory = new DefaultADEPT2RemoteObjectIdentifierFactory(SCHEMA_IDENTIFIER, ip, this.port);
    
	String infoMessage = String.format("Set communication port to '%s'.", port);
	logger.info(infoMessage);
  }
  
   
  @Override
  public void start() throws AbortServiceException
  {
    super.start();
    server.start();

  }

  @Override
  public void shutdown()
  {
    // The server is stopped before the two chains that handle its traffic.
    super.shutdown();
    server.shutdown();
    skeletonCommunicationStack.shutdown();
    stubCommunicationStack.shutdown();

  }

  @Override
  public void emergencyShutdown()
  {
    // Only the server gets an emergency stop; both chains get their normal shutdown.
    super.emergencyShutdown();
    server.emergencyShutdown();
    skeletonCommunicationStack.shutdown();
    stubCommunicationStack.shutdown();
  }

  @Override
  public ADEPT2CallbackExport getADEPT2CallbackExport()
  {
    return callbackExport;
  }

  @Override
  public ADEPT2StubFactory<Object> getADEPT2CallbackStubFactory()
  {
    return callbackStubFactory;
  }

  @Override
  public ADEPT2CommunicationStackFactory<byte[], byte[], InvocationMessage, InvocationReplyMessage> getADEPT2CommunicationStackFactory()
  {
    // The service is its own stack factory, which is the object the server received in the
    // constructor.
    return this;
  }

  @Override
  public ADEPT2ServiceExport getADEPT2ServiceExport()
  {
    return serviceExport;
  }

  @Override
  public ADEPT2StubFactory<ADEPT2Service> getADEPT2ServiceStubFactory()
  {
    return serviceStubFactory;
  }

  @Override
  public ADEPT2RemoteObjectIdentifierFactory getADEPT2RemoteObjectIdentifierFactory()
  {
     return roiFactory;
  }

  @Override
  public InvocationDelegate getInvocationDelegate()
  {
    return invocationDelegate;
  }

  @Override
  public CommunicationStack<byte[], byte[]> getSkeletonCommunicationStack()
  {
    return skeletonCommunicationStack;
  }

  @Override
  public CommunicationStack<InvocationMessage, InvocationReplyMessage> getStubCommunicationStack()
  {
    return stubCommunicationStack;
  }

  @Override
  public InetAddress getListeningAddress()
  {
    // Always the bind address, even when a router IP is advertised in identifiers.
    return serverHostIP;
  }

  /**
   * Checks whether the given address belongs to none of the network interfaces of this machine.
   * 
   * @param ipToCheck
   * @return true if no local network interface has the given address
   * @throws SocketException
   */
  private boolean isRemoteAddress(InetAddress ipToCheck) throws SocketException
  {
    Enumeration<NetworkInterface> networkInterfaces  = NetworkInterface.getNetworkInterfaces();
    boolean                       remoteAddress      = true;
    
    while(networkInterfaces.hasMoreElements()&&remoteAddress)
    {
      NetworkInterface             iface      = networkInterfaces.nextElement();
      Enumeration<InetAddress>     addresses  = iface.getInetAddresses();
      
      while(addresses.hasMoreElements())
      {
        InetAddress    address  = addresses.nextElement();

        if(address.equals(ipToCheck))
        {
           remoteAddress  = false;
           break;
        }
      }      
    }
    
    return remoteAddress;
  }
  
}
