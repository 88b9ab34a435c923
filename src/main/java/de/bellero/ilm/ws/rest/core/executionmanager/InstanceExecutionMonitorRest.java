package de.bellero.ilm.ws.rest.core.executionmanager;

import static java.net.HttpURLConnection.HTTP_BAD_REQUEST;
import static java.net.HttpURLConnection.HTTP_CREATED;
import static java.net.HttpURLConnection.HTTP_INTERNAL_ERROR;
import static javax.ws.rs.core.Response.Status.BAD_REQUEST;
import static javax.ws.rs.core.Response.Status.INTERNAL_SERVER_ERROR;

import com.fasterxml.jackson.databind.ObjectMapper;

import de.bellero.adept2.base.communication.rest.ExceptionHandler;
import de.bellero.adept2.base.communication.rest.RequestHandler;
import de.bellero.adept2.base.communication.rest.ResponseHandler;
import de.bellero.adept2.base.communication.rest.ServiceResourceConfig;
import de.bellero.adept2.model.communication.webservice.Default;
import de.bellero.adept2.model.communication.webservice.OperationResponse;
import de.bellero.adept2.model.communication.webservice.OperationResponse.DefaultResponsePlaceholder;
import de.bellero.adept2.model.communication.webservice.OperationResponses;
import de.bellero.adept2.model.communication.webservice.Resource;
import de.bellero.adept2.model.communication.webservice.SessionHeader;
import de.bellero.adept2.model.globals.ProcessConstants;
import de.bellero.ilm.model.common.DataConsistencyException;
import de.bellero.ilm.model.common.InitialStringRemoteIteratorData;
import de.bellero.ilm.model.datamanagement.InvalidDataTypeException;
import de.bellero.ilm.model.monitor.IdvInitialRemoteIteratorData;
import de.bellero.ilm.model.monitor.TtdeInitialRemoteIteratorData;
import de.bellero.ilm.util.DataSourceException;
import de.bellero.ilm.util.ParameterException;
import de.bellero.ilm.ws.core.executionmanager.InstanceExecutionMonitorWebService;
import de.bellero.ilm.ws.rest.base.service.AbstractSubResource;
import de.bellero.ilm.ws.rest.base.sessionmanagement.Transformation;
import de.bellero.ilm.ws.rest.model.common.ServerStreamStringIteratorRest;
import de.bellero.ilm.ws.rest.model.monitor.DataElemsInstanceFilters;
import de.bellero.ilm.ws.rest.model.monitor.IdvRemoteIteratorRest;
import de.bellero.ilm.ws.rest.model.monitor.TtdeRemoteIteratorRest;

import java.io.IOException;
import java.util.Collection;
import java.util.UUID;
import java.util.function.Supplier;
import java.util.function.UnaryOperator;

import javax.validation.Valid;
import javax.validation.constraints.NotBlank;
import javax.validation.constraints.NotNull;
import javax.validation.constraints.Positive;
import javax.validation.constraints.Size;
import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;

/**
 * A REST service endpoint of an InstanceExecutionMonitor.
 */
@Resource("InstanceExecutionMonitor")
@Produces( MediaType.APPLICATION_JSON )
@Consumes( MediaType.APPLICATION_JSON )
public class InstanceExecutionMonitorRest extends AbstractSubResource<InstanceExecutionMonitorWebService> {

  /**
   * Created once in the constructor and shared by the initial POST methods and the sub-resource
   * locators, so an iterator opened here is later served by the same object under its locator
   * path.
   */
  protected final TtdeRemoteIteratorRest trir;
  protected final IdvRemoteIteratorRest irir;
  protected final ServerStreamStringIteratorRest sssir;


