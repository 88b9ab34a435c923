/*
 * Serves the remote iterator over template ids, typed as UUID elements with
 * TemplIdRemoteIteratorData pages, at a path keyed by the iterator id. Each override exists only
 * to give its operation its own path, HTTP method and operation id, and it forwards its arguments
 * to RemoteIteratorRest unchanged. Fetching pages, keeping the iterator alive and closing it are
 * four separate requests that all carry the same iterator id.
 */
package de.bellero.ilm.ws.rest.core.executionmanager;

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

/**
 * REST front for a server-side iterator over the ids of the templates archived by ExecutionManager/archiveTemplate. Every method only delegates to
 * RemoteIteratorRest. The "archTemplId" prefix keeps operation ids distinct from the other iterator
 * resources.
 */
@Resource("ArchTemplIdRemoteIterator")
@Produces("application/json")
@Consumes("application/json")
public class ArchTemplIdRemoteIteratorRest extends RemoteIteratorRest<UUID, TemplIdRemoteIteratorData>
{
  /**
   * Accepts only a TemplIdRemoteIteratorWebService as the wrapped service; the handlers,
   * configuration, mapper supplier and adapter are handed up as they are.
   */
  public ArchTemplIdRemoteIteratorRest(TemplIdRemoteIteratorWebService service, RequestHandler reqHandler,
      ResponseHandler respHandler, ExceptionHandler excpHandler, ServiceResourceConfig srConf, Supplier<ObjectMapper> objectMapper,
      UnaryOperator<Exception> headerDataExcpAdapter)
  {
    super(service, reqHandler, respHandler, excpHandler, srConf, objectMapper, headerDataExcpAdapter);
  }

  @Override
  @GET
  @Path("/{iteratorId}/next")
  @Operation(operationId = "archTemplIdGetNext")
  public TemplIdRemoteIteratorData getNext(@PathParam("iteratorId") UUID iteratorId, @Default("{iteratorDefaultCount}") @QueryParam("count") Integer count, @QueryParam("start") Integer start)
  {
    return super.getNext(iteratorId, count, start);
  }

  /**
   * Has the same id and count parameters as getNext but no start, and is forwarded as is.
   */
  @Override
  @GET
  @Path("/{iteratorId}/previous")
  @Operation(operationId = "archTemplIdGetPrevious")
  public TemplIdRemoteIteratorData getPrevious(@PathParam("iteratorId") UUID iteratorId, @Default("{iteratorDefaultCount}") @QueryParam("count") Integer count)
  {
    return super.getPrevious(iteratorId, count);
  }

  /**
   * A GET that passes the optional aliveTime through; the remaining alive time comes back as a
   * boxed Long from super.
   */
  @Override
  @GET
  @Path("/{iteratorId}/remaining-alive-time")
  @Operation(operationId = "archTemplIdKeepAlive")
  public Long keepAlive(@PathParam("iteratorId") UUID iteratorId, @QueryParam("aliveTime") Long aliveTime)
  {
    return super.keepAlive(iteratorId, aliveTime);
  }

  /**
   * Closing maps to DELETE on the iterator's own path and returns no content.
   */
  @Override
  @DELETE
  @Path("/{iteratorId}")
  @Operation(operationId = "archTemplIdClose")
  public void close(@PathParam("iteratorId") UUID iteratorId)
  {
    super.close(iteratorId);
  }
}
