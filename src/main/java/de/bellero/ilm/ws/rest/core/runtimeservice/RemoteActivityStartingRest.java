/*
 * Exposes, as a JAX-RS sub-resource, the operations for starting and resuming an activity and for
 * preparing session contexts, and forwards each one to the RemoteActivityStartingWebService given
 * at construction. Start and resume each come in three variants that differ only in how execution
 * messages reach the client. The client either polls (null callback), receives them through an SSE
 * stub bound to a registered connection, or gets them from a REST stub that POSTs to a callback
 * URL taken from the request body. All variants funnel into _startActivity or _resumeActivity,
 * which build the call data from the request and map the service's expected checked exceptions to
 * 400 responses. Batches of session contexts are paged through the ScRemoteIteratorRest
 * sub-resource that this instance creates and also exposes.
 */
package de.bellero.ilm.ws.rest.core.runtimeservice;

import com.fasterxml.jackson.databind.ObjectMapper;

import de.bellero.adept2.base.communication.rest.ExceptionHandler;
import de.bellero.adept2.base.communication.rest.RequestHandler;
import de.bellero.adept2.base.communication.rest.ResponseHandler;
import de.bellero.adept2.base.communication.rest.ServiceResourceConfig;
import de.bellero.adept2.model.communication.webservice.ApiLevel;
import de.bellero.adept2.model.communication.webservice.Default;
import de.bellero.adept2.model.communication.webservice.OperationResponse;
import de.bellero.adept2.model.communication.webservice.OperationResponses;
import de.bellero.adept2.model.communication.webservice.Resource;
import de.bellero.adept2.model.communication.webservice.SessionHeader;
import de.bellero.adept2.model.globals.ProcessConstants;
import de.bellero.ilm.core.runtimeservice.ExecutionMessageCallback;
import de.bellero.ilm.model.common.DataConsistencyException;
import de.bellero.ilm.model.execution.InvalidActivityStateException;
import de.bellero.ilm.model.execution.WrongAgentException;
import de.bellero.ilm.model.processmodel.EbpInstanceReference;
import de.bellero.ilm.model.processmodel.InvalidInstanceStateException;
import de.bellero.ilm.model.runtimeenvironment.IncompleteSessionContext;
import de.bellero.ilm.model.runtimeenvironment.ScInitialRemoteIteratorData;
import de.bellero.ilm.model.runtimeenvironment.SimpleSessionContext;
import de.bellero.ilm.util.DataSourceException;
import de.bellero.ilm.util.ParameterException;
import de.bellero.ilm.ws.core.runtimeservice.RemoteActivityStartingWebService;
import de.bellero.ilm.ws.rest.base.service.AbstractSubResource;
import de.bellero.ilm.ws.rest.base.service.openapi.Callback;
import de.bellero.ilm.ws.rest.base.sessionmanagement.Transformation;
import de.bellero.ilm.ws.rest.model.runtimeenvironment.ActivityCallbackData;
import de.bellero.ilm.ws.rest.model.runtimeenvironment.ActivityRestCallbackData;
import de.bellero.ilm.ws.rest.model.runtimeenvironment.ActivitySseCallbackData;
import de.bellero.ilm.ws.rest.model.runtimeenvironment.ScRemoteIteratorRest;

import io.swagger.v3.oas.annotations.Operation;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.Collection;
import java.util.function.Supplier;
import java.util.function.UnaryOperator;

import javax.validation.Valid;
import javax.validation.constraints.NotEmpty;
import javax.validation.constraints.NotNull;
import javax.validation.constraints.Positive;
import javax.ws.rs.Consumes;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

@Resource(value = "RemoteActivityStarting")
@Produces(MediaType.APPLICATION_JSON)
@Consumes(MediaType.APPLICATION_JSON)
public class RemoteActivityStartingRest extends AbstractSubResource<RemoteActivityStartingWebService> {

	/**
	 * The event name used for every execution message sent via SSE. The SSE stub sets it on each
	 * event and the SSE operations quote it in their descriptions, so clients see one consistent
	 * value.
	 */
	public static final String		SSE_NAME_EXECUTION_MESSAGE	= "execution-message";

	/**
	 * Created once per instance and shared by two callers. The batch operation registers new
	 * iterators through it, and the sub-resource locator serves follow-up iterator calls from it.
	 */
	protected final ScRemoteIteratorRest scrir;

