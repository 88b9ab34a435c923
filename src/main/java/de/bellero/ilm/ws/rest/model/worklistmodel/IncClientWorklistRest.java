/*
 * Exposes incremental client worklists over REST as JSON: GET requests page forward or backward
 * through an open iterator, and DELETE closes it, each keyed by the worklist UUID in the path.
 * Every endpoint only declares its JAX-RS route, operation id, API level and documented error
 * statuses, then delegates to the generic IncWorklistRest methods. Those methods fill in a default
 * page size and translate service exceptions into HTTP statuses. The type arguments bind the base
 * class to client worklist items and to the REST and model forms of the initial client worklist
 * data.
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
import de.bellero.ilm.model.worklistmodel.ClientWorklistItem;
import de.bellero.ilm.model.worklistmodel.IncClientWorklistData;
import de.bellero.ilm.ws.model.worklistmodel.IncWorklistsWebService;

import io.swagger.v3.oas.annotations.Operation;

import java.net.HttpURLConnection;
import java.util.UUID;
import java.util.function.Function;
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
 * The HTTP method and path annotations live on the overrides below because the inherited methods
 * are protected and carry none, so only these public overrides become endpoints.
 */
@Resource(value = "IncClientWorklists")
@Produces(MediaType.APPLICATION_JSON)
@Consumes(MediaType.APPLICATION_JSON)
public class IncClientWorklistRest
        extends IncWorklistRest<ClientWorklistItem, IncClientWorklistData, InitialIncClientWorklistData, de.bellero.ilm.model.worklistmodel.InitialIncClientWorklistData> {

    /**
     * All collaborators pass straight to the base class; initDataTransform is what
     * initIteratorAndRespStatus later applies to turn model initial data into the REST
     * InitialIncClientWorklistData.
     */
    public IncClientWorklistRest(IncWorklistsWebService<?, ClientWorklistItem, ?, IncClientWorklistData> service,
            RequestHandler reqHandler, ResponseHandler respHandler, ExceptionHandler excpHandler,
            ServiceResourceConfig srConf, Supplier<ObjectMapper> objectMapper,
            UnaryOperator<Exception> headerDataExcpAdapter,
            Function<de.bellero.ilm.model.worklistmodel.InitialIncClientWorklistData, InitialIncClientWorklistData> initDataTransform) {
        super(service, reqHandler, respHandler, excpHandler, srConf, objectMapper, headerDataExcpAdapter,
                initDataTransform);
    }

    /**
     * Widens the protected base method to public. The count default comes from the
     * {iteratorDefaultCount} placeholder or, if still null, from the configured default. start is
     * forwarded as given, so it may be null.
     */
    @Override
    @GET
    @Path("/{incWlId}/next")
    @Operation(operationId = "incClientWlGetNext")
    @ApiLevel(ApiLevel.Level.PLUS)
    @OperationResponses({
            // These documented statuses mirror the catch blocks in the base method:
            // IllegalArgumentException becomes 400, while IllegalStateException and
            // ServiceConnectionException become 410.
            @OperationResponse(statusCode = HttpURLConnection.HTTP_BAD_REQUEST, value = IllegalArgumentException.class),
            @OperationResponse(statusCode = HttpURLConnection.HTTP_GONE, value = {
                    IllegalStateException.class, ServiceConnectionException.class })
    })
    public IncClientWorklistData getNext(@PathParam(value = "incWlId") UUID incWlId,
            @Default(value = "{iteratorDefaultCount}") @QueryParam("count") Integer count,
            @QueryParam("start") Integer start) {
        // The parameter constraints (@NotNull id, @Positive count, @PositiveOrZero start) are
        // declared on the overridden base method. Bean Validation does not allow an override to
        // add parameter constraints, which is why none appear here.
        return super.getNext(incWlId, count, start);
    }

    /**
     * Same mapping as getNext, but there is no start parameter and the route sits at the ADVANCED
     * rather than PLUS API level.
     */
    @Override
    @GET
    @Path("/{incWlId}/previous")
    @Operation(operationId = "incClientWlGetPrevious")
    @ApiLevel(ApiLevel.Level.ADVANCED)
    @OperationResponses({
            @OperationResponse(statusCode = HttpURLConnection.HTTP_BAD_REQUEST, value = IllegalArgumentException.class),
            @OperationResponse(statusCode = HttpURLConnection.HTTP_GONE, value = {
                    IllegalStateException.class, ServiceConnectionException.class })
    })
    public IncClientWorklistData getPrevious(@PathParam(value = "incWlId") UUID incWlId,
            @Default(value = "{iteratorDefaultCount}") @QueryParam("count") Integer count) {
        return super.getPrevious(incWlId, count);
    }

    /**
     * Unlike the paging calls, close maps IllegalArgumentException to 404 instead of 400, and
     * documents no IllegalStateException case.
     */
    @Override
    @DELETE
    @Path("/{incWlId}")
    @Operation(operationId = "incClientWlClose")
    @ApiLevel(ApiLevel.Level.EXPERT)
    @OperationResponses({
            @OperationResponse(statusCode = HttpURLConnection.HTTP_NOT_FOUND, value = IllegalArgumentException.class),
            @OperationResponse(statusCode = HttpURLConnection.HTTP_GONE, value = ServiceConnectionException.class)
    })
    public void close(@PathParam(value = "incWlId") UUID incWlId) {
        super.close(incWlId);
    }
}
