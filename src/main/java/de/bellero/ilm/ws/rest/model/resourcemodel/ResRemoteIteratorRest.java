/*
 * Exposes a server-side iterator over resources as JSON REST endpoints by subclassing
 * RemoteIteratorRest and redeclaring its four operations with JAX-RS and OpenAPI annotations. Each
 * override passes its arguments unchanged to the superclass, so paging, lifetime and closing
 * behaviour live in RemoteIteratorRest and the injected ResRemoteIteratorWebService. A client
 * addresses one iterator by the UUID in the path, fetches pages forward or backward, extends its
 * lifetime and finally deletes it.
 */
package de.bellero.ilm.ws.rest.model.resourcemodel;

import com.fasterxml.jackson.databind.ObjectMapper;

import de.bellero.adept2.base.communication.rest.ExceptionHandler;
import de.bellero.adept2.base.communication.rest.RequestHandler;
import de.bellero.adept2.base.communication.rest.ResponseHandler;
import de.bellero.adept2.base.communication.rest.ServiceResourceConfig;
import de.bellero.adept2.model.communication.webservice.Default;
import de.bellero.ilm.model.resourcemodel.ResRemoteIteratorData;
import de.bellero.ilm.ws.model.resourcemodel.ResRemoteIteratorWebService;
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

// @formatter:off
@de.bellero.adept2.model.communication.webservice.Resource("ResRemoteIterator")
@Produces(MediaType.APPLICATION_JSON)
@Consumes(MediaType.APPLICATION_JSON)
public class ResRemoteIteratorRest
		extends RemoteIteratorRest<de.bellero.ilm.model.resourcemodel.Resource, ResRemoteIteratorData> {
	// @formatter:on

	public ResRemoteIteratorRest(ResRemoteIteratorWebService service, RequestHandler reqHandler,
			ResponseHandler respHandler, ExceptionHandler excpHandler, ServiceResourceConfig srConf,
			Supplier<ObjectMapper> objectMapper, UnaryOperator<Exception> headerDataExcpAdapter) {
		// Passes every collaborator unchanged to RemoteIteratorRest; only the narrower service
		// parameter type ties this resource to a resource-model iterator service.
		super(service, reqHandler, respHandler, excpHandler, srConf, objectMapper, headerDataExcpAdapter);
	}

	/**
	 * @see javax.ws.rs.GET
	 * @see de.bellero.ilm.ws.rest.model.common.collection.RemoteIteratorRest#getNext(java.util.UUID,
	 *      Integer, Integer)
	 */
	@Override
	@GET
	@Path("/{iteratorId}/next")
	@Operation(operationId = "resGetNext")
	public ResRemoteIteratorData getNext(@PathParam(value = "iteratorId") UUID iteratorId,
			@Default("{iteratorDefaultCount}") @QueryParam(value = "count") Integer count,
			@QueryParam(value = "start") Integer start) {
		// A path id that is not a valid UUID fails parameter conversion before this method runs.
		// An omitted start arrives as null because, unlike count, it has no Default annotation.
		return super.getNext(iteratorId, count, start);
	}

	/**
	 * @see javax.ws.rs.GET
	 * @see de.bellero.ilm.ws.rest.model.common.collection.RemoteIteratorRest#getPrevious(java.util.UUID,
	 *      Integer)
	 */
	@Override
	@GET
	@Path("/{iteratorId}/previous")
	@Operation(operationId = "resGetPrevious")
	public ResRemoteIteratorData getPrevious(@PathParam(value = "iteratorId") UUID iteratorId,
			@Default("{iteratorDefaultCount}") @QueryParam(value = "count") Integer count) {
		// Same delegation as getNext but without a start position; the operation id resGetPrevious
		// keeps it distinct from the other iterator resources that expose identical paths.
		return super.getPrevious(iteratorId, count);
	}

	/**
	 * @see javax.ws.rs.GET
	 * @see de.bellero.ilm.ws.rest.model.common.collection.RemoteIteratorRest#keepAlive(java.util.UUID,
	 *      Long)
	 */
	@Override
	@GET
	@Path("/{iteratorId}/remaining-alive-time")
	@Operation(operationId = "resKeepAlive")
	public Long keepAlive(@PathParam(value = "iteratorId") UUID iteratorId,
			@QueryParam(value = "aliveTime") Long aliveTime) {
		// An omitted aliveTime arrives as null and is forwarded as such; the Long returned is
		// whatever the superclass reports.
		return super.keepAlive(iteratorId, aliveTime);
	}

	/**
	 * @see javax.ws.rs.DELETE
	 * @see de.bellero.ilm.ws.rest.model.common.collection.RemoteIteratorRest#close(java.util.UUID)
	 */
	@Override
	@DELETE
	@Path("/{iteratorId}")
	@Operation(operationId = "resClose")
	public void close(@PathParam(value = "iteratorId") UUID iteratorId) {
		// Bound to DELETE on the bare iterator path, which is the same URI that the GET operations
		// extend with a suffix.
		super.close(iteratorId);
	}

}
