package de.bellero.adept2.base.communication.communicationservices;

import de.bellero.adept2.base.communication.ADEPT2CallbackExport;
import de.bellero.adept2.base.communication.ADEPT2RemoteObjectIdentifierFactory;
import de.bellero.adept2.base.communication.ADEPT2ServiceExport;
import de.bellero.adept2.base.communication.ADEPT2StubFactory;
import de.bellero.adept2.base.communication.CommunicationService;
import de.bellero.adept2.base.communication.CommunicationStack;
import de.bellero.adept2.base.communication.InvocationTarget;
import de.bellero.adept2.base.configuration.AbortServiceException;
import de.bellero.adept2.base.configuration.ConfigurationException;
import de.bellero.adept2.base.security.AuthenticationException;
import de.bellero.adept2.base.service.ADEPT2Service;
import de.bellero.adept2.base.service.AbstractConfigurableAuthenticatedService;
import de.bellero.adept2.base.service.InternalServiceException;
import de.bellero.adept2.base.service.Registry;
import de.bellero.adept2.base.servlet.ServingServletService;
import de.bellero.adept2.base.servletcontainer.ServletService;
import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.util.types.Pair;

import java.net.InetAddress;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.logging.Level;
import java.util.regex.Pattern;

import org.apache.commons.configuration2.Configuration;

/**
 * The base class for all communication services that use servlets as transport procotol and therefore only export services
 * that house either JAX-WS or JAX-RS web services.
 */
