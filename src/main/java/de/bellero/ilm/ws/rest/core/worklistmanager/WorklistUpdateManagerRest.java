package de.bellero.ilm.ws.rest.core.worklistmanager;

import static java.net.HttpURLConnection.HTTP_BAD_REQUEST;
import static java.net.HttpURLConnection.HTTP_CREATED;
import static java.net.HttpURLConnection.HTTP_INTERNAL_ERROR;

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
import de.bellero.ilm.base.sessionmanagement.QaInitialRemoteIteratorData;
import de.bellero.ilm.base.sessionmanagement.QualifiedAgent;
import de.bellero.ilm.core.worklistmanager.ClientWorklistCallback;
import de.bellero.ilm.model.common.DataConsistencyException;
import de.bellero.ilm.model.execution.InputDataContext;
import de.bellero.ilm.model.resourcemodel.ResInstInitialRemoteIteratorData;
import de.bellero.ilm.model.worklistmodel.AbsenceInformation;
import de.bellero.ilm.model.worklistmodel.ClientWorklistItem;
import de.bellero.ilm.model.worklistmodel.ClientWorklistItemFilter;
import de.bellero.ilm.model.worklistmodel.InitialIncWorklistUpdateData;
import de.bellero.ilm.model.worklistmodel.WorklistRevision;
import de.bellero.ilm.util.DataSourceException;
import de.bellero.ilm.util.ParameterException;
import de.bellero.ilm.ws.core.worklistmanager.WorklistUpdateManagerWebService;
import de.bellero.ilm.ws.rest.base.service.AbstractSubResource;
import de.bellero.ilm.ws.rest.base.service.openapi.Callback;
import de.bellero.ilm.ws.rest.model.worklistmodel.AbsenceData;
import de.bellero.ilm.ws.rest.model.worklistmodel.ClientWorklistCallbackData;
import de.bellero.ilm.ws.rest.model.worklistmodel.ClientWorklistRestCallbackData;
import de.bellero.ilm.ws.rest.model.worklistmodel.ClientWorklistSseCallbackData;
import de.bellero.ilm.ws.rest.model.worklistmodel.IncClientWorklistRest;
import de.bellero.ilm.ws.rest.model.worklistmodel.IncWorklistUpdateRest;
import de.bellero.ilm.ws.rest.model.worklistmodel.InitialIncClientWorklistData;
import de.bellero.ilm.ws.rest.model.worklistmodel.MailNotificationData;
import de.bellero.ilm.ws.rest.model.worklistmodel.Transformation;
import de.bellero.ilm.ws.rest.model.worklistmodel.WorklistUpdateConfiguration;

import io.swagger.v3.oas.annotations.Operation;

import java.io.IOException;
import java.util.UUID;
import java.util.function.Supplier;
import java.util.function.UnaryOperator;

import javax.validation.Valid;
import javax.validation.constraints.NotNull;
import javax.validation.constraints.Positive;
import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Response;

/** Rest interface for WorklistUpdateManager */
@Resource("WorklistUpdateManager")
@Produces("application/json")
@Consumes("application/json")
public class WorklistUpdateManagerRest extends AbstractSubResource<WorklistUpdateManagerWebService>
{
   /**
    * SSE event name for worklist updates.
    */
   public static final String SSE_NAME_WORKLIST_UPDATE = "client-worklist-update";

   /**
    * SSE event name for worklist update notifications.
    */
   public static final String SSE_NAME_WORKLIST_UPDATE_NOTIFICATION = "client-worklist-update-notification";

   /**
    * Handle for streaming client worklists.
    */
   protected final IncClientWorklistRest icwr;

   /**
    * Handle for streaming updates for client worklists.
    */
   protected final IncWorklistUpdateRest iwur;

   /**
    * Handle for getting all agents which are currently possibly absent.
    */
   protected final PossAbsRemoteIteratorRest qarir;

   /**
    * Create worklist-update-manager RESTful interface.
    * @param service the managed worklist update manager webservice
    */
   public WorklistUpdateManagerRest(WorklistUpdateManagerWebService service, RequestHandler reqHandler,
                                    ResponseHandler respHandler, ExceptionHandler excpHandler,
                                    ServiceResourceConfig srConf, Supplier<ObjectMapper> objectMapper, UnaryOperator<Exception> headerDataExcpAdapter)
   {
      super(service, reqHandler, respHandler, excpHandler, srConf, objectMapper, headerDataExcpAdapter);
      // The sub-resources are built only after the super constructor has run, because they take
      // the web service, the handlers and the configuration from it. They get method references
      // instead of the current object mapper and header adapter, so each use goes back through
      // this resource.
      icwr = new IncClientWorklistRest(getWebService().getIncWorklistWebService(), getRequestHandler(),
         getResponseHandler(), getExceptionHandler(), getServiceResourceConfig(), this::getObjectMapper,
         this::adaptHeaderData, Transformation::toRest);
      iwur = new IncWorklistUpdateRest(getWebService().getIncWorklistUpdateWebService(), getRequestHandler(),
         getResponseHandler(), getExceptionHandler(), getServiceResourceConfig(), this::getObjectMapper,
         this::adaptHeaderData);
      qarir = new PossAbsRemoteIteratorRest(getWebService().getQaRemoteIteratorWebService(), getRequestHandler(),
         getResponseHandler(), getExceptionHandler(), getServiceResourceConfig(), this::getObjectMapper,
         this::adaptHeaderData);
   }

