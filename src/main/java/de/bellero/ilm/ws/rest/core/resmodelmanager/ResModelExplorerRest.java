package de.bellero.ilm.ws.rest.core.resmodelmanager;

import static de.bellero.ilm.ws.rest.base.sessionmanagement.Transformation.fromRest;
import static javax.ws.rs.core.Response.Status.BAD_REQUEST;
import static javax.ws.rs.core.Response.Status.INTERNAL_SERVER_ERROR;

import com.fasterxml.jackson.databind.ObjectMapper;

import de.bellero.adept2.base.communication.rest.ExceptionHandler;
import de.bellero.adept2.base.communication.rest.RequestHandler;
import de.bellero.adept2.base.communication.rest.ResponseHandler;
import de.bellero.adept2.base.communication.rest.ServiceResourceConfig;
import de.bellero.adept2.model.communication.webservice.ApiLevel;
import de.bellero.adept2.model.communication.webservice.ApiLevel.Level;
import de.bellero.adept2.model.communication.webservice.Default;
import de.bellero.adept2.model.communication.webservice.OperationResponse;
import de.bellero.adept2.model.communication.webservice.OperationResponse.DefaultResponsePlaceholder;
import de.bellero.adept2.model.communication.webservice.OperationResponses;
import de.bellero.adept2.model.communication.webservice.Resource;
import de.bellero.adept2.model.communication.webservice.SessionHeader;
import de.bellero.ilm.core.resmodelmanager.XPathEvaluationException;
import de.bellero.ilm.model.common.DataConsistencyException;
import de.bellero.ilm.model.resourcemodel.IdUdtInitialRemoteIteratorData;
import de.bellero.ilm.model.resourcemodel.IdentifiedUdtValue;
import de.bellero.ilm.model.resourcemodel.ResInitialRemoteIteratorData;
import de.bellero.ilm.model.resourcemodel.ResourceInstance;
import de.bellero.ilm.util.DataSourceException;
import de.bellero.ilm.util.ParameterException;
import de.bellero.ilm.ws.core.resmodelmanager.ResModelExplorerWebService;
import de.bellero.ilm.ws.rest.base.service.AbstractSubResource;
import de.bellero.ilm.ws.rest.model.resourcemodel.IdUdtRemoteIteratorRest;
import de.bellero.ilm.ws.rest.model.resourcemodel.ResRemoteIteratorRest;

import java.io.IOException;
import java.util.function.Supplier;
import java.util.function.UnaryOperator;

import javax.validation.Valid;
import javax.validation.constraints.NotBlank;
import javax.validation.constraints.NotNull;
import javax.validation.constraints.Positive;
import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;

/**
 * This interface provides all needed methods to get and iterate over all the {@link ResourceInstance}s of a ResourceModel.
 * 
 */
@Resource("ResModelExplorer")
@Produces(MediaType.APPLICATION_JSON)
@Consumes(MediaType.APPLICATION_JSON)
public class ResModelExplorerRest extends AbstractSubResource<ResModelExplorerWebService>
{
   /**
    * Iterator sub-resource for resources. It is built once in the constructor and reused for every
    * request, so all iterator calls share this resource's handlers.
    */
   protected final ResRemoteIteratorRest rrir;

   /**
    * Iterator sub-resource for UDTs, built and shared the same way as rrir.
    */
   protected final IdUdtRemoteIteratorRest urir;

   public ResModelExplorerRest(ResModelExplorerWebService wService, RequestHandler reqHandler, ResponseHandler respHandler,
         ExceptionHandler excpHandler, ServiceResourceConfig cfg, Supplier<ObjectMapper> objectMapper, UnaryOperator<Exception> headerDataExcpAdapter)
   {
      super(wService, reqHandler, respHandler, excpHandler, cfg, objectMapper, headerDataExcpAdapter);

      // This must come after super(...) because the getters read what the base class stored. The
      // sub-resource receives this::getObjectMapper and this::adaptHeaderData instead of the raw
      // constructor arguments, so it serialises and adapts exceptions exactly as this resource
      // does.
      rrir = new ResRemoteIteratorRest(getWebService().getResRemoteIteratorWebService(), getRequestHandler(), getResponseHandler(),
         getExceptionHandler(), getServiceResourceConfig(), this::getObjectMapper, this::adaptHeaderData);

      // Same wiring as for rrir, but backed by the UDT iterator web service.
      urir = new IdUdtRemoteIteratorRest(getWebService().getUdtRemoteIteratorWebService(), getRequestHandler(), getResponseHandler(),
         getExceptionHandler(), getServiceResourceConfig(), this::getObjectMapper, this::adaptHeaderData);
   }

