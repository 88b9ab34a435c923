/*
 * JAX-RS resource that pages through a remote iterator of Instance results, addressed by
 * iteratorId in the path. Each endpoint forwards its arguments to the matching RemoteIteratorRest
 * method and returns that result unchanged. The overrides add the HTTP method, path, operationId
 * and API level to the inherited behavior. Requests and responses are JSON.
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
import de.bellero.ilm.model.processmodel.InstRemoteIteratorData;
import de.bellero.ilm.model.processmodel.Instance;
import de.bellero.ilm.ws.model.processmodel.InstRemoteIteratorWebService;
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

@Resource("InstanceRemoteIterator")
@Produces("application/json")
@Consumes("application/json")
public class InstanceRemoteIteratorRest extends RemoteIteratorRest<Instance, InstRemoteIteratorData>
{
  /**
   * Passes every collaborator unchanged to the base class; the service parameter is typed to the
   * instance iterator web service.
   */
  public InstanceRemoteIteratorRest(InstRemoteIteratorWebService service, RequestHandler reqHandler,
      ResponseHandler respHandler, ExceptionHandler excpHandler, ServiceResourceConfig srConf, Supplier<ObjectMapper> objectMapper,
      UnaryOperator<Exception> headerDataExcpAdapter)
  {
    super(service, reqHandler, respHandler, excpHandler, srConf, objectMapper, headerDataExcpAdapter);
  }
  
  @Override
  @GET
  @Path("/{iteratorId}/next")
  @Operation(operationId = "instGetNext")
  public InstRemoteIteratorData getNext(@PathParam("iteratorId") UUID iteratorId, @Default("{iteratorDefaultCount}") @QueryParam("count") Integer count, @QueryParam("start") Integer start)
  {
    return super.getNext(iteratorId, count, start);
  }
  
  /**
   * Marked ApiLevel PLUS; it shares the count default with getNext but takes no start position.
   */
  @Override
  @GET
  @Path("/{iteratorId}/previous")
  @Operation(operationId = "instGetPrevious")
  @ApiLevel(ApiLevel.Level.PLUS)
  public InstRemoteIteratorData getPrevious(@PathParam("iteratorId") UUID iteratorId, @Default("{iteratorDefaultCount}") @QueryParam("count") Integer count)
  {
    return super.getPrevious(iteratorId, count);
  }
  
  /**
   * Marked ApiLevel ADVANCED like close; aliveTime may be null and is forwarded unchanged, and the
   * Long result is what the base class returns.
   */
  @Override
  @GET
  @Path("/{iteratorId}/remaining-alive-time")
  @Operation(operationId = "instKeepAlive")
  @ApiLevel(ApiLevel.Level.ADVANCED)
  public Long keepAlive(@PathParam("iteratorId") UUID iteratorId, @QueryParam("aliveTime") Long aliveTime)
  {
    return super.keepAlive(iteratorId, aliveTime);
  }
  
  /**
   * A DELETE on the bare iterator path, which the three GET endpoints extend with a suffix.
   */
  @Override
  @DELETE
  @Path("/{iteratorId}")
  @Operation(operationId = "instClose")
  @ApiLevel(ApiLevel.Level.ADVANCED)
  public void close(@PathParam("iteratorId") UUID iteratorId)
  {
    super.close(iteratorId);
  }
}
