/*
 * Exposes a remote runtime environment web service as JSON REST endpoints, most of them keyed by a
 * session id in the path. Every endpoint builds its first service argument by passing the request
 * handler to Transformation.fromRest, then forwards its path, query and body values unchanged to
 * the web-service method for that operation. Declared checked exceptions are turned into a 400
 * through the inherited exception handler. State-changing operations other than reply come in
 * PUT/DELETE pairs on one path: PUT carries a body, DELETE passes null in its place, and both
 * delegate to one protected underscore helper that owns the service call and the exception
 * mapping.
 */
package de.bellero.ilm.ws.rest.core.runtimeservice;

import com.fasterxml.jackson.databind.ObjectMapper;

import de.bellero.adept2.base.communication.rest.ExceptionHandler;
import de.bellero.adept2.base.communication.rest.RequestHandler;
import de.bellero.adept2.base.communication.rest.ResponseHandler;
import de.bellero.adept2.base.communication.rest.ServiceResourceConfig;
import de.bellero.adept2.base.service.ServiceAccessControlException;
import de.bellero.adept2.model.communication.webservice.ApiLevel;
import de.bellero.adept2.model.communication.webservice.ApiLevel.Level;
import de.bellero.adept2.model.communication.webservice.Default;
import de.bellero.adept2.model.communication.webservice.OperationResponse;
import de.bellero.adept2.model.communication.webservice.OperationResponses;
import de.bellero.adept2.model.communication.webservice.Resource;
import de.bellero.adept2.model.communication.webservice.SessionHeader;
import de.bellero.adept2.model.runtimeenvironment.ApplicationFailedException;
import de.bellero.ilm.model.execution.ActivityInstance;
import de.bellero.ilm.model.runtimeenvironment.DataContext;
import de.bellero.ilm.model.runtimeenvironment.UnknownSessionException;
import de.bellero.ilm.model.runtimeenvironment.messages.execution.ExecutionMessage;
import de.bellero.ilm.model.runtimeenvironment.messages.execution.ReplyMessage;
import de.bellero.ilm.util.ParameterException;
import de.bellero.ilm.ws.core.runtimeservice.RemoteRuntimeEnvironmentWebService;
import de.bellero.ilm.ws.rest.base.service.AbstractSubResource;
import de.bellero.ilm.ws.rest.base.sessionmanagement.Transformation;
import de.bellero.ilm.ws.rest.model.runtimeenvironment.messages.execution.ConcreteExecutionMessage;
import de.bellero.ilm.ws.rest.model.runtimeenvironment.messages.execution.ConcreteReplyMessage;

import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.media.Content;
import io.swagger.v3.oas.annotations.media.Schema;
import io.swagger.v3.oas.annotations.responses.ApiResponse;

import java.util.List;
import java.util.function.Supplier;
import java.util.function.UnaryOperator;

import javax.validation.Valid;
import javax.validation.constraints.NotEmpty;
import javax.validation.constraints.NotNull;
import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

/**
 * Produces and Consumes apply to every method below, so bodies such as DataContext and the byte[]
 * application state are read and written as JSON; the byte schemas describe those arrays as
 * strings of OpenAPI format byte, which means base64.
 */
@Resource("RemoteRuntimeEnvironment")
@Produces(value = MediaType.APPLICATION_JSON)
@Consumes(value = MediaType.APPLICATION_JSON)
public class RemoteRuntimeEnvironmentRest extends AbstractSubResource<RemoteRuntimeEnvironmentWebService> {

  /**
   * Hands every collaborator to AbstractSubResource unchanged. The accessors used below
   * (getWebService, getRequestHandler, getExceptionHandler) and adaptHeaderData come from that
   * superclass, and this class keeps no fields of its own.
   */
  public RemoteRuntimeEnvironmentRest(RemoteRuntimeEnvironmentWebService service, RequestHandler reqHandler,
          ResponseHandler respHandler, ExceptionHandler excpHandler, ServiceResourceConfig srConf,
          Supplier<ObjectMapper> objectMapper, UnaryOperator<Exception> headerDataExcpAdapter) {
    super(service, reqHandler, respHandler, excpHandler, srConf, objectMapper, headerDataExcpAdapter);
  }