   /**
    * Create a new RemoteResourceIterator. This iterator is used to browse over all active {@link ResourceInstance}s registered in the model.
    *
    * @param count
    *           the number of {@link ResourceInstance}s to be returned with every call to the iterator's {@link RemoteResourceIterator#getNext(int)}
    *           operation, must be positive
    * @param aliveTime
    *           the time the iterator remains 'alive' on server-side. After that time it will be disposed to prevent server-side memory leaks. If in
    *           the meantime some operations are called on the iterator, the time to live is renewed. if null then the default iteratorAliveTime from
    *           resource configuration is used.
    * @return An ID for the Remote Resource Iterator - which can be used to browse over the Resource instances in the model. Further, an initial
    *         resource result can be obtained, which may not exceed the given 'count' and is limited further only due to the underlying database
    *         limitations.
    * @throws ParameterException
    *            If Caused by {@link SessionHeader} a deserialization error of the session token.
    *
    * @throws WebApplicationException
    *            A general wrapping of checked exceptions. In particular:
    * <p>
    *            the known cause {@link IllegalStateException}: a ResourceModel is not selected.<br>
    *            the known cause {@link IllegalArgumentException}: If the passed action count is smaller than 1<br>
    *            the known cause {@link IOException}: In case the iterator for Resource ids can't be created.<br>
    *            the known cause {@link DataSourceException}: if there are connection problems with the internal database.<br>
    *            the known cause {@link DataConsistencyException}: if the ResourceModel cannot be restored from the data source.
    */

   @GET
   @Path("/ResourceIterator/resource")
   @SessionHeader
   @OperationResponses({ @OperationResponse(statusCode = 201, value = DefaultResponsePlaceholder.class,
                                            description = "If the returned remote iterator has more data, it will remain on server-side until closed. "
                                                  + "If the iterator has no more, it will be closed on server-side and the default code "
                                                  + "HTTP_OK (200) will be returned."),
         @OperationResponse(statusCode = 400, value = ParameterException.class,
               description = "Caused by invalid header data for deserialising session token."),
         @OperationResponse(statusCode = 500, value = { DataSourceException.class, DataConsistencyException.class, IOException.class }) })
   @Valid
   public ResInitialRemoteIteratorData getAllResources(@Positive @Default("{iteratorDefaultCount}") @QueryParam("count") Integer count,
         @Positive @QueryParam("aliveTime") Long aliveTime)
   {
      try
      {
         // The fallback from the configuration is not checked by @Positive, which only sees the
         // value given in the query. Bean validation treats a missing count as valid.
         if (count == null) // count is still null despite @Default if it is not defined in the URI
            count = getServiceResourceConfig().getIteratorDefaultCount();
         // Only the first page is fetched here. It holds at most count resources and may be
         // smaller because of database limits.
         ResInitialRemoteIteratorData ret = getWebService().getAllResources(fromRest(getRequestHandler()), count);
         // Registers the iterator with aliveTime and sets the status. A null aliveTime means the
         // configured default. As declared above, the status is 201 while more data remain on the
         // server and 200 once the iterator has already been closed.
         return rrir.initIteratorAndRespStatus(ret, aliveTime);
      }
      catch (ParameterException pe)
      {
         // Header problems are the client's fault and become 400 after adaptHeaderData.
         throw getExceptionHandler().wrapExpectedException(adaptHeaderData(pe), BAD_REQUEST);
      }
      catch (DataSourceException | DataConsistencyException e)
      {
         // Database and restore failures become 500. They skip adaptHeaderData because they do not
         // come from the request.
         throw getExceptionHandler().wrapExpectedException(e, INTERNAL_SERVER_ERROR);
      }
   }

