/*
 * Exposes a remote iterator over InstanceReference values as a JSON REST resource. Clients page
 * through the iterator by its UUID using next and previous, query or extend its lifetime via
 * remaining-alive-time, and close it with DELETE. The overrides add only routing, OpenAPI ids and
 * ApiLevel markings, and pass every call unchanged to RemoteIteratorRest. Here getNext carries no
 * level, previous is marked PLUS, and keep-alive and close are marked ADVANCED.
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
import de.bellero.ilm.model.processmodel.InstRefRemoteIteratorData;
import de.bellero.ilm.model.processmodel.InstanceReference;
import de.bellero.ilm.ws.model.processmodel.InstRefRemoteIteratorWebService;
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

@Resource("InstRefRemoteIterator")
@Produces(MediaType.APPLICATION_JSON)
@Consumes(MediaType.APPLICATION_JSON)
public class InstRefRemoteIteratorRest extends RemoteIteratorRest< InstanceReference, InstRefRemoteIteratorData >
{

	/**
	 * Accepts only the instance-reference web service, which ties this resource to the matching
	 * backend. Everything else goes straight to the superclass constructor.
	 */
	public InstRefRemoteIteratorRest( InstRefRemoteIteratorWebService service, RequestHandler reqHandler,
									  ResponseHandler respHandler, ExceptionHandler excpHandler,
									  ServiceResourceConfig srConf, Supplier< ObjectMapper > objectMapper,
									  UnaryOperator< Exception > headerDataExcpAdapter )
	{
		super( service, reqHandler, respHandler, excpHandler, srConf, objectMapper, headerDataExcpAdapter );
	}

	/**
	 * Prefixed with instRef so the operationId does not clash with the identical methods of the
	 * other iterator resources. The count parameter declares the placeholder iteratorDefaultCount
	 * as its default, while start has none and can be null.
	 */
	@Override
	@GET
	@Path("/{iteratorId}/next")
	@Operation(operationId = "instRefGetNext")
	public InstRefRemoteIteratorData getNext( @PathParam("iteratorId") UUID iteratorId,
											  @QueryParam("count") @Default("{iteratorDefaultCount}") Integer count,
											  @QueryParam("start") Integer start )
	{
		return super.getNext( iteratorId, count, start );
	}

	/**
	 * Marked ApiLevel PLUS, unlike getNext, which has no level annotation. It takes only count and
	 * never a start position.
	 */
	@Override
	@GET
	@Path("/{iteratorId}/previous")
	@ApiLevel(ApiLevel.Level.PLUS)
	@Operation(operationId = "instRefGetPrevious")
	public InstRefRemoteIteratorData getPrevious( @PathParam("iteratorId") UUID iteratorId,
												  @QueryParam("count") @Default("{iteratorDefaultCount}") Integer count )
	{
		return super.getPrevious( iteratorId, count );
	}

	/**
	 * Marked ADVANCED. It returns the superclass's Long result for the given aliveTime, which may
	 * be null because it has no declared default.
	 */
	@Override
	@GET
	@Path("/{iteratorId}/remaining-alive-time")
	@ApiLevel(ApiLevel.Level.ADVANCED)
	@Operation(operationId = "instRefKeepAlive")
	public Long keepAlive( @PathParam("iteratorId") UUID iteratorId, @QueryParam("aliveTime") Long aliveTime )
	{
		return super.keepAlive( iteratorId, aliveTime );
	}

	/**
	 * Marked ADVANCED like keepAlive. The DELETE verb is bound to the bare iterator path, which
	 * has no action segment.
	 */
	@Override
	@DELETE
	@Path("/{iteratorId}")
	@ApiLevel(ApiLevel.Level.ADVANCED)
	@Operation(operationId = "instRefClose")
	public void close( @PathParam("iteratorId") UUID iteratorId )
	{
		super.close( iteratorId );
	}

}