  @GET
  @Path("/{sessionId}/activity-instance")
  @SessionHeader
  @ApiLevel(Level.PLUS)
  @OperationResponse(statusCode = 400, value = { ParameterException.class, UnknownSessionException.class,
          ServiceAccessControlException.class }, description = "ParameterException is caused by invalid header data for deserialising session token.")
  @Valid
  public ActivityInstance getLocalisedActivityInstance(
          @NotNull @PathParam("sessionId") String sessionId
          ) {
    try {
      // Transformation.fromRest runs inside the try, so any of the caught exception types raised
      // while building the first argument is mapped the same way as one thrown by the service.
      return this.getWebService().getLocalisedActivityInstance(
              Transformation.fromRest(this.getRequestHandler()),
              sessionId
              );
    } catch (ParameterException | UnknownSessionException | ServiceAccessControlException e) {
      // The caught exception goes through adaptHeaderData before it is wrapped with status 400.
      // The wrapper is thrown from a method that declares no checked exceptions, so it must be
      // unchecked. Exceptions outside this catch list are not touched here.
      throw this.getExceptionHandler().wrapExpectedException(this.adaptHeaderData(e), Response.Status.BAD_REQUEST);
    }
  }

  /**
   * Like reply, closing and failure, this endpoint has no ApiLevel annotation, unlike the PLUS and
   * EXPERT operations.
   */
  @GET
  @Path("/{sessionId}/unreplied-requests")
  @SessionHeader
  @OperationResponses({
          // Replaces the generated default response with an array of ConcreteExecutionMessage, so
          // the API description shows a concrete schema instead of the declared element type
          // ExecutionMessage. Each list element is still constrained @NotNull and @Valid.
          @OperationResponse(value = ConcreteExecutionMessage[].class, replacesDefault = true, description = "default response"),
          @OperationResponse(statusCode = 400, value = { ParameterException.class, UnknownSessionException.class,
                  ServiceAccessControlException.class }, description = "ParameterException is caused by invalid header data for deserialising session token.")
  })
  public List<@NotNull @Valid ExecutionMessage> getUnrepliedRequests(
          @NotNull @PathParam("sessionId") String sessionId
          ) {
    try {
      return this.getWebService().getUnrepliedRequests(
              Transformation.fromRest(this.getRequestHandler()),
              sessionId
              );
    } catch (ParameterException | UnknownSessionException | ServiceAccessControlException e) {
      throw this.getExceptionHandler().wrapExpectedException(this.adaptHeaderData(e), Response.Status.BAD_REQUEST);
    }
  }

  /**
   * Reply is the only operation without a session id in the path. Its inputs are the session
   * header and the ReplyMessage body, which is documented with the ConcreteReplyMessage schema
   * while the Java type stays ReplyMessage.
   */
  @POST
  @Path("/reply")
  @SessionHeader
  @OperationResponse(statusCode = 400, value = { ParameterException.class, UnknownSessionException.class,
          ServiceAccessControlException.class }, description = "ParameterException is caused by invalid header data for deserialising session token.")
  @NotNull
  public Boolean replyMessage(
          @NotNull @Valid @Parameter(schema = @Schema(implementation = ConcreteReplyMessage.class)) ReplyMessage reply
          ) {
    try {
      // The Boolean from the service is returned as is. Because of the method-level @NotNull it
      // must not be null when return values are validated.
      return this.getWebService().replyMessage(
              Transformation.fromRest(this.getRequestHandler()),
              reply
              );
    } catch (ParameterException | UnknownSessionException | ServiceAccessControlException e) {
      throw this.getExceptionHandler().wrapExpectedException(this.adaptHeaderData(e), Response.Status.BAD_REQUEST);
    }
  }

  /**
   * savepointId is optional. When the query parameter is absent, JAX-RS injects null and that null
   * is forwarded, so the service decides which state a missing id selects.
   */
  @GET
  @Path("/{sessionId}/application-state")
  @SessionHeader
  @ApiLevel(Level.PLUS)
  @ApiResponse(description = "default response", content = @Content(schema = @Schema(type = "string", format = "byte")))
  @OperationResponse(statusCode = 400, value = { ParameterException.class, UnknownSessionException.class,
          ServiceAccessControlException.class }, description = "ParameterException is caused by invalid header data for deserialising session token.")
  public byte[] getApplicationState(
          @NotNull @PathParam("sessionId") String sessionId,
          @QueryParam("savepointId") String savepointId
          ) {
    try {
      return this.getWebService().getApplicationState(
              Transformation.fromRest(this.getRequestHandler()),
              sessionId,
              savepointId
              );
    } catch (ParameterException | UnknownSessionException | ServiceAccessControlException e) {
      throw this.getExceptionHandler().wrapExpectedException(this.adaptHeaderData(e), Response.Status.BAD_REQUEST);
    }
  }

