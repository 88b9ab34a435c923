package de.bellero.adept2.base.communication.communicationservices;

import de.bellero.adept2.base.communication.ADEPT2ServiceExport;
import de.bellero.adept2.base.communication.rest.RestServiceExport;
import de.bellero.adept2.base.communication.rest.ServiceResourceConfig;
import de.bellero.adept2.base.configuration.AbortServiceException;
import de.bellero.adept2.base.configuration.ConfigurationDescription;
import de.bellero.adept2.base.configuration.ConfigurationException;
import de.bellero.adept2.base.configuration.Property;
import de.bellero.adept2.base.service.Registry;
import de.bellero.adept2.base.servletcontainer.ServletService;

import java.net.URL;
import java.util.Locale;

import org.apache.commons.configuration2.Configuration;

/**
 * The communication service provider to connect a remote service via REST and the server to a client stub.
 */
@ConfigurationDescription(properties =
{
	@Property(name = AbstractWebServiceCommunicationService.CONF_WEB_APP_NAME_PREFIX,
		defaultValue = "BelleRoREST", description = "The prefix for the name of the web service servlets. " +
			"This name is part of the URLs of the web services that are exported by the communication service."),
	@Property(name = AbstractWebServiceCommunicationService.CONF_WS_DIRECTORY_NAME,
		defaultValue = "de/bellero/ilm/ws/rest/", description = "The name of the directory that houses the " +
			"SOAP web service classes. This directory is relative to the root of the resource of the " +
			"AbstractWebServiceCommunicationService-class. Assume this class to be in a Jar-file then the default " +
			"value of this configuration property represents the directory \"de/bellero/ilm/ws/rest\" in this " +
			"Jar-file. It needs to end with a \"/\"."),
	@Property(name = RestCommunicationService.CONF_LOG_ENTITY_SIZE, type = Property.Type.INT,
		defaultValue = "-1", description = "Whether to log requests and responses of the web service servlet. " +
			"-1 disables logging," +
			" 0 logs the headers and a positive integer specifices the amount (in bytes) of the entity payload " +
			"which to log. Log level will be FINE so configure the logger of this communication service " +
			"appropriately."),
	@Property(name = RestCommunicationService.CONF_ENABLE_GZIP, type = Property.Type.BOOLEAN,
		defaultValue = "false", description = "Whether to enable Gzip compression and uncompression for " +
			"responses and requests if the client uses and accepts it. Note that compression will lead to logging of " +
			"compressed payload."),
	@Property(name = RestCommunicationService.CONF_VALIDATE, type = Property.Type.BOOLEAN,
		defaultValue = "false", description = "Whether to validate the beans retrieved from the requests."),
	@Property(name = RestCommunicationService.CONF_VALIDATION_LOCALE,
		defaultValue = "en", description = "The locale which to use for the validation messages. Use the usual " +
			"syntax of java.util.Locale#toLanguageTag e. g. \"en-US-x-lvariant-WIN\"."),
	@Property(name = RestCommunicationService.CONF_SUPRESS_SERVER_STACK, type = Property.Type.BOOLEAN,
		defaultValue = "true", description = "This property determines whether to suppress the stacks from " +
			"exceptions occurring on the server side. The stacks will always be logged (in case the logger has the " +
			"right log level)."),
	@Property(name = RestCommunicationService.CONF_ITERATOR_DEFAULT_COUNT, type = Property.Type.INT,
		defaultValue = "50", description = "The amount of elements contained in an iteration of an iterator (or " +
			"other incremental data) in case no amount (count) is specified when retrieving data."),
	@Property(name = RestCommunicationService.CONF_SSE_RECONNECT_DELAY, type = Property.Type.LONG,
		defaultValue = "-1", description = "The delay in milliseconds SSE connections should reconnect (see" +
			"javax.ws.rs.sse.OutboundSseEvent.Builder#reconnectDelay(long)). A negative value disables this " +
			"feature."),
})
public class RestCommunicationService extends AbstractWebServiceCommunicationService
{
	/**
	 * The log mode for entities of request and responses. -1 disables logging, 0 logs the headers and a positive
	 * integer specifices the amount (in bytes) of the entity payload which to log.
	 */
	public static final String CONF_LOG_ENTITY_SIZE = "LogEntitySize";

	/**
	 * Whether to enable Gzip compression and uncompression for responses and requests (if the client uses and accepts
	 * it). Note that compression will lead to logging of compressed payload.
	 */
	public static final String CONF_ENABLE_GZIP = "EnableGzip";