  /**
   * Typical constructor
   * 
   * @param service
   *          The web service to be provided via REST.
   * @param reqHandler
   *          A request handler.
   * @param respHandler
   *          A response handler.
   * @param excpHandler
   *          Facade for exception handling
   * @param srConf
   *          Configuration container object of a REST resource.
   * @param objectMapper
   *          Supplier giving access to a customised JSON object mapper.
   * @param headerDataExcpAdapter
   *          Unary operator to be used for exception adaption when serialising header data to session token fails.
   */
  public InstanceExecutionMonitorRest(
      InstanceExecutionMonitorWebService service,
      RequestHandler reqHandler,
      ResponseHandler respHandler,
      ExceptionHandler excpHandler,
      ServiceResourceConfig srConf,
      Supplier<ObjectMapper> objectMapper,
      UnaryOperator<Exception> headerDataExcpAdapter) {
    super(service, reqHandler, respHandler, excpHandler, srConf, objectMapper, headerDataExcpAdapter);
    // Must run after super(), which supplies the web service and handlers. The method references
    // hand the sub-resources this resource's object mapper and header exception adaptation instead
    // of separate ones.
    trir = new TtdeRemoteIteratorRest(getWebService().getTtdeRemoteIteratorWebService(), getRequestHandler(), getResponseHandler(), getExceptionHandler(), getServiceResourceConfig(), this::getObjectMapper, this::adaptHeaderData);
    irir = new IdvRemoteIteratorRest(getWebService().getIdvRemoteIteratorWebService(), getRequestHandler(), getResponseHandler(), getExceptionHandler(), getServiceResourceConfig(), this::getObjectMapper, this::adaptHeaderData);
    sssir = new ServerStreamStringIteratorRest(getWebService().getServerStreamStringWebService(), getRequestHandler(), getResponseHandler(), getExceptionHandler(), getServiceResourceConfig(), this::getObjectMapper, this::adaptHeaderData);
  }


  /**
   * Returns an initial iterator data for a remote iterator over template dependency tree data, which accesses all data elements of all template select as virtual system data elements.
   * Always initialises the remote iterator by returning the iterator initialization data along with the given status code (in case of success) in the response entity.
   *
   * @param procType            Either the identifier of a process agent or the name of a configured remote system. The server checks for a process agent of the specified name.
   * @param count               Maximum number of elements to return within one batch.
   * @param aliveTime           Indicates for how long the iterator can stay unused. This timer may be reset by every access to the iterator, until the iterator gets closed.
   * @param virtualSysDeIdentifier  Data element identifiers are managed locally by each execution server. Hence, different servers may use different identifiers for the same
   *                            information without modelling the control and data flow explicitly in the (virtual system) template. Thus, the server can use this mapping
   *                            of identifiers on the data element template level, if one has been defined. If provided, the server uses the specified identifiers for
   *                            each data element already on server side to directly assign them correctly.
   * @return                    The initial iterator data to append remaining data elements.
   * @throws ParameterException If the parameter is a null-value.
   * @throws IllegalArgumentException If an unexpected type of session token is returned by the request resource method or the compatibility of the given version of the engine and execution server is not ensured.
   * @throws DataSourceException    If a data source failure occurs.
   * @throws DataConsistencyException  If a data consistency has been violated.
   * @see de.bellero.ilm.model.monitor.TtdeInitialRemoteIteratorData
   */
  @POST
  @Path("/TtdeIterator/process-type/{procType}")
  @SessionHeader
  @OperationResponses({
    // Status rule shared by all four iterator endpoints: 201 while the iterator stays open
    // server-side, 200 once its first batch already exhausted it and it was closed.
    @OperationResponse(statusCode=HTTP_CREATED, value = DefaultResponsePlaceholder.class, description = "If the returned remote iterator has more data, it will remain on server-side until closed."
                                                                                                     + " If the iterator has no more, it will be closed on server-side and the default code HTTP_OK (200) will be returned."),
    @OperationResponse(statusCode=HTTP_BAD_REQUEST, value = {ParameterException.class, IllegalArgumentException.class}, description = "ParameterException caused by invalid header data for deserialising session token."),
    @OperationResponse(statusCode=HTTP_INTERNAL_ERROR, value = {DataSourceException.class, DataConsistencyException.class})
  })
  public @Valid TtdeInitialRemoteIteratorData getTemplTreeDataElemsForProcType(
            final @NotBlank @PathParam("procType") String procType,
            final @Positive @Default("{iteratorDefaultCount}") @QueryParam("count") Integer count,
            final @Positive @QueryParam("aliveTime") Long aliveTime,
            final @Size(min=1) @Default("[]") Collection<UUID> virtualSysDeIdentifier)
      {
    try {
      // Only count reaches the web service and bounds the first batch. aliveTime has no default,
      // so without the query parameter it is passed on as null.
      TtdeInitialRemoteIteratorData ret = getWebService().getTemplTreeDataElemsForProcType( Transformation.fromRest( getRequestHandler() ),
                                                             procType,
                                                             virtualSysDeIdentifier,
                                                             count);
      // The sub-resource registers the iterator with the alive time and picks 201 or 200 from
      // whether more data remains.
      return trir.initIteratorAndRespStatus( ret, aliveTime );
    } catch ( ParameterException | IllegalArgumentException e ) {
      // Only this branch runs adaptHeaderData, because these exceptions may come from
      // deserialising the session token header. Both are reported to the client as 400.
      throw getExceptionHandler().wrapExpectedException( adaptHeaderData( e ), BAD_REQUEST );
    } catch ( DataSourceException | DataConsistencyException e ) {
      // Storage and consistency failures are not caused by the request. They are passed on
      // unadapted as 500.
      throw getExceptionHandler().wrapExpectedException( e, INTERNAL_SERVER_ERROR );
    }
  }