  /**
   * Read-only counterpart at PLUS level to the PUT/DELETE savepoint pair on the same path. It
   * returns the service's String unchanged.
   */
  @GET
  @Path("/{sessionId}/savepoint")
  @SessionHeader
  @ApiLevel(Level.PLUS)
  @OperationResponse(statusCode = 400, value = { ParameterException.class, UnknownSessionException.class,
          ServiceAccessControlException.class }, description = "ParameterException is caused by invalid header data for deserialising session token.")
  public String getLastSavepoint(
          @NotNull @PathParam("sessionId") String sessionId
          ) {
    try {
      return this.getWebService().getLastSavepoint(
              Transformation.fromRest(this.getRequestHandler()),
              sessionId
              );
    } catch (ParameterException | UnknownSessionException | ServiceAccessControlException e) {
      throw this.getExceptionHandler().wrapExpectedException(this.adaptHeaderData(e), Response.Status.BAD_REQUEST);
    }
  }

  @PUT
  @Path("/{sessionId}/application-state")
  @SessionHeader
  @ApiLevel(Level.PLUS)
  @OperationResponse(statusCode = 400, value = { ParameterException.class, UnknownSessionException.class,
          ServiceAccessControlException.class }, description = "ParameterException is caused by invalid header data for deserialising session token.")
  public void setApplicationState(
          @NotNull @PathParam("sessionId") String sessionId,
          @NotNull @Parameter(schema = @Schema(type = "string", format = "byte")) byte[] applicationState
          ) {
    // Delegates so that PUT and DELETE share one service call and one exception mapping.
    this._setApplicationState(sessionId, applicationState);
  }

  /**
   * DELETE on the same path expresses clearing as setting the state to null.
   */
  @DELETE
  @Path("/{sessionId}/application-state")
  @SessionHeader
  @ApiLevel(Level.PLUS)
  @OperationResponse(statusCode = 400, value = { ParameterException.class, UnknownSessionException.class,
          ServiceAccessControlException.class }, description = "ParameterException is caused by invalid header data for deserialising session token.")
  public void setNullApplicationState(
          @NotNull @PathParam("sessionId") String sessionId
          ) {
    // The null here is the only thing that distinguishes this route from the PUT, so the service
    // must treat a null array as the clearing case.
    this._setApplicationState(sessionId, null);
  }

  /**
   * Protected, so a subclass that overrides it changes the behaviour of both application-state
   * verbs together.
   */
  protected void _setApplicationState(String sessionId, byte[] applicationState) {
    try {
      this.getWebService().setApplicationState(
              Transformation.fromRest(this.getRequestHandler()),
              sessionId,
              applicationState
              );
    } catch (ParameterException | UnknownSessionException | ServiceAccessControlException e) {
      throw this.getExceptionHandler().wrapExpectedException(this.adaptHeaderData(e), Response.Status.BAD_REQUEST);
    }
  }

  /**
   * savepointId must be non-empty, and flush carries a declared default of "true" for when the
   * query flag is left out. The DataContext body is required and validated.
   */
  @PUT
  @Path("/{sessionId}/savepoint")
  @SessionHeader
  @ApiLevel(Level.PLUS)
  @OperationResponse(statusCode = 400, value = { ParameterException.class, UnknownSessionException.class,
          ServiceAccessControlException.class }, description = "ParameterException is caused by invalid header data for deserialising session token.")
  public void setSavepoint(
          @NotNull @PathParam("sessionId") String sessionId,
          @NotEmpty @QueryParam("savepointId") String savepoint,
          @Default("true") @QueryParam("flush") Boolean flush,
          @Valid @NotNull DataContext dataContext
          ) {
    // Passes the four values in order to the shared savepoint helper.
    this._setSavepoint(sessionId, savepoint, flush, dataContext);
  }

