/*
 * Exposes instance control as a JSON REST resource. Each endpoint rebuilds the caller's session
 * from the request headers with Transformation.fromRest and delegates to the matching
 * InstanceControlWebService method. Checked exceptions become wrapped HTTP errors: 400 for bad
 * input or state, and 500 for data container, data source or consistency failures. Starting and
 * resuming an instance each come in variants that differ only in the InstanceStateCallback handed
 * down: none, a stub bound to a server-sent-events connection, or a stub bound to a callback URL.
 * Template listings fetch a first page and pass it to one of two remote-iterator sub-resources
 * built in the constructor, which the locator methods also expose.
 */
package de.bellero.ilm.ws.rest.core.executionmanager;

import com.fasterxml.jackson.databind.ObjectMapper;

import de.bellero.adept2.base.communication.rest.ExceptionHandler;
import de.bellero.adept2.base.communication.rest.RequestHandler;
import de.bellero.adept2.base.communication.rest.ResponseHandler;
import de.bellero.adept2.base.communication.rest.ServiceResourceConfig;
import de.bellero.adept2.model.communication.webservice.ApiLevel;
import de.bellero.adept2.model.communication.webservice.Default;
import de.bellero.adept2.model.communication.webservice.OperationResponse;
import de.bellero.adept2.model.communication.webservice.OperationResponses;
import de.bellero.adept2.model.communication.webservice.Resource;
import de.bellero.adept2.model.communication.webservice.SessionHeader;
import de.bellero.ilm.core.executionmanager.InstanceStateCallback;
import de.bellero.ilm.model.common.DataConsistencyException;
import de.bellero.ilm.model.datamanagement.DataContainer;
import de.bellero.ilm.model.datamanagement.InvalidDataContainerException;
import de.bellero.ilm.model.execution.ConsistencyCheckResponse;
import de.bellero.ilm.model.execution.InputDataContext;
import de.bellero.ilm.model.processmodel.InstIdPair;
import de.bellero.ilm.model.processmodel.InvalidInstanceStateException;
import de.bellero.ilm.model.processmodel.InvalidTemplateStateException;
import de.bellero.ilm.model.processmodel.TemplIdInitialRemoteIteratorData;
import de.bellero.ilm.model.processmodel.TemplRefInitialRemoteIteratorData;
import de.bellero.ilm.util.DataSourceException;
import de.bellero.ilm.util.ParameterException;
import de.bellero.ilm.ws.core.executionmanager.InstanceControlWebService;
import de.bellero.ilm.ws.rest.base.service.AbstractSubResource;
import de.bellero.ilm.ws.rest.base.service.openapi.Callback;
import de.bellero.ilm.ws.rest.base.sessionmanagement.Transformation;
import de.bellero.ilm.ws.rest.model.execution.InstanceCreationData;
import de.bellero.ilm.ws.rest.model.execution.InstanceCreationRestData;
import de.bellero.ilm.ws.rest.model.execution.InstanceCreationSseData;
import de.bellero.ilm.ws.rest.model.execution.InstanceStateData;
import de.bellero.ilm.ws.rest.model.processmodel.TemplIdRemoteIteratorRest;
import de.bellero.ilm.ws.rest.model.processmodel.TemplRefRemoteIteratorRest;

import io.swagger.v3.oas.annotations.Operation;

import java.io.IOException;
import java.net.URL;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Supplier;
import java.util.function.UnaryOperator;

import javax.validation.Valid;
import javax.validation.constraints.NotEmpty;
import javax.validation.constraints.NotNull;
import javax.validation.constraints.Positive;
import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Response;

/**
 * The class-level media types make every endpoint here read and write JSON, including the bare
 * UUID and URL bodies taken by the SSE and callback resume endpoints.
 */
@Resource("InstanceControl")
@Produces({"application/json"})
@Consumes({"application/json"})
public class InstanceControlRest extends AbstractSubResource<InstanceControlWebService> {

    // SSE event name for a finished instance. This and the next four literals match the names
    // listed in the @Operation descriptions of the SSE start and resume endpoints, so they must
    // change together.
    public static final String SSE_NAME_INSTANCE_FINISHED = "instance-finished";

    // SSE event name for a suspended instance, as listed in the SSE endpoint descriptions.
    public static final String SSE_NAME_INSTANCE_SUSPENDED = "instance-suspended";

    // SSE event name for a resumed instance, as listed in the SSE endpoint descriptions.
    public static final String SSE_NAME_INSTANCE_RESUMED = "instance-resumed";