  /**
   * Returns an initial iterator data for a remote iterator over template dependency tree data, which accesses all data elements of the template select as virtual system data element.
   * Always initialises the remote iterator by returning the iterator initialization data along with the given status code (in case of success) in the response entity.
   *
   * @param templId                 The identifier of a selected template (either root or leaf template of a dependency tree).
   * @param count               Maximum number of elements to return within one batch.
   * @param aliveTime           Indicates for how long the iterator can stay unused. This timer may be reset by every access to the iterator, until the iterator gets closed.
   * @param virtualSysDeIdentifier  Data element identifiers are managed locally by each execution server. Hence, different servers may use different identifiers for the same
   *                            information without modelling the control and data flow explicitly in the (virtual system) template. Thus, the server can use this mapping
   *                            of identifiers on the data element template level, if one has been defined. If provided, the server uses the specified identifiers for
   *                            each data element already on server side to directly assign them correctly.
   * @return                    The initial iterator data to append remaining data elements.
   * @throws ParameterException If the parameter is a null-value.
   * @throws IllegalArgumentException If an unexpected type of session token is returned by the request resource method or the compatibility of the given version of the engine and execution server is not ensured.
   * @throws DataSourceException    If a data source failure occurs.
   * @throws DataConsistencyException  If a data consistency has been violated.
   * @see de.bellero.ilm.model.monitor.TtdeInitialRemoteIteratorData
   */
  @POST
  @Path("/TtdeIterator/template-id/{templId}")
  @SessionHeader
  @OperationResponses({
    @OperationResponse(statusCode=HTTP_CREATED, value = DefaultResponsePlaceholder.class, description = "If the returned remote iterator has more data, it will remain on server-side until closed."
                                                                                                     + " If the iterator has no more, it will be closed on server-side and the default code HTTP_OK (200) will be returned."),
    @OperationResponse(statusCode=HTTP_BAD_REQUEST, value = {ParameterException.class, IllegalArgumentException.class}, description = "ParameterException caused by invalid header data for deserialising session token."),
    @OperationResponse(statusCode=HTTP_INTERNAL_ERROR, value = {DataSourceException.class, DataConsistencyException.class})
  })
  public @Valid TtdeInitialRemoteIteratorData getTemplTreeDataElemsForTemplate(
                                 final @NotNull @PathParam("templId") UUID templId,
                                 final @Positive @Default("{iteratorDefaultCount}") @QueryParam("count") Integer count,
                                 final @Positive @QueryParam("aliveTime") Long aliveTime,
                                 final @Size(min=1) @Default("[]") Collection<UUID> virtualSysDeIdentifier)
      {
    try {
      // Same flow as the process type variant; only the selection key differs, here a template
      // identifier rather than a process type name.
      TtdeInitialRemoteIteratorData ret = getWebService().getTemplTreeDataElemsForTemplate( Transformation.fromRest( getRequestHandler() ),
                                                                templId,
                                                                virtualSysDeIdentifier,
                                                                count);
      // Uses the same TTDE sub-resource as the process type variant, so both kinds of iterator are
      // continued under /TtdeIterator.
      return trir.initIteratorAndRespStatus( ret, aliveTime );
    } catch ( ParameterException | IllegalArgumentException e ) {
      throw getExceptionHandler().wrapExpectedException( adaptHeaderData( e ), BAD_REQUEST );
    } catch ( DataSourceException | DataConsistencyException e ) {
      throw getExceptionHandler().wrapExpectedException( e, INTERNAL_SERVER_ERROR );
    }
  }