	public RemoteActivityStartingRest(RemoteActivityStartingWebService service, RequestHandler reqHandler,
		ResponseHandler respHandler, ExceptionHandler excHandler, ServiceResourceConfig config,
		Supplier<ObjectMapper> objectMapper, UnaryOperator<Exception> headerDataExcpAdapter) {
		
		super(service, reqHandler, respHandler, excHandler, config, objectMapper, headerDataExcpAdapter);
		// This is built after the super call so that the web service, handlers and config are
		// available. It receives this resource's object mapper and header adapter as method
		// references, so both resources format data and adapt header errors through the same code.
		this.scrir = new ScRemoteIteratorRest(getWebService().getScRemoteIteratorWebService(),
			getRequestHandler(), getResponseHandler(), getExceptionHandler(), getServiceResourceConfig(),
			this::getObjectMapper, this::adaptHeaderData);
	}

	/**
	 * @see RemoteActivityStartingWebService#startActivity(ServiceCallData, EbpInstanceReference, 
	 * 		de.bellero.adept2.model.globals.ProcessConstants.ExecutionMode, ExecutionMessageCallback)
	 */
	@POST
	@Path("/activity-start/simple")
	@SessionHeader
	@OperationResponses({ @OperationResponse(
		statusCode = HttpURLConnection.HTTP_CREATED,
		replacesDefault = true,
		value = OperationResponse.DefaultResponsePlaceholder.class,
		description = "default response"),
	@OperationResponse(
		statusCode = HttpURLConnection.HTTP_BAD_REQUEST,
		value = { ParameterException.class, InvalidActivityStateException.class, InvalidInstanceStateException.class, IllegalArgumentException.class },
		description = "ParameterException is caused by invalid header data for deserialising session token.") } )
	@Operation(description="There is no callback for execution message "
		+ "notification. You have to check for messages while executing using "
		+ "/RuntimeEnvironment/{sessionId}/unreplied-requests and reply to this messages using /RuntimeEnvironment/reply .")
	@NotNull 
	@Valid
	public SimpleSessionContext startActivity(
		@Default("PRODUCTION") @QueryParam("executionMode") ProcessConstants.ExecutionMode executionMode,
		@NotNull @Valid EbpInstanceReference activity) {
		
		// A null callback means no messages are pushed. As the operation description says, the
		// client must poll for unreplied requests instead.
		return _startActivity(executionMode, activity, null);
	}
	
	/**
	 * @see RemoteActivityStartingWebService#startActivity(ServiceCallData, EbpInstanceReference, 
	 * 		de.bellero.adept2.model.globals.ProcessConstants.ExecutionMode, ExecutionMessageCallback)
	 */
	@POST
	@Path("/activity-start/sse")
	@SessionHeader
	@ApiLevel(ApiLevel.Level.ADVANCED)
	@OperationResponse(
		statusCode = HttpURLConnection.HTTP_BAD_REQUEST,
		value = { ParameterException.class, InvalidActivityStateException.class, InvalidInstanceStateException.class, IllegalArgumentException.class },
		description = "ParameterException is caused by invalid header data for deserialising session token.")
	@Operation(description="You have to be registered to receive events via operation /sse. "
		+ "The events sent via SSE are JSON encoded ExecutionMessage. "
		+ "Event name will be '" + SSE_NAME_EXECUTION_MESSAGE + "'. "
		+ "Reply to these messages using /RuntimeEnvironment/reply .")
	@NotNull 
	@Valid
	public SimpleSessionContext startActivitySse(
		@Default("PRODUCTION") @QueryParam("executionMode") ProcessConstants.ExecutionMode executionMode,
		@NotNull @Valid ActivitySseCallbackData callback) {
		
		// A new stub is created for each request and bound to the connection ID from the body,
		// then handed to the service as the callback. If that connection has closed by the time a
		// message is sent, the stub throws ServiceConnectionException.
		ExecutionMessageNotificationSseStub stub = new ExecutionMessageNotificationSseStub(
			callback.sseConn,
			getServiceResourceConfig().getSseHandler(),
			this::getObjectMapper,
			getWebService().getLogService());
		return _startActivity(executionMode, callback.activity, stub);
	}
	
