/*
 * Exposes a server-side iterator over QualifiedAgent results as HTTP operations addressed by the
 * iterator UUID in the path. GET next and previous page through it, GET remaining-alive-time
 * passes on a new alive time, and DELETE releases it. No method here creates an iterator, so
 * clients need an ID obtained from another operation. The overrides only attach the HTTP method,
 * path and operation ID, and all behaviour stays in RemoteIteratorRest.
 */
package de.bellero.ilm.ws.rest.core.worklistmanager;

import com.fasterxml.jackson.databind.ObjectMapper;

import de.bellero.adept2.base.communication.rest.ExceptionHandler;
import de.bellero.adept2.base.communication.rest.RequestHandler;
import de.bellero.adept2.base.communication.rest.ResponseHandler;
import de.bellero.adept2.base.communication.rest.ServiceResourceConfig;
import de.bellero.adept2.model.communication.webservice.Default;
import de.bellero.adept2.model.communication.webservice.Resource;
import de.bellero.ilm.base.sessionmanagement.QaRemoteIteratorData;
import de.bellero.ilm.base.sessionmanagement.QualifiedAgent;
import de.bellero.ilm.ws.base.sessionmanagement.QaRemoteIteratorWebService;
import de.bellero.ilm.ws.rest.model.common.collection.RemoteIteratorRest;

import io.swagger.v3.oas.annotations.Operation;

import java.util.UUID;
import java.util.function.Supplier;
import java.util.function.UnaryOperator;

import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;

/**
 * REST front for a server-side iterator over the possible absentees of WorklistUpdateManager. Every method only delegates to
 * RemoteIteratorRest. The "possAbs" prefix keeps operation ids distinct from the other iterator
 * resources.
 */
@Resource("PossAbsRemoteIterator")
@Produces("application/json")
@Consumes("application/json")
public class PossAbsRemoteIteratorRest extends RemoteIteratorRest<QualifiedAgent, QaRemoteIteratorData>
{
  /**
   * All arguments go unchanged to RemoteIteratorRest.
   */
  public PossAbsRemoteIteratorRest(QaRemoteIteratorWebService service, RequestHandler reqHandler,
      ResponseHandler respHandler, ExceptionHandler excpHandler, ServiceResourceConfig srConf, Supplier<ObjectMapper> objectMapper,
      UnaryOperator<Exception> headerDataExcpAdapter)
  {
    super(service, reqHandler, respHandler, excpHandler, srConf, objectMapper, headerDataExcpAdapter);
  }

  @Override
  @GET
  @Path("/{iteratorId}/next")
  @Operation(operationId = "possAbsGetNext")
  public QaRemoteIteratorData getNext(@PathParam("iteratorId") UUID iteratorId, @Default("{iteratorDefaultCount}") @QueryParam("count") Integer count, @QueryParam("start") Integer start)
  {
    // count falls back to the configured default named in the annotation; start has no default and
    // is passed as null when the query parameter is absent.
    return super.getNext(iteratorId, count, start);
  }

  @Override
  @GET
  @Path("/{iteratorId}/previous")
  @Operation(operationId = "possAbsGetPrevious")
  public QaRemoteIteratorData getPrevious(@PathParam("iteratorId") UUID iteratorId, @Default("{iteratorDefaultCount}") @QueryParam("count") Integer count)
  {
    // Takes only the iterator ID and count, since there is no start parameter for the backward
    // direction.
    return super.getPrevious(iteratorId, count);
  }

  @Override
  @GET
  @Path("/{iteratorId}/remaining-alive-time")
  @Operation(operationId = "possAbsKeepAlive")
  public Long keepAlive(@PathParam("iteratorId") UUID iteratorId, @QueryParam("aliveTime") Long aliveTime)
  {
    // This GET passes the requested aliveTime, possibly null, to the base class and sends back the
    // Long it returns.
    return super.keepAlive(iteratorId, aliveTime);
  }

  @Override
  @DELETE
  @Path("/{iteratorId}")
  @Operation(operationId = "possAbsClose")
  public void close(@PathParam("iteratorId") UUID iteratorId)
  {
    // Returns no body; the iterator ID from the path is the only input.
    super.close(iteratorId);
  }
}
