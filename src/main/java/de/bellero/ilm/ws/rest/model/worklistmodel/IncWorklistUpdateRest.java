/*
 * Serves worklist update iterators over REST as JSON: GET next and previous fetch pages of
 * IncWorklistUpdateData, and DELETE closes the iterator, each addressed by a UUID in the path.
 * Each endpoint calls the IncWorklistUpdateWebService held by AbstractSubResource, replaces a
 * missing page size with the configured iterator default, and wraps the service's expected
 * exceptions via the exception handler with a fixed HTTP status. initIteratorAndRespStatus is used
 * when an iterator is created; it returns the initial data unchanged and marks the response 201
 * Created only while the iterator is open. The logic parallels IncWorklistRest, but it is written
 * out here with public annotated methods instead of generic overrides.
 */
package de.bellero.ilm.ws.rest.model.worklistmodel;

import com.fasterxml.jackson.databind.ObjectMapper;

import de.bellero.adept2.base.communication.rest.ExceptionHandler;
import de.bellero.adept2.base.communication.rest.RequestHandler;
import de.bellero.adept2.base.communication.rest.ResponseHandler;
import de.bellero.adept2.base.communication.rest.ServiceResourceConfig;
import de.bellero.adept2.model.communication.ServiceConnectionException;
import de.bellero.adept2.model.communication.webservice.ApiLevel;
import de.bellero.adept2.model.communication.webservice.Default;
import de.bellero.adept2.model.communication.webservice.OperationResponse;
import de.bellero.adept2.model.communication.webservice.OperationResponses;
import de.bellero.adept2.model.communication.webservice.Resource;
import de.bellero.ilm.model.worklistmodel.IncWorklistUpdateData;
import de.bellero.ilm.model.worklistmodel.InitialIncWorklistUpdateData;
import de.bellero.ilm.ws.model.worklistmodel.IncWorklistUpdateWebService;
import de.bellero.ilm.ws.rest.base.service.AbstractSubResource;

import io.swagger.v3.oas.annotations.Operation;

import java.net.HttpURLConnection;
import java.util.UUID;
import java.util.function.Supplier;
import java.util.function.UnaryOperator;

import javax.validation.Valid;
import javax.validation.constraints.NotNull;
import javax.validation.constraints.Positive;
import javax.validation.constraints.PositiveOrZero;
import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response.Status;

/**
 * REST-API for worklist update iterators
 */
@Resource(value = "IncWorklistUpdate")
@Produces(MediaType.APPLICATION_JSON)
@Consumes(MediaType.APPLICATION_JSON)
public class IncWorklistUpdateRest extends AbstractSubResource<IncWorklistUpdateWebService> {

    /**
     * Passes every collaborator to AbstractSubResource; no transform is needed because the initial
     * update data is returned as is.
     */
    public IncWorklistUpdateRest(IncWorklistUpdateWebService service, RequestHandler reqHandler,
            ResponseHandler respHandler, ExceptionHandler excpHandler, ServiceResourceConfig srConf,
            Supplier<ObjectMapper> objectMapper, UnaryOperator<Exception> headerDataExcpAdapter) {
        super(service, reqHandler, respHandler, excpHandler, srConf, objectMapper, headerDataExcpAdapter);
    }

    /**
     * Unlike the worklist variant, no conversion happens: the same object is returned, so the
     * status uses its own runtime class.
     */
    public InitialIncWorklistUpdateData initIteratorAndRespStatus(InitialIncWorklistUpdateData iiwud) {
        // A null input is returned as null with the status left alone, and a closed iterator
        // likewise keeps the existing status.
        if (iiwud != null && !iiwud.closed) {
            getResponseHandler().setCurrentStatus(Status.CREATED, iiwud.getClass());
        }
        return iiwud;
    }