   /**
    * The REST sub-resource for "ResourceRemoteIterator".
    */
   @Path("/ResourceIterator")
   @NotNull
   public ResRemoteIteratorRest getResourceIterator()
   {
      // Always the instance created in the constructor. JAX-RS dispatches the rest of the path
      // under /ResourceIterator to it.
      return rrir;
   }

   /**
    * Create a new IdUdtRemoteIterator. This iterator is used to browse over all UDTs in the model.
    * 
    * @param count
    *           the number of UDTs to be returned with every call to the iterator's {@link IdUdtRemoteIterator#getNext(int)} operation, must be
    *           positive
    * @param aliveTime
    *           the time the iterator remains 'alive' on server-side. After that time it will be disposed to prevent server-side memory leaks. If in
    *           the meantime some operations are called on the iterator, the time to live is renewed. if null then the default iteratorAliveTime from
    *           resource configuration is used.
    * @return An ID for the Remote UDT Iterator - which can be used to browse over the UDT in the model. Further, an initial UDT map result can be
    *         obtained, which may not exceed the given 'count' and is limited further only due to the underlying database limitations.
    * 
    * @throws ParameterException
    *            In particular:{@link SessionHeader}
    * @throws WebApplicationException
    *            A general wrapping of checked exceptions. In particular:
    * <p>
    *            the known cause {@link IllegalStateException}: a ResourceModel is not selected.
    */
   @GET
   @Path("/UdtIterator/udt")
   @SessionHeader
   @ApiLevel(Level.ADVANCED)
   @OperationResponses({ @OperationResponse(statusCode = 201, value = DefaultResponsePlaceholder.class,
                                            description = "If the returned remote iterator has more data, it will remain on server-side until closed. "
                                                  + "If the iterator has no more, it will be closed on server-side and the default code "
                                                  + "HTTP_OK (200) will be returned."),
         @OperationResponse(statusCode = 400, value = ParameterException.class,
               description = "Caused by invalid header data for deserialising session token."),
         @OperationResponse(statusCode = 500, value = { DataSourceException.class, DataConsistencyException.class, IOException.class }) })
   @Valid
   public IdUdtInitialRemoteIteratorData getAllUdts(@Positive @Default("{iteratorDefaultCount}") @QueryParam("count") Integer count,
         @Positive @QueryParam("aliveTime") Long aliveTime)
   {
      try
      {
         // Same fallback as for resources. A count taken from the configuration is not checked by
         // @Positive.
         if (count == null) // count is still null despite @Default if it is not defined in the URI
            count = getServiceResourceConfig().getIteratorDefaultCount();

         // First page of UDTs, at most count entries.
         IdUdtInitialRemoteIteratorData ret = getWebService().getAllUdts(fromRest(getRequestHandler()), count);
         // Uses the UDT iterator sub-resource, so the iterator is registered and later browsed
         // there, not in rrir.
         return urir.initIteratorAndRespStatus(ret, aliveTime);
      }
      catch (ParameterException pe)
      {
         // Header problems become 400.
         throw getExceptionHandler().wrapExpectedException(adaptHeaderData(pe), BAD_REQUEST);
      }
      catch (DataSourceException | DataConsistencyException e)
      {
         // Database and restore failures become 500 without header adaptation.
         throw getExceptionHandler().wrapExpectedException(e, INTERNAL_SERVER_ERROR);
      }
   }

   /**
    * The REST sub-resource for "IdUdtIterator".
    */
   @Path("/IdUdtIterator")
   @ApiLevel(Level.ADVANCED)
   @NotNull
   public IdUdtRemoteIteratorRest getUdtIterator()
   {
      // Always the instance created in the constructor.
      return urir;
   }

