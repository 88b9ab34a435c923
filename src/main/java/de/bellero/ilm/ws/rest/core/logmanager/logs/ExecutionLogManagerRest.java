/*
 * Serves read access to execution history, work history and error data by delegating to an
 * ExecutionLogManagerWebService. Most read methods follow one path: fill a missing count from the
 * service resource config, turn the request's session header into a session with
 * Transformation.fromRest, call the web service, and hand the first page to one of three iterator
 * sub-resources, which set up the server-side iterator and choose the response status. Those
 * sub-resources are built once in the constructor and also returned by the locator methods, so
 * later paging calls reach the same objects. Failures are mapped the same way throughout:
 * ParameterException goes through adaptHeaderData and becomes 400, while data-source and
 * consistency failures become 500.
 */
package de.bellero.ilm.ws.rest.core.logmanager.logs;

import static java.net.HttpURLConnection.HTTP_BAD_REQUEST;
import static java.net.HttpURLConnection.HTTP_CREATED;
import static java.net.HttpURLConnection.HTTP_INTERNAL_ERROR;

import com.fasterxml.jackson.databind.ObjectMapper;

import de.bellero.adept2.base.communication.rest.ExceptionHandler;
import de.bellero.adept2.base.communication.rest.RequestHandler;
import de.bellero.adept2.base.communication.rest.ResponseHandler;
import de.bellero.adept2.base.communication.rest.ServiceResourceConfig;
import de.bellero.adept2.model.communication.webservice.ApiLevel;
import de.bellero.adept2.model.communication.webservice.ApiLevel.Level;
import de.bellero.adept2.model.communication.webservice.Default;
import de.bellero.adept2.model.communication.webservice.OperationResponse;
import de.bellero.adept2.model.communication.webservice.OperationResponse.DefaultResponsePlaceholder;
import de.bellero.adept2.model.communication.webservice.OperationResponses;
import de.bellero.adept2.model.communication.webservice.Resource;
import de.bellero.adept2.model.communication.webservice.SessionHeader;
import de.bellero.ilm.core.logmanager.logs.ErrorData;
import de.bellero.ilm.core.logmanager.logs.ErrorDataInitialRemoteIteratorData;
import de.bellero.ilm.core.logmanager.logs.ExecHistEntryInitialRemoteIteratorData;
import de.bellero.ilm.core.logmanager.logs.WorkHistEntryInitialRemoteIteratorData;
import de.bellero.ilm.model.common.DataConsistencyException;
import de.bellero.ilm.util.DataSourceException;
import de.bellero.ilm.util.ParameterException;
import de.bellero.ilm.ws.core.logmanager.logs.ExecutionLogManagerWebService;
import de.bellero.ilm.ws.rest.base.service.AbstractSubResource;
import de.bellero.ilm.ws.rest.base.sessionmanagement.Transformation;

import io.swagger.v3.oas.annotations.Parameter;

import java.io.IOException;
import java.util.List;
import java.util.UUID;
import java.util.function.Supplier;
import java.util.function.UnaryOperator;

import javax.validation.Valid;
import javax.validation.constraints.NotNull;
import javax.validation.constraints.Positive;
import javax.validation.constraints.PositiveOrZero;
import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response.Status;