    /**
     * BASIC API level, the lowest of those used in this resource, so forward paging is available
     * to every level.
     */
    @GET
    @Path("/{incUpdId}/next")
    @Operation(operationId = "incWlUpdtGetNext")
    @ApiLevel(ApiLevel.Level.BASIC)
    @OperationResponses({
            // The documented statuses must stay in step with the catch blocks below, which apply
            // the same mapping: IllegalArgumentException becomes 400, and IllegalStateException or
            // ServiceConnectionException becomes 410.
            @OperationResponse(statusCode = HttpURLConnection.HTTP_BAD_REQUEST, value = IllegalArgumentException.class),
            @OperationResponse(statusCode = HttpURLConnection.HTTP_GONE, value = {
                    IllegalStateException.class, ServiceConnectionException.class })
    })
    @Valid
    public IncWorklistUpdateData getNext(@NotNull @PathParam(value = "incUpdId") UUID incUpdId,
            @Positive @Default(value = "{iteratorDefaultCount}") @QueryParam("count") Integer count,
            @PositiveOrZero @QueryParam("start") Integer start) {
        try {
            // The @Default placeholder normally fills count, so this fallback covers the case
            // where it is still null. For example, a configured default of 20 turns a missing
            // count into getNext(id, 20, start).
            if (count == null) {
                count = getServiceResourceConfig().getIteratorDefaultCount();
            }
            // start may be null and is handed to the service as is.
            return getWebService().getNext(incUpdId, count, start);
        } catch (IllegalArgumentException iae) {
            throw getExceptionHandler().wrapExpectedException(iae, Status.BAD_REQUEST);
        } catch (IllegalStateException | ServiceConnectionException e) {
            // Both an invalid iterator state and a lost service connection surface as 410 Gone.
            throw getExceptionHandler().wrapExpectedException(e, Status.GONE);
        }
    }

    /**
     * Backward paging has no start position and is placed at the PLUS API level.
     */
    @GET
    @Path("/{incUpdId}/previous")
    @Operation(operationId = "incWlUpdtGetPrevious")
    @ApiLevel(ApiLevel.Level.PLUS)
    @OperationResponses({
            @OperationResponse(statusCode = HttpURLConnection.HTTP_BAD_REQUEST, value = IllegalArgumentException.class),
            @OperationResponse(statusCode = HttpURLConnection.HTTP_GONE, value = {
                    IllegalStateException.class, ServiceConnectionException.class })
    })
    @Valid
    public IncWorklistUpdateData getPrevious(@NotNull @PathParam(value = "incUpdId") UUID incUpdId,
            @Positive @Default(value = "{iteratorDefaultCount}") @QueryParam("count") Integer count) {
        try {
            if (count == null) {
                count = getServiceResourceConfig().getIteratorDefaultCount();
            }
            // Same defaulting and exception mapping as getNext, applied to the previous page.
            return getWebService().getPrevious(incUpdId, count);
        } catch (IllegalArgumentException iae) {
            throw getExceptionHandler().wrapExpectedException(iae, Status.BAD_REQUEST);
        } catch (IllegalStateException | ServiceConnectionException e) {
            throw getExceptionHandler().wrapExpectedException(e, Status.GONE);
        }
    }

    /**
     * Closing sits at the EXPERT API level.
     */
    @DELETE
    @Path("/{incUpdId}")
    @Operation(operationId = "incWlUpdtClose")
    @ApiLevel(ApiLevel.Level.EXPERT)
    @OperationResponses({
            // For close, an unknown or invalid id is documented as 404 rather than 400, matching
            // the catch block below.
            @OperationResponse(statusCode = HttpURLConnection.HTTP_NOT_FOUND, value = IllegalArgumentException.class),
            @OperationResponse(statusCode = HttpURLConnection.HTTP_GONE, value = ServiceConnectionException.class)
    })
    public void close(@NotNull @PathParam(value = "incUpdId") UUID incUpdId) {
        try {
            // An IllegalStateException from close is not caught, so it escapes without a wrapped
            // status.
            getWebService().close(incUpdId);
        } catch (IllegalArgumentException e) {
            throw getExceptionHandler().wrapExpectedException(e, Status.NOT_FOUND);
        } catch (ServiceConnectionException e) {
            throw getExceptionHandler().wrapExpectedException(e, Status.GONE);
        }
    }
}