	/**
	 * Whether to validate the beans retrieved from the requests.
	 */
	public static final String CONF_VALIDATE = "Validate";

	/**
	 * The locale which to use for the validation messages (see {@link Locale#forLanguageTag(String)}).
	 */
	public static final String CONF_VALIDATION_LOCALE = "ValidationLocale";

	/**
	 * This property determines whether to suppress the stacks from exceptions occurring on the server side. The stacks
	 * will always be logged (in case the logger has the right log level).
	 */
	public static final String CONF_SUPRESS_SERVER_STACK = "SuppressServerStack";

	/**
	 * The amount of elements contained in an iteration of an iterator (or other incremental data) in case no amount
	 * (count) is specified when retrieving data.
	 */
	public static final String CONF_ITERATOR_DEFAULT_COUNT = "IteratorDefaultCount";

	/**
	 * The delay in milliseconds SSE connections should reconnect (see
	 * {@link javax.ws.rs.sse.OutboundSseEvent.Builder#reconnectDelay(long)}). A negative value disables this feature.
	 */
	public static final String CONF_SSE_RECONNECT_DELAY = "SseReconnectDelay";


	/**
	 * The log mode for entities of request and responses. -1 disables logging, 0 logs the headers and a positive
	 * integer specifices the amount (in bytes) of the entity payload which to log.
	 */
	protected final int LOG_ENTITY_SIZE;

	/**
	 * Whether to enable Gzip compression and uncompression for responses and requests (if the client uses and accepts
	 * it). Note that compression will lead to logging of compressed payload.
	 */
	protected final boolean ENABLE_GZIP;

	/**
	 * The locale which to use for the validation messages or null in case no validation should be performed.
	 */
	protected final Locale VALIDATION_LOCALE;

	/**
	 * A configuration object for the services resource.
	 */
	protected final ServiceResourceConfig srConf;


	/**
	 * @param configuration the configuration of the communication service
	 * @param registryWrapper the own registry wrapper
	 */
	public RestCommunicationService(Configuration configuration, Registry registryWrapper)
		throws ConfigurationException
	{
		// The superclass reads the servlet name prefix and the web service directory, both
		// declared for REST in the annotation.
		super(configuration, registryWrapper);

		// -1 disables entity logging, 0 logs headers only, and a positive value is the number of
		// payload bytes logged, e.g. 1024 logs at most 1 KiB of each entity.
		LOG_ENTITY_SIZE = configuration.getInt(CONF_LOG_ENTITY_SIZE);
		// With compression enabled, the entity logging above sees compressed payload.
		ENABLE_GZIP = configuration.getBoolean(CONF_ENABLE_GZIP);

		// The locale doubles as the validation switch. A non-null locale means beans are validated
		// and messages use this locale.
		if(configuration.getBoolean(CONF_VALIDATE))
		{
			// For example "en" or "en-US". An ill-formed tag does not throw; Locale.forLanguageTag
			// keeps what it can parse.
			VALIDATION_LOCALE = Locale.forLanguageTag(configuration.getString(CONF_VALIDATION_LOCALE));
		}
		else
		{
			// null disables validation of request beans.
			VALIDATION_LOCALE = null;
		}

		// Suppression of server stacks (default true), default iterator count (default 50) and SSE
		// reconnect delay in milliseconds (negative disables) are bundled for the service
		// resources.
		srConf = new ServiceResourceConfig(configuration.getBoolean(CONF_SUPRESS_SERVER_STACK),
			configuration.getInt(CONF_ITERATOR_DEFAULT_COUNT), configuration.getLong(CONF_SSE_RECONNECT_DELAY), this);
	}

	@Override
	protected ADEPT2ServiceExport createServiceExport(ServletService servletService, URL javadocBaseUrl,
		String wsClassPrefix)
		throws AbortServiceException
	{
		// The method reference lets the export obtain the session factory when needed instead of
		// taking the current value. The LOG_ENTITY_SIZE, ENABLE_GZIP and VALIDATION_LOCALE
		// settings are REST-only and passed through unchanged.
		return new RestServiceExport(this::getSessionFactory, getURIs(), registry, WEB_APP_NAME_PREFIX, servletService,
			javadocBaseUrl, wsClassPrefix, LOG_ENTITY_SIZE, ENABLE_GZIP, VALIDATION_LOCALE, srConf, this, this);
	}
}
