/*
 * Exposes a server-side iterator over QualifiedAgent results as a REST resource, each call
 * addressed by the iterator's UUID in the path. Every method just forwards its arguments to
 * RemoteIteratorRest; the overrides add the HTTP verb, the path and the API level to each call. A
 * client pages forward with next or backward with previous, can query or extend the lifetime
 * through remaining-alive-time, and releases the iterator with DELETE.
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
import de.bellero.ilm.base.sessionmanagement.QaRemoteIteratorData;
import de.bellero.ilm.base.sessionmanagement.QualifiedAgent;
import de.bellero.ilm.ws.base.sessionmanagement.QaRemoteIteratorWebService;
import de.bellero.ilm.ws.rest.model.common.collection.RemoteIteratorRest;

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

@Resource("QaRemoteIterator")
@Produces(MediaType.APPLICATION_JSON)
@Consumes(MediaType.APPLICATION_JSON)
public class QaRemoteIteratorRest extends RemoteIteratorRest<QualifiedAgent, QaRemoteIteratorData> {

	/**
	 * Takes the typed QaRemoteIteratorWebService and passes it with the shared request, response
	 * and exception handlers to the superclass, which performs all the work.
	 */
	public QaRemoteIteratorRest(QaRemoteIteratorWebService service, RequestHandler reqHandler,
			ResponseHandler respHandler, ExceptionHandler excpHandler, ServiceResourceConfig srConf,
			Supplier<ObjectMapper> objectMapper, UnaryOperator<Exception> headerDataExcpAdapter) {
		super(service, reqHandler, respHandler, excpHandler, srConf, objectMapper, headerDataExcpAdapter);
	}

	/**
	 * When the count query parameter is absent, the default named by the iteratorDefaultCount
	 * placeholder is used; start has no default and is forwarded as null if missing.
	 */
	@Override
	@GET
	@Path("/{iteratorId}/next")
	@ApiLevel(ApiLevel.Level.PLUS)
	public QaRemoteIteratorData getNext(@PathParam("iteratorId") UUID iteratorId,
			@Default("{iteratorDefaultCount}") @QueryParam("count") Integer count,
			@QueryParam("start") Integer start) {
		return super.getNext(iteratorId, count, start);
	}

	@Override
	@GET
	@Path("/{iteratorId}/previous")
	@ApiLevel(ApiLevel.Level.ADVANCED)
	public QaRemoteIteratorData getPrevious(@PathParam("iteratorId") UUID iteratorId,
			@Default("{iteratorDefaultCount}") @QueryParam("count") Integer count) {
		return super.getPrevious(iteratorId, count);
	}

	/**
	 * aliveTime is forwarded unchanged, null when the query parameter is not given; the Long
	 * returned is whatever the superclass reports for this iterator.
	 */
	@Override
	@GET
	@Path("/{iteratorId}/remaining-alive-time")
	@ApiLevel(ApiLevel.Level.EXPERT)
	public Long keepAlive(@PathParam("iteratorId") UUID iteratorId, @QueryParam("aliveTime") Long aliveTime) {
		return super.keepAlive(iteratorId, aliveTime);
	}

	/**
	 * Mapped to DELETE on the iterator's own path, so the same id used for paging identifies the
	 * iterator to close.
	 */
	@Override
	@DELETE
	@Path("/{iteratorId}")
	@ApiLevel(ApiLevel.Level.EXPERT)
	public void close(@PathParam("iteratorId") UUID iteratorId) {
		super.close(iteratorId);
	}

}