    // SSE event name for a failed instance, as listed in the SSE endpoint descriptions.
    public static final String SSE_NAME_INSTANCE_FAILED = "instance-failed";

    // SSE event name for a pending autostart, the last of the five names in the SSE endpoint
    // descriptions.
    public static final String SSE_NAME_AUTOSTART_PENDING = "autostart-pending";

    // Iterator sub-resource over template ids, built once in the constructor. The iterator that
    // getInstantiableTemplates hands its result to is therefore the same object returned by the
    // /InstTemplIterator locator.
    protected final TemplIdRemoteIteratorRest tirir;

    // Iterator sub-resource over template references. getTemplRefs and getInstantiableTemplRefs
    // share it, and it is exposed through the /TemplateRefIterator locator.
    protected final TemplRefRemoteIteratorRest trrir;

    // Map passed to every SSE notification stub this resource creates, so all of them see one
    // shared instance. This class only passes it on and never reads or writes it itself.
    protected final Map<UUID, UUID> allSseStubs;

    // Map from UUID to callback URL passed to every callback notification stub this resource
    // creates. Like the SSE map, this class only hands it on.
    protected final Map<UUID, URL> allRestStubs;

    // All handlers, the config and the header-data adapter go to the superclass first. The rest of
    // the constructor reads them back through the getters, so the super call must come before the
    // sub-resources are built.
    public InstanceControlRest(InstanceControlWebService service, RequestHandler reqHandler, ResponseHandler respHandler,
            ExceptionHandler excpHandler, ServiceResourceConfig srConf, Supplier<ObjectMapper> objectMapper,
            UnaryOperator<Exception> headerDataExcpAdapter) {
        super(service, reqHandler, respHandler, excpHandler, srConf, objectMapper, headerDataExcpAdapter);
        // The iterator gets this resource's handlers and config plus method references for the
        // mapper and header adapter. Each use on its side therefore calls this instance's
        // getObjectMapper and adaptHeaderData instead of a value captured here.
        this.tirir = new TemplIdRemoteIteratorRest(getWebService().getTemplIdRemoteIteratorWebService(), getRequestHandler(),
            getResponseHandler(), getExceptionHandler(), getServiceResourceConfig(), this::getObjectMapper, this::adaptHeaderData);
        // Backed by a different web service, getInstTemplRefRemoteIteratorWebService, but
        // otherwise wired exactly like the template-id iterator.
        this.trrir = new TemplRefRemoteIteratorRest(getWebService().getInstTemplRefRemoteIteratorWebService(), getRequestHandler(),
            getResponseHandler(), getExceptionHandler(), getServiceResourceConfig(), this::getObjectMapper, this::adaptHeaderData);
        // Both maps are wrapped with Collections.synchronizedMap because concurrent requests
        // create stubs that receive them. Single calls are locked this way, but iterating over a
        // map still needs the map's own lock.
        this.allSseStubs = Collections.synchronizedMap(new HashMap<>());
        this.allRestStubs = Collections.synchronizedMap(new HashMap<>());
    }

    @GET
    @Path("/instance-data-container/{templId}")
    @SessionHeader
    @OperationResponses({
                         @OperationResponse(statusCode = 400, value = { ParameterException.class,
                                 IllegalArgumentException.class }, description = "ParameterException is caused by invalid header data for deserialising session token."),
                         @OperationResponse(statusCode = 500, value = InvalidDataContainerException.class, description = "Caused by unexpected implementation class for data container.") })
    @NotNull
    @Valid
    public DataContainer createInstanceDataContainer(@NotNull @PathParam("templId") UUID templId) {
        try {
            return getWebService().createInstanceDataContainer(Transformation.fromRest(getRequestHandler()), templId);
        } catch (ParameterException pe) {
            // A ParameterException here comes from the session header, so it passes through
            // adaptHeaderData before being wrapped as 400.
            throw getExceptionHandler().wrapExpectedException(adaptHeaderData(pe), Response.Status.BAD_REQUEST);
        } catch (InvalidDataContainerException idce) {
            // An InvalidDataContainerException is a server-side failure, so it is wrapped as 500
            // unchanged, without header adaptation.
            throw getExceptionHandler().wrapExpectedException(idce, Response.Status.INTERNAL_SERVER_ERROR);
        }
    }

