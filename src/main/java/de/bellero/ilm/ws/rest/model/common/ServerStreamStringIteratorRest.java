/*
 * Offers a server-side string iterator as a REST sub-resource: records are fetched in pages with
 * getNext, the iterator's lifetime is extended with keepAlive, and it is released with close.
 * initIteratorAndRespStatus prepares the initial iterator data before it is returned to the
 * client. Every endpoint delegates to ServerStreamStringWebService and turns each exception it
 * catches into a wrapped exception with the HTTP status that the method's OperationResponse
 * annotations document. The same exception type can map to different statuses:
 * IllegalArgumentException becomes 400 in getNext but 404 in keepAlive and close.
 */
package de.bellero.ilm.ws.rest.model.common;

import com.fasterxml.jackson.databind.ObjectMapper;

import de.bellero.adept2.base.communication.rest.ExceptionHandler;
import de.bellero.adept2.base.communication.rest.RequestHandler;
import de.bellero.adept2.base.communication.rest.ResponseHandler;
import de.bellero.adept2.base.communication.rest.ServiceResourceConfig;
import de.bellero.adept2.model.communication.ServiceConnectionException;
import de.bellero.adept2.model.communication.webservice.Default;
import de.bellero.adept2.model.communication.webservice.OperationResponse;
import de.bellero.adept2.model.communication.webservice.OperationResponses;
import de.bellero.adept2.model.communication.webservice.Resource;
import de.bellero.ilm.model.common.InitialStringRemoteIteratorData;
import de.bellero.ilm.model.common.StringRemoteIteratorData;
import de.bellero.ilm.ws.model.common.ServerStreamStringWebService;
import de.bellero.ilm.ws.rest.base.service.AbstractSubResource;

import io.swagger.v3.oas.annotations.Operation;

import java.io.IOException;
import java.util.UUID;
import java.util.function.Supplier;
import java.util.function.UnaryOperator;

import javax.validation.Valid;
import javax.validation.constraints.NotNull;
import javax.validation.constraints.Positive;
import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Response.Status;

@Resource( "ServerStreamStringIterator" )
@Produces( "application/json" )
@Consumes( "application/json" )
public class ServerStreamStringIteratorRest extends AbstractSubResource<ServerStreamStringWebService> {

	/**
	 * Passes all collaborators unchanged to AbstractSubResource, which exposes them through the
	 * getters used below.
	 */
	public ServerStreamStringIteratorRest(ServerStreamStringWebService service, RequestHandler reqHandler,
			ResponseHandler respHandler, ExceptionHandler excpHandler, ServiceResourceConfig srConf,
			Supplier<ObjectMapper> objectMapper, UnaryOperator<Exception> headerDataExcpAdapter) {
		super(service, reqHandler, respHandler, excpHandler, srConf, objectMapper, headerDataExcpAdapter);
	}


	/**
	 * Has no HTTP method annotation, so it is not an endpoint. A null or closed iterator is
	 * returned untouched, with no status change. For an open one, the response status becomes 201
	 * and, when aliveTime is given, keepAlive is called and its result stored in remAliveTime; for
	 * example, aliveTime 60000 sets remAliveTime to whatever keepAlive(iteratorId, 60000) returns.
	 * Exceptions from keepAlive propagate already wrapped.
	 */
	public InitialStringRemoteIteratorData initIteratorAndRespStatus( InitialStringRemoteIteratorData isrid, Long aliveTime )
	{
		if( isrid != null && !isrid.closed )
		{
			// The status is tied to the data's runtime class, and it is set only for open
			// iterators, so a closed one keeps the default response status.
			this.getResponseHandler().setCurrentStatus( Status.CREATED, isrid.getClass() );
			if( aliveTime != null )
				isrid.remAliveTime = this.keepAlive(isrid.iteratorId, aliveTime);
		}
		return isrid;
	}


