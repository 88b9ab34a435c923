/*
 * Exposes a remote iterator over instance UUIDs as a JSON REST resource. Each iterator is
 * addressed by its UUID in the path. A client pages forward with next (optionally from a start
 * position) or backward with previous, extends the iterator's lifetime through
 * remaining-alive-time, and releases it with a DELETE. Every endpoint only attaches JAX-RS and
 * OpenAPI annotations and delegates to RemoteIteratorRest, which holds the behaviour.
 */
package de.bellero.ilm.ws.rest.model.processmodel;

import com.fasterxml.jackson.databind.ObjectMapper;

import de.bellero.adept2.base.communication.rest.ExceptionHandler;
import de.bellero.adept2.base.communication.rest.RequestHandler;
import de.bellero.adept2.base.communication.rest.ResponseHandler;
import de.bellero.adept2.base.communication.rest.ServiceResourceConfig;
import de.bellero.adept2.model.communication.webservice.Default;
import de.bellero.adept2.model.communication.webservice.Resource;
import de.bellero.ilm.model.processmodel.InstIdRemoteIteratorData;
import de.bellero.ilm.ws.model.processmodel.InstIdRemoteIteratorWebService;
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

@Resource("InstIdRemoteIterator")
@Produces(MediaType.APPLICATION_JSON)
@Consumes(MediaType.APPLICATION_JSON)
public class InstIdRemoteIteratorRest extends RemoteIteratorRest< UUID, InstIdRemoteIteratorData >
{

	/**
	 * Requires the instance-id specific web service, so the generic superclass can only be wired
	 * with a matching backend. All remaining handlers and the ObjectMapper supplier are passed
	 * through unchanged.
	 */
	public InstIdRemoteIteratorRest( InstIdRemoteIteratorWebService service, RequestHandler reqHandler,
									 ResponseHandler respHandler, ExceptionHandler excpHandler,
									 ServiceResourceConfig srConf, Supplier< ObjectMapper > objectMapper,
									 UnaryOperator< Exception > headerDataExcpAdapter )
	{
		super( service, reqHandler, respHandler, excpHandler, srConf, objectMapper, headerDataExcpAdapter );
	}

	/**
	 * The operationId carries the instId prefix because OpenAPI requires operation ids to be
	 * unique across the whole API, and the sibling iterator resources expose the same methods. The
	 * count parameter declares the placeholder iteratorDefaultCount as its default. The start
	 * parameter has no default and may therefore arrive as null.
	 */
	@Override
	@GET
	@Path("/{iteratorId}/next")
	@Operation(operationId = "instIdGetNext")
	public InstIdRemoteIteratorData getNext( @PathParam("iteratorId") UUID iteratorId,
											 @QueryParam("count") @Default("{iteratorDefaultCount}") Integer count,
											 @QueryParam("start") Integer start )
	{
		return super.getNext( iteratorId, count, start );
	}

	/**
	 * Takes no start parameter; only count, with the same declared default as getNext, is passed
	 * on.
	 */
	@Override
	@GET
	@Path("/{iteratorId}/previous")
	@Operation(operationId = "instIdGetPrevious")
	public InstIdRemoteIteratorData getPrevious( @PathParam("iteratorId") UUID iteratorId,
												 @QueryParam("count") @Default("{iteratorDefaultCount}") Integer count )
	{
		return super.getPrevious( iteratorId, count );
	}

	/**
	 * Passes the requested aliveTime through to the superclass and returns its Long result. Unlike
	 * the instance-reference and status iterators, no endpoint here carries an ApiLevel
	 * annotation.
	 */
	@Override
	@GET
	@Path("/{iteratorId}/remaining-alive-time")
	@Operation(operationId = "instIdKeepAlive")
	public Long keepAlive( @PathParam("iteratorId") UUID iteratorId, @QueryParam("aliveTime") Long aliveTime )
	{
		return super.keepAlive( iteratorId, aliveTime );
	}

	/**
	 * Mapped to DELETE on the iterator path itself, so closing uses the same URL that identifies
	 * the iterator.
	 */
	@Override
	@DELETE
	@Path("/{iteratorId}")
	@Operation(operationId = "instIdClose")
	public void close( @PathParam("iteratorId") UUID iteratorId )
	{
		super.close( iteratorId );
	}

}