  /**
   * Uses the same savepointId and flush rules as the PUT but takes no body, so the helper receives
   * a null DataContext.
   */
  @DELETE
  @Path("/{sessionId}/savepoint")
  @SessionHeader
  @ApiLevel(Level.PLUS)
  @OperationResponse(statusCode = 400, value = { ParameterException.class, UnknownSessionException.class,
          ServiceAccessControlException.class }, description = "ParameterException is caused by invalid header data for deserialising session token.")
  public void setNullSavepoint(
          @NotNull @PathParam("sessionId") String sessionId,
          @NotEmpty @QueryParam("savepointId") String savepoint,
          @Default("true") @QueryParam("flush") Boolean flush
          ) {
    this._setSavepoint(sessionId, savepoint, flush, null);
  }

  /**
   * A null dataContext is the only difference between the PUT and DELETE routes, so any handling
   * of that null belongs to the service.
   */
  protected void _setSavepoint(String sessionId, String savepoint, Boolean flush, DataContext dataContext) {
    try {
      this.getWebService().setSavepoint(
              Transformation.fromRest(this.getRequestHandler()),
              sessionId,
              savepoint,
              flush,
              dataContext
              );
    } catch (ParameterException | UnknownSessionException | ServiceAccessControlException e) {
      throw this.getExceptionHandler().wrapExpectedException(this.adaptHeaderData(e), Response.Status.BAD_REQUEST);
    }
  }

  /**
   * PUT forwards the suspension call with a required DataContext. The DELETE route on this path
   * makes the same call without one.
   */
  @PUT
  @Path("/{sessionId}/suspension")
  @SessionHeader
  @ApiLevel(Level.PLUS)
  @OperationResponse(statusCode = 400, value = { ParameterException.class, UnknownSessionException.class,
          ServiceAccessControlException.class }, description = "ParameterException is caused by invalid header data for deserialising session token.")
  public void applicationSuspended(
          @NotNull @PathParam("sessionId") String sessionId,
          @Valid @NotNull DataContext dataContext
          ) {
    this._applicationSuspended(sessionId, dataContext);
  }

  /**
   * Takes no body. The helper receives null for the DataContext.
   */
  @DELETE
  @Path("/{sessionId}/suspension")
  @SessionHeader
  @ApiLevel(Level.PLUS)
  @OperationResponse(statusCode = 400, value = { ParameterException.class, UnknownSessionException.class,
          ServiceAccessControlException.class }, description = "ParameterException is caused by invalid header data for deserialising session token.")
  public void applicationSuspendedNoDc(
          @NotNull @PathParam("sessionId") String sessionId
          ) {
    this._applicationSuspended(sessionId, null);
  }

  /**
   * Shared by both suspension routes. Overriding it changes PUT and DELETE at once.
   */
  protected void _applicationSuspended(String sessionId, DataContext dataContext) {
    try {
      this.getWebService().applicationSuspended(
              Transformation.fromRest(this.getRequestHandler()),
              sessionId,
              dataContext
              );
    } catch (ParameterException | UnknownSessionException | ServiceAccessControlException e) {
      throw this.getExceptionHandler().wrapExpectedException(this.adaptHeaderData(e), Response.Status.BAD_REQUEST);
    }
  }

  /**
   * Reset at PLUS level with a required DataContext. The DELETE route on this path forwards null
   * instead.
   */
  @PUT
  @Path("/{sessionId}/reset")
  @SessionHeader
  @ApiLevel(Level.PLUS)
  @OperationResponse(statusCode = 400, value = { ParameterException.class, UnknownSessionException.class,
          ServiceAccessControlException.class }, description = "ParameterException is caused by invalid header data for deserialising session token.")
  public void applicationReset(
          @NotNull @PathParam("sessionId") String sessionId,
          @Valid @NotNull DataContext dataContext
          ) {
    this._applicationReset(sessionId, dataContext);
  }

  @DELETE
  @Path("/{sessionId}/reset")
  @SessionHeader
  @ApiLevel(Level.PLUS)
  @OperationResponse(statusCode = 400, value = { ParameterException.class, UnknownSessionException.class,
          ServiceAccessControlException.class }, description = "ParameterException is caused by invalid header data for deserialising session token.")
  public void applicationResetNoDc(
          @NotNull @PathParam("sessionId") String sessionId
          ) {
    // The null DataContext is the only difference from the PUT route.
    this._applicationReset(sessionId, null);
  }

  /**
   * Shared by both reset routes, with the same three-exception mapping to 400 as the other
   * helpers.
   */
  protected void _applicationReset(String sessionId, DataContext dataContext) {
    try {
      this.getWebService().applicationReset(
              Transformation.fromRest(this.getRequestHandler()),
              sessionId,
              dataContext
              );
    } catch (ParameterException | UnknownSessionException | ServiceAccessControlException e) {
      throw this.getExceptionHandler().wrapExpectedException(this.adaptHeaderData(e), Response.Status.BAD_REQUEST);
    }
  }

