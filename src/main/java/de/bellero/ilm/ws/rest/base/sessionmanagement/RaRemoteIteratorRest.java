/*
 * Exposes a server-side iterator over RichAgent results as a REST resource keyed by the iterator's
 * UUID. Each endpoint forwards its arguments to RemoteIteratorRest, which does the work; the
 * overrides exist to attach the HTTP verb, path, API level and an explicit operationId. The four
 * calls let a client fetch the next or previous page, query or extend how long the iterator stays
 * alive, and close it.
 */
package de.bellero.ilm.ws.rest.base.sessionmanagement;

import com.fasterxml.jackson.databind.ObjectMapper;

import de.bellero.adept2.base.communication.rest.ExceptionHandler;
import de.bellero.adept2.base.communication.rest.RequestHandler;
import de.bellero.adept2.base.communication.rest.ResponseHandler;
import de.bellero.adept2.base.communication.rest.ServiceResourceConfig;
import de.bellero.adept2.model.communication.webservice.ApiLevel;
import de.bellero.adept2.model.communication.webservice.Default;
import de.bellero.adept2.model.communication.webservice.Resource;
import de.bellero.ilm.base.sessionmanagement.RaRemoteIteratorData;
import de.bellero.ilm.base.sessionmanagement.RichAgent;
import de.bellero.ilm.ws.base.sessionmanagement.RaRemoteIteratorWebService;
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

@Resource("RaRemoteIterator")
@Produces(MediaType.APPLICATION_JSON)
@Consumes(MediaType.APPLICATION_JSON)
public class RaRemoteIteratorRest extends RemoteIteratorRest<RichAgent, RaRemoteIteratorData> {

	/**
	 * Receives the typed RaRemoteIteratorWebService and hands it with all handlers to the
	 * superclass unchanged.
	 */
	public RaRemoteIteratorRest(RaRemoteIteratorWebService service, RequestHandler reqHandler,
			ResponseHandler respHandler, ExceptionHandler excpHandler, ServiceResourceConfig srConf,
			Supplier<ObjectMapper> objectMapper, UnaryOperator<Exception> headerDataExcpAdapter) {
		super(service, reqHandler, respHandler, excpHandler, srConf, objectMapper, headerDataExcpAdapter);

	}

	/**
	 * The explicit ra-prefixed operationIds keep these operations apart in the generated API from
	 * the equally named methods of QaRemoteIteratorRest, whose ids are derived from the method
	 * names. count falls back to the iteratorDefaultCount placeholder when absent; start is
	 * forwarded as given, possibly null.
	 */
	@Override
	@GET
	@Path("/{iteratorId}/next")
	@Operation(operationId = "raGetNext")
	@ApiLevel(ApiLevel.Level.PLUS)
	public RaRemoteIteratorData getNext(@PathParam("iteratorId") UUID iteratorId,
			@Default("{iteratorDefaultCount}") @QueryParam("count") Integer count,
			@QueryParam("start") Integer start) {
		return super.getNext(iteratorId, count, start);
	}

	/**
	 * Only count is accepted here; without the query parameter the same iteratorDefaultCount
	 * default applies as for next.
	 */
	@Override
	@GET
	@Path("/{iteratorId}/previous")
	@Operation(operationId = "raGetPrevious")
	@ApiLevel(ApiLevel.Level.ADVANCED)
	public RaRemoteIteratorData getPrevious(@PathParam("iteratorId") UUID iteratorId,
			@Default("{iteratorDefaultCount}") @QueryParam("count") Integer count) {
		return super.getPrevious(iteratorId, count);
	}

	/**
	 * aliveTime may be omitted and is then forwarded as null; the returned Long comes straight
	 * from the superclass.
	 */
	@Override
	@GET
	@Path("/{iteratorId}/remaining-alive-time")
	@Operation(operationId = "raKeepAlive")
	@ApiLevel(ApiLevel.Level.EXPERT)
	public Long keepAlive(@PathParam("iteratorId") UUID iteratorId, @QueryParam("aliveTime") Long aliveTime) {
		return super.keepAlive(iteratorId, aliveTime);
	}

	/**
	 * DELETE on the iterator's path closes it; the operation is published under the id raDrop
	 * rather than the method name.
	 */
	@Override
	@DELETE
	@Path("/{iteratorId}")
	@Operation(operationId = "raDrop")
	@ApiLevel(ApiLevel.Level.EXPERT)
	public void close(@PathParam("iteratorId") UUID iteratorId) {
		super.close(iteratorId);
	}

}
