/*
 * Serves a server-side iterator over TemplTreeDataElement as JSON REST endpoints keyed by iterator
 * ID: paging forward or back, extending its lifetime, and closing it. Each endpoint forwards its
 * arguments as received to RemoteIteratorRest, which does the paging, expiry and error handling.
 * These overrides add only the HTTP mapping and the OpenAPI operation IDs.
 */
package de.bellero.ilm.ws.rest.model.monitor;

import com.fasterxml.jackson.databind.ObjectMapper;

import de.bellero.adept2.base.communication.rest.ExceptionHandler;
import de.bellero.adept2.base.communication.rest.RequestHandler;
import de.bellero.adept2.base.communication.rest.ResponseHandler;
import de.bellero.adept2.base.communication.rest.ServiceResourceConfig;
import de.bellero.adept2.model.communication.webservice.Default;
import de.bellero.adept2.model.communication.webservice.Resource;
import de.bellero.ilm.model.monitor.TemplTreeDataElement;
import de.bellero.ilm.model.monitor.TtdeRemoteIteratorData;
import de.bellero.ilm.ws.model.monitor.TtdeRemoteIteratorWebService;
import de.bellero.ilm.ws.rest.model.common.collection.RemoteIteratorRest;

import io.swagger.v3.oas.annotations.Operation;

import java.util.UUID;
import java.util.function.Supplier;
import java.util.function.UnaryOperator;

import javax.validation.Valid;
import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;

@Resource("TtdeRemoteIterator")
@Produces(MediaType.APPLICATION_JSON)
@Consumes(MediaType.APPLICATION_JSON)
public class TtdeRemoteIteratorRest extends RemoteIteratorRest<TemplTreeDataElement, TtdeRemoteIteratorData> {

    /**
     * Forwards all collaborators unchanged to the superclass; the service type
     * TtdeRemoteIteratorWebService binds this resource to that service.
     */
    public TtdeRemoteIteratorRest(TtdeRemoteIteratorWebService service, RequestHandler reqHandler, ResponseHandler respHandler,
            ExceptionHandler excpHandler, ServiceResourceConfig srConf,
            Supplier<ObjectMapper> objectMapper, UnaryOperator<Exception> headerDataExcpAdapter) {
        super(service, reqHandler, respHandler, excpHandler, srConf, objectMapper, headerDataExcpAdapter);
    }

    @GET
    @Path("/{iteratorId}/next")
    @Operation(operationId = "ttdeGetNext")
    @Valid
    @Override
    public TtdeRemoteIteratorData getNext(@PathParam("iteratorId") UUID iteratorId,
            @QueryParam("count") @Default("{iteratorDefaultCount}") Integer count,
            @QueryParam("start") Integer start) {
        return super.getNext(iteratorId, count, start);
    }

    @GET
    @Path("/{iteratorId}/previous")
    @Operation(operationId = "ttdeGetPrevious")
    @Valid
    @Override
    public TtdeRemoteIteratorData getPrevious(@PathParam("iteratorId") UUID iteratorId,
            @QueryParam("count") @Default("{iteratorDefaultCount}") Integer count) {
        return super.getPrevious(iteratorId, count);
    }

    @GET
    @Path("/{iteratorId}/remaining-alive-time")
    @Operation(operationId = "ttdeKeepAlive")
    @Override
    public Long keepAlive(@PathParam("iteratorId") UUID iteratorId,
            @QueryParam("aliveTime") Long aliveTime) {
        return super.keepAlive(iteratorId, aliveTime);
    }

    /**
     * Bound to DELETE on the plain iterator path, with an empty response body.
     */
    @DELETE
    @Path("/{iteratorId}")
    @Operation(operationId = "ttdeClose")
    @Override
    public void close(@PathParam("iteratorId") UUID iteratorId) {
        super.close(iteratorId);
    }
}