@Resource("ExecutionHistory")
@Produces(MediaType.APPLICATION_JSON)
@Consumes(MediaType.APPLICATION_JSON)
@ApiLevel(Level.PLUS)
public class ExecutionLogManagerRest
extends AbstractSubResource<ExecutionLogManagerWebService> {

  /**
   * Execution history iterator resource; readInstanceHistory, readHistory and readPreviousSteps
   * all register their first page here, and getExecutionHistoryEntryIterator returns it for
   * follow-up paging calls.
   */
  protected final ExecHistEntryRemoteIteratorRest eherir;

  /**
   * Work history iterator resource, shared by readCompletedStepsTime, readCompletedStepsEntries
   * and the work history locator.
   */
  protected final WorkHistEntryRemoteIteratorRest wherir;

  /**
   * Error data iterator resource, used by readNodeErrorInformation and returned by the error data
   * locator.
   */
  protected final ErrorDataRemoteIteratorRest edrir;


  /**
   * super must run first because the sub-resources below are built from getWebService() and the
   * handler getters, which read what the base class stored.
   */
  public ExecutionLogManagerRest(ExecutionLogManagerWebService service, RequestHandler reqHandler, ResponseHandler respHandler, ExceptionHandler excpHandler, ServiceResourceConfig srConf, Supplier<ObjectMapper> objectMapper, UnaryOperator<Exception> headerDataExcpAdapter) {
    super(service, reqHandler, respHandler, excpHandler, srConf, objectMapper, headerDataExcpAdapter);

    // Each sub-resource gets the matching iterator web service from this resource's web service,
    // plus the same handlers, config and exception adapter, so errors in paging calls map to
    // statuses exactly as they do here. The method references let the sub-resources reach the
    // object mapper and header adapter through this instance.
    this.eherir = new ExecHistEntryRemoteIteratorRest(getWebService().getExecutionHistoryRemoteIteratorWebService(), getRequestHandler(), getResponseHandler(), getExceptionHandler(), getServiceResourceConfig(), this::getObjectMapper, this::adaptHeaderData);
    this.wherir = new WorkHistEntryRemoteIteratorRest(getWebService().getWorkHistoryRemoteIteratorWebService(), getRequestHandler(), getResponseHandler(), getExceptionHandler(), getServiceResourceConfig(), this::getObjectMapper, this::adaptHeaderData);
    this.edrir = new ErrorDataRemoteIteratorRest(getWebService().getErrorDataRemoteIteratorWebService(), getRequestHandler(), getResponseHandler(), getExceptionHandler(), getServiceResourceConfig(), this::getObjectMapper, this::adaptHeaderData);
  }



  // -----------------
  // ExecutionHistory
  // -----------------


  @GET
  @Path("/ExecutionHistoryEntryIterator/instance-history/{instLogId}")
  @SessionHeader
  @OperationResponses({
    @OperationResponse(statusCode=HTTP_CREATED, value=DefaultResponsePlaceholder.class, description="If the returned remote iterator has more data, it will remain on server-side until closed. If the iterator has no more, it will be closed on server-side and the default code HTTP_OK (200) will be returned."),
    @OperationResponse(statusCode=HTTP_BAD_REQUEST, value=ParameterException.class, description="ParameterException caused by invalid header data for deserialising session token."),
    @OperationResponse(statusCode=HTTP_INTERNAL_ERROR, value={DataSourceException.class, DataConsistencyException.class, IOException.class})
  })
  @Valid
  public ExecHistEntryInitialRemoteIteratorData readInstanceHistory(@NotNull @PathParam("instLogId") UUID instLogId,
      @Default("false") @QueryParam("sortAscending") Boolean sortAscending,
      @PositiveOrZero @QueryParam("maxEntries") Integer maxEntries,
      @Positive @Default("{iteratorDefaultCount}") @QueryParam("count") Integer count,
      @Positive @QueryParam("aliveTime") Long aliveTime,
      @Parameter(description="The default is sortAscending.") @QueryParam("newerEntries") Boolean newerEntries,
      @Parameter(description="The default is 0 for newerEntries and Long.MAX_VALUE for !newerEntries.") @PositiveOrZero @QueryParam("startEntryId") Long startEntryId,
      @Default("null") @QueryParam("languages") List<String> preferredLocales) {

    // A request without count still reaches the web service with a page size, taken from the
    // configured iterator default rather than null.
    if (count == null) {
      count = getServiceResourceConfig().getIteratorDefaultCount();
    }

    try {
      // The web service takes its arguments in a different order from the REST signature
      // (maxEntries before sortAscending, count last). Optional values such as sortAscending,
      // newerEntries, startEntryId and maxEntries are passed on unchanged, including null, so the
      // defaults described on the parameters are not applied in this method.
      ExecHistEntryInitialRemoteIteratorData ret = getWebService().readInstanceHistory(Transformation.fromRest(getRequestHandler()), instLogId, maxEntries, sortAscending, newerEntries, startEntryId, preferredLocales, count);
      // aliveTime goes only to the iterator resource, not to the web service, and may be null when
      // the query omits it; the iterator resource turns the first page into the returned data and
      // its status.
      return eherir.initIteratorAndRespStatus(ret, aliveTime);
    }
    catch (ParameterException e) {
      // The exception is routed through adaptHeaderData before wrapping, so parameter errors
      // caused by header data reach the client in adapted form as 400.
      throw getExceptionHandler().wrapExpectedException(adaptHeaderData(e), Status.BAD_REQUEST);
    }
    catch (DataSourceException | DataConsistencyException e) {
      // Storage and consistency failures are server-side problems and become 500.
      throw getExceptionHandler().wrapExpectedException(e, Status.INTERNAL_SERVER_ERROR);
    }
  }


  /**
   * The filter arrives as the JSON request body, which is why this read uses PUT; the body is
   * validated as non-null before the call, and the method is published only at EXPERT level.
   */
  @PUT
  @Path("/ExecutionHistoryEntryIterator/filtered-history")
  @SessionHeader
  @ApiLevel(Level.EXPERT)
  @OperationResponses({
    @OperationResponse(statusCode=HTTP_CREATED, value=DefaultResponsePlaceholder.class, description="If the returned remote iterator has more data, it will remain on server-side until closed. If the iterator has no more, it will be closed on server-side and the default code HTTP_OK (200) will be returned."),
    @OperationResponse(statusCode=HTTP_BAD_REQUEST, value={ParameterException.class, IllegalArgumentException.class}, description="ParameterException caused by invalid header data for deserialising session token."),
    @OperationResponse(statusCode=HTTP_INTERNAL_ERROR, value={DataSourceException.class, DataConsistencyException.class, IOException.class})
  })
  @Valid
  public ExecHistEntryInitialRemoteIteratorData readHistory(@Default("false") @QueryParam("sortAscending") Boolean sortAscending,
      @PositiveOrZero @QueryParam("maxEntries") Integer maxEntries,
      @Positive @Default("{iteratorDefaultCount}") @QueryParam("count") Integer count,
      @Positive @QueryParam("aliveTime") Long aliveTime,
      @Parameter(description="The default is sortAscending.") @QueryParam("newerEntries") Boolean newerEntries,
      @Parameter(description="The default is 0 for newerEntries and Long.MAX_VALUE for !newerEntries.") @PositiveOrZero @QueryParam("startEntryId") Long startEntryId,
      @NotNull @Valid ExecutionHistoryFilterWithLocales filter
      ) throws ParameterException, DataSourceException, DataConsistencyException {

    if (count == null) {
      count = getServiceResourceConfig().getIteratorDefaultCount();
    }

    try {
      // The body wrapper is unpacked into its filter and preferred locales; unlike
      // readInstanceHistory, the locales come from the body instead of a query parameter.
      ExecHistEntryInitialRemoteIteratorData ret = getWebService().readHistory(Transformation.fromRest(getRequestHandler()), filter.filter, maxEntries, sortAscending, newerEntries, startEntryId, filter.preferredLocales, count);
      return eherir.initIteratorAndRespStatus(ret, aliveTime);
    }
    catch (ParameterException | IllegalArgumentException e) {
      // IllegalArgumentException is treated like a parameter error here, so it also becomes 400
      // and passes through adaptHeaderData first.
      throw getExceptionHandler().wrapExpectedException(adaptHeaderData(e), Status.BAD_REQUEST);
    }
    catch (DataSourceException | DataConsistencyException e) {
      throw getExceptionHandler().wrapExpectedException(e, Status.INTERNAL_SERVER_ERROR);
    }
  }


  /**
   * Returns a plain count rather than an iterator, so no count, aliveTime or response-status
   * handling is involved; only DataSourceException is expected from storage.
   */
  @GET
  @Path("/instance-history-entries/{instLogId}")
  @SessionHeader
  @ApiLevel(Level.ADVANCED)
  @OperationResponses({
    @OperationResponse(statusCode=HTTP_BAD_REQUEST, value=ParameterException.class, description="ParameterException caused by invalid header data for deserialising session token."),
    @OperationResponse(statusCode=HTTP_INTERNAL_ERROR, value=DataSourceException.class)
  })
  @NotNull
  public Long countInstanceHistoryEntries(@NotNull @PathParam("instLogId") UUID instLogId) throws ParameterException, DataSourceException {

    // The result is returned exactly as the web service gives it; the NotNull on the method states
    // that it must not be null.
    try {
      return getWebService().countInstanceHistoryEntries(Transformation.fromRest(getRequestHandler()), instLogId);
    }
    catch (ParameterException e) {
      throw getExceptionHandler().wrapExpectedException(adaptHeaderData(e), Status.BAD_REQUEST);
    }
    catch (DataSourceException e) {
      throw getExceptionHandler().wrapExpectedException(e, Status.INTERNAL_SERVER_ERROR);
    }
  }


  /**
   * Reads the steps that led to one node iteration of an instance; nodeId and nodeIteration are
   * required query values, and there are no sort, maxEntries or locale options.
   */
  @GET
  @Path("/ExecutionHistoryEntryIterator/previous-steps/{instLogId}")
  @SessionHeader
  @OperationResponses({
    @OperationResponse(statusCode=HTTP_CREATED, value=DefaultResponsePlaceholder.class, description="If the returned remote iterator has more data, it will remain on server-side until closed. If the iterator has no more, it will be closed on server-side and the default code HTTP_OK (200) will be returned."),
    @OperationResponse(statusCode=HTTP_BAD_REQUEST, value=ParameterException.class, description="ParameterException caused by invalid header data for deserialising session token."),
    @OperationResponse(statusCode=HTTP_INTERNAL_ERROR, value={DataSourceException.class, DataConsistencyException.class, IOException.class})
  })
  @Valid
  public ExecHistEntryInitialRemoteIteratorData readPreviousSteps(@NotNull @PathParam("instLogId") UUID instLogId,
      @NotNull @QueryParam("nodeId") Integer nodeId,
      @NotNull @QueryParam("nodeIteration") Integer nodeIteration,
      @Positive @Default("{iteratorDefaultCount}") @QueryParam("count") Integer count,
      @Positive @QueryParam("aliveTime") Long aliveTime) {

    if (count == null) {
      count = getServiceResourceConfig().getIteratorDefaultCount();
    }

    try {
      // Only count is passed as paging input; aliveTime is applied afterwards by the shared
      // execution history iterator resource.
      ExecHistEntryInitialRemoteIteratorData ret = getWebService().readPreviousSteps(Transformation.fromRest(getRequestHandler()), instLogId, nodeId, nodeIteration, count);
      return eherir.initIteratorAndRespStatus(ret, aliveTime);
    }
    catch (ParameterException e) {
      throw getExceptionHandler().wrapExpectedException(adaptHeaderData(e), Status.BAD_REQUEST);
    }
    catch (DataSourceException | DataConsistencyException e) {
      throw getExceptionHandler().wrapExpectedException(e, Status.INTERNAL_SERVER_ERROR);
    }
  }


  /**
   * A sub-resource locator with no HTTP method annotation: JAX-RS hands the remaining path, such
   * as /ExecutionHistoryEntryIterator/{iteratorId}/next, to the returned object. The longer
   * literal paths of this class's own methods, such as instance-history, are preferred in matching
   * and stay here.
   */
  @Path("/ExecutionHistoryEntryIterator")
  @NotNull
  public ExecHistEntryRemoteIteratorRest getExecutionHistoryEntryIterator() {
    return eherir;
  }



  // -----------------
  // WorkHistory
  // -----------------


  @PUT
  @Path("/WorkHistoryEntryIterator/completed-steps-time")
  @SessionHeader
  @OperationResponses({
    @OperationResponse(statusCode=HTTP_CREATED, value=DefaultResponsePlaceholder.class, description="If the returned remote iterator has more data, it will remain on server-side until closed. If the iterator has no more, it will be closed on server-side and the default code HTTP_OK (200) will be returned."),
    @OperationResponse(statusCode=HTTP_BAD_REQUEST, value=ParameterException.class, description="ParameterException caused by invalid header data for deserialising session token."),
    @OperationResponse(statusCode=HTTP_INTERNAL_ERROR, value={DataSourceException.class, DataConsistencyException.class, IOException.class})
  })
  @Valid
  public WorkHistEntryInitialRemoteIteratorData readCompletedStepsTime(@Default("false") @QueryParam("sortAscending") Boolean sortAscending,
      @PositiveOrZero @QueryParam("maxEntries") Integer maxEntries,
      @Positive @Default("{iteratorDefaultCount}") @QueryParam("count") Integer count,
      @Positive @QueryParam("aliveTime") Long aliveTime,
      @NotNull @Valid AgentWithTime params) {

    if (count == null) {
      count = getServiceResourceConfig().getIteratorDefaultCount();
    }

    try {
      // Agent id, org positions, the from/to window and locales all come from the AgentWithTime
      // body; this read has no newerEntries or startEntryId options.
      WorkHistEntryInitialRemoteIteratorData ret = getWebService().readCompletedStepsTime(Transformation.fromRest(getRequestHandler()), params.agentId, params.orgPosIds, params.from, params.to, maxEntries, sortAscending, params.preferredLocales, count);
      // The first page goes to the work history iterator resource, not the execution history one,
      // because the result type is work history data.
      return wherir.initIteratorAndRespStatus(ret, aliveTime);
    }
    catch (ParameterException e) {
      throw getExceptionHandler().wrapExpectedException(adaptHeaderData(e), Status.BAD_REQUEST);
    }
    catch (DataSourceException | DataConsistencyException e) {
      throw getExceptionHandler().wrapExpectedException(e, Status.INTERNAL_SERVER_ERROR);
    }
  }


  /**
   * Same agent-based work history read as readCompletedStepsTime but without a time window, and
   * with newerEntries/startEntryId paging passed through unchanged; agent, org positions and
   * locales come from the AgentLocales body.
   */
  @PUT
  @Path("/WorkHistoryEntryIterator/completed-steps-entries")
  @SessionHeader
  @OperationResponses({
    @OperationResponse(statusCode=HTTP_CREATED, value=DefaultResponsePlaceholder.class, description="If the returned remote iterator has more data, it will remain on server-side until closed. If the iterator has no more, it will be closed on server-side and the default code HTTP_OK (200) will be returned."),
    @OperationResponse(statusCode=HTTP_BAD_REQUEST, value=ParameterException.class, description="ParameterException caused by invalid header data for deserialising session token."),
    @OperationResponse(statusCode=HTTP_INTERNAL_ERROR, value={DataSourceException.class, DataConsistencyException.class, IOException.class})
  })
  @Valid
  public WorkHistEntryInitialRemoteIteratorData readCompletedStepsEntries(@Default("false") @QueryParam("sortAscending") Boolean sortAscending,
      @PositiveOrZero @QueryParam("maxEntries") Integer maxEntries,
      @Positive @Default("{iteratorDefaultCount}") @QueryParam("count") Integer count,
      @Positive @QueryParam("aliveTime") Long aliveTime,
      @Parameter(description="The default is sortAscending.") @QueryParam("newerEntries") Boolean newerEntries,
      @Parameter(description="The default is 0 for newerEntries and Long.MAX_VALUE for !newerEntries.") @PositiveOrZero @QueryParam("startEntryId") Long startEntryId,
      @NotNull @Valid AgentLocales params) {

    if (count == null) {
      count = getServiceResourceConfig().getIteratorDefaultCount();
    }

    try {
      WorkHistEntryInitialRemoteIteratorData ret = getWebService().readCompletedStepsEntries(Transformation.fromRest(getRequestHandler()), params.agentId, params.orgPosIds, maxEntries, sortAscending, newerEntries, startEntryId, params.preferredLocales, count);
      // Shares the work history iterator resource, so both completed-steps reads are paged through
      // /WorkHistoryEntryIterator.
      return wherir.initIteratorAndRespStatus(ret, aliveTime);
    }
    catch (ParameterException e) {
      throw getExceptionHandler().wrapExpectedException(adaptHeaderData(e), Status.BAD_REQUEST);
    }
    catch (DataSourceException | DataConsistencyException e) {
      throw getExceptionHandler().wrapExpectedException(e, Status.INTERNAL_SERVER_ERROR);
    }
  }


  /**
   * Locator for work history paging; requests under /WorkHistoryEntryIterator that match none of
   * the methods above are dispatched to the returned object.
   */
  @Path("/WorkHistoryEntryIterator")
  @NotNull
  public WorkHistEntryRemoteIteratorRest getWorkHistoryEntryIterator() {
    return wherir;
  }



  // -----------------
  // ErrorData
  // -----------------


  @GET
  @Path("/instance-error-information/{instLogId}")
  @SessionHeader
  @OperationResponses({
    @OperationResponse(statusCode=HTTP_BAD_REQUEST, value=ParameterException.class, description="ParameterException caused by invalid header data for deserialising session token."),
    @OperationResponse(statusCode=HTTP_INTERNAL_ERROR, value=DataSourceException.class)
  })
  @Valid
  public ErrorData readInstanceErrorInformation(@NotNull @PathParam("instLogId") UUID instLogId) {

    // Returns a single ErrorData object directly, without an iterator; only DataSourceException is
    // expected from storage.
    try {
      return getWebService().readInstanceErrorInformation(Transformation.fromRest(getRequestHandler()), instLogId);
    }
    catch (ParameterException e) {
      throw getExceptionHandler().wrapExpectedException(adaptHeaderData(e), Status.BAD_REQUEST);
    }
    catch (DataSourceException e) {
      throw getExceptionHandler().wrapExpectedException(e, Status.INTERNAL_SERVER_ERROR);
    }
  }


  /**
   * Node-level error data can span several entries, so unlike readInstanceErrorInformation it is
   * returned as an iterator with count and aliveTime handling.
   */
  @GET
  @Path("/ErrorDataIterator/node-errors/{instLogId}")
  @SessionHeader
  @OperationResponses({
    @OperationResponse(statusCode=HTTP_CREATED, value=DefaultResponsePlaceholder.class, description="If the returned remote iterator has more data, it will remain on server-side until closed. If the iterator has no more, it will be closed on server-side and the default code HTTP_OK (200) will be returned."),
    @OperationResponse(statusCode=HTTP_BAD_REQUEST, value=ParameterException.class, description="ParameterException caused by invalid header data for deserialising session token."),
    @OperationResponse(statusCode=HTTP_INTERNAL_ERROR, value={DataSourceException.class, DataConsistencyException.class, IOException.class})
  })
  @Valid
  public ErrorDataInitialRemoteIteratorData readNodeErrorInformation(@NotNull @PathParam("instLogId") UUID instLogId,
      @NotNull @QueryParam("nodeId") Integer nodeId,
      @NotNull @QueryParam("nodeIteration") Integer nodeIteration,
      @Positive @Default("{iteratorDefaultCount}") @QueryParam("count") Integer count,
      @Positive @QueryParam("aliveTime") Long aliveTime) {

    if (count == null) {
      count = getServiceResourceConfig().getIteratorDefaultCount();
    }

    try {
      ErrorDataInitialRemoteIteratorData ret = getWebService().readNodeErrorInformation(Transformation.fromRest(getRequestHandler()), instLogId, nodeId, nodeIteration, count);
      // The error data iterator resource registers the first page and sets the status, exactly as
      // the history reads do with their own iterator resources.
      return edrir.initIteratorAndRespStatus(ret, aliveTime);
    }
    catch (ParameterException e) {
      throw getExceptionHandler().wrapExpectedException(adaptHeaderData(e), Status.BAD_REQUEST);
    }
    catch (DataSourceException | DataConsistencyException e) {
      throw getExceptionHandler().wrapExpectedException(e, Status.INTERNAL_SERVER_ERROR);
    }
  }


  /**
   * Locator for error data paging under /ErrorDataIterator, backed by the same instance that
   * readNodeErrorInformation used.
   */
  @Path("/ErrorDataIterator")
  @NotNull
  public ErrorDataRemoteIteratorRest getErrorDataIterator() {
    return edrir;
  }
}
