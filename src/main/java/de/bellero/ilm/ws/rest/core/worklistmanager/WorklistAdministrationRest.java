/*
 * Exposes the worklist administration operations as JSON REST endpoints, each a thin wrapper
 * around one call on the WorklistAdministrationWebService returned by getWebService(). Every
 * endpoint rebuilds the caller's session from the request headers via the session-management
 * Transformation.fromRest(getRequestHandler()) before delegating, and turns a ParameterException
 * into HTTP 400 after passing it through adaptHeaderData. Worklist reads are incremental: the
 * initial GET or PUT here fetches the first chunk and hands it to the shared IncAdminWorklistRest,
 * which sets the response status. Later requests under /IncrementalWorklist are routed to that
 * same IncAdminWorklistRest instance through the sub-resource locator.
 */
package de.bellero.ilm.ws.rest.core.worklistmanager;

import com.fasterxml.jackson.databind.ObjectMapper;

import de.bellero.adept2.base.communication.rest.ExceptionHandler;
import de.bellero.adept2.base.communication.rest.RequestHandler;
import de.bellero.adept2.base.communication.rest.ResponseHandler;
import de.bellero.adept2.base.communication.rest.ServiceResourceConfig;
import de.bellero.adept2.core.worklistmanager.ReconnectionFailedException;
import de.bellero.adept2.model.communication.webservice.ApiLevel;
import de.bellero.adept2.model.communication.webservice.Default;
import de.bellero.adept2.model.communication.webservice.OperationResponse;
import de.bellero.adept2.model.communication.webservice.OperationResponses;
import de.bellero.adept2.model.communication.webservice.Resource;
import de.bellero.adept2.model.communication.webservice.SessionHeader;
import de.bellero.adept2.util.CollectionTools;
import de.bellero.ilm.base.sessionmanagement.QualifiedAgent;
import de.bellero.ilm.model.processmodel.EbpInstanceReference;
import de.bellero.ilm.model.worklistmodel.AdministrativeWorklistItem;
import de.bellero.ilm.model.worklistmodel.AdministrativeWorklistItemFilter;
import de.bellero.ilm.util.ParameterException;
import de.bellero.ilm.ws.core.worklistmanager.WorklistAdministrationWebService;
import de.bellero.ilm.ws.rest.base.service.AbstractSubResource;
import de.bellero.ilm.ws.rest.model.worklistmodel.ActivityAgent;
import de.bellero.ilm.ws.rest.model.worklistmodel.Assessment;
import de.bellero.ilm.ws.rest.model.worklistmodel.IncAdminWorklistRest;
import de.bellero.ilm.ws.rest.model.worklistmodel.InitialIncAdminWorklistData;
import de.bellero.ilm.ws.rest.model.worklistmodel.Transformation;
import de.bellero.ilm.ws.rest.model.worklistmodel.WorklistsContaining;

import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.media.Schema;

import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.function.Supplier;
import java.util.function.UnaryOperator;

import javax.validation.Valid;
import javax.validation.constraints.NotNull;
import javax.validation.constraints.Positive;
import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.FormParam;
import javax.ws.rs.GET;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

/**
 * Class-level settings are defaults. Individual methods override them: the redistribution
 * endpoints consume form data instead of JSON, and several methods raise the API level to EXPERT
 * or FULL.
 */
@Resource("WorklistAdministration")
@Produces(MediaType.APPLICATION_JSON)
@Consumes(MediaType.APPLICATION_JSON)
@ApiLevel(ApiLevel.Level.ADVANCED)
public class WorklistAdministrationRest extends AbstractSubResource<WorklistAdministrationWebService> {

    /**
     * Built once in the constructor and reused by every initial-chunk method and by the
     * /IncrementalWorklist locator, so both paths go through one object.
     */
    protected final IncAdminWorklistRest iawr;

