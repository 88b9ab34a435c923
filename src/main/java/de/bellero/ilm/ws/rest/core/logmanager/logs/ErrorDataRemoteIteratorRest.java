/*
 * JAX-RS resource for paging through a server-side iterator of error data, addressed by its UUID.
 * Every endpoint hands its arguments to RemoteIteratorRest unchanged; the overrides exist to
 * attach paths, HTTP methods, operation ids and API levels to the inherited logic. The iterator is
 * read with next or previous, queried through keepAlive, and closed with DELETE.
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
import de.bellero.ilm.core.logmanager.logs.ErrorData;
import de.bellero.ilm.core.logmanager.logs.ErrorDataRemoteIteratorData;
import de.bellero.ilm.ws.core.logmanager.logs.ErrorDataRemoteIteratorWebService;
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

@Resource("ErrorDataRemoteIterator")
@Produces("application/json")
@Consumes("application/json")
public class ErrorDataRemoteIteratorRest extends RemoteIteratorRest<ErrorData, ErrorDataRemoteIteratorData> {

	/**
	 * All collaborators go straight to the base class, which works with the typed
	 * ErrorDataRemoteIteratorWebService passed here.
	 */
	public ErrorDataRemoteIteratorRest(ErrorDataRemoteIteratorWebService service, RequestHandler reqHandler, ResponseHandler respHandler,
			ExceptionHandler excpHandler, ServiceResourceConfig srConf, Supplier<ObjectMapper> objectMapper,
			UnaryOperator<Exception> headerDataExcpAdapter) {
		super(service, reqHandler, respHandler, excpHandler, srConf, objectMapper, headerDataExcpAdapter);
	}

	/**
	 * The count default is the {iteratorDefaultCount} placeholder, resolved outside this class;
	 * start is null when omitted and is passed through as such.
	 */
	@Override
	@GET
	@Path("/{iteratorId}/next")
	@Operation(operationId = "errDataGetNext")
	public ErrorDataRemoteIteratorData getNext(@PathParam(value = "iteratorId") UUID iteratorId,
			@Default("{iteratorDefaultCount}") @QueryParam(value = "count") Integer count,
			@QueryParam(value = "start") Integer start) {
		return super.getNext(iteratorId, count, start);
	}

	/**
	 * Takes no start, unlike getNext, and is published only at the PLUS API level.
	 */
	@Override
	@GET
	@Path("/{iteratorId}/previous")
	@Operation(operationId = "errDataGetPrevious")
	@ApiLevel(value = ApiLevel.Level.PLUS)
	public ErrorDataRemoteIteratorData getPrevious(@PathParam(value = "iteratorId") UUID iteratorId,
			@Default("{iteratorDefaultCount}") @QueryParam(value = "count") Integer count) {
		return super.getPrevious(iteratorId, count);
	}

	/**
	 * Operation ids carry the errData prefix because OpenAPI requires them to be unique across the
	 * whole API, and the execution history iterator resource exposes the same methods.
	 */
	@Override
	@GET
	@Path("/{iteratorId}/remaining-alive-time")
	@Operation(operationId = "errDataKeepAlive")
	@ApiLevel(value = ApiLevel.Level.ADVANCED)
	public Long keepAlive(@PathParam(value = "iteratorId") UUID iteratorId, @QueryParam(value = "aliveTime") Long aliveTime) {
		return super.keepAlive(iteratorId, aliveTime);
	}

	/**
	 * Returns nothing; the closing itself and any failure are left to the base class and its
	 * handlers.
	 */
	@Override
	@DELETE
	@Path("/{iteratorId}")
	@Operation(operationId = "errDataClose")
	@ApiLevel(value = ApiLevel.Level.ADVANCED)
	public void close(@PathParam(value = "iteratorId") UUID iteratorId) {
		super.close(iteratorId);
	}
}
