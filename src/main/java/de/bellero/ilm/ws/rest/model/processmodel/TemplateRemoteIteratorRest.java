/*
 * Serves a server-side iterator over process templates as JSON REST endpoints keyed by the
 * iterator's UUID. Each method forwards its arguments unchanged to the matching RemoteIteratorRest
 * method, so the superclass, driven by the template iterator web service given at construction,
 * decides what a page holds and when an iterator expires. Clients fetch pages forward with next or
 * backward with previous, query or extend the remaining lifetime, and finally close the iterator
 * with DELETE. Only the operation ids and the element and page types set this resource apart from
 * the other iterator resources.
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
import de.bellero.ilm.model.processmodel.TemplRemoteIteratorData;
import de.bellero.ilm.model.processmodel.Template;
import de.bellero.ilm.ws.model.processmodel.TemplRemoteIteratorWebService;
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
 * Registered as TemplateRemoteIterator; requests and responses are JSON.
 */
@Resource("TemplateRemoteIterator")
@Produces(MediaType.APPLICATION_JSON)
@Consumes(MediaType.APPLICATION_JSON)
public class TemplateRemoteIteratorRest
    extends RemoteIteratorRest<Template, TemplRemoteIteratorData> {

    /**
     * The template iterator web service fixes the superclass to Template elements returned in
     * TemplRemoteIteratorData pages; all other arguments pass through as received.
     */
    public TemplateRemoteIteratorRest(TemplRemoteIteratorWebService service, RequestHandler reqHandler,
        ResponseHandler respHandler, ExceptionHandler excpHandler, ServiceResourceConfig srConf,
        Supplier<ObjectMapper> objectMapper, UnaryOperator<Exception> headerDataExcpAdapter) {
        super(service, reqHandler, respHandler, excpHandler, srConf, objectMapper, headerDataExcpAdapter);
    }

    /**
     * count falls back to the iteratorDefaultCount placeholder when omitted; start has no default,
     * so an absent start reaches the superclass as null.
     */
    @Override
    @GET
    @Path("/{iteratorId}/next")
    @Operation(operationId = "templGetNext")
    public TemplRemoteIteratorData getNext(@PathParam("iteratorId") UUID iteratorId,
        @Default("{iteratorDefaultCount}") @QueryParam("count") Integer count, @QueryParam("start") Integer start) {
        return super.getNext(iteratorId, count, start);
    }

    /**
     * Only clients at API level PLUS may page backward; next is not level-restricted.
     */
    @Override
    @GET
    @Path("/{iteratorId}/previous")
    @Operation(operationId = "templGetPrevious")
    @ApiLevel(Level.PLUS)
    public TemplRemoteIteratorData getPrevious(@PathParam("iteratorId") UUID iteratorId,
        @Default("{iteratorDefaultCount}") @QueryParam("count") Integer count) {
        return super.getPrevious(iteratorId, count);
    }

    /**
     * Requires API level ADVANCED; a missing aliveTime is forwarded as null, and the Long answer
     * is the superclass result.
     */
    @Override
    @GET
    @Path("/{iteratorId}/remaining-alive-time")
    @Operation(operationId = "templKeepAlive")
    @ApiLevel(Level.ADVANCED)
    public Long keepAlive(@PathParam("iteratorId") UUID iteratorId, @QueryParam("aliveTime") Long aliveTime) {
        return super.keepAlive(iteratorId, aliveTime);
    }

    /**
     * HTTP DELETE on the iterator path, API level ADVANCED, with an empty response body.
     */
    @Override
    @DELETE
    @Path("/{iteratorId}")
    @Operation(operationId = "templClose")
    @ApiLevel(Level.ADVANCED)
    public void close(@PathParam("iteratorId") UUID iteratorId) {
        super.close(iteratorId);
    }
}
