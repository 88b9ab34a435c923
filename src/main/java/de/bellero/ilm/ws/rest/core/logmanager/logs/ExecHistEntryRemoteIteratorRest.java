/*
 * JAX-RS resource for reading a server-side iterator of execution history entries, identified by
 * UUID in the path. Each method only forwards its arguments to RemoteIteratorRest; overriding lets
 * this class bind paths, HTTP verbs, operation ids and API levels to the inherited logic. Entries
 * are fetched with next or previous, the iterator is queried through keepAlive and closed with
 * DELETE.
 */
package de.bellero.ilm.ws.rest.core.logmanager.logs;

import com.fasterxml.jackson.databind.ObjectMapper;

import de.bellero.adept2.base.communication.rest.ExceptionHandler;
import de.bellero.adept2.base.communication.rest.RequestHandler;
import de.bellero.adept2.base.communication.rest.ResponseHandler;
import de.bellero.adept2.base.communication.rest.ServiceResourceConfig;
import de.bellero.adept2.model.communication.webservice.ApiLevel;
import de.bellero.adept2.model.communication.webservice.Default;
import de.bellero.adept2.model.communication.webservice.Resource;
import de.bellero.ilm.core.logmanager.logs.ExecHistEntryRemoteIteratorData;
import de.bellero.ilm.core.logmanager.logs.ExecutionHistoryEntry;
import de.bellero.ilm.ws.core.logmanager.logs.ExecHistEntryRemoteIteratorWebService;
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

@Resource("ExecHistEntryRemoteIterator")
@Produces("application/json")
@Consumes("application/json")
public class ExecHistEntryRemoteIteratorRest extends RemoteIteratorRest<ExecutionHistoryEntry, ExecHistEntryRemoteIteratorData> {

	/**
	 * Every dependency is forwarded to the base class; the service argument fixes the iterator
	 * type to execution history entries.
	 */
	public ExecHistEntryRemoteIteratorRest(ExecHistEntryRemoteIteratorWebService service, RequestHandler reqHandler,
			ResponseHandler respHandler, ExceptionHandler excpHandler, ServiceResourceConfig srConf, Supplier<ObjectMapper> objectMapper,
			UnaryOperator<Exception> headerDataExcpAdapter) {
		super(service, reqHandler, respHandler, excpHandler, srConf, objectMapper, headerDataExcpAdapter);
	}

	/**
	 * count falls back to the {iteratorDefaultCount} placeholder, resolved outside this class; an
	 * omitted start reaches the base class as null.
	 */
	@Override
	@GET
	@Path("/{iteratorId}/next")
	@Operation(operationId = "execHistEntryGetNext")
	public ExecHistEntryRemoteIteratorData getNext(@PathParam(value = "iteratorId") UUID iteratorId,
			@Default("{iteratorDefaultCount}") @QueryParam(value = "count") Integer count,
			@QueryParam(value = "start") Integer start) {
		return super.getNext(iteratorId, count, start);
	}

	/**
	 * Has no start parameter and is published at the PLUS API level.
	 */
	@Override
	@GET
	@Path("/{iteratorId}/previous")
	@Operation(operationId = "execHistEntryGetPrevious")
	@ApiLevel(value = ApiLevel.Level.PLUS)
	public ExecHistEntryRemoteIteratorData getPrevious(@PathParam(value = "iteratorId") UUID iteratorId,
			@Default("{iteratorDefaultCount}") @QueryParam(value = "count") Integer count) {
		return super.getPrevious(iteratorId, count);
	}

	/**
	 * The execHistEntry prefix keeps operation ids unique across the API, as OpenAPI requires,
	 * since the error data iterator resource exposes the same operations.
	 */
	@Override
	@GET
	@Path("/{iteratorId}/remaining-alive-time")
	@Operation(operationId = "execHistEntryKeepAlive")
	@ApiLevel(value = ApiLevel.Level.ADVANCED)
	public Long keepAlive(@PathParam(value = "iteratorId") UUID iteratorId, @QueryParam(value = "aliveTime") Long aliveTime) {
		return super.keepAlive(iteratorId, aliveTime);
	}

	/**
	 * Published at the ADVANCED level like keepAlive; the base class does the actual closing.
	 */
	@Override
	@DELETE
	@Path("/{iteratorId}")
	@Operation(operationId = "execHistEntryClose")
	@ApiLevel(value = ApiLevel.Level.ADVANCED)
	public void close(@PathParam(value = "iteratorId") UUID iteratorId) {
		super.close(iteratorId);
	}
}
