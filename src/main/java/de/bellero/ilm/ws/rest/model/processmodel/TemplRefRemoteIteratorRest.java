/*
 * JAX-RS resource that pages through a remote iterator of TemplateReference items, addressed by
 * iteratorId in the path. Every endpoint forwards its arguments to the matching RemoteIteratorRest
 * method and returns its result. The overrides add the HTTP method, path and operationId, plus an
 * ApiLevel annotation on every endpoint except getNext. Requests and responses are JSON.
 */
package de.bellero.ilm.ws.rest.model.processmodel;

import com.fasterxml.jackson.databind.ObjectMapper;

import de.bellero.adept2.base.communication.rest.ExceptionHandler;
import de.bellero.adept2.base.communication.rest.RequestHandler;
import de.bellero.adept2.base.communication.rest.ResponseHandler;
import de.bellero.adept2.base.communication.rest.ServiceResourceConfig;
import de.bellero.adept2.model.communication.webservice.ApiLevel;
import de.bellero.adept2.model.communication.webservice.Default;
import de.bellero.adept2.model.communication.webservice.Resource;
import de.bellero.ilm.model.processmodel.TemplRefRemoteIteratorData;
import de.bellero.ilm.model.processmodel.TemplateReference;
import de.bellero.ilm.ws.model.processmodel.TemplRefRemoteIteratorWebService;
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

@Resource("TemplRefRemoteIterator")
@Produces("application/json")
@Consumes("application/json")
public class TemplRefRemoteIteratorRest extends RemoteIteratorRest<TemplateReference, TemplRefRemoteIteratorData>
{
  /**
   * Passes all collaborators to the base class unchanged; the service parameter is typed to the
   * template reference iterator web service.
   */
  public TemplRefRemoteIteratorRest(TemplRefRemoteIteratorWebService service, RequestHandler reqHandler,
      ResponseHandler respHandler, ExceptionHandler excpHandler, ServiceResourceConfig srConf, Supplier<ObjectMapper> objectMapper,
      UnaryOperator<Exception> headerDataExcpAdapter)
  {
    super(service, reqHandler, respHandler, excpHandler, srConf, objectMapper, headerDataExcpAdapter);
  }
  
  @Override
  @GET
  @Path("/{iteratorId}/next")
  @Operation(operationId = "templRefGetNext")
  public TemplRefRemoteIteratorData getNext(@PathParam("iteratorId") UUID iteratorId, @Default("{iteratorDefaultCount}") @QueryParam("count") Integer count, @QueryParam("start") Integer start)
  {
    return super.getNext(iteratorId, count, start);
  }
  
  /**
   * Marked ApiLevel PLUS, while keepAlive and close below are marked ADVANCED.
   */
  @Override
  @GET
  @Path("/{iteratorId}/previous")
  @Operation(operationId = "templRefGetPrevious")
  @ApiLevel(ApiLevel.Level.PLUS)
  public TemplRefRemoteIteratorData getPrevious(@PathParam("iteratorId") UUID iteratorId, @Default("{iteratorDefaultCount}") @QueryParam("count") Integer count)
  {
    return super.getPrevious(iteratorId, count);
  }
  
  /**
   * A null aliveTime is forwarded unchanged; the result is the Long returned by the base class.
   */
  @Override
  @GET
  @Path("/{iteratorId}/remaining-alive-time")
  @Operation(operationId = "templRefKeepAlive")
  @ApiLevel(ApiLevel.Level.ADVANCED)
  public Long keepAlive(@PathParam("iteratorId") UUID iteratorId, @QueryParam("aliveTime") Long aliveTime)
  {
    return super.keepAlive(iteratorId, aliveTime);
  }
  
  /**
   * DELETE on the bare iterator path, which the GET endpoints extend with a suffix.
   */
  @Override
  @DELETE
  @Path("/{iteratorId}")
  @Operation(operationId = "templRefClose")
  @ApiLevel(ApiLevel.Level.ADVANCED)
  public void close(@PathParam("iteratorId") UUID iteratorId)
  {
    super.close(iteratorId);
  }
}
