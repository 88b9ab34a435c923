/*
 * Serves as the shared JAX-RS root resource that every concrete service resource extends, and it
 * is also the hook through which the hosting framework exports a service. The framework must call
 * init first, which stores the request, response and exception handlers and the config, then
 * exportService, which builds the service metadata and asks the subclass to create its web
 * service. The endpoint methods below rely on that order, since they delegate to the web service
 * and the SSE handler that these two calls set up. Version guards compare the client's requested
 * API version with a required bound and reject the request with a 503 when it falls outside.
 */
package de.bellero.ilm.ws.rest.base.service;

import com.fasterxml.jackson.databind.ObjectMapper;

import de.bellero.adept2.base.communication.rest.ExceptionHandler;
import de.bellero.adept2.base.communication.rest.RequestHandler;
import de.bellero.adept2.base.communication.rest.ResponseHandler;
import de.bellero.adept2.base.communication.rest.ServiceResource;
import de.bellero.adept2.base.communication.rest.ServiceResourceConfig;
import de.bellero.adept2.base.configuration.AbortServiceException;
import de.bellero.adept2.base.service.ADEPT2Service;
import de.bellero.adept2.base.service.LogService;
import de.bellero.adept2.base.service.ServiceAccess;
import de.bellero.adept2.base.sessionmanagement.SessionFactory;
import de.bellero.adept2.model.communication.ServiceConnectionException;
import de.bellero.adept2.model.communication.webservice.ApiLevel;
import de.bellero.adept2.model.communication.webservice.OperationResponse;
import de.bellero.adept2.model.communication.webservice.Resource;
import de.bellero.adept2.util.StringTools;
import de.bellero.adept2.util.Version;
import de.bellero.ilm.base.service.ServiceInstanceName;
import de.bellero.ilm.base.service.ServiceRelease;
import de.bellero.ilm.ws.base.service.AbstractRootResourceWebService;
import de.bellero.ilm.ws.base.service.ServiceMetaData;

import java.net.URI;
import java.net.URL;
import java.util.List;
import java.util.UUID;
import java.util.function.Supplier;
import java.util.logging.Logger;

import javax.validation.Valid;
import javax.validation.constraints.Min;
import javax.validation.constraints.NotEmpty;
import javax.validation.constraints.NotNull;
import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.HeaderParam;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.ServiceUnavailableException;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.sse.Sse;
import javax.ws.rs.sse.SseEventSink;

import org.glassfish.jersey.server.ChunkedOutput;

/**
 * The base ARESt resource which is extended by all other ARESt resources.<br>
 * In addition it implements ServiceResource for exporting the service.
 * @param <S> The service to wrap
 * @param <W> The web service to wrap
 */