   /**
    * Create a new RemoteResourceIterator. This iterator is used to browse over all {@link ResourceInstance}s registered in the model, matching to a
    * XPath expression. This includes only resources resolvable to concrete types, not virtual ones.
    * 
    * @param includeParents
    *           whether parent {@link ResourceInstance}s should be included or not. If the queried result includes a child resource instance, it's
    *           parent can also be included in the result, if not otherwise specified with this parameter.
    * @param count
    *           the number of {@link ResourceInstance}s to be returned with every call to the iterator's {@link RemoteResourceIterator#getNext(int)}
    *           operation, must be positive
    * @param aliveTime
    *           the time the iterator remains 'alive' on server-side. After that time it will be disposed to prevent server-side memory leaks. If in
    *           the meantime some operations are called on the iterator, the time to live is renewed. if null then the default iteratorAliveTime from
    *           resource configuration is used.
    * @param xpath
    *           the XPath expression to be used
    * @return An ID for the Remote Resource Iterator - which can be used to browse over the Resource instances in the model. Further, an initial
    *         resource result can be obtained, which may not exceed the given 'count' and is limited further only due to the underlying database
    *         limitations.
    * @throws ParameterException
    *            If Caused by {@link SessionHeader} a deserialization error of the session token.
    *
    * @throws WebApplicationException
    *            A general wrapping of checked exceptions. In particular:
    * 
    *            the known cause {@link IllegalStateException}: a ResourceModel is not selected.<br>
    *            the known cause {@link XPathEvaluationException}: if the XPath expression is invalid.<br>
    *            the known cause {@link IllegalArgumentException}: If the passed action count is smaller than 1<br>
    *            the known cause {@link IOException}: In case the iterator for Resource ids can't be created.<br>
    *            the known cause {@link DataSourceException}: if there are connection problems with the internal database.<br>
    *            the known cause {@link DataConsistencyException}: if the ResourceModel cannot be restored from the data source.
    */
   @POST
   @Path("/ResourceIterator/resource/xpath")
   @SessionHeader
   @ApiLevel(Level.PLUS)
   @OperationResponses({ @OperationResponse(statusCode = 201, value = DefaultResponsePlaceholder.class,
                                            description = "If the returned remote iterator has more data, it will remain on server-side until closed. "
                                                  + "If the iterator has no more, it  will be closed on server-side and the default code "
                                                  + "HTTP_OK (200) will be returned."),
         @OperationResponse(statusCode = 400, value = { ParameterException.class, XPathEvaluationException.class },
               description = "ParameterException is caused by invalid header data for deserialising session token."),
         @OperationResponse(statusCode = 500, value = { DataSourceException.class, DataConsistencyException.class, IOException.class }) })
   @Valid
   public ResInitialRemoteIteratorData getResources(@Default("false") @QueryParam("includeParents") Boolean includeParents,
         @Positive @Default("{iteratorDefaultCount}") @QueryParam("count") Integer count,
         @Positive @QueryParam("aliveTime") Long aliveTime, @NotBlank String xpath)
   {
      try
      {
         // Same fallback as in getAllResources. A count taken from the configuration is not
         // checked by @Positive.
         if (count == null) // count is still null despite @Default if it is not defined in the URI
            count = getServiceResourceConfig().getIteratorDefaultCount();
         // Only resources resolvable to concrete types match. With includeParents, the parents of
         // matching children are added to the result, so the first page can hold more than the
         // plain matches.
         ResInitialRemoteIteratorData ret = getWebService().getResources(fromRest(getRequestHandler()), xpath, includeParents, count);
         // The result goes to the same resource iterator sub-resource as getAllResources. Paging
         // an XPath result therefore works like paging all resources.
         return rrir.initIteratorAndRespStatus(ret, aliveTime);
      }
      catch (ParameterException | XPathEvaluationException e)
      {
         // An invalid XPath is a client error and maps to 400 together with header problems.
         throw getExceptionHandler().wrapExpectedException(adaptHeaderData(e), BAD_REQUEST);
      }
      catch (DataSourceException | DataConsistencyException e)
      {
         // Database and restore failures become 500 without header adaptation.
         throw getExceptionHandler().wrapExpectedException(e, INTERNAL_SERVER_ERROR);
      }
   }