  @PUT
  @Path("/{sessionId}/reset-to")
  @SessionHeader
  @ApiLevel(Level.EXPERT)
  @OperationResponse(statusCode = 400, value = { ParameterException.class, UnknownSessionException.class,
          ServiceAccessControlException.class }, description = "ParameterException is caused by invalid header data for deserialising session token.")
  public void applicationResetTo(
          @NotNull @PathParam("sessionId") String sessionId,
          @QueryParam("savepointId") String savepoint,
          @Valid @NotNull DataContext dataContext
          ) {
    this._applicationResetTo(sessionId, savepoint, dataContext);
  }

  /**
   * Same optional savepointId as the PUT, with no body; the helper receives a null DataContext.
   */
  @DELETE
  @Path("/{sessionId}/reset-to")
  @SessionHeader
  @ApiLevel(Level.EXPERT)
  @OperationResponse(statusCode = 400, value = { ParameterException.class, UnknownSessionException.class,
          ServiceAccessControlException.class }, description = "ParameterException is caused by invalid header data for deserialising session token.")
  public void applicationResetToNoDc(
          @NotNull @PathParam("sessionId") String sessionId,
          @QueryParam("savepointId") String savepoint
          ) {
    this._applicationResetTo(sessionId, savepoint, null);
  }

  /**
   * Forwards sessionId, savepoint and dataContext in that order after the transformed request
   * data. Both of the last two may be null depending on the route and the query.
   */
  protected void _applicationResetTo(String sessionId, String savepoint, DataContext dataContext) {
    try {
      this.getWebService().applicationResetTo(
              Transformation.fromRest(this.getRequestHandler()),
              sessionId,
              savepoint,
              dataContext
              );
    } catch (ParameterException | UnknownSessionException | ServiceAccessControlException e) {
      throw this.getExceptionHandler().wrapExpectedException(this.adaptHeaderData(e), Response.Status.BAD_REQUEST);
    }
  }

  /**
   * EXPERT level. It takes no savepoint id; only the session id and the DataContext body are
   * forwarded.
   */
  @PUT
  @Path("/{sessionId}/reset-to-prev-sp")
  @SessionHeader
  @ApiLevel(Level.EXPERT)
  @OperationResponse(statusCode = 400, value = { ParameterException.class, UnknownSessionException.class,
          ServiceAccessControlException.class }, description = "ParameterException is caused by invalid header data for deserialising session token.")
  public void applicationResetToPreviousSavepoint(
          @NotNull @PathParam("sessionId") String sessionId,
          @Valid @NotNull DataContext dataContext
          ) {
    this._applicationResetToPreviousSavepoint(sessionId, dataContext);
  }

  @DELETE
  @Path("/{sessionId}/reset-to-prev-sp")
  @SessionHeader
  @ApiLevel(Level.EXPERT)
  @OperationResponse(statusCode = 400, value = { ParameterException.class, UnknownSessionException.class,
          ServiceAccessControlException.class }, description = "ParameterException is caused by invalid header data for deserialising session token.")
  public void applicationResetToPreviousSavepointNoDc(
          @NotNull @PathParam("sessionId") String sessionId
          ) {
    // Bodyless variant, which passes a null DataContext to the shared helper.
    this._applicationResetToPreviousSavepoint(sessionId, null);
  }

  /**
   * Shared by both reset-to-prev-sp routes. Its catch list matches the other helpers.
   */
  protected void _applicationResetToPreviousSavepoint(String sessionId, DataContext dataContext) {
    try {
      this.getWebService().applicationResetToPreviousSavepoint(
              Transformation.fromRest(this.getRequestHandler()),
              sessionId,
              dataContext
              );
    } catch (ParameterException | UnknownSessionException | ServiceAccessControlException e) {
      throw this.getExceptionHandler().wrapExpectedException(this.adaptHeaderData(e), Response.Status.BAD_REQUEST);
    }
  }