	/**
	 * @see RemoteActivityStartingWebService#startActivity(ServiceCallData, EbpInstanceReference, 
	 * 		de.bellero.adept2.model.globals.ProcessConstants.ExecutionMode, ExecutionMessageCallback)
	 */
	@POST
	@Path("/activity-start/callback")
	@SessionHeader
	@ApiLevel(ApiLevel.Level.FULL)
	@OperationResponses({ @OperationResponse(
		statusCode = HttpURLConnection.HTTP_CREATED,
		replacesDefault = true,
		value = OperationResponse.DefaultResponsePlaceholder.class,
		description = "default response"),
	@OperationResponse(
		statusCode = HttpURLConnection.HTTP_BAD_REQUEST,
		value = { ParameterException.class, InvalidActivityStateException.class, InvalidInstanceStateException.class, IllegalArgumentException.class },
		description = "ParameterException is caused by invalid header data for deserialising session token.") })
	@NotNull 
	@Valid
	public SimpleSessionContext startActivityCallback(
		@Default("PRODUCTION") @QueryParam("executionMode") ProcessConstants.ExecutionMode executionMode,
		@NotNull @Valid 
		@Callback(
			callbackUrlExpression = "{$request.body#/notificationCallback}", 
			iFace = ExecutionMessageNotificationRest.class)
		ActivityRestCallbackData callback) {
		
		// The URL comes from the notificationCallback field of the body, which is the same field
		// the @Callback expression points at. This keeps the documented callback and the URL
		// actually called in step.
		ExecutionMessageNotificationRestStub stub = new ExecutionMessageNotificationRestStub(
			callback.notificationCallback, 
			this::getObjectMapper, 
			getWebService().getLogService());
		return _startActivity(executionMode, callback.activity, stub);
	}
	
	/**
	 * Shared by all three start variants; the callback may be null. Only the four listed checked
	 * exceptions are turned into 400 responses, and each first passes through adaptHeaderData.
	 * Anything else propagates unchanged.
	 */
	protected SimpleSessionContext _startActivity(
		ProcessConstants.ExecutionMode executionMode,
		EbpInstanceReference activity,
		ExecutionMessageCallback callback) {

		try {
			// Transformation.fromRest converts the current request handler's data into the call
			// data the service expects, so it is evaluated anew on every call.
			return getWebService().startActivity(
				Transformation.fromRest(getRequestHandler()), activity, executionMode, callback);
		}
		catch(ParameterException | InvalidActivityStateException | InvalidInstanceStateException | WrongAgentException e) {
			throw getExceptionHandler().wrapExpectedException(
				adaptHeaderData(e), 
				Response.Status.BAD_REQUEST);
		}
	}
	
	
	
	/**
	 * @see RemoteActivityStartingWebService#resumeActivity(ServiceCallData, EbpInstanceReference, ExecutionMessageCallback)
	 */
	@POST
	@Path("/activity-continuation/simple")
	@SessionHeader
	@ApiLevel(ApiLevel.Level.PLUS)
	@OperationResponses({ @OperationResponse(
		statusCode = HttpURLConnection.HTTP_CREATED,
		replacesDefault = true,
		value = OperationResponse.DefaultResponsePlaceholder.class,
		description = "default response"),
	@OperationResponse(
		statusCode = HttpURLConnection.HTTP_BAD_REQUEST,
		value = { ParameterException.class, InvalidActivityStateException.class, InvalidInstanceStateException.class, WrongAgentException.class, IllegalArgumentException.class },
		description = "ParameterException is caused by invalid header data for deserialising session token.") } )
	@Operation(description="There is no callback for execution message "
		+ "notification. You have to check for messages while executing using "
		+ "/RuntimeEnvironment/{sessionId}/unreplied-requests and reply to this messages using /RuntimeEnvironment/reply .")
	@NotNull
	@Valid
	public SimpleSessionContext resumeActivity(@NotNull @Valid EbpInstanceReference activity) {
	
		// A null callback, as in the simple start: the client polls for execution messages.
		return _resumeActivity(activity, null);
	}
	