   /**
    * Retrieve the {@link de.bellero.ilm.model.resourcemodel.Resource} instance for a given {@code resId}.
    *
    * @param id
    *           of the Resource instance that has to be retrieved.
    *
    * @return the Resource instance if found in active resource model. In case of parent and child resource the parent can or cannot be fetched by
    *         passing the parameter {@code includeParents}.
    * @throws ParameterException
    *            If Caused by {@link SessionHeader} a deserialization error of the session token.
    * 
    * @throws WebApplicationException
    *            A general wrapping of checked exceptions. In particular:
    * <p>
    *            the known cause {@link IllegalStateException}: a ResourceModel is not selected.<br>
    *            the known cause {@link IllegalArgumentException}: If the given Resource ID is either null or empty.<br>
    *            the known cause {@link IllegalOperationException}: If the Resource for the given id is not existing in the model or not active at
    *            the given time stamp.<br>
    *            the known cause {@link DataSourceException}: If there are problems with the connection to the internal database while
    *            retrieving the RModel or loading its resources.<br>
    *            the known cause {@link DataConsistencyException}: If the RModel cannot be restored from the data source.
    */
   @GET
   @Path("/resource/{resId}")
   @SessionHeader
   @OperationResponse(statusCode = 400, value = ParameterException.class,
         description = "Caused by invalid header data for deserialising session token.")
   @Valid
   public de.bellero.ilm.model.resourcemodel.Resource getResourceForId(@NotNull @PathParam("resId") String id,
         @Default("false") @QueryParam("includeParents") Boolean includeParents)
   {
      try
      {
         // includeParents decides whether the parent of a child resource is fetched along with it.
         return getWebService().getResourceForId(fromRest(getRequestHandler()), id, includeParents);
      }
      catch (ParameterException pe)
      {
         // Only header problems become 400. An unknown or inactive id leaves through the general
         // wrapping.
         throw getExceptionHandler().wrapExpectedException(adaptHeaderData(pe), BAD_REQUEST);
      }
   }

   /**
    * Retrieve the UDT instance for a given {@code udtId}.
    *
    * @param id
    *           of the UDT instance that has to be retrieved.
    *
    * @return the UDT instance if found in active resource model
    * @throws ParameterException
    *            If Caused by {@link SessionHeader} a deserialization error of the session token.
    * 
    * @throws WebApplicationException
    *            A general wrapping of checked exceptions. In particular:
    * <p>
    *            the known cause {@link IllegalStateException}: a ResourceModel is not selected.<br>
    *            the known cause {@link IllegalArgumentException}: If the given UDT ID is either null or empty.<br>
    *            the known cause {@link IllegalOperationException}: If the UDT for the given id is not existing in the model or not active at the
    *            given time stamp.<br>
    *            the known cause {@link DataSourceException}: If there are problems with the connection to the internal database while
    *            retrieving the RModel or loading its resources.<br>
    *            the known cause {@link DataConsistencyException}: If the RModel cannot be restored from the data source.
    */
   @GET
   @Path("/udt/{udtId}")
   @SessionHeader
   @ApiLevel(Level.ADVANCED)
   @OperationResponse(statusCode = 400, value = ParameterException.class,
         description = "Caused by invalid header data for deserialising session token.")
   @Valid
   public IdentifiedUdtValue getUdtForId(@NotNull @PathParam("udtId") String id)
   {
      try
      {
         // The lookup is against the active resource model. An unknown or inactive id is not
         // caught here.
         return getWebService().getUdtForId(fromRest(getRequestHandler()), id);
      }
      catch (ParameterException pe)
      {
         throw getExceptionHandler().wrapExpectedException(adaptHeaderData(pe), BAD_REQUEST);
      }
   }