   /**
    * Incrementally create a listing of items contained in the (possibly just created, partial) client worklist. Data
    * may be incomplete and can be streamed until the iterator has no more data.
    * @param worklistId id of worklist (top-level or execution)
    * @param count Number of items to stream per call. If not set otherwise during webservice configuration, a default
    *   value will be used.
    * @return data (maybe incomplete) referencing an iterator for streaming complete data.
    */
   @GET
   @Path("/IncrementalWorklist/client-worklist/{worklistId}")
   @SessionHeader
   @ApiLevel(ApiLevel.Level.PLUS)
   @OperationResponses(value = { @OperationResponse(statusCode = HTTP_CREATED, value = OperationResponse.DefaultResponsePlaceholder.class, description = "If the returned incremental worklist data has more data, it will remain on server-side until dropped. If there is no more data, it will be dropped on server-side and the default code HTTP_OK (200) will be returned."),
                                 @OperationResponse(statusCode = HTTP_BAD_REQUEST, value = ParameterException.class,
                                    description = "Caused by invalid header data for deserialising session token.") })
   public @Valid InitialIncClientWorklistData createDefaultClientWorklist(@NotNull @PathParam("worklistId") UUID worklistId,
                                                                                @Positive @Default("{iteratorDefaultCount}") @QueryParam("count") Integer count)
   {
      // The GET variant has no request body, so it passes no configuration. The PUT variant below
      // requires a non-null, validated one.
      return _createClientWorklist(worklistId, count, null);
   }

   /**
    * Incrementally create a listing of items contained in the (possibly just created, partial) client worklist. Data
    * may be incomplete and can be streamed until the iterator has no more data.
    * @param worklistId id of worklist (top-level or execution)
    * @param count Number of items to stream per call. If not set otherwise during webservice configuration, a default
    *   value will be used.
    * @param conf Transformation rules and filtering.
    * @return data (maybe incomplete) referencing an iterator for streaming complete data.
    */
   @PUT
   @Path("/IncrementalWorklist/client-worklist/{worklistId}")
   @SessionHeader
   @ApiLevel(ApiLevel.Level.PLUS)
   @OperationResponses(value = { @OperationResponse(statusCode = HTTP_CREATED, value = OperationResponse.DefaultResponsePlaceholder.class, description = "If the returned incremental worklist data has more data, it will remain on server-side until closed. If there is no more data, it will be closed on server-side and the default code HTTP_OK (200) will be returned."),
                                 @OperationResponse(statusCode = HTTP_BAD_REQUEST, value = ParameterException.class,
                                    description = "Caused by invalid header data for deserialising session token.") })
   public @Valid InitialIncClientWorklistData createClientWorklist(@NotNull @PathParam("worklistId") UUID worklistId,
                                                                         @Positive @Default("{iteratorDefaultCount}") @QueryParam("count") Integer count,
                                                                         @NotNull @Valid WorklistUpdateConfiguration conf)
   {
      // Shares all handling with the GET variant; only the configuration differs.
      return _createClientWorklist(worklistId, count, conf);
   }

   /**
    * Common functionality for {@link #createDefaultClientWorklist(UUID, Integer)} and
    * {@link #createClientWorklist(UUID, Integer, WorklistUpdateConfiguration)}.
    */
   protected InitialIncClientWorklistData _createClientWorklist(UUID worklistId, Integer count,
                                                                      WorklistUpdateConfiguration conf)
   {
      // When no count arrives, the configured iterator default is used, so the web service always
      // gets a non-null count. @Positive only rejects values that are present, so an explicit
      // count here is at least 1.
      if(null == count) count = getServiceResourceConfig().getIteratorDefaultCount();
      try
      {
         // The session comes from the request header through the session-management
         // Transformation. That one is written fully qualified because the imported Transformation
         // is the worklist-model one, which converts the REST configuration in the last argument.
         var iiwd = getWebService().createClientWorklistIncrementally(
            de.bellero.ilm.ws.rest.base.sessionmanagement.Transformation.fromRest(getRequestHandler()), worklistId,
            count, Transformation.fromRest(conf));
         // According to the declared responses, the status is 201 while the iterator still holds
         // data on the server and 200 once it is exhausted and dropped. The caller has to keep
         // streaming through the IncrementalWorklist sub-resource until it is done.
         return icwr.initIteratorAndRespStatus(iiwd);
      }
      catch(ParameterException pe)
      {
         // A ParameterException here comes from header data that cannot be turned into a session
         // token. It is adapted first and then wrapped as an expected exception, so the client
         // gets 400 instead of a server error.
         throw getExceptionHandler().wrapExpectedException(adaptHeaderData(pe), Response.Status.BAD_REQUEST);
      }
   }