@Resource("BelleRoService")
@Produces(MediaType.APPLICATION_JSON)
@Consumes(MediaType.APPLICATION_JSON)
public abstract class AbstractRootResource<S extends ADEPT2Service, W extends AbstractRootResourceWebService<S>>
		implements ServiceResource {

	/**
	 * Set in init from the log service, so it is null until init has run.
	 */
	private Logger logger;
	private RequestHandler reqHandler;
	private ResponseHandler respHandler;
	private ExceptionHandler excpHandler;
	private ServiceResourceConfig srConf;
	private ServiceMetaData serviceMetaData;
	/**
	 * Stays null until exportService succeeds; unregisterService checks for this.
	 */
	private W webService;
	/**
	 * Kept as a supplier and resolved again on each getObjectMapper call, so the mapper is looked
	 * up only when it is used.
	 */
	private Supplier<ObjectMapper> objectMapper;

	/**
	 * Called before exportService; the returned exception handler is the same instance that
	 * getExceptionHandler later gives to subclasses.
	 */
	@Override
	public final ExceptionHandler init(RequestHandler requestHandler, ResponseHandler responseHandler,
			ServiceResourceConfig srConfig) {
		LogService logServ = srConfig.getLogService();
		this.logger = logServ.getClassSpecificJulLogger(getClass());
		this.reqHandler = requestHandler;
		// Stores the handler returned by setDefaultVersion, not the argument, so responses carry
		// the subclass version; getVersion is therefore called during init, before any web service
		// exists.
		this.respHandler = responseHandler.setDefaultVersion(getVersion());
		// The suppress-stack flag from the config is fixed here for every exception this resource
		// later wraps.
		this.excpHandler = new ExceptionHandling(srConfig.getSuppressStack(), requestHandler, logServ);
		this.srConf = srConfig;
		return this.excpHandler;
	}

	@Override
	public final void exportService(ADEPT2Service serv, Supplier<SessionFactory> sfSupp, URI[] serviceUris, URL webAppBaseUrl,
			ServiceAccess serviceAccess, Supplier<ObjectMapper> omSupp) throws AbortServiceException
	{
		// Reads the log service from srConf, so init must already have run or this throws a
		// NullPointerException.
		this.serviceMetaData = new ServiceMetaData(this.srConf.getLogService(), sfSupp, serviceUris,
				webAppBaseUrl, serviceAccess);
		// If createWebService throws AbortServiceException, the field keeps its previous value and
		// the object mapper supplier below is not stored.
		this.webService = createWebService((S) serv, this.serviceMetaData);
		this.objectMapper = omSupp;
	}

	@Override
	public void unregisterService() {
		// Guards against shutdown when exportService never ran or the web service was never
		// created.
		if (null != this.webService) {
			this.webService.shutdown();
		}
	}

	/**
	 * Get the current version of the service, used as default version for responses.
	 *
	 * @return The service version
	 */
	protected abstract String getVersion();

	/**
	 * Create the service-specific web service
	 *
	 * @param service The service
	 * @param metaData The meta data including the SessionFactory and the list of URIs
	 *
	 * @return The created web service
	 * @throws AbortServiceException if creation fails
	 */
	protected abstract W createWebService(S service, ServiceMetaData metaData) throws AbortServiceException;

	protected RequestHandler getRequestHandler() {
		return this.reqHandler;
	}

	protected ResponseHandler getResponseHandler() {
		return this.respHandler;
	}

	protected ExceptionHandler getExceptionHandler() {
		return this.excpHandler;
	}

	protected ServiceResourceConfig getServiceResourceConfig() {
		return this.srConf;
	}

	protected W getWebService() {
		return this.webService;
	}

	protected Logger getLogger() {
		return this.logger;
	}

	protected ObjectMapper getObjectMapper() {
		// Throws a NullPointerException if called before exportService has stored the supplier.
		return this.objectMapper.get();
	}

	/**
	 * Changes a ParameterException in place whose location is "operation" so that it describes the
	 * security token header instead. Other exceptions, and ParameterExceptions with other
	 * locations, are returned unchanged, and the same object is always returned.
	 */
	protected Exception adaptSessionTokenParam(Exception e) {
		if(e instanceof de.bellero.ilm.util.ParameterException) {
			de.bellero.ilm.util.ParameterException pe = (de.bellero.ilm.util.ParameterException) e;
			if("operation".equals(pe.location)) {
				pe.name = "x-AF-Security-Token";
				pe.expectedClassName = byte[].class.getCanonicalName();
				pe.message = "Use the Base64-encoded string provided when authenticating.";
				// The location becomes the two sources the token may come from, joined by a comma.
				pe.location = StringTools.join(",", new String[] {"header", "cookie"});
			}
		}
		return e;
	}

	// versions
	protected void ensureReqMinVersion(String required) {
		// Passes the request handler to the shared check; a request without a version header
		// passes this lower-bound check.
		ensureVersion(this.reqHandler, required, false);
	}

	protected void ensureReqMaxVersion(String required) {
		// Upper-bound check; unlike the minimum check, a request without a version header fails
		// it.
		ensureVersion(this.reqHandler, required, true);
	}

	/**
	 * res is null when the client sent no version; otherwise its sign shows whether the requested
	 * version sorts after (positive) or before (negative) the required one. With ensureRequestLess
	 * true, a missing version or a newer one is rejected. With it false, only a version that is
	 * present and older is rejected.
	 */
	protected static void ensureVersion(RequestHandler handler, String required, boolean ensureRequestLess) {
		Integer res = null;
		String request = handler.getApiVersion();
		if (null != request)
			res = Version.getVersionStringComparatorInstance().compare(request, required);

		if (ensureRequestLess) {
			if (null == res || 0 < res) {
				String current, requested;
				// Example: required "2.0" and no header gives "...until version '2.0' but client
				// requested current version." Required "2.0" and request "3.1" gives "...client
				// requested version 3.1."
				if (null == res) {
					current = "current ";
					requested = "";
				} else {
					current = "";
					requested = (" " + request);
				}

				// %2$s and %3$s are filled in so that exactly one of "current " or " <request>"
				// appears around the word version.
				String msg = "Request can only be fulfilled until version '%1$s' but client requested %2$sversion%3$s.";
				msg = String.format(msg, required, current, requested);
				throw new ServiceUnavailableException(msg);
			}
		} else {
			// Example: required "2.0" and request "1.5" compares negative and throws; a missing
			// header (res null) or an equal version passes.
			if (null != res && 0 > res) {
				String msg = "At least version '%1$s' is required, client request for version %2$s cannot be fulfilled.";
				msg = String.format(msg, required, request);
				throw new ServiceUnavailableException(msg);
			}
		}
	}

	/**
	 * Return the start time as provided by the web service
	 *
	 * @return the value provided by the web service, at least -1
	 */
	@GET
	@Path("/start-time")
	@ApiLevel(ApiLevel.Level.PLUS)
	@NotNull
	@Min(-1L)
	public Long ping(
			@Context javax.ws.rs.core.Application unused)
	{
		// Passes the web service's value through unchanged; the annotations declare it non-null
		// and at least -1.
		return getWebService().ping();
	}

	/**
	 * Return the service release information
	 *
	 * @return a ServiceRelease object
	 */
	@GET
	@Path("/release")
	@ApiLevel(ApiLevel.Level.PLUS)
	@NotNull
	@Valid
	public ServiceRelease getRelease(
			@Context javax.ws.rs.core.Application unused)
	{
		return getWebService().getRelease();
	}

	/**
	 * Returns the service instance name.
	 *
	 * @return The service's instance name
	 */
	@GET
	@Path("/service-instance-name")
	@ApiLevel(ApiLevel.Level.ADVANCED)
	@NotNull
	@Valid
	public ServiceInstanceName getServiceInstanceName(
			@Context javax.ws.rs.core.Application unused)
	{
		return getWebService().getServiceInstanceName();
	}

	/**
	 * Returns the list of service URIs
	 *
	 * @return a List of URIs
	 */
	@GET
	@Path("/uris")
	@ApiLevel(ApiLevel.Level.ADVANCED)
	@NotEmpty
	public List<URI> getUris(
			@Context javax.ws.rs.core.Application unused)
	{
		return getWebService().getUris();
	}

	/**
	 * This operation registers an SSE connection which can be used for server events by all services. There will be a
	 * start event named SseConnectionEstablished sending the ID of the connection as plain text. This ID needs to be
	 * provided when starting service-specific notifications. Please unregister the SSE connection instead of simply
	 * closing it.
	 * @param eventSink The context to send the events to
	 * @param sse A Sse object to build events
	 */
	@GET
	@Path("/sse")
	@Produces(MediaType.SERVER_SENT_EVENTS)
	@ApiLevel(ApiLevel.Level.ADVANCED)
	@io.swagger.v3.oas.annotations.Operation(description="This operation registers an SSE connection which can be used"
			+ " for server events by all services. There will be a start event named SseConnectionEstablished sending"
			+ " the ID of the connection as plain text. This ID needs to be provided when starting service-specific"
			+ " notifications. Please unregister the SSE connection instead of simply closing it.")
	@OperationResponse(statusCode = 500, value=ServiceConnectionException.class,
	description="de.bellero.adept2.model.communication.ServiceConnectionException"
			+ " is caused the start event failing to send. This will also be sent via SSE. The return type will be"
			+ " application/json.")
	public void registerSse(
			@Context SseEventSink eventSink,
			@Context Sse sse)
	{
		// initSse sends the start event carrying the connection ID; a ServiceConnectionException
		// from it becomes a 500 response.
		try {
			getServiceResourceConfig().getSseHandler().initSse(sse, eventSink);
		} catch (ServiceConnectionException sce) {
			throw getExceptionHandler().wrapExpectedException(sce,
					javax.ws.rs.core.Response.Status.INTERNAL_SERVER_ERROR);
		}

		// Runs only when initSse returns normally, marking the response as 201 Created with a
		// chunked output type.
		getResponseHandler().setCurrentStatus(Response.Status.CREATED, ChunkedOutput.class);
	}

	/**
	 * This operation unregisters the SSE connection and releases all server-side resources.
	 * @param sseId The SSE ID
	 */
	@io.swagger.v3.oas.annotations.Operation(description="This operation unregisters the SSE connection and releases"
			+ " all server-side resources.")
	@DELETE
	@Path("/sse/{sseId}")
	@ApiLevel(ApiLevel.Level.ADVANCED)
	@NotNull
	public Boolean unregisterSse(
			@PathParam("sseId")
			UUID sseId)
	{
		// Returns the SSE handler's result for the given ID as is.
		return getServiceResourceConfig().getSseHandler().unregisterAndCloseSse(sseId);
	}

	/**
	 * The empty body means the declared header values are never used; the operation exists so that
	 * these common header parameters and their descriptions appear in the generated API
	 * documentation.
	 */
	@PUT
	@Path("/header-data")
	@io.swagger.v3.oas.annotations.Operation(description="This operation is just for documenting the various header parameters"
			+ " accepted/required at most operations additionally besides the explicit parameters. See the parameter"
			+ " descriptions for details.")
	public void headerData(
			@HeaderParam(value = "x-AF-Accept-Version")
			String apiVersion,
			@HeaderParam(value = "x-AF-Security-Token")
			@io.swagger.v3.oas.annotations.Parameter(description = "May also stem from the corresponding cookie. It is set"
					+ " by OrgmodelManager/GlobalSecurityManager. This is Base64-URL-encoded (RFC 4648, table 2)!",
					schema = @io.swagger.v3.oas.annotations.media.Schema(format = "byte"))
			String token,
			@HeaderParam(value = "x-AF-Caller-URI")
			@io.swagger.v3.oas.annotations.Parameter(description = "May also stem from the corresponding cookie. It is set"
					+ " by OrgmodelManager/GlobalSecurityManager.")
			URI callerUri,
			@HeaderParam(value = "x-AF-Session-ID")
			@io.swagger.v3.oas.annotations.Parameter(description = "An optional session ID (UUID). This allows to combine"
					+ " several requests in one session, similar to transactions. If this is not provided, a random UUID"
					+ " will be used thus leading to an individual for the request.")
			UUID sessionId,
			@HeaderParam(value = "x-AF-Add-UrlEnc-Attr")
			@io.swagger.v3.oas.annotations.Parameter(description = "Key-value pairs, separated by '='. Keys and values should"
					+ " be URL-encoded. There may be several fields in the header.",
					schema = @io.swagger.v3.oas.annotations.media.Schema(pattern = ".*=.*"))
			String addAttributes,
			@HeaderParam(value = "x-AF-Exception-Stack")
			@io.swagger.v3.oas.annotations.Parameter(description = "Whether to keep the stacks in exceptional responses."
							+ " This will override the server configuration to suppress them. The value is irrelevant"
							+ " only the existence of the header will be checked.")
			Boolean keepExceptionStack)
	{}
}