  /**
   * Returns the distributed iterator for template dependency tree data.
   *
   * @return The sub resource with the distributed iterator for template dependency tree data.
   */
  @Path("/TtdeIterator")
  public @NotNull TtdeRemoteIteratorRest getTtdeIterator() {
    // Locator without an HTTP method annotation: JAX-RS routes every further path segment below
    // /TtdeIterator to this shared instance, including the batches of iterators opened above.
    return trir;
  }


  /**
   * Returns an initial iterator data for a distributed iterator over current data values.
   * Always initialises the remote iterator by returning the iterator initialization data along with the given status code (in case of success) in the response entity.
   *
   * @param count               Maximum number of elements to return within one batch.
   * @param aliveTime           Indicates for how long the iterator can stay unused. This timer may be reset by every access to the iterator, until the iterator gets closed.
   * @param deif                The filter for the elements to return. Must be non-null.
   * @return                    The initial iterator data to append remaining data elements.
   * @throws ParameterException If the parameter is a null-value.
   * @throws IllegalArgumentException If an unexpected type of session token is returned by the request resource method or the compatibility of the given version of the engine and execution server is not ensured.
   * @throws DataSourceException    If a data source failure occurs.
   * @throws DataConsistencyException  If a data consistency has been violated.
   * @see de.bellero.ilm.model.monitor.IdvInitialRemoteIteratorData
   */
  @POST
  @Path("/IdvIterator/data-values")
  @SessionHeader
  @OperationResponses({
    @OperationResponse(statusCode=HTTP_CREATED, value = DefaultResponsePlaceholder.class, description = "If the returned remote iterator has more data, it will remain on server-side until closed."
                                                                                                     + " If the iterator has no more, it will be closed on server-side and the default code HTTP_OK (200) will be returned."),
    @OperationResponse(statusCode=HTTP_BAD_REQUEST, value = {ParameterException.class, IllegalArgumentException.class}, description = "ParameterException caused by invalid header data for deserialising session token."),
    @OperationResponse(statusCode=HTTP_INTERNAL_ERROR, value = {DataSourceException.class, DataConsistencyException.class})
  })
  public @Valid IdvInitialRemoteIteratorData getCurrentDataValues(
            final @Positive @Default("{iteratorDefaultCount}") @QueryParam("count") Integer count,
            final @Positive @QueryParam("aliveTime") Long aliveTime,
            @NotNull final @Valid DataElemsInstanceFilters deif)
      {
    try {
      // deif is non-null and validated through @NotNull and @Valid before this runs. Only root
      // templates, data elements and value size limits come from the filter; the two other filter
      // arguments are always passed as null.
      IdvInitialRemoteIteratorData ret = getWebService().getCurrentDataValues( Transformation.fromRest( getRequestHandler() ),
                                                            deif.rootTemplIds,
                                                            deif.dataElements,
                                                            null,
                                                            null,
                                                            deif.valueSizeLimits,
                                                            count);
      // Data value iterators are registered with the IDV sub-resource, so they are continued under
      // /IdvIterator and not /TtdeIterator.
      return irir.initIteratorAndRespStatus( ret, aliveTime );
    } catch ( ParameterException | IllegalArgumentException e ) {
      throw getExceptionHandler().wrapExpectedException( adaptHeaderData( e ), BAD_REQUEST );
    } catch ( DataSourceException | DataConsistencyException e ) {
      throw getExceptionHandler().wrapExpectedException( e, INTERNAL_SERVER_ERROR );
    }
  }


