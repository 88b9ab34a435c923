package de.bellero.adept2.base.communication.defaultimplementation;

import de.bellero.adept2.base.communication.ADEPT2RemoteObjectIdentifierFactory;
import de.bellero.adept2.base.service.InternalServiceException;
import de.bellero.adept2.base.service.LogService;
import de.bellero.adept2.base.service.NameResolution;
import de.bellero.adept2.util.StringTools;
import de.bellero.adept2.util.types.Pair;
import de.bellero.adept2.util.types.Triple;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.function.Consumer;
import java.util.logging.Logger;

/**
 * The default implementation of the {@link ADEPT2RemoteObjectIdentifierFactory}.
 * <p>
 * If a {@link NameResolution} is set, it is used to create the remote object identifiers, otherwise the hierarchical
 * instance names follow the pattern {@code /service type/instance name}.
 */
public class DefaultADEPT2RemoteObjectIdentifierFactory
    implements ADEPT2RemoteObjectIdentifierFactory
{
    /**
     * The scheme of the {@link URI}s.
     */
    private final String schemaIdentifier;

    /**
     * The object IDs for server-side stubs and client-side proxies.
     */
    private long nextCallbackID = 0;

    /**
     * The name of the local machine where the service instance that uses this implementation resides.
     */
    private final String hostname;
    /**
     * The communication port the service instance that uses this implementation uses.
     */
    private final int port;
    /**
     * The name of the local machine where the service instance that uses this implementation resides - as seen by, e.g.
     * a load balancer.
     */
    private final String logHost;
    /**
     * The communication port the service instance that uses this implementation uses - as seen by, e.g. a load balancer.
     */
    private final int logPort;
    /**
     * The combination of {@link #logHost} {@link #logPort} or {@link #hostname} {@link #port} used to compare the
     * construction parameters with those of this object.
     */
    private final String hostCombined;

    /** The {@link Logger logger used} by this instance. */
    protected final Logger logger;
    /**
     * The {@link NameResolution} that is used by this instance. May be {@code null}, then the default pattern will be
     * used.
     */
    protected final NameResolution nameRes;


    /**
     * Deprecated Constructor, do not use it.
     * 
     * @param simpleInstName
     *        The logical service instance name assigned to this AdeptCommunicationService.
     * @param hostname
     *        The host name to be part of the RemoteObjectIdentifiers. Must not be {@code null}.
     * @param port
     *        The port for the communication service on the current host. Must be an integer in [0,65535].
     * @param logService
     *        The {@link LogService} to get the {@link Logger}s from.
     * @deprecated Use
     *             {@link #DefaultADEPT2RemoteObjectIdentifierFactory(String, String, int, String, int, NameResolution, LogService)}
     *             instead.
     */
    @Deprecated
    public DefaultADEPT2RemoteObjectIdentifierFactory(String simpleInstName, String hostname, int port,
            LogService logService)
    {
        this(simpleInstName, hostname, port, null, -1, null, logService);
    }


    /**
     * Creates a new {@link DefaultADEPT2RemoteObjectIdentifierFactory}.
     * 
     * @param simpleInstName
     *        The logical service instance name assigned to this AdeptCommunicationService.
     * @param hostname
     *        The host name to be part of the RemoteObjectIdentifiers. Must not be {@code null}.
     * @param port
     *        The port for the communication service on the current host. Must be an integer in [0,65535].
     * @param logHost
     *        The host name that can be used by external services to reach the host of the service instance. Allows
     *        logical service instances to reside on different hosts and be reachable via a load balancer. If not
     *        {@code null}, the path of the {@link URI}s will be
     *        {@code /[logical host name]:[logical port or physical port]/[signature resulting from
     *        implementing class]}.
     * @param logPort
     *        The port under which the instance is reachable by external services. Used in combination with the logical
     *        host name. Must be an integer in [0,65535] or -1 iff {@code logHost==null}.
     * @param nameRes
     *        The {@link NameResolution} used to create the paths of the remote {@link URI}s. May be {@code null}, then
     *        the default pattern will be used.
     * @param logService
     *        The {@link LogService} to get the {@link Logger}s from.
     */
    public DefaultADEPT2RemoteObjectIdentifierFactory(String simpleInstName, String hostname, int port, String logHost,
            int logPort, NameResolution nameRes, LogService logService)
    {
        // The instance name serves as the URI scheme, and checkUriSchema compares incoming URIs
        // against it, so it must be a valid scheme.
        this.schemaIdentifier = simpleInstName;
        this.hostname = hostname;
        this.port = port;
        this.logHost = logHost;
        // With a logical host, a negative logPort falls back to the physical port, and to 0 if
        // that is negative too. For example, logHost "lb", logPort -1, port 8080 gives logPort
        // 8080 and host combination ("lb", 8080).
        if (logHost != null)
        {
            if (-1 < logPort)
            {
                this.logPort = logPort;
            }
            else if (-1 < port)
            {
                this.logPort = port;
            }
            else
            {
                this.logPort = 0;
            }
            this.hostCombined = ADEPT2RemoteObjectIdentifierFactory.getHostnameCombined(this.logHost, this.logPort);
        }
        else
        {
            // Without a logical host, logPort is kept as given, and host comparison uses the
            // physical host and port.
            this.logPort = logPort;
            this.hostCombined = ADEPT2RemoteObjectIdentifierFactory.getHostnameCombined(this.hostname, this.port);
        }

        this.nameRes = nameRes;

        this.logger = logService.getClassSpecificJulLogger(getClass());
    }


    /**
     * Creates the {@link Triple} for a URI. This is a helper method to adapt the path to the possibly changed log host
     * and port, create the {@link URI}, and create the hostname combination string.
     * 
     * @param path
     *        The path to use for the {@link URI}
     * @param query
     *        The query to use for the {@link URI}.
     * @param id
     *        The String representation of the {@link URI}.
     * @param identifierType
     *        The name of the kind of identifier (like "remote object" or "callback") to use in error messages.
     * @return The {@link URI}, the hostname string, and the String representation.
     */
    protected Triple<URI, String, String> createIdTriple(String path, String query, String id, String identifierType)
    {
        // The logical host and port go into the path, while the authority stays physical. For
        // example, logHost "lb", logPort 80, path "/Type/inst" gives "/lb:80/Type/inst". The id
        // keeps the unprefixed path, so ids do not depend on the logical host.
        if (this.logHost != null)
        {
            StringBuilder pathBuilder = new StringBuilder("/");
            pathBuilder.append(this.logHost);
            pathBuilder.append(':').append(this.logPort);
            pathBuilder.append(path);
            path = pathBuilder.toString();
        }

        URI uri;
        try
        {
            uri = new URI(this.schemaIdentifier, null, this.hostname, this.port, path, query, null);
        }
        catch (URISyntaxException urise)
        {
            String msg = "Cannot create URI as %s for the host '%s' and port %d, an URISyntaxException occurred.";
            msg = String.format(msg, identifierType, this.hostname, Integer.valueOf(this.port));
            throw new InternalServiceException(msg, urise);
        }
        return new Triple<>(uri, this.hostCombined, id);
    }


    @Override
    public Pair<URI, String> createRemoteObjectIds(String serviceType, String serviceInstance)
    {
        String path;
        if (this.nameRes != null)
        {
            path = this.nameRes.getHierarchicalInstanceName(serviceType, serviceInstance);
        }
        else
        {
            // For example, "/Type/inst". checkServiceURI requires at least these two segments.
            path = String.format("/%s/%s", serviceType, serviceInstance);
        }
        Triple<URI, String, String> t = createIdTriple(path, null, path, "remote object");
        return new Pair<>(t.getFirst(), t.getThird());
    }


    @Override
    public Pair<URI, String> createCallbackIds(Class<?> callbackInterface)
    {
        String idString = Long.toString(generateCallbackID());
        // getCanonicalName is null for local and anonymous classes, which yields "/null".
        String path = new StringBuilder("/").append(callbackInterface.getCanonicalName()).toString();
        // For example, interface a.B with id 5 gives path "/a.B", query "5" and id "/a.B?5".
        // getCallbackObjectName rebuilds the same form to look callbacks up.
        String callbackId = new StringBuilder(path).append('?').append(idString).toString();
        Triple<URI, String, String> t = createIdTriple(path, idString, callbackId, "callback");
        return new Pair<>(t.getFirst(), t.getThird());
    }


    /**
     * @param uri
     *        A {@link URI} of which the schema should be checked.
     * @return {@code null} if the schema of the {@link URI} is valid. Otherwise, an error message is returned.
     */
    protected String checkUriSchema(URI uri)
    {
        String ret = null;
        // A URI without a scheme always fails.
        if ((uri.getScheme() == null) || !this.schemaIdentifier.equals(uri.getScheme()))
        {
            ret = String.format("The schema of the service URI '%s' is not valid for this communication service.", uri);
        }
        return ret;
    }


    @Override
    public void checkServiceURI(URI serviceURI)
    {
        String msg = checkUriSchema(serviceURI);
        if (msg == null)
        {
            String path = serviceURI.getPath();
            // The path needs a "/" after index 1. For example, "/Type/inst" passes (last "/" at
            // 5), while "/Type" and "//x" fail.
            if (!StringTools.hasValue(path) || !path.startsWith("/") || (1 >= path.lastIndexOf("/")))
            {
                msg = String.format("The path '%s' is not a valid format of a hierarchical instance name.", path);
            }
        }

        if (msg != null)
        {
            this.logger.warning(msg);
            throw new IllegalArgumentException(msg);
        }
    }


    /**
     * Checks whether the callback {@link URI} is valid, i.e. whether the path is not {@code null} or empty, unique
     * object ID can be extracted. Otherwise an {@link IllegalArgumentException} is thrown.
     * 
     * @param callbackUri
     *        The {@link URI} to check.
     * 
     */
    protected void checkCallbackUri(URI callbackUri)
    {
        String msg = checkUriSchema(callbackUri);
        if (msg == null)
        {
            String path = callbackUri.getPath();
            if (!StringTools.hasValue(path) || !path.startsWith("/"))
            {
                msg = String.format("The path '%s' is not a valid format of a callback object name.", callbackUri);
            }
        }

        if (msg == null)
        {
            // Check Id
            String count = callbackUri.getQuery();
            // The query carries the numeric id from createCallbackIds and must parse as a long,
            // for example "?5".
            if (!StringTools.hasValue(count))
            {
                msg = String.format("The path '%s' is not a valid format of a callback object name.", callbackUri);
            }
            else
            {
                try
                {
                    Long.parseLong(count);
                }
                catch (NumberFormatException e)
                {
                    msg = String.format("The path '%s' is not a valid format of a callback object name.", callbackUri);
                }
            }
        }

        if (msg != null)
        {
            this.logger.warning(msg);
            throw new IllegalArgumentException(msg);
        }
    }


    @Override
    public Pair<String, Boolean> getServiceInstName(URI serviceUri)
    {
        Triple<String, String, Boolean> ret = getRemObjName(serviceUri, this::checkServiceURI);
        return new Pair<>(ret.getFirst(), ret.getThird());
    }


    @Override
    public Pair<String, String> getServiceInstNames(URI serviceUri)
    {
        // nameRes must be set here; this is not checked.
        return this.nameRes.getNames(getRemObjName(serviceUri, this::checkServiceURI).getFirst());
    }


    @Override
    public Pair<String, Boolean> getCallbackObjectName(URI callbackUri)
    {
        Triple<String, String, Boolean> t = getRemObjName(callbackUri, this::checkCallbackUri);
        String ret = t.getFirst();
        if (t.getSecond() != null)
        {
            // Reassembles "path?query", for example "/a.B?5", matching the key used by
            // DefaultADEPT2CallbackExport.
            ret = new StringBuilder(ret).append('?').append(t.getSecond()).toString();
        }
        return new Pair<>(ret, t.getThird());
    }


    @Override
    public String getCallbackObjectIface(URI callbackUri)
    {
        String ret = getRemObjName(callbackUri, this::checkCallbackUri).getFirst();
        // Drops the leading "/", leaving the interface's canonical name, for example "a.B".
        return ret.substring(1);
    }


    /**
     * Splits the specified remote object {@link URI} into the path and the query and check whether it is for this
     * instance.
     * <p>
     * Additionally it checks the {@link URI#getScheme() schema} of the {@link URI}
     * 
     * @param remObjUri
     *        The {@link URI}
     * @param uriCheck
     *        A {@link Consumer} to check the logical {@link URI} corresponding to {@code remObjUri} and throws an
     *        exception, if it is not valid.
     * @return Triple containing:
     *         <ol start="0">
     *         <li>the path component of the URI</li>
     *         <li>the query component of the URI (may be {@code null})</li>
     *         <li>a {@link Boolean} flag indicating whether the host of the specified {@link URI} is the same as this
     *         instances host name combination or {@code null} if not applicable.</li>
     *         </ol>
     * 
     */
    protected Triple<String, String, Boolean> getRemObjName(URI remObjUri, Consumer<URI> uriCheck)
    {
        Boolean hostMatch = null;
        String lHost = null;
        int lPort = -1;
        URI lUri;
        boolean compareHosts = true;

        String complPath = remObjUri.getPath();
        // The path is split before uriCheck runs, so it must be non-empty here. An empty path
        // throws StringIndexOutOfBoundsException.
        String path = complPath.substring(1);
        int sep = path.indexOf('/');
        String remPath;
        // A first segment holding "host:port" is a logical prefix. For example, "/lb:80/Type/inst"
        // gives lHost "lb", lPort 80 and remPath "/Type/inst". A non-numeric port throws
        // NumberFormatException.
        if (sep > 0)
        {
            remPath = path.substring(sep);
            path = path.substring(0, sep);
            sep = path.lastIndexOf(':');
            if (sep > 0)
            {
                lPort = Integer.parseInt(path.substring(sep + 1));
                lHost = path.substring(0, sep);
            }
            else
            {
                // A first segment without a colon is no prefix, so the complete path is kept.
                remPath = complPath;
            }
        }
        else
        {
            remPath = complPath;
        }

        if (lHost != null)
        {
            try
            {
                // With a logical host configured, the prefix's host and port become the authority,
                // so the comparison below is against logHost and logPort. Otherwise the prefix is
                // only stripped and the network authority is kept.
                if (this.logHost != null)
                {
                    lUri = new URI(remObjUri.getScheme(), remObjUri.getUserInfo(), lHost, lPort, remPath,
                            remObjUri.getQuery(), remObjUri.getFragment());
                }
                else
                {
                    lUri = new URI(remObjUri.getScheme(), remObjUri.getUserInfo(), remObjUri.getHost(),
                            remObjUri.getPort(), remPath, remObjUri.getQuery(), remObjUri.getFragment());
                }
            }
            catch (URISyntaxException urise)
            {
                String msg = "Problems creating the logical URI for the (network) URI '%s'. Some parts of the new URI"
                    + " are invalid.";
                msg = String.format(msg, remObjUri);
                throw new InternalServiceException(msg, urise);
            }
        }
        else
        {
            lUri = remObjUri;
            if (this.logHost != null)
            {
                // With a logical host configured, an unprefixed URI cannot be compared, so the
                // flag stays null.
                compareHosts = false;
            }
        }

        uriCheck.accept(lUri);
        if (compareHosts)
        {
            String remHostCombined =
                ADEPT2RemoteObjectIdentifierFactory.getHostnameCombined(lUri.getHost(), lUri.getPort());
            hostMatch = Boolean.valueOf(this.hostCombined.equals(remHostCombined));
        }
        // remPath has no prefix, so it equals the id created by createIdTriple. The query is taken
        // from the original URI.
        return new Triple<>(remPath, remObjUri.getQuery(), hostMatch);
    }


    /**
     * Generates a new callback id.
     * 
     * @return the ID.
     */
    private synchronized long generateCallbackID()
    {
        // Ids are unique only within this factory instance. Starting at 0, the first callback gets
        // "?0".
        return this.nextCallbackID++;
    }
}
