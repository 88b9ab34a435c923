/*
 * Binds the generic remote iterator resource to execution context results and serves JSON under
 * the EcRemoteIterator resource. Each override only attaches the HTTP method, path, operation id
 * and API level, then delegates to the base method. The base method supplies the default count,
 * calls the EcRemoteIteratorWebService and maps its exceptions to HTTP statuses. Parameter
 * constraints such as @NotNull and @Positive stay on the base methods, because Bean Validation
 * does not let overriding methods add parameter constraints.
 */
package de.bellero.ilm.ws.rest.model.execution;

import com.fasterxml.jackson.databind.ObjectMapper;

import de.bellero.adept2.base.communication.rest.ExceptionHandler;
import de.bellero.adept2.base.communication.rest.RequestHandler;
import de.bellero.adept2.base.communication.rest.ResponseHandler;
import de.bellero.adept2.base.communication.rest.ServiceResourceConfig;
import de.bellero.adept2.model.communication.webservice.ApiLevel;
import de.bellero.adept2.model.communication.webservice.ApiLevel.Level;
import de.bellero.adept2.model.communication.webservice.Default;
import de.bellero.adept2.model.communication.webservice.Resource;
import de.bellero.ilm.model.execution.EcRemoteIteratorData;
import de.bellero.ilm.model.execution.ExecutionContextResponse;
import de.bellero.ilm.ws.model.execution.EcRemoteIteratorWebService;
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
import javax.ws.rs.core.MediaType;

/**
 * REST resource for RemoteIteratorWebService
 */
@Resource("EcRemoteIterator")
@Produces(MediaType.APPLICATION_JSON)
@Consumes(MediaType.APPLICATION_JSON)
public class EcRemoteIteratorRest extends RemoteIteratorRest<ExecutionContextResponse, EcRemoteIteratorData> {

  /**
   * Constructor of an EcRemoteIterator (source) REST resource class.
   *
   * @param service
   * @param reqHandler
   * @param respHandler
   * @param excpHandler
   * @param headerDataExcpAdapter
   */
  public EcRemoteIteratorRest(EcRemoteIteratorWebService service, RequestHandler reqHandler,
     ResponseHandler respHandler, ExceptionHandler excpHandler, ServiceResourceConfig srConf,
     Supplier<ObjectMapper> objectMapper, UnaryOperator<Exception> headerDataExcpAdapter) {

    // The EcRemoteIteratorWebService passed in becomes the service that every inherited endpoint
    // calls.
    super(service, reqHandler, respHandler, excpHandler, srConf, objectMapper, headerDataExcpAdapter);
  }

  /**
   * A request such as GET /{iteratorId}/next?count=10&start=0 reaches the base getNext; without
   * count, the base falls back to the configured default.
   */
  @GET
  @Path("/{iteratorId}/next")
  @Operation(operationId = "execCtxtGetNext")
  @ApiLevel(Level.PLUS)
  @Override
  public EcRemoteIteratorData getNext(
     @PathParam("iteratorId") UUID iteratorId,
     @Default("{iteratorDefaultCount}") @QueryParam("count") Integer count,
     @QueryParam("start") Integer start) {

    return super.getNext(iteratorId, count, start);
  }

  /**
   * GET /{iteratorId}/previous takes only iteratorId and count, since the base getPrevious has no
   * start parameter.
   */
  @GET
  @Path("/{iteratorId}/previous")
  @Operation(operationId = "execCtxtGetPrevious")
  @ApiLevel(Level.ADVANCED)
  @Override
  public EcRemoteIteratorData getPrevious(
     @PathParam("iteratorId") UUID iteratorId,
     @Default("{iteratorDefaultCount}") @QueryParam("count") Integer count) {

    return super.getPrevious(iteratorId, count);
  }

  /**
   * The base method requires the aliveTime query parameter, which must be zero or more, and the
   * Long returned comes from the web service.
   */
  @GET
  @Path("/{iteratorId}/remaining-alive-time")
  @Operation(operationId = "execCtxtKeepAlive")
  @ApiLevel(Level.EXPERT)
  @Override
  public Long keepAlive(
     @PathParam("iteratorId") UUID iteratorId,
     @QueryParam("aliveTime") Long aliveTime) {

    return super.keepAlive(iteratorId, aliveTime);
  }

  /**
   * DELETE on the iterator's own path closes it; IO errors, unknown ids and connection loss become
   * 500, 404 and 410.
   */
  @DELETE
  @Path("/{iteratorId}")
  @Operation(operationId = "execCtxtClose")
  @ApiLevel(Level.EXPERT)
  @Override
  public void close(
     @PathParam("iteratorId") UUID iteratorId) {

    super.close(iteratorId);
  }

}