   /**
    * Incrementally logon and create a listing of items contained in the client worklist. Data may be incomplete and
    * can be streamed until the iterator has no more data. The logged in agent must be referenced by the header of the
    * request.
    * @param count Number of items to stream per call. If not set otherwise during webservice configuration, a default
    *   value will be used.
    * @return data (maybe incomplete) referencing an iterator for streaming complete data.
    */
   @GET
   @Path("/IncrementalWorklist/client-worklist-logon")
   @SessionHeader
   @OperationResponses(value = { @OperationResponse(statusCode = HTTP_CREATED, value = OperationResponse.DefaultResponsePlaceholder.class, description = "If the returned incremental worklist data has more data, it will remain on server-side until dropped. If there is no more data, it will be dropped on server-side and the default code HTTP_OK (200) will be returned."),
                                 @OperationResponse(statusCode = HTTP_BAD_REQUEST, value = ParameterException.class,
                                    description = "Caused by invalid header data for deserialising session token.") })
   public @Valid @NotNull InitialIncClientWorklistData logonAndCreateDefaultClientWorklist(@Positive @Default("{iteratorDefaultCount}") @QueryParam("count") Integer count)
   {
      // Without a body no configuration is passed. The agent comes from the session header, not
      // from a parameter.
      return _logonAndCreateClientWorklist(count, null);
   }

   /**
    * Incrementally logon and create a listing of items contained in the client worklist. Data may be incomplete and
    * can be streamed until the iterator has no more data. The logged in agent must be referenced by the header of the
    * request.
    * @param count Number of items to stream per call. If not set otherwise during webservice configuration, a default
    *   value will be used.
    * @param conf Transformation rules and filtering.
    * @return data (maybe incomplete) referencing an iterator for streaming complete data.
    */
   @PUT
   @Path("/IncrementalWorklist/client-worklist-logon")
   @SessionHeader
   @OperationResponses(value = { @OperationResponse(statusCode = HTTP_CREATED, value = OperationResponse.DefaultResponsePlaceholder.class, description = "If the returned incremental worklist data has more data, it will remain on server-side until closed. If there is no more data, it will be closed on server-side and the default code HTTP_OK (200) will be returned."),
                                 @OperationResponse(statusCode = HTTP_BAD_REQUEST, value = ParameterException.class,
                                    description = "Caused by invalid header data for deserialising session token.") })
   public @Valid @NotNull InitialIncClientWorklistData logonAndCreateClientWorklist(@Positive @Default("{iteratorDefaultCount}") @QueryParam("count") Integer count,
                                                                                        @NotNull @Valid WorklistUpdateConfiguration conf)
   {
      return _logonAndCreateClientWorklist(count, conf);
   }

   /**
    * Common functionality for {@link #logonAndCreateDefaultClientWorklist(Integer)} and
    * {@link #logonAndCreateClientWorklist(Integer, WorklistUpdateConfiguration)}.
    */
   protected InitialIncClientWorklistData _logonAndCreateClientWorklist(Integer count, WorklistUpdateConfiguration conf)
   {
      // Same fallback as in _createClientWorklist, so both creation paths stream the same default
      // number of items per call.
      if(null == count) count = getServiceResourceConfig().getIteratorDefaultCount();
      try
      {
         var iiwd = getWebService().logonAndCreateClientWorklistIncrementally(
            de.bellero.ilm.ws.rest.base.sessionmanagement.Transformation.fromRest(getRequestHandler()), count,
            Transformation.fromRest(conf));
         // The logon variant uses the same incremental worklist iterator, so its data is streamed
         // through the same sub-resource and uses the same 201/200 status split.
         return icwr.initIteratorAndRespStatus(iiwd);
      }
      catch(ParameterException pe)
      {
         throw getExceptionHandler().wrapExpectedException(adaptHeaderData(pe), Response.Status.BAD_REQUEST);
      }
   }

   /** Sub-resource for incremental client worklists */
   @Path("/IncrementalWorklist")
   public @NotNull IncClientWorklistRest getIncrementalWorklists()
   {
      // Returns the single instance created in the constructor, so every request under
      // /IncrementalWorklist is served by the same object.
      return icwr;
   }