  /**
   * Returns the distributed iterator for current data values.
   *
   * @return The sub resource with the distributed iterator for current data values.
   */
  @Path("/IdvIterator")
  public @NotNull IdvRemoteIteratorRest getIdvIterator() {
    // Locator for /IdvIterator. It returns the same instance that registered the iterator in
    // getCurrentDataValues.
    return irir;
  }


  /**
   * Returns an initial iterator data for a remote iterator over a single currently stored data value.
   * Always initialises the remote iterator by returning the iterator initialization data along with the given status code (in case of success) in the response entity.
   *
   * @param instId              The identifier of the instance, for whose data element the data value is returned when reading it.
   * @param deId                A data element identifier.
   * @param count               Maximum number of elements to return within one batch.
   * @param aliveTime           Indicates for how long the iterator can stay unused. This timer may be reset by every access to the iterator, until the iterator gets closed.
   * @param dataType      The type of the data value.
   * @return                    The initial iterator data to append remaining data values.
   * @throws ParameterException     If the parameter is a null-value.
   * @throws IllegalArgumentException   If an unexpected type of session token is returned by the request resource method or the compatibility of the given version of the engine and execution server is not ensured.
   * @throws InvalidDataTypeException   If the specified data type of a data element does not match the persisted data type.
   * @throws IOException     If an IO exception occurs.
   * @see de.bellero.ilm.ws.core.executionmanager.InstanceExecutionMonitorWebService
   * @see de.bellero.ilm.model.common.InitialStringRemoteIteratorData
   */
  @GET
  @Path("/ValueIterator/value-of/{instId}/{deId}")
  @SessionHeader
  @OperationResponses({
    @OperationResponse(statusCode=HTTP_CREATED, value = DefaultResponsePlaceholder.class, description = "If the returned remote iterator has more data, it will remain on server-side until closed."
                                                                                                     + " If the iterator has no more, it will be closed on server-side and the default code HTTP_OK (200) will be returned."),
    @OperationResponse(statusCode=HTTP_BAD_REQUEST, value = {ParameterException.class, IllegalArgumentException.class, InvalidDataTypeException.class}, description = "ParameterException caused by invalid header data for deserialising session token."),
    @OperationResponse(statusCode=HTTP_INTERNAL_ERROR, value = IOException.class)
  })
  public @Valid InitialStringRemoteIteratorData getValue(
            final @NotNull @PathParam("instId") UUID instId,
            final @NotNull @PathParam("deId") Integer deId,
            final @Positive @Default("{iteratorDefaultCount}") @QueryParam("count") Integer count,
            final @Positive @QueryParam("aliveTime") Long aliveTime,
            final @Default("USERDEFINED") @QueryParam("dataType") ProcessConstants.AdeptDataType dataType)
      {
    try {
      // dataType defaults to USERDEFINED when the query parameter is absent. A type that does not
      // match the persisted one raises InvalidDataTypeException.
      InitialStringRemoteIteratorData ret = getWebService().getValue( Transformation.fromRest( getRequestHandler() ),
                                                                                 instId,
                                                                                 deId,
                                                                                 dataType,
                                                                                 count );
      // A single value is streamed as string chunks, so its iterator belongs to the string stream
      // sub-resource, not to a monitor iterator.
      return sssir.initIteratorAndRespStatus( ret, aliveTime );
    } catch ( ParameterException | IllegalArgumentException | InvalidDataTypeException e ) {
      // A mismatched data type is treated as a client error and, like parameter errors, passes
      // through adaptHeaderData before being reported as 400.
      throw getExceptionHandler().wrapExpectedException( adaptHeaderData( e ), BAD_REQUEST );
    } catch ( IOException e ) {
      // An I/O failure while reading the stored value is reported as 500.
      throw getExceptionHandler().wrapExpectedException( e, INTERNAL_SERVER_ERROR );
    }
  }


  /**
   * Returns the distributed iterator for a single currently stored data value.
   *
   * @return The sub resource with the distributed iterator for a single currently stored data value.
   */
  @Path("/ValueIterator")
  public @NotNull ServerStreamStringIteratorRest getValueIterator() {
    // Locator for /ValueIterator, which continues the string iterators opened by getValue.
    return sssir;
  }
}