	@GET
	@Path( "/{iteratorId}/next" )
	@Operation( operationId = "ssStringGetNext" )
	@OperationResponses(
	{
		@OperationResponse( statusCode = 500, value = IOException.class ),
		@OperationResponse( statusCode = 400, value = { IllegalArgumentException.class, UnsupportedOperationException.class } ),
		@OperationResponse( statusCode = 410, value = { IllegalStateException.class, ServiceConnectionException.class }),
	} )
	@Valid
	public StringRemoteIteratorData getNext( @PathParam( "iteratorId" ) @NotNull UUID iteratorId, @Positive @Default( "{iteratorDefaultCount}" ) @QueryParam( "count" ) Integer count )
	{
		try
		{
			// A missing count query parameter arrives as null and is replaced by the configured
			// default; @Positive marks 0 or a negative count as invalid.
			if( count == null )
				count = this.getServiceResourceConfig().getIteratorDefaultCount();
			return this.getWebService().getNext( iteratorId, count );
		}
		catch( IOException e)
		{
			// I/O failures while reading the next page are reported as a server error (500).
			throw this.getExceptionHandler().wrapExpectedException( e, Status.INTERNAL_SERVER_ERROR );
		}
		catch( IllegalArgumentException | UnsupportedOperationException e)
		{
			// Invalid arguments and unsupported requests are treated as client errors (400).
			throw this.getExceptionHandler().wrapExpectedException( e, Status.BAD_REQUEST );
		}
		catch( IllegalStateException | ServiceConnectionException e)
		{
			// A state or connection failure is reported as 410 Gone.
			throw this.getExceptionHandler().wrapExpectedException( e, Status.GONE );
		}
	}


	@GET
	@Path( "/{iteratorId}/remaining-alive-time" )
	@Operation( operationId = "ssStringKeepAlive" )
	@OperationResponses(
	{
		@OperationResponse( statusCode = 500, value = IOException.class ),
		@OperationResponse( statusCode = 404, value = IllegalArgumentException.class ),
		@OperationResponse( statusCode = 410, value = ServiceConnectionException.class ),
	} )
	public Long keepAlive( @PathParam( "iteratorId" ) UUID iteratorId, @QueryParam( "aliveTime" ) Long aliveTime )
	{
		try
		{
			// An absent aliveTime query parameter is passed to the web service as null, because
			// the parameter type is Long rather than long.
			return this.getWebService().keepAlive( iteratorId, aliveTime );
		}
		catch( IOException e)
		{
			throw this.getExceptionHandler().wrapExpectedException( e, Status.INTERNAL_SERVER_ERROR );
		}
		catch( IllegalArgumentException e)
		{
			// Here an IllegalArgumentException is reported as 404, unlike getNext, which reports
			// it as 400.
			throw this.getExceptionHandler().wrapExpectedException( e, Status.NOT_FOUND );
		}
		catch( ServiceConnectionException e)
		{
			throw this.getExceptionHandler().wrapExpectedException( e, Status.GONE );
		}
	}


	@DELETE
	@Path( "/{iteratorId}" )
	@Operation( operationId = "ssStringClose" )
	@OperationResponses(
	{
		@OperationResponse( statusCode = 500, value = IOException.class ),
		@OperationResponse( statusCode = 404, value = IllegalArgumentException.class ),
		@OperationResponse( statusCode = 410, value = ServiceConnectionException.class ),
	} )
	public void close( @PathParam( "iteratorId" ) @NotNull UUID iteratorId )
	{
		try
		{
			// Failures map exactly as in keepAlive: 500 for I/O, 404 for IllegalArgumentException,
			// 410 for connection loss.
			this.getWebService().close( iteratorId );
		}
		catch( IOException e)
		{
			throw this.getExceptionHandler().wrapExpectedException( e, Status.INTERNAL_SERVER_ERROR );
		}
		catch( IllegalArgumentException e)
		{
			throw this.getExceptionHandler().wrapExpectedException( e, Status.NOT_FOUND );
		}
		catch( ServiceConnectionException e)
		{
			throw this.getExceptionHandler().wrapExpectedException( e, Status.GONE );
		}
	}

}