   /**
    * Incrementally get updates for a worklist. Data may be incomplete and can be streamed until the iterator has no
    * more data.
    * @param worklistId id of worklist (top-level or execution)
    * @param count Number of items to stream per call. If not set otherwise during webservice configuration, a default
    *   value will be used.
    * @return data (maybe incomplete) referencing an iterator for streaming complete data.
    */
   @GET
   @Path("/IncrementalWorklistUpdate/update/{worklistId}")
   @SessionHeader
   @OperationResponses(value = { @OperationResponse(statusCode = HTTP_CREATED, value = OperationResponse.DefaultResponsePlaceholder.class, description = "If the returned incremental worklist update data has more data, it will remain on server-side until dropped. If there is no moredata, it will be dropped on server-side and the default code HTTP_OK (200) will be returned."),
                                 @OperationResponse(statusCode = HTTP_BAD_REQUEST, value = ParameterException.class,
                                    description = "Caused by invalid header data for deserialising session token.") })
   public @Valid InitialIncWorklistUpdateData getAllWorklistUpdates(@NotNull @PathParam("worklistId") UUID worklistId,
         @Positive @Default("{iteratorDefaultCount}") @QueryParam("count") Integer count)
   {
      // GET has no body, so there is neither a since-revision nor a filter.
      return _getWorklistUpdates(worklistId, count, null);
   }

   /**
    * Incrementally get updates for a worklist. Data may be incomplete and can be streamed until the iterator has no
    * more data.
    * @param worklistId id of worklist (top-level or execution)
    * @param count Number of items to stream per call. If not set otherwise during webservice configuration, a default
    *   value will be used.
    * @param revWithFilter includes filter and requested revision to stream updates since that.
    * @return data (maybe incomplete) referencing an iterator for streaming complete data.
    */
   @PUT
   @Path("/IncrementalWorklistUpdate/update/{worklistId}")
   @SessionHeader
   @OperationResponses(value = { @OperationResponse(statusCode = HTTP_CREATED, value = OperationResponse.DefaultResponsePlaceholder.class, description = "If the returned incremental worklist update data has more data, it will remain on server-side until closed. If there is no moredata, it will be closed on server-side and the default code HTTP_OK (200) will be returned."),
                                 @OperationResponse(statusCode = HTTP_BAD_REQUEST, value = ParameterException.class,
                                    description = "Caused by invalid header data for deserialising session token.") })
   public @Valid InitialIncWorklistUpdateData getWorklistUpdates(@NotNull @PathParam("worklistId") UUID worklistId,
         @Positive @Default("{iteratorDefaultCount}") @QueryParam("count") Integer count,
         @NotNull @Valid SinceRevisionWithFilter revWithFilter)
   {
      return _getWorklistUpdates(worklistId, count, revWithFilter);
   }

   /**
    * Common functionality for {@link #getAllWorklistUpdates(UUID, Integer)} and
    * {@link #getWorklistUpdates(UUID, Integer, SinceRevisionWithFilter)}.
    */
   protected InitialIncWorklistUpdateData _getWorklistUpdates(UUID worklistId, Integer count,
                                                                    SinceRevisionWithFilter revWithFilter)
   {
      if(null == count) count = getServiceResourceConfig().getIteratorDefaultCount();
      
      // The GET variant passes no body. Revision and filter then both stay null, which requests
      // all updates without a since-revision and without filtering.
      WorklistRevision sinceRevision = null;
      ClientWorklistItemFilter filter = null;
      if(null != revWithFilter)
      {
         sinceRevision = revWithFilter.sinceRevision;
         filter = revWithFilter.filter;
      }
      
      try
      {
         // The argument order differs from the REST signature. The since-revision comes before
         // count and the filter comes last, so check the order when adding parameters.
         var iiwud = getWebService().getWorklistUpdatesIncrementally(
            de.bellero.ilm.ws.rest.base.sessionmanagement.Transformation.fromRest(getRequestHandler()), worklistId,
            sinceRevision, count, filter);
         // Updates use their own iterator sub-resource, not the one for client worklists, so
         // continuation calls go to /IncrementalWorklistUpdate.
         return iwur.initIteratorAndRespStatus(iiwud);
      }
      catch(ParameterException pe)
      {
         throw getExceptionHandler().wrapExpectedException(adaptHeaderData(pe), Response.Status.BAD_REQUEST);
      }
   }

   /** Sub-resource for incremental worklist updates */
   @Path("/IncrementalWorklistUpdate")
   public @NotNull IncWorklistUpdateRest getIncrementalWorklistUpdates()
   {
      // Same shared instance for every request under /IncrementalWorklistUpdate.
      return iwur;
   }