    /**
     * All handlers and the config are handed to the superclass first, because the iawr
     * initialisation below reads them back through the superclass getters.
     */
    public WorklistAdministrationRest(WorklistAdministrationWebService service, RequestHandler reqHandler, ResponseHandler respHandler,
            ExceptionHandler excpHandler, ServiceResourceConfig srConf, Supplier<ObjectMapper> objectMapper,
            UnaryOperator<Exception> headerDataExcpAdapter) {
        super(service, reqHandler, respHandler, excpHandler, srConf, objectMapper, headerDataExcpAdapter);
        // The sub-resource gets the incremental worklist service from the admin service. It
        // receives method references rather than values, so it uses this resource's object mapper
        // and header-data adaptation at call time. Transformation::toRest converts the model data
        // it returns into REST form.
        iawr = new IncAdminWorklistRest(getWebService().getIncWorklistWebService(), getRequestHandler(), getResponseHandler(),
                getExceptionHandler(), getServiceResourceConfig(), this::getObjectMapper, this::adaptHeaderData, Transformation::toRest);
    }

    /**
     * Uses PUT rather than GET because the QualifiedAgent arrives in the request body.
     */
    @PUT
    @Path("/worklist-id")
    @SessionHeader
    @OperationResponse(statusCode = 400, value = ParameterException.class,
            description = "Caused by invalid header data for deserialising session token.")
    public UUID getWorklistId(@NotNull @Valid QualifiedAgent agent) {
        try {
            // The session object is rebuilt from the request headers; malformed header data
            // surfaces as the ParameterException caught below.
            return getWebService().getWorklistId(
                    de.bellero.ilm.ws.rest.base.sessionmanagement.Transformation.fromRest(getRequestHandler()), agent);
        } catch (ParameterException pe) {
            // adaptHeaderData runs on the exception before it is wrapped, so the 400 response
            // carries the adapted header-data error rather than the raw one.
            throw getExceptionHandler().wrapExpectedException(adaptHeaderData(pe), Response.Status.BAD_REQUEST);
        }
    }

    /**
     * GET variant with no request body; it shares its path with the PUT variant below and differs
     * only in that it supplies no filter.
     */
    @GET
    @Path("/IncrementalWorklist/worklist/{worklistId}")
    @SessionHeader
    @OperationResponses({
        @OperationResponse(statusCode = 201, value = OperationResponse.DefaultResponsePlaceholder.class,
                description = "If the returned incremental worklist data has more data, it will remain on server-side until dropped. "
                        + "If there is no more data, it will be dropped on server-side and the default code HTTP_OK (200) will be returned."),
        @OperationResponse(statusCode = 400, value = ParameterException.class,
                description = "Caused by invalid header data for deserialising session token.") })
    @Valid
    public InitialIncAdminWorklistData getInternalWorklistAll(@NotNull @PathParam("worklistId") UUID worklistId,
            @Positive @Default("{iteratorDefaultCount}") @QueryParam("count") Integer count) {
        // A null filter is passed straight to the web service; what "no filter" selects is decided
        // there.
        return _getInternalWorklist(worklistId, count, null);
    }

    @PUT
    @Path("/IncrementalWorklist/worklist/{worklistId}")
    @SessionHeader
    @OperationResponses({
        @OperationResponse(statusCode = 201, value = OperationResponse.DefaultResponsePlaceholder.class,
                description = "If the returned incremental worklist data has more data, it will remain on server-side until dropped. "
                        + "If there is no more data, it will be dropped on server-side and the default code HTTP_OK (200) will be returned."),
        @OperationResponse(statusCode = 400, value = ParameterException.class,
                description = "Caused by invalid header data for deserialising session token.") })
    @Valid
    public InitialIncAdminWorklistData getInternalWorklist(@NotNull @PathParam("worklistId") UUID worklistId,
            @Positive @Default("{iteratorDefaultCount}") @QueryParam("count") Integer count,
            @Parameter(
                    schema = @Schema(
                            implementation = de.bellero.ilm.ws.rest.model.worklistmodel.AdministrativeWorklistItemFilter.class)) @NotNull @Valid AdministrativeWorklistItemFilter filter) {
        return _getInternalWorklist(worklistId, count, filter);
    }

