/*
 * Paging endpoints for server-side iterators over work history entries, reached through the work
 * history locator of the execution log resource. Each override only adds a JAX-RS path, a distinct
 * operation id and an API level, then delegates to the generic RemoteIteratorRest, so the paging
 * logic lives there. A client uses the iterator id from the initial response to fetch pages, may
 * extend its alive time, and deletes it when done.
 */
package de.bellero.ilm.ws.rest.core.logmanager.logs;

import com.fasterxml.jackson.databind.ObjectMapper;

import de.bellero.adept2.base.communication.rest.ExceptionHandler;
import de.bellero.adept2.base.communication.rest.RequestHandler;
import de.bellero.adept2.base.communication.rest.ResponseHandler;
import de.bellero.adept2.base.communication.rest.ServiceResourceConfig;
import de.bellero.adept2.model.communication.webservice.ApiLevel;
import de.bellero.adept2.model.communication.webservice.ApiLevel.Level;
import de.bellero.adept2.model.communication.webservice.Default;
import de.bellero.adept2.model.communication.webservice.Resource;
import de.bellero.ilm.core.logmanager.logs.WorkHistEntryRemoteIteratorData;
import de.bellero.ilm.core.logmanager.logs.WorkHistoryEntry;
import de.bellero.ilm.ws.core.logmanager.logs.WorkHistEntryRemoteIteratorWebService;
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

@Resource("WorkHistEntryRemoteIterator")
@Produces(MediaType.APPLICATION_JSON)
@Consumes(MediaType.APPLICATION_JSON)
public class WorkHistEntryRemoteIteratorRest
extends RemoteIteratorRest<WorkHistoryEntry, WorkHistEntryRemoteIteratorData> {

  /**
   * Everything is passed to the base class unchanged; the parent resource supplies its own
   * handlers and header adapter, so paging errors map the same way as the initial read.
   */
  public WorkHistEntryRemoteIteratorRest(WorkHistEntryRemoteIteratorWebService service, RequestHandler reqHandler, ResponseHandler respHandler, ExceptionHandler excpHandler, ServiceResourceConfig srConf, Supplier<ObjectMapper> objectMapper, UnaryOperator<Exception> headerDataExcpAdapter) {
    super(service, reqHandler, respHandler, excpHandler, srConf, objectMapper, headerDataExcpAdapter);
  }


  /**
   * The operation id sets this getNext apart from the same-named methods of the sibling iterator
   * resources in the generated API description. start is optional and reaches the base as null
   * when absent.
   */
  @Override
  @GET
  @Path("/{iteratorId}/next")
  @Operation(operationId="workHistEntryGetNext")
  public WorkHistEntryRemoteIteratorData getNext(@PathParam("iteratorId") UUID iteratorId,
      @Default("{iteratorDefaultCount}") @QueryParam("count") Integer count,
      @QueryParam("start") Integer start) {
    return super.getNext(iteratorId, count, start);
  }

  /**
   * Published at PLUS level, unlike getNext, which carries no level of its own here.
   */
  @Override
  @GET
  @Path("/{iteratorId}/previous")
  @Operation(operationId="workHistEntryGetPrevious")
  @ApiLevel(Level.PLUS)
  public WorkHistEntryRemoteIteratorData getPrevious(@PathParam("iteratorId") UUID iteratorId,
      @Default("{iteratorDefaultCount}") @QueryParam("count") Integer count) {
    return super.getPrevious(iteratorId, count);
  }

  /**
   * Returns the remaining alive time as a Long; aliveTime is optional and passed on as null when
   * omitted.
   */
  @Override
  @GET
  @Path("/{iteratorId}/remaining-alive-time")
  @Operation(operationId="workHistEntryKeepAlive")
  @ApiLevel(Level.ADVANCED)
  public Long keepAlive(@PathParam("iteratorId") UUID iteratorId,
      @QueryParam("aliveTime") Long aliveTime) {
    return super.keepAlive(iteratorId, aliveTime);
  }

  /**
   * DELETE on the iterator path maps to the base close; it shares the ADVANCED level with
   * keepAlive.
   */
  @Override
  @DELETE
  @Path("/{iteratorId}")
  @Operation(operationId="workHistEntryClose")
  @ApiLevel(Level.ADVANCED)
  public void close(@PathParam("iteratorId") UUID iteratorId) {
    super.close(iteratorId);
  }
}
