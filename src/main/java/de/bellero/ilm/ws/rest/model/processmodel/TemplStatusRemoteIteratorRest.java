/*
 * Exposes a server-side iterator over template status entries as JSON REST endpoints, each
 * addressed by the iterator's UUID. Every endpoint passes its path and query values straight to
 * the inherited RemoteIteratorRest method of the same name, so paging, lifetime and closing
 * behaviour come from the superclass and the web service handed to the constructor. A client pages
 * forward with next, may page backward with previous, can query or extend the lifetime through
 * remaining-alive-time, and ends with the DELETE call. The operation ids keep these endpoints
 * apart from the other iterator resources that use the same relative paths.
 */
package de.bellero.ilm.ws.rest.model.processmodel;

import com.fasterxml.jackson.databind.ObjectMapper;

import de.bellero.adept2.base.communication.rest.ExceptionHandler;
import de.bellero.adept2.base.communication.rest.RequestHandler;
import de.bellero.adept2.base.communication.rest.ResponseHandler;
import de.bellero.adept2.base.communication.rest.ServiceResourceConfig;
import de.bellero.adept2.model.communication.webservice.ApiLevel;
import de.bellero.adept2.model.communication.webservice.ApiLevel.Level;
import de.bellero.adept2.model.communication.webservice.Default;
import de.bellero.adept2.model.communication.webservice.Resource;
import de.bellero.ilm.model.processmodel.TemplStatusRemoteIteratorData;
import de.bellero.ilm.model.processmodel.TemplateStatus;
import de.bellero.ilm.ws.model.processmodel.TemplStatusRemoteIteratorWebService;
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
 * Registers the class under the resource name TemplStatusRemoteIterator; every endpoint reads and
 * writes JSON.
 */
@Resource("TemplStatusRemoteIterator")
@Produces(MediaType.APPLICATION_JSON)
@Consumes(MediaType.APPLICATION_JSON)
public class TemplStatusRemoteIteratorRest
    extends RemoteIteratorRest<TemplateStatus, TemplStatusRemoteIteratorData> {

    /**
     * Taking the template-status iterator web service binds the superclass to TemplateStatus
     * elements and TemplStatusRemoteIteratorData pages; handlers, config, mapper supplier and
     * exception adapter are forwarded unchanged.
     */
    public TemplStatusRemoteIteratorRest(TemplStatusRemoteIteratorWebService service, RequestHandler reqHandler,
        ResponseHandler respHandler, ExceptionHandler excpHandler, ServiceResourceConfig srConf,
        Supplier<ObjectMapper> objectMapper, UnaryOperator<Exception> headerDataExcpAdapter) {
        super(service, reqHandler, respHandler, excpHandler, srConf, objectMapper, headerDataExcpAdapter);
    }

    /**
     * Returns the next page; when the query omits count, the iteratorDefaultCount placeholder
     * supplies it, whereas start has no default and reaches the superclass as null when absent.
     */
    @Override
    @GET
    @Path("/{iteratorId}/next")
    @Operation(operationId = "templStatusGetNext")
    public TemplStatusRemoteIteratorData getNext(@PathParam("iteratorId") UUID iteratorId,
        @Default("{iteratorDefaultCount}") @QueryParam("count") Integer count, @QueryParam("start") Integer start) {
        return super.getNext(iteratorId, count, start);
    }

    /**
     * Backward paging is restricted to API level PLUS, while next carries no level annotation at
     * all.
     */
    @Override
    @GET
    @Path("/{iteratorId}/previous")
    @Operation(operationId = "templStatusGetPrevious")
    @ApiLevel(Level.PLUS)
    public TemplStatusRemoteIteratorData getPrevious(@PathParam("iteratorId") UUID iteratorId,
        @Default("{iteratorDefaultCount}") @QueryParam("count") Integer count) {
        return super.getPrevious(iteratorId, count);
    }

    /**
     * Restricted to API level ADVANCED; aliveTime is passed as given, null when omitted, and the
     * returned Long comes from the superclass unchanged.
     */
    @Override
    @GET
    @Path("/{iteratorId}/remaining-alive-time")
    @Operation(operationId = "templStatusKeepAlive")
    @ApiLevel(Level.ADVANCED)
    public Long keepAlive(@PathParam("iteratorId") UUID iteratorId, @QueryParam("aliveTime") Long aliveTime) {
        return super.keepAlive(iteratorId, aliveTime);
    }

    /**
     * Mapped to HTTP DELETE on the bare iterator path, at API level ADVANCED, and returns no body.
     */
    @Override
    @DELETE
    @Path("/{iteratorId}")
    @Operation(operationId = "templStatusClose")
    @ApiLevel(Level.ADVANCED)
    public void close(@PathParam("iteratorId") UUID iteratorId) {
        super.close(iteratorId);
    }
}