  /**
   * Documents ApplicationFailedException in addition to the usual three, because the helper for
   * this path also catches it and maps it to 400.
   */
  @PUT
  @Path("/{sessionId}/closing")
  @SessionHeader
  @OperationResponse(statusCode = 400, value = { ParameterException.class, UnknownSessionException.class,
          ServiceAccessControlException.class, ApplicationFailedException.class }, description = "ParameterException is caused by invalid header data for deserialising session token.")
  public void applicationClosed(
          @NotNull @PathParam("sessionId") String sessionId,
          @Valid @NotNull DataContext dataContext
          ) {
    // Delegates with the validated body DataContext.
    this._applicationClosed(sessionId, dataContext);
  }

  /**
   * Bodyless closing variant. It also lists ApplicationFailedException, since it shares the
   * helper.
   */
  @DELETE
  @Path("/{sessionId}/closing")
  @SessionHeader
  @OperationResponse(statusCode = 400, value = { ParameterException.class, UnknownSessionException.class,
          ServiceAccessControlException.class, ApplicationFailedException.class }, description = "ParameterException is caused by invalid header data for deserialising session token.")
  public void applicationClosedNoDc(
          @NotNull @PathParam("sessionId") String sessionId
          ) {
    this._applicationClosed(sessionId, null);
  }

  /**
   * Shared by both closing routes. It is the only helper whose catch list includes
   * ApplicationFailedException.
   */
  protected void _applicationClosed(String sessionId, DataContext dataContext) {
    try {
      this.getWebService().applicationClosed(
              Transformation.fromRest(this.getRequestHandler()),
              sessionId,
              dataContext
              );
    } catch (ParameterException | UnknownSessionException | ServiceAccessControlException | ApplicationFailedException e) {
      // All four exception types get the same header-data adaptation and status 400, so a client
      // cannot tell them apart by status code alone.
      throw this.getExceptionHandler().wrapExpectedException(this.adaptHeaderData(e), Response.Status.BAD_REQUEST);
    }
  }

  /**
   * errorCode is a required Long query parameter, while errorMsg and state are optional and become
   * null when omitted. Example: a PUT to {sessionId}/failure with sessionId s1, errorCode=42 and a
   * DataContext body forwards (s1, 42, null, null, dataContext).
   */
  @PUT
  @Path("/{sessionId}/failure")
  @SessionHeader
  @OperationResponse(statusCode = 400, value = { ParameterException.class, UnknownSessionException.class,
          ServiceAccessControlException.class }, description = "ParameterException is caused by invalid header data for deserialising session token.")
  public void applicationFailed(
          @NotNull @PathParam("sessionId") String sessionId,
          @NotNull @QueryParam("errorCode") Long errorCode,
          @QueryParam("errorMsg") String errorMsg,
          @QueryParam("state") String state,
          @Valid @NotNull DataContext dataContext
          ) {
    // Hands all five values to the shared failure helper unchanged.
    this._applicationFailed(sessionId, errorCode, errorMsg, state, dataContext);
  }

  /**
   * Uses the same query parameters as the PUT. With sessionId s1, errorCode=42 and errorMsg=x, the
   * helper gets (s1, 42, "x", null, null).
   */
  @DELETE
  @Path("/{sessionId}/failure")
  @SessionHeader
  @OperationResponse(statusCode = 400, value = { ParameterException.class, UnknownSessionException.class,
          ServiceAccessControlException.class }, description = "ParameterException is caused by invalid header data for deserialising session token.")
  public void applicationFailedNoDc(
          @NotNull @PathParam("sessionId") String sessionId,
          @NotNull @QueryParam("errorCode") Long errorCode,
          @QueryParam("errorMsg") String errorMsg,
          @QueryParam("state") String state
          ) {
    // The trailing null replaces the DataContext body that the PUT route carries.
    this._applicationFailed(sessionId, errorCode, errorMsg, state, null);
  }

  /**
   * Forwards the five values after the transformed request data. ApplicationFailedException is not
   * in this catch list, unlike in _applicationClosed.
   */
  protected void _applicationFailed(String sessionId, Long errorCode, String errorMsg, String state, DataContext dataContext) {
    try {
      this.getWebService().applicationFailed(
              Transformation.fromRest(this.getRequestHandler()),
              sessionId,
              errorCode,
              errorMsg,
              state,
              dataContext
              );
    } catch (ParameterException | UnknownSessionException | ServiceAccessControlException e) {
      // Uses the same 400 mapping as every other endpoint, so a failure report whose own call
      // fails surfaces to the client as a bad request.
      throw this.getExceptionHandler().wrapExpectedException(this.adaptHeaderData(e), Response.Status.BAD_REQUEST);
    }
  }

}
