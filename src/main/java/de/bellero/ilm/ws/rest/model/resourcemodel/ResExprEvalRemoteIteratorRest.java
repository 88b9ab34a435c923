/*
 * Offers JSON REST endpoints over a server-side iterator of resources produced by a resource
 * expression evaluation, each addressed by the iterator's UUID. The methods forward their
 * arguments unchanged to RemoteIteratorRest, which, with the resource iterator web service given
 * at construction, determines page contents and iterator lifetime. Clients move forward or
 * backward through the results, query or extend the remaining lifetime, and close the iterator by
 * DELETE. No endpoint here is restricted by an ApiLevel annotation.
 */
package de.bellero.ilm.ws.rest.model.resourcemodel;

import com.fasterxml.jackson.databind.ObjectMapper;

import de.bellero.adept2.base.communication.rest.ExceptionHandler;
import de.bellero.adept2.base.communication.rest.RequestHandler;
import de.bellero.adept2.base.communication.rest.ResponseHandler;
import de.bellero.adept2.base.communication.rest.ServiceResourceConfig;
import de.bellero.adept2.model.communication.webservice.Default;
import de.bellero.adept2.model.communication.webservice.Resource;
import de.bellero.ilm.model.resourcemodel.ResRemoteIteratorData;
import de.bellero.ilm.ws.model.resourcemodel.ResRemoteIteratorWebService;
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
 * The resource name is ResExprEvalRemoteIterator; JSON in and out.
 */
@Resource("ResExprEvalRemoteIterator")
@Produces(MediaType.APPLICATION_JSON)
@Consumes(MediaType.APPLICATION_JSON)
public class ResExprEvalRemoteIteratorRest
    extends RemoteIteratorRest<de.bellero.ilm.model.resourcemodel.Resource, ResRemoteIteratorData> {

    /**
     * The resource iterator web service ties the superclass to resource elements returned in
     * ResRemoteIteratorData pages; all further arguments are passed on untouched.
     */
    public ResExprEvalRemoteIteratorRest(ResRemoteIteratorWebService service, RequestHandler reqHandler,
        ResponseHandler respHandler, ExceptionHandler excpHandler, ServiceResourceConfig srConf,
        Supplier<ObjectMapper> objectMapper, UnaryOperator<Exception> headerDataExcpAdapter) {
        super(service, reqHandler, respHandler, excpHandler, srConf, objectMapper, headerDataExcpAdapter);
    }

    /**
     * When count is missing, the iteratorDefaultCount placeholder supplies it; start has no
     * default and arrives as null when not given.
     */
    @Override
    @GET
    @Path("/{iteratorId}/next")
    @Operation(operationId = "resExprEvalGetNext")
    public ResRemoteIteratorData getNext(@PathParam("iteratorId") UUID iteratorId,
        @Default("{iteratorDefaultCount}") @QueryParam("count") Integer count, @QueryParam("start") Integer start) {
        return super.getNext(iteratorId, count, start);
    }

    /**
     * Backward paging takes only the id and a count that defaults the same way as for next.
     */
    @Override
    @GET
    @Path("/{iteratorId}/previous")
    @Operation(operationId = "resExprEvalGetPrevious")
    public ResRemoteIteratorData getPrevious(@PathParam("iteratorId") UUID iteratorId,
        @Default("{iteratorDefaultCount}") @QueryParam("count") Integer count) {
        return super.getPrevious(iteratorId, count);
    }

    /**
     * Forwards an optional aliveTime, null when omitted, and returns the superclass's Long
     * unchanged.
     */
    @Override
    @GET
    @Path("/{iteratorId}/remaining-alive-time")
    @Operation(operationId = "resExprEvalKeepAlive")
    public Long keepAlive(@PathParam("iteratorId") UUID iteratorId, @QueryParam("aliveTime") Long aliveTime) {
        return super.keepAlive(iteratorId, aliveTime);
    }

    /**
     * HTTP DELETE on the iterator path, with nothing in the response body.
     */
    @Override
    @DELETE
    @Path("/{iteratorId}")
    @Operation(operationId = "resExprEvalClose")
    public void close(@PathParam("iteratorId") UUID iteratorId) {
        super.close(iteratorId);
    }
}
