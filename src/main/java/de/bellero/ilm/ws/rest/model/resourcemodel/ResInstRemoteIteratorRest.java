/*
 * Publishes a server-side iterator over resource instances as JSON REST endpoints keyed by the
 * iterator's UUID. Each endpoint delegates with unchanged arguments to the same-named
 * RemoteIteratorRest method, so the superclass, together with the resource instance iterator web
 * service given at construction, controls paging and expiry. Clients page forward with next or
 * backward with previous, check or extend how long the iterator stays alive, and release it
 * through DELETE. As with the other resource model iterators, no endpoint carries an ApiLevel
 * annotation.
 */
package de.bellero.ilm.ws.rest.model.resourcemodel;

import com.fasterxml.jackson.databind.ObjectMapper;

import de.bellero.adept2.base.communication.rest.ExceptionHandler;
import de.bellero.adept2.base.communication.rest.RequestHandler;
import de.bellero.adept2.base.communication.rest.ResponseHandler;
import de.bellero.adept2.base.communication.rest.ServiceResourceConfig;
import de.bellero.adept2.model.communication.webservice.Default;
import de.bellero.adept2.model.communication.webservice.Resource;
import de.bellero.ilm.model.resourcemodel.ResInstRemoteIteratorData;
import de.bellero.ilm.model.resourcemodel.ResourceInstance;
import de.bellero.ilm.ws.model.resourcemodel.ResInstRemoteIteratorWebService;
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
 * Registered under ResInstRemoteIterator, reading and writing JSON.
 */
@Resource("ResInstRemoteIterator")
@Produces(MediaType.APPLICATION_JSON)
@Consumes(MediaType.APPLICATION_JSON)
public class ResInstRemoteIteratorRest
    extends RemoteIteratorRest<ResourceInstance, ResInstRemoteIteratorData> {

    /**
     * The instance iterator web service binds the superclass to ResourceInstance elements
     * delivered in ResInstRemoteIteratorData pages; the remaining arguments are forwarded
     * unchanged.
     */
    public ResInstRemoteIteratorRest(ResInstRemoteIteratorWebService service, RequestHandler reqHandler,
        ResponseHandler respHandler, ExceptionHandler excpHandler, ServiceResourceConfig srConf,
        Supplier<ObjectMapper> objectMapper, UnaryOperator<Exception> headerDataExcpAdapter) {
        super(service, reqHandler, respHandler, excpHandler, srConf, objectMapper, headerDataExcpAdapter);
    }

    /**
     * count defaults through the iteratorDefaultCount placeholder when absent; start has no
     * default and is passed as null when omitted.
     */
    @Override
    @GET
    @Path("/{iteratorId}/next")
    @Operation(operationId = "resInstGetNext")
    public ResInstRemoteIteratorData getNext(@PathParam("iteratorId") UUID iteratorId,
        @Default("{iteratorDefaultCount}") @QueryParam("count") Integer count, @QueryParam("start") Integer start) {
        return super.getNext(iteratorId, count, start);
    }

    /**
     * Moves backward by count entries, with the same default as next and no start position.
     */
    @Override
    @GET
    @Path("/{iteratorId}/previous")
    @Operation(operationId = "resInstGetPrevious")
    public ResInstRemoteIteratorData getPrevious(@PathParam("iteratorId") UUID iteratorId,
        @Default("{iteratorDefaultCount}") @QueryParam("count") Integer count) {
        return super.getPrevious(iteratorId, count);
    }

    /**
     * aliveTime is optional, null if absent; the Long result is whatever the superclass returns.
     */
    @Override
    @GET
    @Path("/{iteratorId}/remaining-alive-time")
    @Operation(operationId = "resInstKeepAlive")
    public Long keepAlive(@PathParam("iteratorId") UUID iteratorId, @QueryParam("aliveTime") Long aliveTime) {
        return super.keepAlive(iteratorId, aliveTime);
    }

    /**
     * HTTP DELETE on the iterator path, returning no response body.
     */
    @Override
    @DELETE
    @Path("/{iteratorId}")
    @Operation(operationId = "resInstClose")
    public void close(@PathParam("iteratorId") UUID iteratorId) {
        super.close(iteratorId);
    }
}