   /**
    * Register for updates of a client-worklist via SSE.
    *
    * You have to be registered to receive events via operation /sse.
    * The events sent via SSE are JSON encoded WorklistUpdateNotification or WorklistUpdate depending on whether the
    * designated WorklistUpdateConfiguration is notifyOnly.
    * Event names will be 'client-worklist-update-notification' resp. 'client-worklist-update'.
    */
   @POST
   @Path("/client-worklist-subscription/sse")
   @SessionHeader
   @ApiLevel(ApiLevel.Level.ADVANCED)
   @OperationResponse(statusCode = HTTP_BAD_REQUEST, value = ParameterException.class,
         description = "Caused by invalid header data for deserialising session token.")
   @Operation(description = "You have to be registered to receive events via operation /sse. "
      + "The events sent via SSE are JSON encoded WorklistUpdateNotification or WorklistUpdate depending on whether the "
      + "designated WorklistUpdateConfiguration is notifyOnly. Event names will be 'client-worklist-update-notification' resp. 'client-worklist-update'.")
   public void registerClientWorklistSse(@NotNull @Valid ClientWorklistSseCallbackData callback)
   {
      // Events are written to the SSE connection named in the callback data through the configured
      // SSE handler. The client must already be registered via /sse, as the operation description
      // states.
      var stub = new ClientWorklistSseStub(callback.clientWorklistId, callback.sseConn,
         getServiceResourceConfig().getSseHandler(), this::getObjectMapper, getWebService().getLogService());
      // Both registration variants pass the same fields to the common method. Only the callback
      // stub differs, so behaviour shared by SSE and REST callbacks belongs in
      // _registerClientWorklist.
      _registerClientWorklist(callback.id, callback.clientWorklistId, callback.agent, callback.wuConf,
         callback.revision, stub);
   }

   /**
    * Register for updates of a client-worklist. Updates on the client worklist will be sent to the given REST
    * callback.
    */
   @POST
   @Path("/client-worklist-subscription/callback")
   @SessionHeader
   @ApiLevel(ApiLevel.Level.FULL)
   @OperationResponses(value = { @OperationResponse(statusCode = HTTP_CREATED, replacesDefault = true,
         value = OperationResponse.DefaultResponsePlaceholder.class, description = "default response"),
      @OperationResponse(statusCode = HTTP_BAD_REQUEST, value = ParameterException.class,
         description = "Caused by invalid header data for deserialising session token.") })
   public void registerClientWorklistCallback(@NotNull @Valid 
   @Callback(callbackUrlExpression = "{$request.body#/worklistCallback}", iFace = ClientWorklistRest.class)
   ClientWorklistRestCallbackData callback)
   {
      // The 201 status is set before the stub is created and the registration is attempted,
      // matching the response that replaces the default. The SSE variant does not set it and keeps
      // the default status.
      getResponseHandler().setCurrentStatus(Response.Status.CREATED, null);
      var stub = new ClientWorklistRestStub(callback.clientWorklistId, callback.worklistCallback,
         this::getObjectMapper, getWebService().getLogService());
      _registerClientWorklist(callback.id, callback.clientWorklistId, callback.agent, callback.wuConf,
         callback.revision, stub);
   }

   /**
    * Common functionality for {@link #registerClientWorklistSse(ClientWorklistSseCallbackData)} and
    * {@link #registerClientWorklistCallback(ClientWorklistRestCallbackData)}.
    */
   protected void _registerClientWorklist(UUID id, Long cwId, QualifiedAgent agent, WorklistUpdateConfiguration wuConf,
                                                WorklistRevision revision, ClientWorklistCallback callback)
   {
      try
      {
         // The revision and agent from the request are passed unchanged. Only the update
         // configuration needs conversion from its REST form.
         getWebService().addUpdateableClientWorklist(
            de.bellero.ilm.ws.rest.base.sessionmanagement.Transformation.fromRest(getRequestHandler()), id, cwId,
            agent, Transformation.fromRest(wuConf), revision, callback);
      }
      catch(ParameterException pe)
      {
         throw getExceptionHandler().wrapExpectedException(adaptHeaderData(pe), Response.Status.BAD_REQUEST);
      }
   }

   /**
    * Unregister from updates on a client worklist.
    */
   @DELETE
   @Path("/client-worklist-unsubscription/{worklistId}/{clientWorklistId}")
   @SessionHeader
   @ApiLevel(ApiLevel.Level.ADVANCED)
   @OperationResponse(statusCode = HTTP_BAD_REQUEST, value = ParameterException.class,
         description = "Caused by invalid header data for deserialising session token.")
   public void unregisterClientWorklistCallback(@NotNull @PathParam("worklistId") UUID worklistId,
                                                                      @NotNull @PathParam("clientWorklistId") Long clientWorklistId)
   {
      try
      {
         // The unregistration is keyed by the worklist id and the client worklist id, both taken
         // from the path.
         getWebService().removeUpdateableClientWorklist(
            de.bellero.ilm.ws.rest.base.sessionmanagement.Transformation.fromRest(getRequestHandler()), worklistId,
            clientWorklistId);
      }
      catch(ParameterException pe)
      {
         throw getExceptionHandler().wrapExpectedException(adaptHeaderData(pe), Response.Status.BAD_REQUEST);
      }
   }

