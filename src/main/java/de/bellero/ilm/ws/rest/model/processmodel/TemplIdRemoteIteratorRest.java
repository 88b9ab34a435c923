/*
 * JAX-RS resource that pages through a remote iterator whose items are template UUIDs, addressed
 * by iteratorId in the path. Each endpoint forwards its arguments to the matching
 * RemoteIteratorRest method and returns the result unchanged. Unlike the instance and template
 * reference iterators, none of its endpoints carries an ApiLevel annotation. Requests and
 * responses are JSON.
 */
package de.bellero.ilm.ws.rest.model.processmodel;

import com.fasterxml.jackson.databind.ObjectMapper;

import de.bellero.adept2.base.communication.rest.ExceptionHandler;
import de.bellero.adept2.base.communication.rest.RequestHandler;
import de.bellero.adept2.base.communication.rest.ResponseHandler;
import de.bellero.adept2.base.communication.rest.ServiceResourceConfig;
import de.bellero.adept2.model.communication.webservice.Default;
import de.bellero.adept2.model.communication.webservice.Resource;
import de.bellero.ilm.model.processmodel.TemplIdRemoteIteratorData;
import de.bellero.ilm.ws.model.processmodel.TemplIdRemoteIteratorWebService;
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

@Resource("TemplIdRemoteIterator")
@Produces("application/json")
@Consumes("application/json")
public class TemplIdRemoteIteratorRest extends RemoteIteratorRest<UUID, TemplIdRemoteIteratorData>
{
  /**
   * Hands every collaborator to the base class unchanged; the service parameter is typed to the
   * template id iterator web service.
   */
  public TemplIdRemoteIteratorRest(TemplIdRemoteIteratorWebService service, RequestHandler reqHandler,
      ResponseHandler respHandler, ExceptionHandler excpHandler, ServiceResourceConfig srConf, Supplier<ObjectMapper> objectMapper,
      UnaryOperator<Exception> headerDataExcpAdapter)
  {
    super(service, reqHandler, respHandler, excpHandler, srConf, objectMapper, headerDataExcpAdapter);
  }
  
  @Override
  @GET
  @Path("/{iteratorId}/next")
  @Operation(operationId = "templIdGetNext")
  public TemplIdRemoteIteratorData getNext(@PathParam("iteratorId") UUID iteratorId, @Default("{iteratorDefaultCount}") @QueryParam("count") Integer count, @QueryParam("start") Integer start)
  {
    return super.getNext(iteratorId, count, start);
  }
  
  /**
   * Shares the count default with getNext but takes no start position.
   */
  @Override
  @GET
  @Path("/{iteratorId}/previous")
  @Operation(operationId = "templIdGetPrevious")
  public TemplIdRemoteIteratorData getPrevious(@PathParam("iteratorId") UUID iteratorId, @Default("{iteratorDefaultCount}") @QueryParam("count") Integer count)
  {
    return super.getPrevious(iteratorId, count);
  }
  
  /**
   * aliveTime is optional and forwarded as given; the Long reply comes straight from the base
   * class.
   */
  @Override
  @GET
  @Path("/{iteratorId}/remaining-alive-time")
  @Operation(operationId = "templIdKeepAlive")
  public Long keepAlive(@PathParam("iteratorId") UUID iteratorId, @QueryParam("aliveTime") Long aliveTime)
  {
    return super.keepAlive(iteratorId, aliveTime);
  }
  
  /**
   * A DELETE on the bare iterator path, which the other endpoints extend with /next, /previous or
   * /remaining-alive-time.
   */
  @Override
  @DELETE
  @Path("/{iteratorId}")
  @Operation(operationId = "templIdClose")
  public void close(@PathParam("iteratorId") UUID iteratorId)
  {
    super.close(iteratorId);
  }
}