   /**
    * Retrieves the concrete virtual resource instance for a given XPath expression.
    * <p>
    * Note: There can be anonymous child resource instance representatives for access candidates, in case there are not enough child resource instances
    * in the model to fulfill the element cardinality for a virtual resource. Such virtual resource instance has an empty resource ID and label "ANY"
    * if not explicitly defined differently. Those can have unset attribute values displayed with its views even if the
    * {@link de.bellero.ilm.model.resourcemodel.Resource} has set values for any attribute. Hidden attributes for the candidates type are not shown
    * in the anonymous resource instance.
    * 
    * @param xpath
    *           the XPath expression to evaluate. The expression must contain a virtual resource ID (or the virtual root).
    * @param includeChildren
    *           whether to include all children and their parents relative to the concrete instance or not.
    * 
    * @return the resource instance that resolves to the virtual resource to which the XPath expression points to.
    * 
    * @throws ParameterException
    *            If Caused by {@link SessionHeader} a deserialization error of the session token.
    * @throws WebApplicationException
    *            A general wrapping of checked exceptions. In particular:
    * 
    *            the known cause {@link XPathEvaluationException}: In case the XPath evaluation fails for the given XPath expression.<br>
    *            the known cause {@link IllegalArgumentException}: If the passed XPath expression points to a concrete resource in the model.
    */
   @PUT
   @Path("/resource-instance/xpath")
   @SessionHeader
   @ApiLevel(Level.PLUS)
   @OperationResponse(statusCode = 400, value = { ParameterException.class, XPathEvaluationException.class, IllegalArgumentException.class },
         description = "ParameterException is caused by invalid header data for deserialising session token.")
   @Valid
   public ResourceInstance getResourceInst(@Default("false") @QueryParam("includeChildren") Boolean includeChildren, @NotBlank String xpath)
   {
      try
      {
         // Unlike the other lookups, IllegalArgumentException is expected here. It signals that
         // the XPath points to a concrete resource, for which getResourceInstForId is the
         // counterpart.
         return getWebService().getResourceInst(fromRest(getRequestHandler()), xpath, includeChildren);
      }
      catch (ParameterException | XPathEvaluationException | IllegalArgumentException e)
      {
         // Header problems, invalid XPath expressions and XPaths to concrete resources all become
         // 400.
         throw getExceptionHandler().wrapExpectedException(adaptHeaderData(e), BAD_REQUEST);
      }
   }

   /**
    * Retrieves the concrete {@link ResourceInstance} (ensuredly <b>not</b> the virtual one) for the given {@code concreteResourceID}.
    * 
    * @param concreteResourceID
    *           the ID of the concrete resource whose resource instance is to be retrieved.
    * @param includeChildren
    *           whether to include all children and their parents (that are active for the instance's validity) relative to the concrete instance or
    *           not
    * 
    * @return the resource instance that resolves to the given {@code concreteResourceID}.
    * 
    * @throws ParameterException
    *            If Caused by {@link SessionHeader} a deserialization error of the session token.
    * 
    * @throws WebApplicationException
    *            A general wrapping of checked exceptions. In particular:
    * 
    *            the known cause {@link IllegalArgumentException}: If the given resource ID is null or empty.<br>
    *            the known cause {@link IllegalOperationException}: If the given resource is not concrete, i.e. if there are no resources with the
    *            given ID or the resource is not active at the given time point.
    */
   @GET
   @Path("/resource-instance/{resId}")
   @SessionHeader
   @OperationResponse(statusCode = 400, value = ParameterException.class,
         description = "Caused by invalid header data for deserialising session token.")
   @Valid
   public ResourceInstance getResourceInstForId(@NotNull @PathParam("resId") String concreteResourceID,
         @Default("false") @QueryParam("includeChildren") Boolean includeChildren)
   {
      try
      {
         // Counterpart of getResourceInst for concrete resources. An id that is unknown or not
         // active is not caught here and leaves through the general wrapping.
         return getWebService().getResourceInstForId(fromRest(getRequestHandler()), concreteResourceID, includeChildren);
      }
      catch (ParameterException pe)
      {
         // Only header problems become 400.
         throw getExceptionHandler().wrapExpectedException(adaptHeaderData(pe), BAD_REQUEST);
      }
   }
}
