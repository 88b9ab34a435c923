/*
 * Exposes a remote iterator web service over REST and turns each service call into an HTTP answer.
 * Every endpoint forwards to the service returned by getWebService and rethrows the exceptions it
 * raises as wrapped exceptions that carry a status. Data or IO failures become 500, bad arguments
 * 400 or 404, and closed iterators or lost connections 410. initIteratorAndRespStatus serves
 * resources that open an iterator: it sets 201 and, when asked, extends the iterator's life
 * through this class's own keepAlive, so the same exception mapping applies. Subclasses bind the
 * methods to HTTP paths.
 */
package de.bellero.ilm.ws.rest.model.common.collection;

import com.fasterxml.jackson.databind.ObjectMapper;

import de.bellero.adept2.base.communication.rest.ExceptionHandler;
import de.bellero.adept2.base.communication.rest.RequestHandler;
import de.bellero.adept2.base.communication.rest.ResponseHandler;
import de.bellero.adept2.base.communication.rest.ServiceResourceConfig;
import de.bellero.adept2.model.communication.ServiceConnectionException;
import de.bellero.adept2.model.communication.webservice.Default;
import de.bellero.adept2.model.communication.webservice.OperationResponse;
import de.bellero.adept2.model.communication.webservice.OperationResponses;
import de.bellero.ilm.model.common.DataConsistencyException;
import de.bellero.ilm.model.common.collection.InitialRemoteIteratorData;
import de.bellero.ilm.model.common.collection.RemoteIteratorData;
import de.bellero.ilm.util.DataSourceException;
import de.bellero.ilm.ws.model.common.collection.AddDataTransformatorRemoteIteratorWebService;
import de.bellero.ilm.ws.rest.base.service.AbstractSubResource;

import java.io.IOException;
import java.util.UUID;
import java.util.function.Supplier;
import java.util.function.UnaryOperator;

import javax.validation.Valid;
import javax.validation.constraints.NotNull;
import javax.validation.constraints.Positive;
import javax.validation.constraints.PositiveOrZero;
import javax.ws.rs.PathParam;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Response.Status;

/**
 * REST resource for RemoteIteratorWebService
 *
 * @param <WI>
 */