   /**
    * Check whether a client worklist is registered for updates on a worklist.
    */
   @GET
   @Path("/client-worklist-subscription/{worklistId}/{clientWorklistId}")
   @SessionHeader
   @ApiLevel(ApiLevel.Level.EXPERT)
   @OperationResponse(statusCode = HTTP_BAD_REQUEST, value = ParameterException.class,
         description = "Caused by invalid header data for deserialising session token.")
   public @NotNull Boolean isRegisteredForUpdates(@NotNull @PathParam("worklistId") UUID worklistId,
                                                              @NotNull @PathParam("clientWorklistId") Long clientWorklistId)
   {
      try
      {
         // The web service answer is returned as is. A header problem yields 400 instead of false.
         return getWebService().isRegisteredForUpdates(
            de.bellero.ilm.ws.rest.base.sessionmanagement.Transformation.fromRest(getRequestHandler()), worklistId,
            clientWorklistId);
      }
      catch(ParameterException pe)
      {
         throw getExceptionHandler().wrapExpectedException(adaptHeaderData(pe), Response.Status.BAD_REQUEST);
      }
   }

   /**
    * Explicitly reject a worklist item.
    *
    * @param worklistId id of the worklist to which the item belongs.
    */
   @GET
   @Path("/{worklistId}/{itemId}/rejection")
   @SessionHeader
   @ApiLevel(ApiLevel.Level.EXPERT)
   @OperationResponse(statusCode = HTTP_BAD_REQUEST, value = ParameterException.class,
      description = "Caused by invalid header data for deserialising session token.")
   public void rejectWorklistItem(@NotNull @PathParam("worklistId") UUID worklistId,
                                        @NotNull @PathParam("itemId") UUID itemId)
   {
      try
      {
         // Both ids come from the path, and the result of the rejection is not reported back to
         // the caller.
         getWebService().rejectWorklistItem(
            de.bellero.ilm.ws.rest.base.sessionmanagement.Transformation.fromRest(getRequestHandler()), worklistId,
            itemId);
      }
      catch(ParameterException pe)
      {
         throw getExceptionHandler().wrapExpectedException(adaptHeaderData(pe), Response.Status.BAD_REQUEST);
      }
   }

   /**
    * Update the individual settings of the given client worklist item.
    */
   @PUT
   @Path("/individual-settings")
   @SessionHeader
   @ApiLevel(ApiLevel.Level.PLUS)
   @OperationResponse(statusCode = HTTP_BAD_REQUEST, value = ParameterException.class,
      description = "Caused by invalid header data for deserialising session token.")
   public @NotNull Boolean updateIndividualSettings(@NotNull @Valid ClientWorklistItem item)
   {
      try
      {
         // The item is passed in its REST form without conversion, and the web service result is
         // returned unchanged.
         return getWebService().updateIndividualSettings(
            de.bellero.ilm.ws.rest.base.sessionmanagement.Transformation.fromRest(getRequestHandler()), item);
      }
      catch(ParameterException pe)
      {
         throw getExceptionHandler().wrapExpectedException(adaptHeaderData(pe), Response.Status.BAD_REQUEST);
      }
   }

   /**
    * Get input data context
    */
   @GET
   @Path("/{itemId}/attached-data-context")
   @SessionHeader
   @ApiLevel(ApiLevel.Level.ADVANCED)
   @OperationResponse(statusCode = HTTP_BAD_REQUEST, value = ParameterException.class,
      description = "Caused by invalid header data for deserialising session token.")
   public @NotNull @Valid InputDataContext getAttachedDataContext(@NotNull @PathParam("itemId") UUID itemId)
   {
      try
      {
         return getWebService().getAttachedDataContext(
            de.bellero.ilm.ws.rest.base.sessionmanagement.Transformation.fromRest(getRequestHandler()), itemId);
      }
      catch(ParameterException pe)
      {
         throw getExceptionHandler().wrapExpectedException(adaptHeaderData(pe), Response.Status.BAD_REQUEST);
      }
   }

   /**
    * Get iterator to stream the resources attached to / used by a work item.
    * @param count Number of items to stream per call. If not set otherwise during webservice configuration, a default
    *   value will be used.
    */
   @GET
   @Path("/{itemId}/attached-resources")
   @SessionHeader
   @ApiLevel(ApiLevel.Level.ADVANCED)
   @OperationResponses(value = { @OperationResponse(statusCode = HTTP_BAD_REQUEST, value = ParameterException.class,
                                    description = "Caused by invalid header data for deserialising session token."),
                                 @OperationResponse(statusCode = HTTP_INTERNAL_ERROR,
                                    value = { DataSourceException.class, DataConsistencyException.class })
   })
   public @Valid ResInstInitialRemoteIteratorData getAttachedResources(@NotNull @PathParam("itemId") UUID itemId,
         @Positive @Default("{iteratorDefaultCount}") @QueryParam("count") Integer count,
         @Positive @QueryParam("aliveTime") Long aliveTime)
   {
      // An absent count becomes the configured iterator default before the web service is called.
      if(null == count) count = getServiceResourceConfig().getIteratorDefaultCount();

      try
      {
         // The web service result is returned as is. It is not registered with any of the iterator
         // sub-resources of this class.
         return getWebService().getAttachedResources(
            de.bellero.ilm.ws.rest.base.sessionmanagement.Transformation.fromRest(getRequestHandler()), itemId,
            count);
      }
      catch(ParameterException pe)
      {
         throw getExceptionHandler().wrapExpectedException(adaptHeaderData(pe), Response.Status.BAD_REQUEST);
      }
      catch(DataSourceException | DataConsistencyException e)
      {
         // Data-source and consistency failures do not concern the request header. They are
         // therefore wrapped without adaptHeaderData and mapped to 500, matching the declared
         // internal-error responses.
         throw getExceptionHandler().wrapExpectedException(e, Response.Status.INTERNAL_SERVER_ERROR);
      }
   }