	/**
	 * @see RemoteActivityStartingWebService#resumeActivity(ServiceCallData, EbpInstanceReference, ExecutionMessageCallback)
	 */
	@POST
	@Path("/activity-continuation/sse")
	@SessionHeader
	@ApiLevel(ApiLevel.Level.ADVANCED)
	@OperationResponse(
		statusCode = HttpURLConnection.HTTP_BAD_REQUEST,
		value = { ParameterException.class, InvalidActivityStateException.class, InvalidInstanceStateException.class, WrongAgentException.class, IllegalArgumentException.class },
		description = "ParameterException is caused by invalid header data for deserialising session token.")
	@Operation(description="You have to be registered to receive events via operation /sse. "
		+ "The events sent via SSE are JSON encoded ExecutionMessage. "
		+ "Event name will be '" + SSE_NAME_EXECUTION_MESSAGE + "'. "
		+ "Reply to these messages using /RuntimeEnvironment/reply .")
	@NotNull 
	@Valid
	public SimpleSessionContext resumeActivitySse(@NotNull @Valid ActivitySseCallbackData callback) {
		
		// Built the same way as the SSE stub for starting. Resume differs only in taking no
		// execution mode.
		ExecutionMessageNotificationSseStub stub = new ExecutionMessageNotificationSseStub(
			callback.sseConn,
			getServiceResourceConfig().getSseHandler(),
			this::getObjectMapper,
			getWebService().getLogService());
		return _resumeActivity(callback.activity, stub);
	}
	
	/**
	 * @see RemoteActivityStartingWebService#resumeActivity(ServiceCallData, EbpInstanceReference, ExecutionMessageCallback)
	 */
	@POST
	@Path("/activity-continuation/callback")
	@SessionHeader
	@ApiLevel(ApiLevel.Level.FULL)
	@OperationResponses({ @OperationResponse(
		statusCode = HttpURLConnection.HTTP_CREATED,
		replacesDefault = true,
		value = OperationResponse.DefaultResponsePlaceholder.class,
		description = "default response"),
	@OperationResponse(
		statusCode = HttpURLConnection.HTTP_BAD_REQUEST,
		value = { ParameterException.class, InvalidActivityStateException.class, InvalidInstanceStateException.class, WrongAgentException.class, IllegalArgumentException.class },
		description = "ParameterException is caused by invalid header data for deserialising session token.") })
	@NotNull 
	@Valid
	public SimpleSessionContext resumeActivityCallback(
		@NotNull @Valid 
		@Callback(
			callbackUrlExpression = "{$request.body#/notificationCallback}", 
			iFace = ExecutionMessageNotificationRest.class)
		ActivityRestCallbackData callback) {
		
		// Built the same way as the REST stub for starting, pointing at the callback URL from the
		// body.
		ExecutionMessageNotificationRestStub stub = new ExecutionMessageNotificationRestStub(
			callback.notificationCallback, 
			this::getObjectMapper, 
			getWebService().getLogService());
		return _resumeActivity(callback.activity, stub);
	}
	
	/**
	 * Mirrors _startActivity without an execution mode and applies the same mapping of the four
	 * checked exceptions to 400.
	 */
	protected SimpleSessionContext _resumeActivity(EbpInstanceReference activity, ExecutionMessageCallback callback) {
		try {
			return getWebService().resumeActivity(
				Transformation.fromRest(getRequestHandler()), activity, callback);
		}
		catch(ParameterException | InvalidActivityStateException | InvalidInstanceStateException | WrongAgentException e) {
			throw getExceptionHandler().wrapExpectedException(
				adaptHeaderData(e), 
				Response.Status.BAD_REQUEST);
		}
	}
	
	
	
	/**
	 * @see RemoteActivityStartingWebService#getSimpleSessionContext(ServiceCallData,
	 * 		EbpInstanceReference, de.bellero.adept2.model.globals.ProcessConstants.ExecutionMode)
	 */
	@PUT
	@Path("/session-context")
	@SessionHeader
	@ApiLevel(ApiLevel.Level.ADVANCED)
	@OperationResponse(
		statusCode = HttpURLConnection.HTTP_BAD_REQUEST,
		value = { ParameterException.class, InvalidActivityStateException.class, InvalidInstanceStateException.class, WrongAgentException.class },
		description = "ParameterException is caused by invalid header data for deserialising session token.")
	@NotNull
	@Valid
	public IncompleteSessionContext getSimpleSessionContext(
		@Default("PRODUCTION") @QueryParam("executionMode") ProcessConstants.ExecutionMode executionMode,
		@NotNull @Valid EbpInstanceReference activity) {

		try {
			// No callback is involved here; the call only fetches a context, and the exception
			// mapping matches the start and resume operations.
			return getWebService().getSimpleSessionContext(
				Transformation.fromRest(getRequestHandler()), activity, executionMode);
		}
		catch(ParameterException | InvalidActivityStateException | InvalidInstanceStateException | WrongAgentException e) {
			throw getExceptionHandler().wrapExpectedException(
				adaptHeaderData(e), 
				Response.Status.BAD_REQUEST);
		}
	}
	
	
	
