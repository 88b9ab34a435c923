/*
 * Exposes a remote iterator over InstanceStatus values as a JSON REST resource addressed by
 * iterator UUID. Clients fetch pages with next or previous, extend the iterator through
 * remaining-alive-time, and release it with DELETE. Each override exists only to attach JAX-RS
 * paths, a unique OpenAPI operationId and an ApiLevel marking. All work is done by
 * RemoteIteratorRest, to which every argument is passed unchanged.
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
import de.bellero.ilm.model.processmodel.InstStatusRemoteIteratorData;
import de.bellero.ilm.model.processmodel.InstanceStatus;
import de.bellero.ilm.ws.model.processmodel.InstStatusRemoteIteratorWebService;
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

@Resource("InstStatusRemoteIterator")
@Produces(MediaType.APPLICATION_JSON)
@Consumes(MediaType.APPLICATION_JSON)
public class InstStatusRemoteIteratorRest
		extends RemoteIteratorRest< InstanceStatus, InstStatusRemoteIteratorData >
{

	/**
	 * Narrows the service argument to the instance-status web service, so only that backend can
	 * feed this resource. The request, response and exception handlers, resource config,
	 * ObjectMapper supplier and header exception adapter go to the superclass as given.
	 */
	public InstStatusRemoteIteratorRest( InstStatusRemoteIteratorWebService service,
										 RequestHandler reqHandler, ResponseHandler respHandler,
										 ExceptionHandler excpHandler, ServiceResourceConfig srConf,
										 Supplier< ObjectMapper > objectMapper,
										 UnaryOperator< Exception > headerDataExcpAdapter )
	{
		super( service, reqHandler, respHandler, excpHandler, srConf, objectMapper, headerDataExcpAdapter );
	}

	/**
	 * The instStatus prefix keeps the operationId unique among the iterator resources, since
	 * OpenAPI forbids duplicates. count declares the placeholder iteratorDefaultCount as its
	 * default, while start has no default and is forwarded even when null.
	 */
	@Override
	@GET
	@Path("/{iteratorId}/next")
	@Operation(operationId = "instStatusGetNext")
	public InstStatusRemoteIteratorData getNext( @PathParam("iteratorId") UUID iteratorId,
												 @QueryParam("count") @Default("{iteratorDefaultCount}") Integer count,
												 @QueryParam("start") Integer start )
	{
		return super.getNext( iteratorId, count, start );
	}

	/**
	 * Carries ApiLevel PLUS, unlike getNext. Only count, with the same declared default, is
	 * accepted alongside the iterator id.
	 */
	@Override
	@GET
	@Path("/{iteratorId}/previous")
	@ApiLevel(ApiLevel.Level.PLUS)
	@Operation(operationId = "instStatusGetPrevious")
	public InstStatusRemoteIteratorData getPrevious( @PathParam("iteratorId") UUID iteratorId,
													 @QueryParam("count") @Default("{iteratorDefaultCount}") Integer count )
	{
		return super.getPrevious( iteratorId, count );
	}

	/**
	 * Marked ADVANCED. aliveTime has no declared default and is forwarded as received, possibly
	 * null, and the superclass's Long answer is returned.
	 */
	@Override
	@GET
	@Path("/{iteratorId}/remaining-alive-time")
	@ApiLevel(ApiLevel.Level.ADVANCED)
	@Operation(operationId = "instStatusKeepAlive")
	public Long keepAlive( @PathParam("iteratorId") UUID iteratorId, @QueryParam("aliveTime") Long aliveTime )
	{
		return super.keepAlive( iteratorId, aliveTime );
	}

	/**
	 * Marked ADVANCED and bound to DELETE on the iterator's own path, with no action suffix.
	 */
	@Override
	@DELETE
	@Path("/{iteratorId}")
	@ApiLevel(ApiLevel.Level.ADVANCED)
	@Operation(operationId = "instStatusClose")
	public void close( @PathParam("iteratorId") UUID iteratorId )
	{
		super.close( iteratorId );
	}
}