   /**
    * Set the mail notification for the given mail receiver.
    */
   @POST
   @Path("/mail-notification")
   @SessionHeader
   @ApiLevel(ApiLevel.Level.PLUS)
   @OperationResponse(statusCode = HTTP_BAD_REQUEST, value = ParameterException.class,
      description = "Caused by invalid header data for deserialising session token.")
   public void setMailNotification(@NotNull @Valid MailNotificationData mnd)
   {
      try
      {
         // Only the configuration part of the mail data is converted. Receiver and notify flag are
         // passed as received.
         getWebService().setMailNotification(
            de.bellero.ilm.ws.rest.base.sessionmanagement.Transformation.fromRest(getRequestHandler()),
            mnd.mailReceiver, mnd.mailNotify, Transformation.fromRest(mnd.conf));
      }
      catch(ParameterException pe)
      {
         throw getExceptionHandler().wrapExpectedException(adaptHeaderData(pe), Response.Status.BAD_REQUEST);
      }
   }

   /**
    * Get mail notification information for the given mail receiver.
    */
   @PUT
   @Path("/mail-notification")
   @SessionHeader
   @ApiLevel(ApiLevel.Level.PLUS)
   @OperationResponse(statusCode = HTTP_BAD_REQUEST, value = ParameterException.class,
      description = "Caused by invalid header data for deserialising session token.")
   public @Valid WorklistUpdateConfiguration getMailNotificationInformation(@NotNull @Valid QualifiedAgent mailReceiver)
   {
      try
      {
         // The web service returns the model configuration, and it is converted back into the REST
         // type. This is the reverse of the conversion in setMailNotification.
         return Transformation.toRest(getWebService().getMailNotificationInformation(
            de.bellero.ilm.ws.rest.base.sessionmanagement.Transformation.fromRest(getRequestHandler()),
            mailReceiver));
      }
      catch(ParameterException pe)
      {
         throw getExceptionHandler().wrapExpectedException(adaptHeaderData(pe), Response.Status.BAD_REQUEST);
      }
   }

   /**
    * Get all agents which are currently possibly absent.
    *
    * @param count Number of items to stream per call. If not set otherwise during webservice configuration, a default
    *   value will be used.
    * @param aliveTime alive time of the remote iterator
    * @see #setAbsent(AbsenceData)
    */
   @GET
   @Path("/PossibleAbsenteeIterator/possible-absentee")
   @SessionHeader
   @ApiLevel(ApiLevel.Level.PLUS)
   @OperationResponses(value = { @OperationResponse(statusCode = HTTP_CREATED, value = OperationResponse.DefaultResponsePlaceholder.class,
                                    description = "If the returned remote iterator has more data, it will remain on server-side until closed. If the iterator has no more, it will be closed on server-side and the default code HTTP_OK (200) will be returned."),
                                 @OperationResponse(statusCode = HTTP_BAD_REQUEST, value = ParameterException.class,
                                    description = "Caused by invalid header data for deserialising session token."),
                                 @OperationResponse(statusCode = HTTP_INTERNAL_ERROR,
                                    value = { DataSourceException.class, DataConsistencyException.class, IOException.class }) })
   public @Valid QaInitialRemoteIteratorData getPossibleAbsentees(
         @Positive @Default("{iteratorDefaultCount}") @QueryParam("count") Integer count,
         @Positive @QueryParam("aliveTime") Long aliveTime)
   {
      // Same fallback as for the worklist iterators: an absent count becomes the configured
      // default.
      if(null == count) count = getServiceResourceConfig().getIteratorDefaultCount();

      try
      {
         var ret = getWebService().getPossibleAbsenteesIterator(
            de.bellero.ilm.ws.rest.base.sessionmanagement.Transformation.fromRest(getRequestHandler()), count);
         // aliveTime has no default and may be null; it is passed unchanged to the iterator setup.
         // As with the worklist iterators, the status is 201 while data remains on the server and
         // 200 once the iterator is closed.
         return qarir.initIteratorAndRespStatus(ret, aliveTime);
      }
      catch(ParameterException pe)
      {
         throw getExceptionHandler().wrapExpectedException(adaptHeaderData(pe), Response.Status.BAD_REQUEST);
      }
      catch(DataSourceException | DataConsistencyException e)
      {
         throw getExceptionHandler().wrapExpectedException(e, Response.Status.INTERNAL_SERVER_ERROR);
      }
   }

