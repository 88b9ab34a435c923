/*
 * JAX-RS resource that pages through a remote entity iterator. The constructor wraps the given web
 * service in EntityRestRemoteIteratorWebService, so the entities that the inherited logic returns
 * are already in REST Entity form. Each endpoint adds only the HTTP path, the operation id and the
 * API level. It then delegates to the inherited implementation with the same arguments.
 */
package de.bellero.ilm.ws.rest.model.orgmodel;

import com.fasterxml.jackson.databind.ObjectMapper;

import de.bellero.adept2.base.communication.rest.ExceptionHandler;
import de.bellero.adept2.base.communication.rest.RequestHandler;
import de.bellero.adept2.base.communication.rest.ResponseHandler;
import de.bellero.adept2.base.communication.rest.ServiceResourceConfig;
import de.bellero.adept2.model.communication.webservice.ApiLevel;
import de.bellero.adept2.model.communication.webservice.ApiLevel.Level;
import de.bellero.adept2.model.communication.webservice.Default;
import de.bellero.adept2.model.communication.webservice.Resource;
import de.bellero.ilm.ws.model.orgmodel.EntityRemoteIteratorWebService;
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

@Resource(value = "EntityRemoteIterator")
@Produces({MediaType.APPLICATION_JSON})
@Consumes({MediaType.APPLICATION_JSON})
public class EntityRemoteIteratorRest extends RemoteIteratorRest<Entity, EntityRemoteIteratorData> {

	public EntityRemoteIteratorRest(EntityRemoteIteratorWebService wrapped,
	  RequestHandler reqHandler,
	  ResponseHandler respHandler,
	  ExceptionHandler excHandler, ServiceResourceConfig srConf, Supplier<ObjectMapper> objectMapper,
	  UnaryOperator<Exception> headerDataExcpAdapter) {
		// The superclass receives the converting wrapper rather than the raw service; the other
		// collaborators pass through unchanged.
		super(new EntityRestRemoteIteratorWebService(wrapped), reqHandler, respHandler, excHandler, srConf, objectMapper,
		  headerDataExcpAdapter);
	}

	// Reads the next page. When count is absent, it falls back to the configured default
	// placeholder. Start is passed on as given, so it is null when the query parameter is missing.
	@Override
	@GET
	@Path("/{iteratorId}/next")
	@Operation(operationId = "entGetNext")
	@ApiLevel(Level.PLUS)
	public EntityRemoteIteratorData getNext(@PathParam("iteratorId") UUID iteratorId,
	  @QueryParam("count") @Default(value = "{iteratorDefaultCount}") Integer count,
	  @QueryParam("start") Integer start) {
		return super.getNext(iteratorId, count, start);
	}

	// Reads the page before the current position. Unlike getNext, it takes no start position.
	@Override
	@GET
	@Path("/{iteratorId}/previous")
	@Operation(operationId = "entGetPrevious")
	@ApiLevel(Level.ADVANCED)
	public EntityRemoteIteratorData getPrevious(@PathParam("iteratorId") UUID iteratorId,
	  @QueryParam("count") @Default(value = "{iteratorDefaultCount}") Integer count) {
		return super.getPrevious(iteratorId, count);
	}

	// Passes the requested alive time on and returns the superclass's Long result under the
	// remaining-alive-time path.
	@Override
	@GET
	@Path("/{iteratorId}/remaining-alive-time")
	@Operation(operationId = "entKeepAlive")
	@ApiLevel(Level.EXPERT)
	public Long keepAlive(@PathParam("iteratorId") UUID iteratorId, @QueryParam("aliveTime") Long aliveTime) {
		return super.keepAlive(iteratorId, aliveTime);
	}

	// A DELETE on the iterator's own path ends it through the inherited close.
	@Override
	@DELETE
	@Path("/{iteratorId}")
	@Operation(operationId = "entClose")
	@ApiLevel(Level.EXPERT)
	public void close(@PathParam("iteratorId") UUID iteratorId) {
		super.close(iteratorId);
	}

}