public abstract class AbstractWebServiceCommunicationService extends AbstractConfigurableAuthenticatedService
	implements CommunicationService<Object, Object, Object, Object>, ADEPT2RemoteObjectIdentifierFactory
{
	/**
	 * The name (suffix) for the folder that houses the web service servlets.
	 */
	public static final String CONF_WEB_APP_NAME_PREFIX = "ServletNamePrefix";

	/**
	 * The name of the directory that houses the soap or rest web service classes. This directory is relative to the
	 * root of the resource of the {@link AbstractWebServiceCommunicationService}-class. Assume this class to be in a
	 * Jar-file then the default value of this configuration property represents the directory <q>de/bellero/
	 * ilm/ws/soap</q> in this Jar-file. It needs to end with a <q>/</q>.
	 */
	public static final String CONF_WS_DIRECTORY_NAME = "WSDirectoryName";

	/**
	 * The schema identifier which this communication service uses as the scheme of the URIs to its remote
	 * objects.
	 */
	protected final String SCHEMA_IDENTIFIER = registry.getSimpleInstanceName(registry.getInstanceName());

	/**
	 * The name (suffix) for the folder that houses the web service servlets.
	 */
	protected final String WEB_APP_NAME_PREFIX;

	/**
	 * The name of the directory that houses the soap or rest web service classes.
	 */
	protected final String WS_DIRECTORY_NAME;

	/**
	 * The ip address of the host on which the web services run. This one has to be non-loopback because it will enter
	 * remote URIs if this communication service hosts remote objects.
	 */
	protected InetAddress serverHostIp;

	/**
	 * The base URL of the servlet container that serves the web services. Its protocol is the scheme the web services
	 * are reached by. It is set in start().
	 */
	protected URL servletBaseUrl;

	/**
	 * The one service export of this communication service. This one is not null if the initialization of this
	 * communication service is complete.
	 */
	protected ADEPT2ServiceExport serviceExport;


	/**
	 * @param configuration the configuration of the communication service
	 * @param registryWrapper the own registry wrapper
	 */
	public AbstractWebServiceCommunicationService(Configuration configuration, Registry registryWrapper)
		throws ConfigurationException
	{
		// start() looks up both of these service types by name, so they are declared here.
		super(configuration, registryWrapper, new String[] { "ServletService", "JavadocService" }, new String[0],
			CommunicationService.class);

		// The annotated subclasses give defaults for both properties. getString() yields null for
		// a missing key, and start() dereferences WS_DIRECTORY_NAME.
		WEB_APP_NAME_PREFIX = configuration.getString(CONF_WEB_APP_NAME_PREFIX);
		// This must end with "/" so that the package prefix built in start() ends with "." (see
		// below).
		WS_DIRECTORY_NAME = configuration.getString(CONF_WS_DIRECTORY_NAME);
	}

	@Override
	public void init(URI[] localExportedUris, URI[] globalExportedUris)
		throws AbortServiceException
	{
		// The superclass initialisation runs before authentication. A failed authentication aborts
		// the service instead of leaving it half usable.
		super.init(localExportedUris, globalExportedUris);

		try
		{
			authenticateService();
		}
		catch(AuthenticationException ae)
		{
			String msg = "Failed to authenticate at the local security manager due to wrong authentication data. " +
				"Check the configuration of the service '%s'.";

			// The array is rendered as text, e.g. "[uri1, uri2]", in place of the single %s.
			msg = String.format(msg, Arrays.toString(getURIs()));

			throw new AbortServiceException(msg, ae);
		}
	}

	@Override
	public void start()
		throws AbortServiceException
	{
		super.start();

		// A single session token for this service's own URIs serves both registry lookups below.
		SessionToken st = getSessionFactory().getSessionToken(getURIs());
		ServletService servletService = registry.getServiceOfType(st, "ServletService", ServletService.class);

		URL baseUrl = servletService.getBaseURL();
		servletBaseUrl = baseUrl;

		// A non-https base URL only produces a warning; start continues either way.
		if(!"https".equals(baseUrl.getProtocol()))
		{
			if(logger.isLoggable(Level.WARNING))
			{
				String msg = "The servlet service for the web service communication service ('%s') is not using https " +
					"but '%s'. User authentication data will be transmitted without encryption.";

				msg = String.format(msg, baseUrl, baseUrl.getProtocol());
				logger.warning(msg);
			}
		}

		ServingServletService javadocService = registry.getServiceOfType(st, "JavadocService", ServingServletService.class);

		// The resolved address becomes the listening address and the host part of every remote
		// object URI. It is only set once start() gets this far.
		String hostname = servletService.getBaseURL().getHost();

		try
		{
			serverHostIp = InetAddress.getByName(hostname);
		}
		catch(UnknownHostException uhe)
		{
			String msg = "Host name '%s' of base URL '%s' of servlet container cannot be resolved. Aborting start.";
			msg = String.format(msg, hostname, servletService.getBaseURL());
			throw new ConfigurationException(msg, uhe);
		}

		// For example "de/bellero/ilm/ws/soap/" becomes "de.bellero.ilm.ws.soap.", a package
		// prefix that keeps its trailing dot.
		String wsClassPrefix = WS_DIRECTORY_NAME.replace('/', '.');

		// This is the last step of start(), so serviceExport stays null until start() has fully
		// succeeded.
		serviceExport = createServiceExport(servletService, javadocService.getServletBaseUrl(), wsClassPrefix);
	}


	/**
	 * Creates the one service export for this communication service.
	 *
	 * @param servletService the servlet container implementation which is used by this communication service
	 * @param javadocBaseUrl the base URL which houses the javadoc
	 * @param wsClassPrefix the prefix of the package name for the web service
	 *
	 * @return the service export for this communication service
	 */
	protected abstract ADEPT2ServiceExport createServiceExport(ServletService servletService, URL javadocBaseUrl,
		String wsClassPrefix)
		throws AbortServiceException;

	@Override
	public ADEPT2ServiceExport getADEPT2ServiceExport()
	{
		// This is null before start() has completed.
		return serviceExport;
	}

	@Override
	public ADEPT2CallbackExport getADEPT2CallbackExport()
	{
		// Servlet-based web services offer no callbacks, stub factories, communication stacks or
		// invocation target. All of these accessors throw.
		throw new UnsupportedOperationException();
	}

	@Override
	public ADEPT2StubFactory<ADEPT2Service> getADEPT2ServiceStubFactory()
	{
		throw new UnsupportedOperationException();
	}

	@Override
	public ADEPT2StubFactory<Object> getADEPT2CallbackStubFactory()
	{
		throw new UnsupportedOperationException();
	}

	@Override
	public CommunicationStack<Object, Object> getSkeletonCommunicationStack()
	{
		throw new UnsupportedOperationException();
	}

	@Override
	public CommunicationStack<Object, Object> getStubCommunicationStack()
	{
		throw new UnsupportedOperationException();
	}

	@Override
	public InvocationTarget getInvocationTarget()
	{
		throw new UnsupportedOperationException();
	}

	@Override
	public ADEPT2RemoteObjectIdentifierFactory getADEPT2RemoteObjectIdentifierFactory()
	{
		// This service is its own remote object identifier factory.
		return this;
	}

	@Override
	public InetAddress getListeningAddress()
	{
		// This is null before start() has resolved the host.
		return serverHostIp;
	}

	@Override
	public String getVersion()
	{
		return "";
	}

	@Override
	public boolean isPlatformActive()
	{
		return registry.registryActive();
	}

	@Override
	public URI createRemoteObjectIdentifier(String serviceType, String serviceInstance)
	{
		throw new UnsupportedOperationException();
	}

	@Override
	public Pair<URI, String> createRemoteObjectIds(String serviceType, String serviceInst)
	{
		// This needs start() to have set serverHostIp first, otherwise it throws a
		// NullPointerException.
		String hostAddress = serverHostIp.getHostAddress();
		String hierarchicalName = registry.getHierarchicalInstanceName(serviceType, serviceInst);

		URI uri;

		try
		{
			// Name of the service instance because instance names may contain some symbol that could make it be not a
			// valid part of an URI
			uri = new URI(SCHEMA_IDENTIFIER, hostAddress, hierarchicalName, null);
		}
		catch(URISyntaxException urise)
		{
			String msg = "Cannot create URI for service type '%s', service instance '%s' for host '%s' and " +
				"communication service (schema) '%s'.";
			msg = String.format(msg, serviceType, serviceInst, hostAddress, SCHEMA_IDENTIFIER);

			throw new InternalServiceException(msg, urise);
		}

		// The caller gets both the URI and the unquoted hierarchical name.
		return new Pair<>(uri, hierarchicalName);
	}

	@Override
	public URI createCallbackIdentifier(Class<?> callbackInterface)
	{
		throw new UnsupportedOperationException();
	}

	@Override
	public Pair<URI, String> createCallbackIds(Class<?> callbackIface)
	{
		throw new UnsupportedOperationException();
	}

	@Override
	public void checkServiceURI(URI serviceUri)
	{
		String scheme = serviceUri.getScheme();

		if(!scheme.equals(SCHEMA_IDENTIFIER))
		{
			String msg = "The serviceUri '%s' does not refer to the schema identifier '%s' of this web service " +
				"communication service.";
			msg = String.format(msg, serviceUri, SCHEMA_IDENTIFIER);
			throw new IllegalArgumentException(msg);
		}

		scheme = servletBaseUrl.getProtocol();

		if(!scheme.equals("http") && !scheme.equals("https"))
		{
			String msg = "The serviceUri '%s' does not refer to a web service which needs http or https as schema.";
			msg = String.format(msg, serviceUri);
			throw new IllegalArgumentException(msg);
		}
	}

	@Override
	public Pair<String, Boolean> getServiceInstName(URI serviceUri)
	{
		Pair<String, String> pair = getServiceInstNames(serviceUri);

		// The Boolean part is always null here, not FALSE, so callers must handle null.
		return new Pair<>(registry.getHierarchicalInstanceName(pair.getFirst(), pair.getSecond()), null);
	}

	@Override
	public Pair<String, String> getServiceInstNames(URI serviceUri)
	{
		String servType = null;
		String servInst = null;

		String path = serviceUri.getPath();
		// split() drops trailing empty strings. A leading "/" yields an empty first element, e.g.
		// "/BelleRoREST/T/I" gives ["", "BelleRoREST", "T", "I"].
		String[] splits = path.split(Pattern.quote("/"));

		// Find index of the "WEB_APP_NAME", otherwise use the last two path segments
		for(int i = 0; i < (splits.length - 2); i++)
		{
			String curr = splits[i];

			if(curr.equals(WEB_APP_NAME_PREFIX) || (i >= (splits.length - 3)))
			{
				servType = splits[i + 1];
				servInst = splits[i + 2];

				break;
			}
		}

		// Both values are null if the path has fewer than three segments, since the loop then
		// never runs.
		return new Pair<>(servType, servInst);
	}

	@Override
	public Pair<String, Boolean> getCallbackObjectName(URI callbackUri)
	{
		throw new UnsupportedOperationException();
	}

	@Override
	public String getCallbackObjectIface(URI callbackUri)
	{
		throw new UnsupportedOperationException();
	}

	@Override
	public List<String> getChangeableConfigurationKeys(SessionToken session) {
		// no configuration can be changed at runtime
		return Collections.<String> emptyList();
	}

	@Override
	public void setConfigurationValue(SessionToken session, String key, String value) throws ConfigurationException {
		// no configuration can be changed at runtime
	}
}