    @GET
    @Path("/public-data-context/{instId}")
    @SessionHeader
    @ApiLevel(ApiLevel.Level.PLUS)
    @OperationResponse(statusCode = 400, value = { ParameterException.class,
                                                   IllegalArgumentException.class }, description = "ParameterException caused by invalid header data for deserialising session token.")
    @NotNull
    @Valid
    public InputDataContext getPublicDataContext(@NotNull @PathParam("instId") UUID instId) {
        try {
            return getWebService().getPublicDataContext(Transformation.fromRest(getRequestHandler()), instId);
        } catch (ParameterException e) {
            throw getExceptionHandler().wrapExpectedException(adaptHeaderData(e), Response.Status.BAD_REQUEST);
        }
    }

    @GET
    @Path("/instance-start/simple/{templId}")
    @SessionHeader
    @OperationResponses({
                         @OperationResponse(statusCode = 400, value = { ParameterException.class,
                                 InvalidTemplateStateException.class,
                                 IllegalArgumentException.class }, description = "ParameterException caused by invalid header data for deserialising session token."),
                         @OperationResponse(statusCode = 500, value = InvalidDataContainerException.class, description = "Caused by unexpected implementation class for data container.") })
    @NotNull
    public InstIdPair startInstanceSimple(@NotNull @PathParam("templId") UUID templId) {
        return _startInstance(templId, null, null);
    }

    @POST
    @Path("/instance-start/simple/{templId}")
    @SessionHeader
    @OperationResponses({
                         @OperationResponse(statusCode = 400, value = { ParameterException.class,
                                 InvalidTemplateStateException.class,
                                 IllegalArgumentException.class }, description = "ParameterException caused by invalid header data for deserialising session token."),
                         @OperationResponse(statusCode = 500, value = InvalidDataContainerException.class, description = "Caused by unexpected implementation class for data container.") })
    @NotNull
    public InstIdPair startInstance(@NotNull @PathParam("templId") UUID templId, @NotNull @Valid
    final InstanceCreationData cir) {
        return _startInstance(templId, cir, null);
    }

    @POST
    @Path("/instance-start/sse/{templId}")
    @SessionHeader
    @ApiLevel(ApiLevel.Level.ADVANCED)
    @OperationResponse(statusCode = 400, value = { ParameterException.class,
                                                   IllegalArgumentException.class,
                                                   InvalidInstanceStateException.class }, description = "ParameterException is caused by invalid header data for deserialising session token.")
    @Operation(description = "You have to be registered to receive events via operation /sse. The events sent via SSE are JSON encoded ActivityStateNotification (or subclasses). "
            + "Event names will be 'instance-finished', 'instance-suspended', 'instance-resumed', 'instance-failed', 'autostart-pending'.")
    @NotNull
    public InstIdPair startInstanceSse(@NotNull @PathParam("templId") UUID templId, @NotNull @Valid
    final InstanceCreationSseData cir) {
        // A fresh stub is built per request from the SSE handler in the resource config, the
        // mapper supplier, the shared allSseStubs map and the web service's log service. It
        // becomes the instance's InstanceStateCallback.
        InstanceStateNotificationSseStub stub = new InstanceStateNotificationSseStub(cir.sseConn,
            getServiceResourceConfig().getSseHandler(), this::getObjectMapper, allSseStubs, getWebService().getLogService());
        return _startInstance(templId, cir, stub);
    }

    @POST
    @Path("/instance-start/callback/{templId}")
    @SessionHeader
    @ApiLevel(ApiLevel.Level.FULL)
    @OperationResponse(statusCode = 400, value = { ParameterException.class,
                                                   IllegalArgumentException.class,
                                                   InvalidInstanceStateException.class }, description = "ParameterException is caused by invalid header data for deserialising session token.")
    @NotNull
    public InstIdPair startInstanceCallback(@NotNull @PathParam("templId") UUID templId, @NotNull @Valid
    @Callback(callbackUrlExpression = "{$request.body#/notificationCallback}", iFace = InstanceStateNotificationRest.class)
    final InstanceCreationRestData cir) {
        // Each call creates its own REST stub, which gets the shared allRestStubs map and the web
        // service's log service.
        InstanceStateNotificationRestStub stub = new InstanceStateNotificationRestStub(cir.notificationCallback,
            this::getObjectMapper, allRestStubs, getWebService().getLogService());
        return _startInstance(templId, cir, stub);
    }