public abstract class RemoteIteratorRest<WI, NI extends RemoteIteratorData<WI>>
   extends AbstractSubResource<AddDataTransformatorRemoteIteratorWebService<?, WI, ?, ?, NI>> {

  /**
   * Constructor of a RemoteIterator (source) REST resource class.
   *
   * @param service
   * @param reqHandler
   * @param respHandler
   * @param excpHandler
   * @param headerDataExcpAdapter
   */
  protected RemoteIteratorRest(AddDataTransformatorRemoteIteratorWebService<?, WI, ?, ?, NI> service, RequestHandler reqHandler,
        ResponseHandler respHandler, ExceptionHandler excpHandler,
        ServiceResourceConfig srConf, Supplier<ObjectMapper> objectMapper,
        UnaryOperator<Exception> headerDataExcpAdapter) {

    // All collaborators go to the base sub-resource, and getWebService, getResponseHandler,
    // getExceptionHandler and getServiceResourceConfig below read them back from there.
    super(service, reqHandler, respHandler, excpHandler, srConf, objectMapper, headerDataExcpAdapter);
  }

  /**
   * Helper method to set the status {@link Status#CREATED} for
   * {@link ResponseHandler} and to ensure that
   * {@link RemoteIteratorData#remAliveTime} is set accordingly.
   *
   * @param <RID>
   * @param rid the {@link RemoteIteratorData} implementation to be initialized
   *
   * @param aliveTime the iterator keep alive time in ms
   * @return the given iterator data after updates has been done on it
   */
  public <RID extends InitialRemoteIteratorData<WI>> RID initIteratorAndRespStatus(RID rid, Long aliveTime) {
    // A null or already closed iterator is returned untouched, with neither a 201 status nor a
    // keep-alive call, so the response keeps whatever status it would otherwise get.
    if (rid != null && !rid.closed) {
      // The status is recorded together with the runtime class of rid, such as the concrete
      // InitialRemoteIteratorData subclass, and is not sent from here.
      getResponseHandler().setCurrentStatus(Status.CREATED, rid.getClass());
      if (aliveTime != null) {
        // This calls keepAlive on this resource, which a subclass may override, so the remaining
        // alive time comes from the web service. An IOException, unknown id or connection failure
        // is thrown as a wrapped 500, 404 or 410 before rid is returned. An aliveTime of 0 still
        // makes the call, because only null is skipped.
        rid.remAliveTime = keepAlive(rid.iteratorId, aliveTime);
      }
    }

    return rid;
  }

  /**
   * {@inheritDoc}
   *
   * @throws IllegalArgumentException if {@code count} < 0 or iteratorId unknown
   * @throws IllegalStateException if iteratorId has been closed or removed
   * @throws DataSourceException {@inheritDoc}
   * @throws DataConsistencyException {@inheritDoc}
   * @throws UnsupportedOperationException {@inheritDoc}
   * @throws ServiceConnectionException {@inheritDoc}
   */
  @OperationResponses({
     // These status declarations describe the catch blocks below, so any change to one mapping has
     // to be made in both places to keep the published responses accurate.
     @OperationResponse(statusCode = 500, value = {
        DataSourceException.class, DataConsistencyException.class
     }),
     @OperationResponse(statusCode = 400, value = {
        IllegalArgumentException.class, UnsupportedOperationException.class
     }),
     @OperationResponse(statusCode = 410, value = {
        IllegalStateException.class, ServiceConnectionException.class
     })
  })
  @Valid
  public NI getNext(@NotNull @PathParam("iteratorId") UUID iteratorId,
     @Positive @Default("{iteratorDefaultCount}") @QueryParam("count") Integer count,
     @PositiveOrZero @QueryParam("start") Integer start) {

    try {
      // A missing count falls back to the configured iterator default, so the web service never
      // receives a null count; start may still be null and is passed on as is.
      if (count == null) {
        count = this.getServiceResourceConfig().getIteratorDefaultCount();
      }

      return getWebService().getNext(iteratorId, count, start);

    } catch (DataSourceException | DataConsistencyException e) {
      // The wrapped exception is thrown rather than returned, and data source and consistency
      // problems become 500 Internal Server Error.
      throw getExceptionHandler().wrapExpectedException(e, Status.INTERNAL_SERVER_ERROR);

    } catch (IllegalArgumentException | UnsupportedOperationException e) {
      // Negative counts, unknown ids and unsupported operations become 400 Bad Request.
      throw getExceptionHandler().wrapExpectedException(e, Status.BAD_REQUEST);

    } catch (IllegalStateException | ServiceConnectionException e) {
      // A closed or removed iterator, or a lost service connection, becomes 410 Gone, which tells
      // the client that this iterator cannot be used again.
      throw getExceptionHandler().wrapExpectedException(e, Status.GONE);
    }
  }

  /**
   * {@inheritDoc}
   *
   * @throws IllegalArgumentException if {@code count} < 0 or iteratorId unknown
   * @throws IllegalStateException if iteratorId has been closed or removed
   * @throws DataSourceException {@inheritDoc}
   * @throws DataConsistencyException {@inheritDoc}
   * @throws UnsupportedOperationException {@inheritDoc}
   * @throws ServiceConnectionException {@inheritDoc}
   */
  @OperationResponses({
     // This is the same mapping as getNext; the two methods differ only in the service call and in
     // getPrevious having no start parameter.
     @OperationResponse(statusCode = 500, value = {
        DataSourceException.class, DataConsistencyException.class
     }),
     @OperationResponse(statusCode = 400, value = {
        IllegalArgumentException.class, UnsupportedOperationException.class
     }),
     @OperationResponse(statusCode = 410, value = {
        IllegalStateException.class, ServiceConnectionException.class
     })
  })
  @Valid
  public NI getPrevious(@NotNull @PathParam("iteratorId") UUID iteratorId,
     @Positive @Default("{iteratorDefaultCount}") @QueryParam("count") Integer count) {

    try {
      // As in getNext, the configured default replaces a missing count before the service is
      // called.
      if (count == null) {
        count = this.getServiceResourceConfig().getIteratorDefaultCount();
      }

      return getWebService().getPrevious(iteratorId, count);

    } catch (DataSourceException | DataConsistencyException e) {
      throw getExceptionHandler().wrapExpectedException(e, Status.INTERNAL_SERVER_ERROR);

    } catch (IllegalArgumentException | UnsupportedOperationException e) {
      throw getExceptionHandler().wrapExpectedException(e, Status.BAD_REQUEST);

    } catch (IllegalStateException | ServiceConnectionException e) {
      throw getExceptionHandler().wrapExpectedException(e, Status.GONE);
    }
  }

  /**
   *
   * {@inheritDoc}
   *
   * @throws IOException {@inheritDoc}
   * @throws IllegalArgumentException {@inheritDoc}
   * @throws ServiceConnectionException {@inheritDoc}
   */
  @OperationResponses({
     // Here an IllegalArgumentException maps to 404 Not Found, while getNext and getPrevious map
     // it to 400.
     @OperationResponse(statusCode = 500, value = IOException.class),
     @OperationResponse(statusCode = 404, value = IllegalArgumentException.class),
     @OperationResponse(statusCode = 410, value = ServiceConnectionException.class)
  })
  @NotNull
  public Long keepAlive(@NotNull @PathParam("iteratorId") UUID iteratorId,
     @NotNull @PositiveOrZero @QueryParam("aliveTime") Long aliveTime) {

    try {
      // The web service's value is returned unchanged, and initIteratorAndRespStatus stores it as
      // remAliveTime.
      return getWebService().keepAlive(iteratorId, aliveTime);

    } catch (IOException e) {
      // IO failures from the service become 500 Internal Server Error.
      throw getExceptionHandler().wrapExpectedException(e, Status.INTERNAL_SERVER_ERROR);

    } catch (IllegalArgumentException e) {
      throw getExceptionHandler().wrapExpectedException(e, Status.NOT_FOUND);

    } catch (ServiceConnectionException e) {
      // A lost service connection becomes 410 Gone, as in the paging methods.
      throw getExceptionHandler().wrapExpectedException(e, Status.GONE);
    }
  }

  /**
   * close uses the same status mapping as keepAlive and returns nothing on success.
   */
  @OperationResponses({
     @OperationResponse(statusCode = 500, value = IOException.class),
     @OperationResponse(statusCode = 404, value = IllegalArgumentException.class),
     @OperationResponse(statusCode = 410, value = ServiceConnectionException.class)
  })
  public void close(@NotNull @PathParam("iteratorId") UUID iteratorId) {
    try {
      // The id is passed straight to the service; an unknown id surfaces as the
      // IllegalArgumentException caught below.
      getWebService().close(iteratorId);

    } catch (IOException e) {
      throw getExceptionHandler().wrapExpectedException(e, Status.INTERNAL_SERVER_ERROR);

    } catch (IllegalArgumentException e) {
      throw getExceptionHandler().wrapExpectedException(e, Status.NOT_FOUND);

    } catch (ServiceConnectionException e) {
      throw getExceptionHandler().wrapExpectedException(e, Status.GONE);
    }
  }

}
