/*
 * Four PUT endpoints let a remote client report on the task of a session named in the path. The
 * client can begin the task with an optional total of work units, report progress steps, end it,
 * and set an explicit TaskState. Each endpoint builds the caller's session from the request with
 * Transformation.fromRest and delegates to RemoteProgressMonitorWebService with the session id and
 * arguments. Each returns nothing, so success is 204 No Content under JAX-RS. No state is kept in
 * this class, and any required order of begin, progress and end rests with the web service.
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
import de.bellero.adept2.model.communication.webservice.OperationResponse;
import de.bellero.adept2.model.communication.webservice.Resource;
import de.bellero.adept2.model.communication.webservice.SessionHeader;
import de.bellero.adept2.model.runtimeenvironment.TaskState;
import de.bellero.ilm.model.runtimeenvironment.UnknownSessionException;
import de.bellero.ilm.util.ParameterException;
import de.bellero.ilm.ws.core.runtimeservice.RemoteProgressMonitorWebService;
import de.bellero.ilm.ws.rest.base.service.AbstractSubResource;
import de.bellero.ilm.ws.rest.base.sessionmanagement.Transformation;

import java.util.function.Supplier;
import java.util.function.UnaryOperator;

import javax.validation.constraints.NotNull;
import javax.validation.constraints.Positive;
import javax.ws.rs.Consumes;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

/**
 * REST variant of the {@link RemoteProgressMonitorWebService}: a remote client reports the progress
 * of the task of the activity it executes in the given session. All errors are answered with 400,
 * the header-related ones after adaptHeaderData.
 */
@Resource("RemoteProgressMonitor")
@ApiLevel(Level.ADVANCED)
@Produces(value = MediaType.APPLICATION_JSON)
@Consumes(value = MediaType.APPLICATION_JSON)
public class RemoteProgressMonitorRest extends AbstractSubResource<RemoteProgressMonitorWebService> {

  /**
   * All arguments go to AbstractSubResource, and this class adds no fields of its own.
   */
  public RemoteProgressMonitorRest(RemoteProgressMonitorWebService service, RequestHandler reqHandler,
          ResponseHandler respHandler, ExceptionHandler excpHandler, ServiceResourceConfig srConf,
          Supplier<ObjectMapper> objectMapper, UnaryOperator<Exception> headerDataExcpAdapter) {
    super(service, reqHandler, respHandler, excpHandler, srConf, objectMapper, headerDataExcpAdapter);
  }

  /**
   * Begins the task; overallWorkUnits may be omitted if the amount of work is unknown.
   */
  @PUT
  @Path("/{sessionId}/task-begin")
  @SessionHeader
  @OperationResponse(statusCode = 400, value = { ParameterException.class, UnknownSessionException.class,
          ServiceAccessControlException.class }, description = "ParameterException is caused by invalid header data for deserialising session token.")
  public void beginTask(
          @NotNull @PathParam("sessionId") String sessionId,
          @Positive @QueryParam("overallWorkUnits") Integer overallWorkUnits) {
    // overallWorkUnits may be null, which @Positive permits; under validation, 0 or a negative
    // count is rejected before this runs, so for example overallWorkUnits=0 never reaches the web
    // service.
    try {
      // The sessionId path segment is passed as given, and an id that the web service does not
      // know comes back as UnknownSessionException.
      this.getWebService().beginTask(Transformation.fromRest(this.getRequestHandler()), sessionId, overallWorkUnits);
    } catch (ParameterException | UnknownSessionException | ServiceAccessControlException e) {
      // Every caught exception, including UnknownSessionException and
      // ServiceAccessControlException, passes through adaptHeaderData before being wrapped, so all
      // three reach the client as 400 Bad Request.
      throw this.getExceptionHandler().wrapExpectedException(this.adaptHeaderData(e), Response.Status.BAD_REQUEST);
    }
  }

  /**
   * A progress report sends no amount; the path carries only the session.
   */
  @PUT
  @Path("/{sessionId}/task-progress")
  @SessionHeader
  @OperationResponse(statusCode = 400, value = { ParameterException.class, UnknownSessionException.class,
          ServiceAccessControlException.class }, description = "ParameterException is caused by invalid header data for deserialising session token.")
  public void progress(
          @NotNull @PathParam("sessionId") String sessionId) {
    try {
      // Same delegation and error mapping as beginTask, with the session id as the only argument.
      this.getWebService().progress(Transformation.fromRest(this.getRequestHandler()), sessionId);
    } catch (ParameterException | UnknownSessionException | ServiceAccessControlException e) {
      throw this.getExceptionHandler().wrapExpectedException(this.adaptHeaderData(e), Response.Status.BAD_REQUEST);
    }
  }

  /**
   * This endpoint does not check that beginTask was called for this session before ending the
   * task.
   */
  @PUT
  @Path("/{sessionId}/task-end")
  @SessionHeader
  @OperationResponse(statusCode = 400, value = { ParameterException.class, UnknownSessionException.class,
          ServiceAccessControlException.class }, description = "ParameterException is caused by invalid header data for deserialising session token.")
  public void endTask(
          @NotNull @PathParam("sessionId") String sessionId) {
    try {
      this.getWebService().endTask(Transformation.fromRest(this.getRequestHandler()), sessionId);
    } catch (ParameterException | UnknownSessionException | ServiceAccessControlException e) {
      throw this.getExceptionHandler().wrapExpectedException(this.adaptHeaderData(e), Response.Status.BAD_REQUEST);
    }
  }

  /**
   * taskState is a required query parameter that JAX-RS converts into the TaskState enum before
   * this method runs.
   */
  @PUT
  @Path("/{sessionId}/task-state")
  @SessionHeader
  @OperationResponse(statusCode = 400, value = { ParameterException.class, UnknownSessionException.class,
          ServiceAccessControlException.class }, description = "ParameterException is caused by invalid header data for deserialising session token.")
  public void setTaskState(
          @NotNull @PathParam("sessionId") String sessionId,
          @NotNull @QueryParam("taskState") TaskState taskState) {
    try {
      // The converted state is forwarded unchanged, and no check on allowed states happens here.
      this.getWebService().setTaskState(Transformation.fromRest(this.getRequestHandler()), sessionId, taskState);
    } catch (ParameterException | UnknownSessionException | ServiceAccessControlException e) {
      throw this.getExceptionHandler().wrapExpectedException(this.adaptHeaderData(e), Response.Status.BAD_REQUEST);
    }
  }
}