    // Shared by all four start endpoints. Example: startInstanceSimple(t) calls _startInstance(t,
    // null, null), which calls startInstance(session, t, null, null, null, null).
    // startInstanceSse(t, d) passes d and the SSE stub, so d.dc, d.execMode, d.rtMgr and the stub
    // are forwarded.
    protected InstIdPair _startInstance(UUID templId, final InstanceCreationData cir, InstanceStateCallback notification) {
        try {
            InstIdPair ret;
            // A null cir means no body was supplied. Checking for it keeps the field accesses in
            // the else branch from throwing a NullPointerException.
            if (null == cir) {
                ret = getWebService().startInstance(Transformation.fromRest(getRequestHandler()), templId, null, null, null,
                    notification);
            } else {
                ret = getWebService().startInstance(Transformation.fromRest(getRequestHandler()), templId, cir.dc, cir.execMode,
                    cir.rtMgr, notification);
            }
            return ret;

        } catch (ParameterException | InvalidTemplateStateException | IllegalArgumentException e) {
            throw getExceptionHandler().wrapExpectedException(adaptHeaderData(e), Response.Status.BAD_REQUEST);
        } catch (InvalidDataContainerException idce) {
            throw getExceptionHandler().wrapExpectedException(idce, Response.Status.INTERNAL_SERVER_ERROR);
        }
    }

    @GET
    @Path("/InstTemplIterator/instantiable-template")
    @SessionHeader
    @OperationResponses({
                         @OperationResponse(statusCode = 201, description = "If the returned remote iterator has more data, it will remain on server-side until closed. If the iterator has no more, it will be closed on server-side and the default code HTTP_OK (200) will be returned.", value = OperationResponse.DefaultResponsePlaceholder.class),
                         @OperationResponse(statusCode = 400, value = { ParameterException.class,
                                 IllegalArgumentException.class }, description = "ParameterException caused by invalid header data for deserialising session token."),
                         @OperationResponse(statusCode = 500, value = { DataSourceException.class,
                                 DataConsistencyException.class, IOException.class }) })
    @Valid
    public TemplIdInitialRemoteIteratorData getInstantiableTemplates(@Default("false") @QueryParam("inclOutdated") final Boolean inclOutdated,
            @Positive @Default("{iteratorDefaultCount}") @QueryParam("count") Integer count, @Positive @QueryParam("aliveTime") final Long aliveTime) {
        // count is null when the query parameter is omitted, so it falls back to the configured
        // iterator default. For example, with no count parameter and a configured default of 50,
        // the web service is asked for 50 entries; aliveTime has no fallback and may be forwarded
        // as null.
        if (null == count) {
            count = getServiceResourceConfig().getIteratorDefaultCount();
        }
        try {
            TemplIdInitialRemoteIteratorData ret = getWebService().getInstantiableTemplates(Transformation.fromRest(getRequestHandler()),
                inclOutdated, count);
            return tirir.initIteratorAndRespStatus(ret, aliveTime);
        } catch (ParameterException | IllegalArgumentException e) {
            throw getExceptionHandler().wrapExpectedException(adaptHeaderData(e), Response.Status.BAD_REQUEST);
        } catch (DataSourceException | DataConsistencyException e) {
            throw getExceptionHandler().wrapExpectedException(e, Response.Status.INTERNAL_SERVER_ERROR);
        }
    }

    @Path("/InstTemplIterator")
    @NotNull
    public TemplIdRemoteIteratorRest getTemplIdIterator() {
        return tirir;
    }

    @POST
    @Path("/TemplateRefIterator/template-reference")
    @SessionHeader
    @OperationResponses({
                         @OperationResponse(statusCode = 201, description = "If the returned remote iterator has more data, it will remain on server-side until closed. If the iterator has no more, it will be closed on server-side and the default code HTTP_OK (200) will be returned.", value = OperationResponse.DefaultResponsePlaceholder.class),
                         @OperationResponse(statusCode = 400, value = { ParameterException.class,
                                 IllegalArgumentException.class }, description = "ParameterException caused by invalid header data for deserialising session token."),
                         @OperationResponse(statusCode = 500, value = { DataSourceException.class,
                                 DataConsistencyException.class, IOException.class }) })
    @Valid
    public TemplRefInitialRemoteIteratorData getTemplRefs(@Positive @Default("{iteratorDefaultCount}") @QueryParam("count") Integer count,
            @Positive @QueryParam("aliveTime") final Long aliveTime, @NotEmpty
            final List<UUID> templIds) {
        // The same null-count fallback to the configured iterator default as in the other listing
        // endpoints.
        if (null == count) {
            count = getServiceResourceConfig().getIteratorDefaultCount();
        }
        try {
            TemplRefInitialRemoteIteratorData ret = getWebService().getTemplRefs(Transformation.fromRest(getRequestHandler()), templIds,
                count);
            return trrir.initIteratorAndRespStatus(ret, aliveTime);
        } catch (ParameterException | IllegalArgumentException e) {
            throw getExceptionHandler().wrapExpectedException(adaptHeaderData(e), Response.Status.BAD_REQUEST);
        } catch (DataSourceException | DataConsistencyException e) {
            throw getExceptionHandler().wrapExpectedException(e, Response.Status.INTERNAL_SERVER_ERROR);
        }
    }