   /** Sub-resource for iterating possible absentees */
   @Path("/PossibleAbsenteeIterator")
   @ApiLevel(ApiLevel.Level.PLUS)
   public @NotNull PossAbsRemoteIteratorRest getPossibleAbsenteeIterator()
   {
      // Same shared instance for every request under /PossibleAbsenteeIterator. It continues the
      // iterators started by getPossibleAbsentees.
      return qarir;
   }

   /**
    * Set an agent as absent.
    *
    * @param req the absentee, the absence period and the substitution rule.
    */
   @PUT
   @Path("/absence")
   @SessionHeader
   @ApiLevel(ApiLevel.Level.PLUS)
   @OperationResponse(statusCode = HTTP_BAD_REQUEST, value = ParameterException.class,
         description = "Caused by invalid header data for deserialising session token.")
   public void setAbsent(@NotNull @Valid AbsenceData req)
   {
      try
      {
         // The absentee, period bounds and substitution rule are passed as received; this method
         // does not check the order of from and to.
         getWebService().setAbsent(
            de.bellero.ilm.ws.rest.base.sessionmanagement.Transformation.fromRest(getRequestHandler()), req.absentee,
            req.from, req.to, req.substitutionRule);
      }
      catch(ParameterException pe)
      {
         throw getExceptionHandler().wrapExpectedException(adaptHeaderData(pe), Response.Status.BAD_REQUEST);
      }
   }

   /**
    * Drop the absence of the given agent.
    *
    * @see #setAbsent(AbsenceData)
    */
   @POST
   @Path("/absence")
   @SessionHeader
   @ApiLevel(ApiLevel.Level.ADVANCED)
   @OperationResponse(statusCode = HTTP_BAD_REQUEST, value = ParameterException.class,
         description = "Caused by invalid header data for deserialising session token.")
   public void dropAbsence(@NotNull @Valid QualifiedAgent absentee)
   {
      try
      {
         // POST on /absence drops an absence, while PUT on the same path sets one.
         getWebService().dropAbsence(
            de.bellero.ilm.ws.rest.base.sessionmanagement.Transformation.fromRest(getRequestHandler()), absentee);
      }
      catch(ParameterException pe)
      {
         throw getExceptionHandler().wrapExpectedException(adaptHeaderData(pe), Response.Status.BAD_REQUEST);
      }
   }

   /**
    * Collect absence data for the given absentee.
    */
   @PUT
   @Path("/presence")
   @SessionHeader
   @ApiLevel(ApiLevel.Level.PLUS)
   @OperationResponse(statusCode = HTTP_BAD_REQUEST, value = ParameterException.class,
         description = "Caused by invalid header data for deserialising session token.")
   public @Valid AbsenceInformation getAbsenceInformation(@NotNull @Valid QualifiedAgent absentee)
   {
      try
      {
         // PUT on /presence reads the absence data, while POST on the same path sets the agent
         // present.
         return getWebService().getAbsenceInformation(
            de.bellero.ilm.ws.rest.base.sessionmanagement.Transformation.fromRest(getRequestHandler()), absentee);
      }
      catch(ParameterException pe)
      {
         throw getExceptionHandler().wrapExpectedException(adaptHeaderData(pe), Response.Status.BAD_REQUEST);
      }
   }

   /**
    * Set the given (possibly formerly absent) agent as present.
    */
   @POST
   @Path("/presence")
   @SessionHeader
   @ApiLevel(ApiLevel.Level.PLUS)
   @OperationResponse(statusCode = HTTP_BAD_REQUEST, value = ParameterException.class,
         description = "Caused by invalid header data for deserialising session token.")
   public void setPresent(@NotNull @Valid QualifiedAgent absentee)
   {
      try
      {
         // Marks the agent as present; getAbsenceInformation uses the same path with PUT.
         getWebService().setPresent(
            de.bellero.ilm.ws.rest.base.sessionmanagement.Transformation.fromRest(getRequestHandler()), absentee);
      }
      catch(ParameterException pe)
      {
         throw getExceptionHandler().wrapExpectedException(adaptHeaderData(pe), Response.Status.BAD_REQUEST);
      }
   }

   /** To add ClientWorklistCallbackData to the model. */
   @POST
   @Path("/cwcdmodel-types")
   public void addClientWorklistCallbackDataToModel(ClientWorklistCallbackData cwcd)
   {
      //no-op
   }
}