    /**
     * Shared body of both internal-worklist endpoints. It fills in the chunk size, asks the web
     * service for the first chunk, and lets iawr register any remaining data and choose the status
     * code.
     */
    protected InitialIncAdminWorklistData _getInternalWorklist(UUID worklistId, Integer count, AdministrativeWorklistItemFilter filter) {
        // The @Default annotation only documents the placeholder. A request without ?count= still
        // reaches here with null, and so does a direct call of this protected method. For example,
        // count=null becomes the configured iterator default, while count=50 is passed on
        // unchanged.
        if (null == count) {
            count = getServiceResourceConfig().getIteratorDefaultCount();
        }
        try {
            // The web service returns the model-layer InitialIncAdminWorklistData, not the REST
            // type this method returns.
            de.bellero.ilm.model.worklistmodel.@Valid InitialIncAdminWorklistData iiwd = getWebService()
                    .getInternalWorklistIncrementally(
                            de.bellero.ilm.ws.rest.base.sessionmanagement.Transformation.fromRest(getRequestHandler()), worklistId,
                            count, filter);
            // Per the documented responses, iawr answers 201 when more data remains on the server
            // and 200 once everything has been delivered and dropped.
            return iawr.initIteratorAndRespStatus(iiwd);
        } catch (ParameterException pe) {
            throw getExceptionHandler().wrapExpectedException(adaptHeaderData(pe), Response.Status.BAD_REQUEST);
        }
    }

    /**
     * No HTTP method annotation, so JAX-RS treats this as a sub-resource locator. Requests under
     * /IncrementalWorklist that no method here matches exactly are resolved against the returned
     * object. The more specific worklist/{worklistId} and global-worklist paths are still handled
     * by this class.
     */
    @Path("/IncrementalWorklist")
    @NotNull
    public IncAdminWorklistRest getIncrementalWorklists() {
        return iawr;
    }

    /**
     * Same as getInternalWorklistAll but over the global worklist, so no worklist id is needed.
     */
    @GET
    @Path("/IncrementalWorklist/global-worklist")
    @SessionHeader
    @OperationResponses({
        @OperationResponse(statusCode = 201, value = OperationResponse.DefaultResponsePlaceholder.class,
                description = "If the returned incremental worklist data has more data, it will remain on server-side until dropped. "
                        + "If there is no more data, it will be dropped on server-side and the default code HTTP_OK (200) will be returned."),
        @OperationResponse(statusCode = 400, value = ParameterException.class,
                description = "Caused by invalid header data for deserialising session token.") })
    @Valid
    public InitialIncAdminWorklistData getGlobalWorklistAll(
            @Positive @Default("{iteratorDefaultCount}") @QueryParam("count") Integer count) {
        // A null filter is handed on, as in the internal-worklist GET.
        return _getGlobalWorklist(count, null);
    }

    /**
     * Filtered global-worklist read; PUT carries the filter in the body.
     */
    @PUT
    @Path("/IncrementalWorklist/global-worklist")
    @SessionHeader
    @OperationResponses({
        @OperationResponse(statusCode = 201, value = OperationResponse.DefaultResponsePlaceholder.class,
                description = "If the returned incremental worklist data has more data, it will remain on server-side until dropped. "
                        + "If there is no more data, it will be dropped on server-side and the default code HTTP_OK (200) will be returned."),
        @OperationResponse(statusCode = 400, value = ParameterException.class,
                description = "Caused by invalid header data for deserialising session token.") })
    @Valid
    public InitialIncAdminWorklistData getGlobalWorklist(@Positive @Default("{iteratorDefaultCount}") @QueryParam("count") Integer count,
            @Parameter(
                    schema = @Schema(
                            implementation = de.bellero.ilm.ws.rest.model.worklistmodel.AdministrativeWorklistItemFilter.class)) @NotNull @Valid AdministrativeWorklistItemFilter filter) {
        return _getGlobalWorklist(count, filter);
    }

    /**
     * Mirrors _getInternalWorklist without a worklist id: count defaults the same way, and iawr
     * again sets up the continuation and the status.
     */
    protected InitialIncAdminWorklistData _getGlobalWorklist(Integer count, AdministrativeWorklistItemFilter filter) {
        if (null == count) {
            count = getServiceResourceConfig().getIteratorDefaultCount();
        }
        try {
            de.bellero.ilm.model.worklistmodel.@Valid InitialIncAdminWorklistData iiwd = getWebService().getGlobalWorklistIncrementally(
                    de.bellero.ilm.ws.rest.base.sessionmanagement.Transformation.fromRest(getRequestHandler()), count, filter);
            return iawr.initIteratorAndRespStatus(iiwd);
        } catch (ParameterException pe) {
            throw getExceptionHandler().wrapExpectedException(adaptHeaderData(pe), Response.Status.BAD_REQUEST);
        }
    }

