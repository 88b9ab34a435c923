/*
 * Serves an iterator over activities together with their node state as JSON REST endpoints,
 * extending RemoteIteratorRest and redeclaring its operations with JAX-RS, OpenAPI and ApiLevel
 * annotations. Every override passes its arguments unchanged to the superclass, which works with
 * the injected NsRemoteIteratorWebService. The class holds no state of its own and adds only
 * routing and metadata. A client pages an existing iterator by UUID with next and previous,
 * extends its lifetime, then closes it with DELETE.
 */
package de.bellero.ilm.ws.rest.model.runtimeenvironment;

import com.fasterxml.jackson.databind.ObjectMapper;

import de.bellero.adept2.base.communication.rest.ExceptionHandler;
import de.bellero.adept2.base.communication.rest.RequestHandler;
import de.bellero.adept2.base.communication.rest.ResponseHandler;
import de.bellero.adept2.base.communication.rest.ServiceResourceConfig;
import de.bellero.adept2.model.communication.webservice.ApiLevel;
import de.bellero.adept2.model.communication.webservice.Default;
import de.bellero.adept2.model.communication.webservice.Resource;
import de.bellero.ilm.model.runtimeenvironment.ActivityWithNodeState;
import de.bellero.ilm.model.runtimeenvironment.NsRemoteIteratorData;
import de.bellero.ilm.ws.model.runtimeenvironment.NsRemoteIteratorWebService;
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
@Resource("NsRemoteIterator")
@Produces(MediaType.APPLICATION_JSON)
@Consumes(MediaType.APPLICATION_JSON)
public class NsRemoteIteratorRest extends RemoteIteratorRest<ActivityWithNodeState, NsRemoteIteratorData> {
	// @formatter:on

	public NsRemoteIteratorRest(NsRemoteIteratorWebService service, RequestHandler reqHandler,
			ResponseHandler respHandler, ExceptionHandler excpHandler, ServiceResourceConfig srConf,
			Supplier<ObjectMapper> objectMapper, UnaryOperator<Exception> headerDataExcpAdapter) {
		// Hands all collaborators unchanged to RemoteIteratorRest; only the service parameter type
		// ties this resource to node-state iterators.
		super(service, reqHandler, respHandler, excpHandler, srConf, objectMapper, headerDataExcpAdapter);
	}

	/**
	 * @see javax.ws.rs.GET
	 * @see de.bellero.ilm.ws.rest.model.common.collection.RemoteIteratorRest#getNext(java.util.UUID, Integer, Integer)
	 */
	@Override
	@GET
	@Path("/{iteratorId}/next")
	@Operation(operationId = "nodeStateGetNext")
	@ApiLevel(ApiLevel.Level.PLUS)
	public NsRemoteIteratorData getNext(@PathParam(value = "iteratorId") UUID iteratorId,
			@Default("{iteratorDefaultCount}") @QueryParam(value = "count") Integer count,
			@QueryParam(value = "start") Integer start) {
		// Tagged ApiLevel PLUS, while the other three operations carry ADVANCED or EXPERT. The
		// start parameter has no Default, so an omitted start arrives as null, whereas count
		// carries the iteratorDefaultCount Default.
		return super.getNext(iteratorId, count, start);
	}

	/**
	 * @see javax.ws.rs.GET
	 * @see de.bellero.ilm.ws.rest.model.common.collection.RemoteIteratorRest#getPrevious(java.util.UUID, Integer)
	 */
	@Override
	@GET
	@Path("/{iteratorId}/previous")
	@Operation(operationId = "nodeStateGetPrevious")
	@ApiLevel(ApiLevel.Level.ADVANCED)
	public NsRemoteIteratorData getPrevious(@PathParam(value = "iteratorId") UUID iteratorId,
			@Default("{iteratorDefaultCount}") @QueryParam(value = "count") Integer count) {
		// Like getNext but without a start position; the nodeState prefix on the operation id
		// keeps it unique beside other iterator resources exposing the same paths.
		return super.getPrevious(iteratorId, count);
	}

	/**
	 * @see javax.ws.rs.GET
	 * @see de.bellero.ilm.ws.rest.model.common.collection.RemoteIteratorRest#keepAlive(java.util.UUID, Long)
	 */
	@Override
	@GET
	@Path("/{iteratorId}/remaining-alive-time")
	@Operation(operationId = "nodeStateKeepAlive")
	@ApiLevel(ApiLevel.Level.EXPERT)
	public Long keepAlive(@PathParam(value = "iteratorId") UUID iteratorId,
			@QueryParam(value = "aliveTime") Long aliveTime) {
		// Returns the superclass's Long unchanged; an omitted aliveTime reaches it as null.
		return super.keepAlive(iteratorId, aliveTime);
	}

	/**
	 * @see javax.ws.rs.DELETE
	 * @see de.bellero.ilm.ws.rest.model.common.collection.RemoteIteratorRest#close(java.util.UUID)
	 */
	@Override
	@DELETE
	@Path("/{iteratorId}")
	@Operation(operationId = "nodeStateClose")
	@ApiLevel(ApiLevel.Level.EXPERT)
	public void close(@PathParam(value = "iteratorId") UUID iteratorId) {
		// Bound to DELETE on the bare iterator path, the same URI that the GET operations extend
		// with a suffix.
		super.close(iteratorId);
	}

}