	/**
	 * @see RemoteActivityStartingWebService#getSimpleSessionContexts(ServiceCallData,
	 * 		Collection, de.bellero.adept2.model.globals.ProcessConstants.ExecutionMode, int)
	 */
	@PUT
	@Path("/SessionContextIterator/session-context")
	@SessionHeader
	@ApiLevel(ApiLevel.Level.EXPERT)
	@OperationResponses({
		@OperationResponse(
			statusCode  = HttpURLConnection.HTTP_CREATED,
			value = OperationResponse.DefaultResponsePlaceholder.class,
			description = "If the returned remote iterator has more data, it will remain on server-side " +
						"until dropped. If the iterator has no more, it will be dropped on server-side " +
						"and the default code HTTP_OK (200) will be returned."),
		@OperationResponse(
			statusCode = HttpURLConnection.HTTP_BAD_REQUEST,
			value = ParameterException.class,
			description = "ParameterException is caused by invalid header data for deserialising session token."),
		@OperationResponse(
			statusCode = HttpURLConnection.HTTP_INTERNAL_ERROR,
			value = { DataSourceException.class, DataConsistencyException.class, IOException.class })
		})
	@Valid
	public ScInitialRemoteIteratorData getSimpleSessionContexts(
		@Default("PRODUCTION") @QueryParam("executionMode") ProcessConstants.ExecutionMode executionMode,
		@Positive @Default("{iteratorDefaultCount}") @QueryParam("count") Integer count,
		@Positive @QueryParam("aliveTime") Long aliveTime,
		@NotEmpty Collection<@Valid EbpInstanceReference> activities) {

		try {
			if(count == null) {
				// A missing count falls back to the configured default. For example, a request
				// without a count query parameter uses getIteratorDefaultCount(). This covers the
				// case where the placeholder default was not filled in, so the service never
				// receives null.
				count = getServiceResourceConfig().getIteratorDefaultCount();
			}
			// count cannot be null after this
			ScInitialRemoteIteratorData ret = getWebService().getSimpleSessionContexts(
				Transformation.fromRest(getRequestHandler()), activities, executionMode, count);
			// The first batch from the service is handed to the iterator sub-resource together
			// with the optional alive time, which stays null when not given. The sub-resource sets
			// up server-side paging and picks the response status.
			return scrir.initIteratorAndRespStatus(ret, aliveTime);
		}
		catch(ParameterException pe) {
			// Only parameter problems get header adaptation and a 400. Data-source and consistency
			// failures map to 500 without adaptation.
			throw getExceptionHandler().wrapExpectedException(
				adaptHeaderData(pe), 
				Response.Status.BAD_REQUEST);
		}
		catch(DataSourceException |	DataConsistencyException e) {
			throw getExceptionHandler().wrapExpectedException(
				e, 
				Response.Status.INTERNAL_SERVER_ERROR);
		}
	}

	
	/**
	 * @see  RemoteActivityStartingWebService#getScRemoteIteratorWebService()
	 */
	@NotNull
	@Path("/SessionContextIterator")
	@ApiLevel(ApiLevel.Level.EXPERT)
	public ScRemoteIteratorRest getSessionContextIterator() {
		// This is a sub-resource locator, since it has no HTTP method annotation. Requests under
		// /SessionContextIterator reach the same shared instance that holds the iterators created
		// by getSimpleSessionContexts.
		return scrir;
	}
	
	
	/**
	 * Virtual resource to add {@link ActivityCallbackData} to the model.
	 * 
	 * @param activityCallbackData To add to model.
	 */
	@POST
	@Path("/acd/model-types")
	@ApiLevel(ApiLevel.Level.ADVANCED)
	public void addActivityCallbackDataToModel(ActivityCallbackData activityCallbackData) {
	}
}