    /**
     * PUT because the activity reference is sent as a JSON body.
     */
    @PUT
    @Path("/containing-worklists")
    @SessionHeader
    @OperationResponse(statusCode = 400, value = ParameterException.class,
            description = "Caused by invalid header data for deserialising session token.")
    @NotNull
    public List<@Valid WorklistsContaining> getWorklistsContaining(@NotNull @Valid EbpInstanceReference activity) {
        try {
            // The web service answers with a map. CollectionTools.transformMapToList turns it into
            // a list, converting entries with Transformation::toRest, so the list order follows
            // however that helper walks the map.
            return CollectionTools.transformMapToList(
                    getWebService().getWorklistsContaining(
                            de.bellero.ilm.ws.rest.base.sessionmanagement.Transformation.fromRest(getRequestHandler()), activity),
                    Transformation::toRest);
        } catch (ParameterException pe) {
            throw getExceptionHandler().wrapExpectedException(adaptHeaderData(pe), Response.Status.BAD_REQUEST);
        }
    }

    @PUT
    @Path("/on-worklist")
    @SessionHeader
    @OperationResponse(statusCode = 400, value = ParameterException.class,
            description = "Caused by invalid header data for deserialising session token.")
    @NotNull
    public Boolean isOnWorklist(@NotNull @Valid ActivityAgent actAgent) {
        // The single ActivityAgent body is unpacked into its activity and agent fields, because
        // the web service takes them as separate arguments.
        try {
            return getWebService().isOnWorklist(
                    de.bellero.ilm.ws.rest.base.sessionmanagement.Transformation.fromRest(getRequestHandler()), actAgent.activity,
                    actAgent.agent);
        } catch (ParameterException pe) {
            throw getExceptionHandler().wrapExpectedException(adaptHeaderData(pe), Response.Status.BAD_REQUEST);
        }
    }

    /**
     * Returns the model AdministrativeWorklistItem directly; no REST transformation is applied
     * here.
     */
    @PUT
    @Path("/worklist-item")
    @SessionHeader
    @OperationResponse(statusCode = 400, value = ParameterException.class,
            description = "Caused by invalid header data for deserialising session token.")
    @Valid
    public AdministrativeWorklistItem getWorklistItem(@NotNull @Valid EbpInstanceReference activity) {
        try {
            return getWebService().getWorklistItem(
                    de.bellero.ilm.ws.rest.base.sessionmanagement.Transformation.fromRest(getRequestHandler()), activity);
        } catch (ParameterException pe) {
            throw getExceptionHandler().wrapExpectedException(adaptHeaderData(pe), Response.Status.BAD_REQUEST);
        }
    }

    /**
     * Overrides the class-level JSON setting: the staff assignment rule arrives as the form field
     * staffAssignmentRule.
     */
    @PUT
    @Path("/redistribution/sar")
    @Consumes(MediaType.APPLICATION_FORM_URLENCODED)
    @SessionHeader
    @OperationResponse(statusCode = 400, value = ParameterException.class,
            description = "Caused by invalid header data for deserialising session token.")
    public void redistributeItemsSar(@NotNull @FormParam("staffAssignmentRule") String staffAssignmentRule) {
        try {
            // Calls the String overload of redistributeItems. The Set<UUID> endpoint further down
            // calls the same method name with item ids instead.
            getWebService().redistributeItems(
                    de.bellero.ilm.ws.rest.base.sessionmanagement.Transformation.fromRest(getRequestHandler()), staffAssignmentRule);
        } catch (ParameterException pe) {
            throw getExceptionHandler().wrapExpectedException(adaptHeaderData(pe), Response.Status.BAD_REQUEST);
        }
    }

    /**
     * Form-encoded like the rule-based variant, and marked EXPERT, above the class-level ADVANCED.
     */
    @PUT
    @Path("/redistribution/regexp")
    @Consumes(MediaType.APPLICATION_FORM_URLENCODED)
    @SessionHeader
    @ApiLevel(ApiLevel.Level.EXPERT)
    @OperationResponse(statusCode = 400, value = ParameterException.class,
            description = "Caused by invalid header data for deserialising session token.")
    public void redistributeItemsRegExp(@NotNull @FormParam("regularExpression") String regExp) {
        try {
            getWebService().redistributeItemsRegExp(
                    de.bellero.ilm.ws.rest.base.sessionmanagement.Transformation.fromRest(getRequestHandler()), regExp);
        } catch (ParameterException pe) {
            throw getExceptionHandler().wrapExpectedException(adaptHeaderData(pe), Response.Status.BAD_REQUEST);
        }
    }