    @GET
    @Path("/TemplateRefIterator/instantiable-template")
    @SessionHeader
    @OperationResponses({
                         @OperationResponse(statusCode = 201, description = "If the returned remote iterator has more data, it will remain on server-side until closed. If the iterator has no more, it will be closed on server-side and the default code HTTP_OK (200) will be returned.", value = OperationResponse.DefaultResponsePlaceholder.class),
                         @OperationResponse(statusCode = 400, value = { ParameterException.class,
                                 IllegalArgumentException.class }, description = "ParameterException caused by invalid header data for deserialising session token."),
                         @OperationResponse(statusCode = 500, value = { DataSourceException.class,
                                 DataConsistencyException.class, IOException.class }) })
    @Valid
    public TemplRefInitialRemoteIteratorData getInstantiableTemplRefs(@Default("false") @QueryParam("inclOutdated") final Boolean inclOutdated,
            @Positive @Default("{iteratorDefaultCount}") @QueryParam("count") Integer count, @Positive @QueryParam("aliveTime") final Long aliveTime) {
        if (null == count) {
            count = getServiceResourceConfig().getIteratorDefaultCount();
        }
        try {
            TemplRefInitialRemoteIteratorData ret = getWebService().getInstantiableTemplRefs(Transformation.fromRest(getRequestHandler()),
                inclOutdated, count);
            return trrir.initIteratorAndRespStatus(ret, aliveTime);
        } catch (ParameterException | IllegalArgumentException e) {
            throw getExceptionHandler().wrapExpectedException(adaptHeaderData(e), Response.Status.BAD_REQUEST);
        } catch (DataSourceException | DataConsistencyException e) {
            throw getExceptionHandler().wrapExpectedException(e, Response.Status.INTERNAL_SERVER_ERROR);
        }
    }

    @Path("/TemplateRefIterator")
    @NotNull
    public TemplRefRemoteIteratorRest getTemplRefIterator() {
        return trrir;
    }

    @GET
    @Path("/consistency-check/{instId}")
    @SessionHeader
    @OperationResponses({
                         @OperationResponse(statusCode = 400, value = { ParameterException.class,
                                 IllegalArgumentException.class,
                                 InvalidTemplateStateException.class }, description = "ParameterException caused by invalid header data for deserialising session token."),
                         @OperationResponse(statusCode = 500, value = DataConsistencyException.class) })
    @NotNull
    @Valid
    public ConsistencyCheckResponse checkForAndFixInconsistencies(@NotNull @PathParam("instId") final UUID instId,
            @Default("true") @QueryParam("considerRunning") final Boolean considerRunningActs) {
        try {
            return getWebService().checkForAndFixInconsistencies(Transformation.fromRest(getRequestHandler()), instId,
                considerRunningActs);
        } catch (ParameterException pe) {
            throw getExceptionHandler().wrapExpectedException(adaptHeaderData(pe), Response.Status.BAD_REQUEST);
        } catch (DataConsistencyException dce) {
            throw getExceptionHandler().wrapExpectedException(dce, Response.Status.INTERNAL_SERVER_ERROR);
        }
    }

    @GET
    @Path("/suspension/{instId}")
    @SessionHeader
    @OperationResponse(statusCode = 400, value = { ParameterException.class,
                                                   IllegalArgumentException.class,
                                                   InvalidInstanceStateException.class }, description = "ParameterException is caused by invalid header data for deserialising session token.")
    @NotNull
    public Boolean suspendInstance(@NotNull @PathParam("instId") final UUID instId,
            @Default("false") @QueryParam("propagateToRunningActs") final Boolean propToRunningActs) {
        try {
            return getWebService().suspendInstance(Transformation.fromRest(getRequestHandler()), instId, propToRunningActs);
        } catch (ParameterException | InvalidInstanceStateException e) {
            throw getExceptionHandler().wrapExpectedException(adaptHeaderData(e), Response.Status.BAD_REQUEST);
        }
    }

