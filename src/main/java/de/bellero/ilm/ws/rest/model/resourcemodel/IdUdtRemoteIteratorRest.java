/*
 * Provides JSON REST endpoints over a server-side iterator of identified UDT values, keyed by the
 * iterator's UUID. Each method hands its parameters unchanged to the inherited RemoteIteratorRest
 * method, so paging and lifetime rules live in the superclass and the web service passed to the
 * constructor. Clients page forward or backward, query or extend the remaining alive time, and
 * close the iterator with DELETE. Unlike the template iterators, none of these endpoints carries
 * an ApiLevel annotation.
 */
package de.bellero.ilm.ws.rest.model.resourcemodel;

import com.fasterxml.jackson.databind.ObjectMapper;

import de.bellero.adept2.base.communication.rest.ExceptionHandler;
import de.bellero.adept2.base.communication.rest.RequestHandler;
import de.bellero.adept2.base.communication.rest.ResponseHandler;
import de.bellero.adept2.base.communication.rest.ServiceResourceConfig;
import de.bellero.adept2.model.communication.webservice.Default;
import de.bellero.adept2.model.communication.webservice.Resource;
import de.bellero.ilm.model.resourcemodel.IdUdtRemoteIteratorData;
import de.bellero.ilm.model.resourcemodel.IdentifiedUdtValue;
import de.bellero.ilm.ws.model.resourcemodel.IdUdtRemoteIteratorWebService;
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

/**
 * Registered as IdUdtRemoteIterator; all endpoints consume and produce JSON.
 */
@Resource("IdUdtRemoteIterator")
@Produces(MediaType.APPLICATION_JSON)
@Consumes(MediaType.APPLICATION_JSON)
public class IdUdtRemoteIteratorRest
    extends RemoteIteratorRest<IdentifiedUdtValue, IdUdtRemoteIteratorData> {

    /**
     * The web service type binds the superclass to IdentifiedUdtValue elements and
     * IdUdtRemoteIteratorData pages; every other argument is forwarded as is.
     */
    public IdUdtRemoteIteratorRest(IdUdtRemoteIteratorWebService service, RequestHandler reqHandler,
        ResponseHandler respHandler, ExceptionHandler excpHandler, ServiceResourceConfig srConf,
        Supplier<ObjectMapper> objectMapper, UnaryOperator<Exception> headerDataExcpAdapter) {
        super(service, reqHandler, respHandler, excpHandler, srConf, objectMapper, headerDataExcpAdapter);
    }

    /**
     * An omitted count is filled from the iteratorDefaultCount placeholder; start has no default
     * and is forwarded as null when missing.
     */
    @Override
    @GET
    @Path("/{iteratorId}/next")
    @Operation(operationId = "idUdtGetNext")
    public IdUdtRemoteIteratorData getNext(@PathParam("iteratorId") UUID iteratorId,
        @Default("{iteratorDefaultCount}") @QueryParam("count") Integer count, @QueryParam("start") Integer start) {
        return super.getNext(iteratorId, count, start);
    }

    /**
     * Backward paging uses the same count default as next and takes no start position.
     */
    @Override
    @GET
    @Path("/{iteratorId}/previous")
    @Operation(operationId = "idUdtGetPrevious")
    public IdUdtRemoteIteratorData getPrevious(@PathParam("iteratorId") UUID iteratorId,
        @Default("{iteratorDefaultCount}") @QueryParam("count") Integer count) {
        return super.getPrevious(iteratorId, count);
    }

    /**
     * aliveTime is optional and forwarded as null when absent; the superclass supplies the
     * returned Long.
     */
    @Override
    @GET
    @Path("/{iteratorId}/remaining-alive-time")
    @Operation(operationId = "idUdtKeepAlive")
    public Long keepAlive(@PathParam("iteratorId") UUID iteratorId, @QueryParam("aliveTime") Long aliveTime) {
        return super.keepAlive(iteratorId, aliveTime);
    }

    /**
     * HTTP DELETE on the iterator path; returns no body.
     */
    @Override
    @DELETE
    @Path("/{iteratorId}")
    @Operation(operationId = "idUdtClose")
    public void close(@PathParam("iteratorId") UUID iteratorId) {
        super.close(iteratorId);
    }
}