    /**
     * The ids arrive as a JSON array. Because they are read into a Set, repeated ids in the body
     * collapse to one entry before the call.
     */
    @PUT
    @Path("/redistribution/items")
    @SessionHeader
    @OperationResponse(statusCode = 400, value = ParameterException.class,
            description = "Caused by invalid header data for deserialising session token.")
    public void redistributeItems(@NotNull Set<UUID> itemIds) {
        try {
            getWebService().redistributeItems(
                    de.bellero.ilm.ws.rest.base.sessionmanagement.Transformation.fromRest(getRequestHandler()), itemIds);
        } catch (ParameterException pe) {
            throw getExceptionHandler().wrapExpectedException(adaptHeaderData(pe), Response.Status.BAD_REQUEST);
        }
    }

    /**
     * The worklist id comes from the path directly under this resource's root, outside the
     * /IncrementalWorklist tree.
     */
    @DELETE
    @Path("/{worklistId}")
    @SessionHeader
    @ApiLevel(ApiLevel.Level.EXPERT)
    @OperationResponse(statusCode = 400, value = { ParameterException.class,
            IllegalArgumentException.class }, description = "ParameterException is caused by invalid header data for deserialising session token.")
    @NotNull
    public Boolean removeInternalWorklist(@NotNull @PathParam("worklistId") UUID worklistId) {
        try {
            return getWebService().removeInternalWorklist(
                    de.bellero.ilm.ws.rest.base.sessionmanagement.Transformation.fromRest(getRequestHandler()), worklistId);
        } catch (ParameterException | IllegalArgumentException e) {
            // An IllegalArgumentException from the web service is also mapped to 400, and it too
            // passes through adaptHeaderData before wrapping.
            throw getExceptionHandler().wrapExpectedException(adaptHeaderData(e), Response.Status.BAD_REQUEST);
        }
    }

    /**
     * A GET with side effects and no body: it triggers reconnection for the session's context.
     */
    @GET
    @Path("/executionmanager-reconnect")
    @SessionHeader
    @ApiLevel(ApiLevel.Level.FULL)
    @OperationResponses({
        @OperationResponse(statusCode = 400, value = ParameterException.class,
                description = "Caused by invalid header data for deserialising session token."),
        @OperationResponse(statusCode = 500, value = ReconnectionFailedException.class) })
    public void reconnectToExecutionManager() {
        try {
            getWebService().reconnectToExecutionManager(
                    de.bellero.ilm.ws.rest.base.sessionmanagement.Transformation.fromRest(getRequestHandler()));
        } catch (ParameterException pe) {
            throw getExceptionHandler().wrapExpectedException(adaptHeaderData(pe), Response.Status.BAD_REQUEST);
        } catch (ReconnectionFailedException rfe) {
            // A failed reconnection is reported as 500. Unlike the 400 path, the exception is
            // wrapped as is, without header-data adaptation.
            throw getExceptionHandler().wrapExpectedException(rfe, Response.Status.INTERNAL_SERVER_ERROR);
        }
    }

    /**
     * Marked deprecated, but it still delegates fully to the web service.
     */
    @PUT
    @Path("/reassessment")
    @SessionHeader
    @ApiLevel(ApiLevel.Level.FULL)
    @OperationResponse(statusCode = 400, value = ParameterException.class,
            description = "Caused by invalid header data for deserialising session token.")
    @Deprecated
    public void reassess(@NotNull @Valid List<Assessment> reassessment) {
        try {
            // Both the session and the REST assessment list are converted with their respective
            // Transformation.fromRest methods before the call.
            getWebService().reassess(de.bellero.ilm.ws.rest.base.sessionmanagement.Transformation.fromRest(getRequestHandler()),
                    Transformation.fromRest(reassessment));
        } catch (ParameterException pe) {
            throw getExceptionHandler().wrapExpectedException(adaptHeaderData(pe), Response.Status.BAD_REQUEST);
        }
    }

}