    @GET
    @Path("/continuation/simple/{instId}")
    @SessionHeader
    @ApiLevel(ApiLevel.Level.PLUS)
    @OperationResponse(statusCode = 400, value = { ParameterException.class,
                                                   IllegalArgumentException.class,
                                                   InvalidInstanceStateException.class }, description = "ParameterException is caused by invalid header data for deserialising session token.")
    public void resumeInstance(@NotNull @PathParam("instId") final UUID instId) {
        _resumeInstance(instId, null);
    }

    @POST
    @Path("/continuation/sse/{instId}")
    @SessionHeader
    @ApiLevel(ApiLevel.Level.ADVANCED)
    @OperationResponse(statusCode = 400, value = { ParameterException.class,
                                                   IllegalArgumentException.class,
                                                   InvalidInstanceStateException.class }, description = "ParameterException is caused by invalid header data for deserialising session token.")
    @Operation(description = "You have to be registered to receive events via operation /sse. The events sent via SSE are JSON encoded ActivityStateNotification (or subclasses). "
            + "Event names will be 'instance-finished', 'instance-suspended', 'instance-resumed', 'instance-failed', 'autostart-pending'.")
    public void resumeInstanceSse(@NotNull @PathParam("instId") final UUID instId, @NotNull
    final UUID sseConn) {
        InstanceStateNotificationSseStub stub = new InstanceStateNotificationSseStub(sseConn,
            getServiceResourceConfig().getSseHandler(), this::getObjectMapper, allSseStubs, getWebService().getLogService());
        _resumeInstance(instId, stub);
    }

    @POST
    @Path("/continuation/callback/{instId}")
    @SessionHeader
    @ApiLevel(ApiLevel.Level.FULL)
    @OperationResponse(statusCode = 400, value = { ParameterException.class,
                                                   IllegalArgumentException.class,
                                                   InvalidInstanceStateException.class }, description = "ParameterException is caused by invalid header data for deserialising session token.")
    public void resumeInstanceCallback(@NotNull @PathParam("instId") final UUID instId, @NotNull
    @Callback(callbackUrlExpression = "{$request.body}", iFace = InstanceStateNotificationRest.class)
    final URL notificationCallback) {
        InstanceStateNotificationRestStub stub = new InstanceStateNotificationRestStub(notificationCallback, this::getObjectMapper,
            allRestStubs, getWebService().getLogService());
        _resumeInstance(instId, stub);
    }

    // Common path for the three resume endpoints. notification is null only for the simple
    // variant, and errors map to 400 exactly as in suspendInstance.
    protected void _resumeInstance(UUID instId, InstanceStateCallback notification) {
        try {
            getWebService().resumeInstance(Transformation.fromRest(getRequestHandler()), instId, notification);
        } catch (ParameterException | InvalidInstanceStateException e) {
            throw getExceptionHandler().wrapExpectedException(adaptHeaderData(e), Response.Status.BAD_REQUEST);
        }
    }

    @GET
    @Path("/abortion/{instId}")
    @SessionHeader
    @OperationResponse(statusCode = 400, value = { ParameterException.class,
                                                   IllegalArgumentException.class,
                                                   InvalidInstanceStateException.class }, description = "ParameterException is caused by invalid header data for deserialising session token.")
    public void stopAndAbortInstance(@NotNull @PathParam("instId") final UUID piId, @NotNull @QueryParam("errorCode") final Long errorCode,
            @QueryParam("errorMsg") final String errorMsg, @QueryParam("state") final String state,
            @Default("false") @QueryParam("propagateToRunningActs") final Boolean propToRunningActs) {
        try {
            // The session, the instance id, the error details and the propagation flag are
            // forwarded unchanged to the web service.
            getWebService().stopAndAbortInstance(Transformation.fromRest(getRequestHandler()), piId, errorCode, errorMsg, state,
                propToRunningActs);
        } catch (ParameterException | InvalidInstanceStateException e) {
            throw getExceptionHandler().wrapExpectedException(adaptHeaderData(e), Response.Status.BAD_REQUEST);
        }
    }

    @POST
    @Path("/isd/model-types")
    @ApiLevel(ApiLevel.Level.FULL)
    public void addInstanceStateDataToModel(InstanceStateData isd) {
        // nothing to do here
    }

}
