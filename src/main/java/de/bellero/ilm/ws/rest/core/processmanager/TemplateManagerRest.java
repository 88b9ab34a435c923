package de.bellero.ilm.ws.rest.core.processmanager;

import com.fasterxml.jackson.databind.ObjectMapper;

import de.bellero.adept2.base.communication.rest.ExceptionHandler;
import de.bellero.adept2.base.communication.rest.RequestHandler;
import de.bellero.adept2.base.communication.rest.ResponseHandler;
import de.bellero.adept2.base.communication.rest.ServiceResourceConfig;
import de.bellero.adept2.core.processmanager.TemplateManager;
import de.bellero.adept2.model.communication.webservice.ApiLevel;
import de.bellero.adept2.model.communication.webservice.Default;
import de.bellero.adept2.model.communication.webservice.OperationResponse;
import de.bellero.adept2.model.communication.webservice.OperationResponses;
import de.bellero.adept2.model.communication.webservice.Resource;
import de.bellero.adept2.model.communication.webservice.SessionHeader;
import de.bellero.ilm.core.processmanager.TemplKindInitialRemoteIteratorData;
import de.bellero.ilm.model.common.DataConsistencyException;
import de.bellero.ilm.model.processmodel.InvalidTemplateStateException;
import de.bellero.ilm.model.processmodel.TemplIdInitialRemoteIteratorData;
import de.bellero.ilm.model.processmodel.TemplInitialRemoteIteratorData;
import de.bellero.ilm.model.processmodel.TemplRefInitialRemoteIteratorData;
import de.bellero.ilm.model.processmodel.TemplStatusInitialRemoteIteratorData;
import de.bellero.ilm.model.processmodel.TemplateStatus;
import de.bellero.ilm.util.DataSourceException;
import de.bellero.ilm.util.LockException;
import de.bellero.ilm.util.ParameterException;
import de.bellero.ilm.ws.core.processmanager.TemplateManagerWebService;
import de.bellero.ilm.ws.rest.base.service.AbstractSubResource;
import de.bellero.ilm.ws.rest.base.sessionmanagement.Transformation;
import de.bellero.ilm.ws.rest.model.processmodel.TemplIdRemoteIteratorRest;
import de.bellero.ilm.ws.rest.model.processmodel.TemplRefRemoteIteratorRest;
import de.bellero.ilm.ws.rest.model.processmodel.TemplStatusRemoteIteratorRest;
import de.bellero.ilm.ws.rest.model.processmodel.TemplateRemoteIteratorRest;

import java.io.IOException;
import java.util.List;
import java.util.UUID;
import java.util.function.Supplier;
import java.util.function.UnaryOperator;

import javax.validation.Valid;
import javax.validation.constraints.NotEmpty;
import javax.validation.constraints.NotNull;
import javax.validation.constraints.Positive;
import javax.validation.constraints.Size;
import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Response;

/**
 * Rest endpoint for the TemplateManager.
 */
@Resource(value = "TemplateManager")
@Produces("application/json")
@Consumes("application/json")
public class TemplateManagerRest extends AbstractSubResource<TemplateManagerWebService> {

  /** The endpoint for creation and handling of remote iterators of TemplateId such as TemplateIds. */
  protected final TemplIdRemoteIteratorRest tirir;
  /** The endpoint for creation and handling of remote iterators of TemplateRef such as TemplateRefs. */
  protected final TemplRefRemoteIteratorRest trrir;
  /** The endpoint for creation and handling of remote iterators of Template such as Templates. */
  protected final TemplateRemoteIteratorRest trir;
  /** The endpoint for creation and handling of remote iterators of TemplateKind such as TemplateKinds. */
  protected final TemplKindRemoteIteratorRest tkrir;
  /** The endpoint for creation and handling of remote iterators of TemplateStatus such as TemplateStatus. */
  protected final TemplStatusRemoteIteratorRest tsrir;

  /**
   * Builds this resource and its five iterator sub-resources. Each final iterator field is created
   * from the matching iterator web service of the passed service.
   */
  public TemplateManagerRest(TemplateManagerWebService service, RequestHandler rh,
      ResponseHandler respHandl, ExceptionHandler excpHandl,
      ServiceResourceConfig sConf,
      Supplier<ObjectMapper> objectMapperSupp, UnaryOperator<Exception> headerDataExcpAdaptor) {
    // The base class has to be initialised first. The five iterator sub-resources below are built
    // from its web service, handlers and configuration.
    super(service, rh, respHandl, excpHandl, sConf, objectMapperSupp, headerDataExcpAdaptor);

    // Each sub-resource gets this resource's handlers and configuration. The object mapper and
    // header adaptation are passed as method references, not values, so they resolve through this
    // instance at call time and exceptions are adapted the same way as here.
    tirir = new TemplIdRemoteIteratorRest(
        getWebService().getTemplIdRemoteIteratorWebService(), getRequestHandler(), 
        getResponseHandler(), getExceptionHandler(), getServiceResourceConfig(),
        this::getObjectMapper, this::adaptHeaderData);
    trrir = new TemplRefRemoteIteratorRest(
        getWebService().getTemplRefRemoteIteratorWebService(), getRequestHandler(), 
        getResponseHandler(), getExceptionHandler(), getServiceResourceConfig(),
        this::getObjectMapper, this::adaptHeaderData);
    trir = new TemplateRemoteIteratorRest(
        getWebService().getTemplRemoteIteratorWebService(), getRequestHandler(), 
        getResponseHandler(), getExceptionHandler(), getServiceResourceConfig(),
        this::getObjectMapper, this::adaptHeaderData);
    tkrir = new TemplKindRemoteIteratorRest(
        getWebService().getTemplKindRemoteIteratorWebService(), getRequestHandler(), 
        getResponseHandler(), getExceptionHandler(), getServiceResourceConfig(),
        this::getObjectMapper, this::adaptHeaderData);
    tsrir = new TemplStatusRemoteIteratorRest(
        getWebService().getTemplStatusRemoteIteratorWebService(), getRequestHandler(), 
        getResponseHandler(), getExceptionHandler(), getServiceResourceConfig(),
        this::getObjectMapper, this::adaptHeaderData);
  }

  // ##############################################
  // Getting and querying template from repository.
  /// ##### Template by id

  /**
   * Returns a remote iterator producing the template ids. No template kinds are passed, so by default this will be
   * only normal kind (i.e., non-system) templates.
   * 
   * If the count-parameter is not set, a default count of "iteratorDefaultCount" will be used.
   * 
   * @param count
   * A positive number denoting the number of results the returned remote iterator will return per default for
   * the next call. If no count is given, {@code iteratorDefaultCount} will be used.
   * 
   * @param aliveTime
   * A positive number denoting for how long the iterator will stay alive in milliseconds. Once this time passes the
   * iterator might be automatically dropped on server side. If no aliveTime is given, a default value defined
   * by the server will be used.
   * 
   * @return
   * A {@link TemplIdInitialRemoteIteratorData} object containing the template ids.
   * The remote iterator contains maximum the given {@code count} of results and resides on the server.
   * 
   * @throws ParameterException
   * if the parameters for data processing are not available
   */              
  @GET
  @Path("/TemplateIdIterator/template-id")
  @SessionHeader
  @ApiLevel(ApiLevel.Level.PLUS) 
  @OperationResponses({
    @OperationResponse(statusCode = 201,
      value = OperationResponse.DefaultResponsePlaceholder.class,
      description = "If the returned remote iterator has more data, it will remain on server-side until closed. "
        + "If the iterator has no more, it will be closed on server-side and the default code HTTP_OK (200) will be returned."),
    @OperationResponse(statusCode = 400, 
      value = {ParameterException.class, IllegalArgumentException.class},
      description = "ParameterException caused by invalid header data for deserialising session token."),
    @OperationResponse(statusCode = 500,
      value = {DataSourceException.class, DataConsistencyException.class, IOException.class})
  })
  @Valid
  public TemplIdInitialRemoteIteratorData getNormalKindTemplateIds(
      @Positive @QueryParam("count") @Default("{iteratorDefaultCount}") Integer count, 
      @Positive @QueryParam("aliveTime") Long aliveTime) {
    // Passing null kinds is what restricts the result to normal-kind templates. The PUT variant
    // cannot pass null, because its list must be non-null with at least one entry.
    return _getTemplateIds(count, aliveTime, null);
  }
  
  /**
   * Returns a remote iterator producing the ids of the templates of the passed template kinds.
   *
   * If the count-parameter is not set, a default count of "iteratorDefaultCount" will be used.
   * 
   * @param count
   * A positive number denoting the number of results the returned remote iterator will return per default for the
   * next call. If no count is given, {@code iteratorDefaultCount} will be used.
   * 
   * @param aliveTime
   * A positive number denoting for how long the iterator will stay alive in milliseconds. Once this time passes the
   * iterator might be automatically dropped on server side. If no aliveTime is given, a default value defined
   * by the server will be used.
   * 
   * @param templKinds
   * A non-null, non-empty list of {@link TemplateManager.TemplateKind template kinds} for which the template ids will
   * be queried.
   * 
   * @return
   * A {@link TemplIdInitialRemoteIteratorData} object containing the template ids matching the passed kinds.
   * The remote iterator contains maximum the given {@code count} of results and resides on the server side.
   * 
   * @throws ParameterException
   * if the parameters for data processing are not available
   */              
  @PUT
  @Path("/TemplateIdIterator/template-id")
  @SessionHeader
  @ApiLevel(ApiLevel.Level.PLUS)
  @OperationResponses({
    @OperationResponse(statusCode = 201,
      value = OperationResponse.DefaultResponsePlaceholder.class,
      description = "If the returned remote iterator has more data, it will remain on server-side until dropped. "
        + "If the iterator has no more, it will be dropped on server-side and the default code HTTP_OK (200) will be returned."),
    @OperationResponse(statusCode = 400, 
      value = {ParameterException.class, IllegalArgumentException.class},
      description = "ParameterException caused by invalid header data for deserialising session token."),
    @OperationResponse(statusCode = 500,
      value = {DataSourceException.class, DataConsistencyException.class})
  })
  @Valid
  public TemplIdInitialRemoteIteratorData getTemplateIds(
      @Positive @QueryParam("count") @Default("{iteratorDefaultCount}") Integer count, 
      @Positive @QueryParam("aliveTime") Long aliveTime,
      @NotNull @Size(min = 1) List<TemplateManager.TemplateKind> templKinds) {
    // The kinds travel in the JSON request body, so this variant uses PUT on the same path as the
    // GET variant without kinds.
    return _getTemplateIds(count, aliveTime, templKinds);
  }
  
  /**
   * Internal method of {@link #getTemplateIds(Integer, Long, List)} and 
   * {@link #getNormalKindTemplateIds(Integer, Long)}.
   * 
   * See their description for arguments.
   */
  protected TemplIdInitialRemoteIteratorData _getTemplateIds(
      Integer count, Long aliveTime, List<TemplateManager.TemplateKind> templKinds) {
    
    // A missing count query parameter arrives as null, so the configured iterator default is
    // filled in here and the web service always receives a value. For example, with a configured
    // default of 50 and no count given, the first batch holds at most 50 results.
    if (null == count) {
      count = getServiceResourceConfig().getIteratorDefaultCount();
    }
    TemplIdInitialRemoteIteratorData ret = null;
    try {
      // Transformation.fromRest turns the request's header data into what the web service call
      // needs. A malformed or expired session token surfaces here as a ParameterException.
      ret = getWebService().getAllTemplateIds(
        Transformation.fromRest(getRequestHandler()), templKinds, count);
      
      // aliveTime is passed on even when null, which leaves the iterator's lifetime to the server
      // default. As documented in the responses above, an iterator with further data stays on the
      // server and the reply is 201. An exhausted one is dropped and the reply is 200.
      return tirir.initIteratorAndRespStatus(ret, aliveTime);
    } catch (ParameterException | IllegalArgumentException e) {
      // Only client-side failures go through adaptHeaderData before being wrapped as 400. Data
      // source and consistency failures become 500 without adaptation. Any other runtime exception
      // is not caught here and leaves the method unwrapped.
      throw getExceptionHandler().wrapExpectedException(adaptHeaderData(e), Response.Status.BAD_REQUEST); 
    } catch (DataSourceException | DataConsistencyException e) {
      throw getExceptionHandler().wrapExpectedException(e, Response.Status.INTERNAL_SERVER_ERROR);
    }
  }
  
  /**
   * Returns the remote iterator corresponding to this template iterator and allows to perform all templ id iterator
   * related things such as paging through the iterator.
   * 
   * @return
   * The remote iterator resource instance for pages of template ids.
   */
  @Path("/TemplateIdIterator")
  @ApiLevel(ApiLevel.Level.PLUS)
  @NotNull 
  public TemplIdRemoteIteratorRest getTemplateIdIterator() {
    // Having @Path but no HTTP method annotation makes this a JAX-RS sub-resource locator. The
    // single instance built in the constructor serves every request below this path, so it must
    // not keep per-request state.
    return tirir;
  }
  
  /// ##### Template Reference by id
  
  /**
   * Returns a remote iterator producing the references of all templates.
   * 
   * If the count-parameter is not set, a default count of "iteratorDefaultCount" will be used.
   * 
   * For the kinds and states of each template, respectively use {@link #getTemplateKindIterator()}
   * or {@link #getTemplateStatusIterator()}.
   *
   * @param count
   * A positive number denoting the number of results the returned remote iterator will return per default for the
   * next call. If count is {@code null}, this will be set to {@code iteratorDefaultCount}.
   * 
   * @param aliveTime
   * A positive number denoting for how long the iterator will stay alive in ms after the iterator was issued. Once this
   * time passes the iterator might be automatically dropped on server side. If no aliveTime is given, a default value defined
   * by the server will be used.
   *         
   * @return
   * A {@link TemplRefInitialRemoteIteratorData} object containing the template references.
   * The remote iterator contains maximum the given {@code count} of results and resides on the server side.
   * 
   * @throws ParameterException
   * if the parameters for data processing are not available
   */
  @GET
  @Path("/TemplateRefIterator/template-reference")
  @SessionHeader
  @OperationResponses({
    @OperationResponse(statusCode = 201,
      value = OperationResponse.DefaultResponsePlaceholder.class, 
      description = "If the returned remote iterator has more data, it will remain on server-side until dropped. "
        + "If the iterator has no more, it will be dropped on server-side and the default code HTTP_OK (200) will be returned."),
    @OperationResponse(statusCode = 400, 
    value = {ParameterException.class, IllegalArgumentException.class},
    description = "ParameterException caused by invalid header data for deserialising session token."),
  @OperationResponse(statusCode = 500,
    value = {DataSourceException.class, DataConsistencyException.class})
  })
  @Valid 
  public TemplRefInitialRemoteIteratorData getAllTemplateRefs(
      @Positive @QueryParam("count") @Default("{iteratorDefaultCount}") Integer count,
      @Positive @QueryParam("aliveTime") Long aliveTime) {
    // Passing null ids makes the web service return the references of all templates. The PUT
    // variant cannot pass null, because its list must hold at least one id.
    return _getTemplateRefs(count, aliveTime, null);
  }
  
  /**
   * @see
   * #getAllTemplateRefs(Integer, Long)
   * 
   * @param templateIds
   * The IDs of the templates whose references are searched for.
   */
  @PUT
  @Path("/TemplateRefIterator/template-reference")
  @SessionHeader
  @OperationResponses({
    @OperationResponse(statusCode = 201,
      value = OperationResponse.DefaultResponsePlaceholder.class,
      description = "If the returned remote iterator has more data, it will remain on server-side until closed. "
        + "If the iterator has no more, it will be closed on server-side and the default code HTTP_OK (200) will be returned."),
    @OperationResponse(statusCode = 400, 
      value = {ParameterException.class, IllegalArgumentException.class},
      description = "ParameterException caused by invalid header data for deserialising session token."),
    @OperationResponse(statusCode = 500,
      value = {DataSourceException.class, DataConsistencyException.class, IOException.class})
  })
  @Valid
  public TemplRefInitialRemoteIteratorData getTemplateRefs(
      @Positive @QueryParam("count") @Default("{iteratorDefaultCount}") Integer count,
      @Positive @QueryParam("aliveTime") Long aliveTime,
      @NotNull @Size(min = 1) List<UUID> templateIds) {
    // The ids travel as the JSON body, hence PUT on the same path as the unfiltered GET.
    return _getTemplateRefs(count, aliveTime, templateIds);
  }
  
  /**
   * Internal version of {@link #getTemplateRefs(Integer, Long, List)} and 
   * {@link #getAllTemplateRefs(Integer, Long)}. See their description for parameters.
   */
  protected TemplRefInitialRemoteIteratorData _getTemplateRefs(Integer count, Long aliveTime, List<UUID> templateIds) {
    // Same fallback as for template ids: a missing count becomes the configured iterator default
    // before the web service is called.
    if (null == count) {
      count = getServiceResourceConfig().getIteratorDefaultCount();
    }

    TemplRefInitialRemoteIteratorData ret = null;
    try {
      ret = getWebService().getTemplateRefs(
      Transformation.fromRest(getRequestHandler()), templateIds, count);
      
      // The reference iterator sub-resource registers the iterator with the given aliveTime and
      // decides between 201 and 200, depending on whether data remains.
      return trrir.initIteratorAndRespStatus(ret, aliveTime);
    } catch (ParameterException | IllegalArgumentException e) {
      // Client-side failures are adapted and reported as 400. Data source and consistency failures
      // below become 500 unchanged.
      throw getExceptionHandler().wrapExpectedException(adaptHeaderData(e), Response.Status.BAD_REQUEST);
    } catch (DataSourceException | DataConsistencyException e) {
      throw getExceptionHandler().wrapExpectedException(e, Response.Status.INTERNAL_SERVER_ERROR);
    }
  }
  
  /**
   * Returns the remote iterator corresponding to this template reference iterator and allows to perform all template
   * reference iterator related things such as paging through the iterator.
   * 
   * @return
   * The remote iterator resource instance for pages of template references.
   */
  @Path("/TemplateRefIterator")
  @NotNull 
  public TemplRefRemoteIteratorRest getTemplateReferenceIterator() {
    return trrir;
  }
  
  /// ##### Template by id
   
  /**
   * Returns a remote iterator producing the templates for the given {@code templId}s.
   * 
   * If the count-parameter is not set, a default count of "iteratorDefaultCount" will be used.
   * 
   * @param count
   * A positive number denoting the number of results the returned remote iterator will return per default for the
   * next call. If count is {@code null}, this will be set to {@code iteratorDefaultCount}.
   * 
   * @param aliveTime
   * A positive number denoting for how long the iterator will stay alive in ms after the iterator was issued. Once this
   * time passes the iterator might be automatically dropped on server side.
   * 
   * @param templIds
   * A non-empty list of template IDs.
   *        
   * @return
   * A {@link TemplInitialRemoteIteratorData} object containing the templates matching the template ids from the argument.
   * The remote iterator contains maximum the given {@code count} of results and resides on the server side.
   * 
   * @throws ParameterException
   * if the parameters for data processing are not available.
   */
  @PUT
  @Path("/TemplateIterator/template")
  @SessionHeader
  @OperationResponses({
    @OperationResponse(statusCode = 201,
      value = OperationResponse.DefaultResponsePlaceholder.class,
      description="If the returned remote iterator has more data, it will remain on server-side until closed. "
          + "If the iterator has no more, it will be closed on server-side and the default code HTTP_OK (200) will be returned."),
    @OperationResponse(statusCode = 400, 
      value = {ParameterException.class, IllegalArgumentException.class},
      description = "ParameterException caused by invalid header data for deserialising session token."),
    @OperationResponse(statusCode = 500,
      value = {DataSourceException.class, DataConsistencyException.class, IOException.class})
  })
  @Valid
  public TemplInitialRemoteIteratorData getTemplates(
      @Positive @QueryParam("count") @Default("{iteratorDefaultCount}") Integer count,
      @Positive @QueryParam("aliveTime") Long aliveTime,
      @NotEmpty List<UUID> templIds) {
    
    // There is no unfiltered variant for full templates, so the id list must be non-empty and is
    // passed to the web service as given.
    if (null == count) {
      count = getServiceResourceConfig().getIteratorDefaultCount();
    }

    TemplInitialRemoteIteratorData ret = null;
    try {
      // The id list is guaranteed non-empty by validation. Count has already been defaulted above,
      // so the web service never sees a null count.
      ret = getWebService().getTemplates(Transformation.fromRest(getRequestHandler()), templIds, count);
      
      // The template iterator sub-resource owns the returned iterator from here on. Later pages
      // are fetched through getTemplateIterator.
      return trir.initIteratorAndRespStatus(ret, aliveTime);
    } catch (ParameterException | IllegalArgumentException e) {
      throw getExceptionHandler().wrapExpectedException(adaptHeaderData(e), Response.Status.BAD_REQUEST);
    } catch (DataSourceException | DataConsistencyException e) {
      throw getExceptionHandler().wrapExpectedException(e, Response.Status.INTERNAL_SERVER_ERROR);
    }
  }
  
  /**
   * Returns the remote iterator corresponding to this template iterator and allows to perform all template iterator
   * related things such as paging through the iterator.
   * 
   * @return
   * The remote iterator resource instance for pages of templates.
   */
  @Path("/TemplateIterator")
  @NotNull 
  public TemplateRemoteIteratorRest getTemplateIterator() {
    return trir;
  }
  
  /**
   * Returns the kind of all templates whose IDs were passed. This is more lightweight than
   * {@link #getTemplates(Integer, Long, List)} if only the kind is relevant.
   * 
   * @param templIds
   * A non-null, non-empty list of template IDs.
   * 
   * @param count
   * A positive number denoting the number of results the returned remote iterator will return per default for the
   * next call. If count is {@code null}, this will be set to {@code iteratorDefaultCount}.
   * 
   * @param aliveTime
   * A positive number denoting for how long the iterator will stay alive in ms after the iterator was issued. Once this
   * time passes the iterator might be automatically dropped on server side.
   * 
   * @return
   * A {@link TemplKindInitialRemoteIteratorData} response object containing the kinds of the templates
   * referred to by templIds. 
   * 
   * @throws ParameterException
   * If there are issues with the log-request-id.
   */
  @PUT
  @Path("/TemplateKindIterator/template-kind")
  @SessionHeader
  @ApiLevel(ApiLevel.Level.EXPERT)
  @OperationResponses({
    @OperationResponse(statusCode = 201,
      value = OperationResponse.DefaultResponsePlaceholder.class,
      description="If the returned remote iterator has more data, it will remain on server-side until closed. "
          + "If the iterator has no more, it will be closed on server-side and the default code HTTP_OK (200) will be returned."),
    @OperationResponse(statusCode = 400, 
      value = {ParameterException.class, IllegalArgumentException.class},
      description = "ParameterException caused by invalid header data for deserialising session token."),
    @OperationResponse(statusCode = 500,
      value = {DataSourceException.class, DataConsistencyException.class, IOException.class})
  })
  @Valid
  public TemplKindInitialRemoteIteratorData getTemplateKinds(
      @Positive @QueryParam("count") @Default("{iteratorDefaultCount}") Integer count, 
      @Positive @QueryParam("aliveTime") Long aliveTime, 
      @NotEmpty List<UUID> templIds) {
    // A missing count falls back to the configured iterator default, as in the other iterator
    // queries.
    if (null == count) {
      count = getServiceResourceConfig().getIteratorDefaultCount();
    }

    
    TemplKindInitialRemoteIteratorData ret = null;
    try {
      // Same session conversion as the other queries. Bad header data fails here before any kinds
      // are read.
      ret = getWebService().getTemplateKinds(Transformation.fromRest(getRequestHandler()),
        templIds, count);
      
      // The kind iterator sub-resource registers the iterator with aliveTime and sets the 201 or
      // 200 status.
      return tkrir.initIteratorAndRespStatus(ret, aliveTime);
    } catch (ParameterException e) {
      // Only ParameterException is caught for 400 here. Other runtime exceptions from the web
      // service propagate without being wrapped by the exception handler.
      throw getExceptionHandler().wrapExpectedException(adaptHeaderData(e), Response.Status.BAD_REQUEST);  
    }
    catch (DataSourceException | DataConsistencyException e) {
      throw getExceptionHandler().wrapExpectedException(e, Response.Status.INTERNAL_SERVER_ERROR);
    }
  }
  
  /**
   * Returns the remote iterator corresponding to this template kind iterator and allows to perform all template kind
   * iterator related things such as paging through the iterator.
   * 
   * @return
   * The remote iterator resource instance for pages of template kinds.
   */
  @Path("/TemplateKindIterator")
  @ApiLevel(ApiLevel.Level.EXPERT)
  @NotNull 
  public TemplKindRemoteIteratorRest getTemplateKindIterator() {
    return tkrir;
  }
  
  /**
   * Returns the status of all templates whose IDs were passed. This is more lightweight than
   * {@link #getTemplates(Integer, Long, List)} if only the state is relevant. In case of a single template
   * this can be alternatively done with {@link #getAndLockTemplateStatus(UUID)}.
   * 
   * @param templIds
   * A non-null, non-empty list of template IDs.
   * 
   * @param count
   * A positive number denoting the number of results the returned remote iterator will return per default for the
   * next call. If count is {@code null}, this will be set to {@code iteratorDefaultCount}.
   * 
   * @param aliveTime
   * A positive number denoting for how long the iterator will stay alive in ms after the iterator was issued. Once this
   * time passes the iterator might be automatically dropped on server side.
   * 
   * @return
   * A {@link TemplStatusInitialRemoteIteratorData} response object containing the status of the templates
   * referred to by templIds. 
   * 
   * @throws ParameterException
   * If there are issues with the log-request-id.
   */
  @PUT
  @Path("/TemplateStatusIterator/template-status")
  @SessionHeader
  @ApiLevel(ApiLevel.Level.ADVANCED)
  @OperationResponses({
    @OperationResponse(statusCode = 201,
      value = OperationResponse.DefaultResponsePlaceholder.class,
      description="If the returned remote iterator has more data, it will remain on server-side until closed. "
        + "If the iterator has no more, it will be closed on server-side and the default code HTTP_OK (200) will be returned."),
    @OperationResponse(statusCode = 400, 
      value = {ParameterException.class, IllegalArgumentException.class},
      description = "ParameterException caused by invalid header data for deserialising session token."),
    @OperationResponse(statusCode = 500,
      value = {DataSourceException.class, DataConsistencyException.class, IOException.class})
  })
  @Valid
  public TemplStatusInitialRemoteIteratorData getTemplateStatuses(
      @Positive @QueryParam("count") @Default("{iteratorDefaultCount}") Integer count, 
      @Positive @QueryParam("aliveTime") Long aliveTime, 
      @NotEmpty List<UUID> templIds) {
    // A missing count falls back to the configured iterator default, as in the other iterator
    // queries.
    if (null == count) {
      count = getServiceResourceConfig().getIteratorDefaultCount();
    }
    
    TemplStatusInitialRemoteIteratorData ret = null;
    try {
      // Same session conversion as the other queries. Bad header data fails here before any
      // statuses are read.
      ret = getWebService().getTemplateStatuses(Transformation.fromRest(getRequestHandler()),
        templIds, count);
      
      // The status iterator sub-resource registers the iterator with aliveTime and sets the 201 or
      // 200 status.
      return tsrir.initIteratorAndRespStatus(ret, aliveTime);
    } catch (ParameterException e) {
      // Only ParameterException is caught for 400 here. Other runtime exceptions from the web
      // service propagate without being wrapped.
      throw getExceptionHandler().wrapExpectedException(adaptHeaderData(e), Response.Status.BAD_REQUEST);
    } catch (DataSourceException | DataConsistencyException e) {
      throw getExceptionHandler().wrapExpectedException(e, Response.Status.INTERNAL_SERVER_ERROR);
    }
  }
  
  /**
   * Returns the remote iterator corresponding to this template status iterator and allows to perform all template
   * status iterator related things such as paging through the iterator.
   * 
   * @return
   * The remote iterator resource instance for pages of template statuses.
   */
  @Path("/TemplateStatusIterator")
  @ApiLevel(ApiLevel.Level.ADVANCED)
  @NotNull 
  public TemplStatusRemoteIteratorRest getTemplateStatusIterator() {
    return tsrir;
  }
  
  // ######################################
  // Locking and Unlocking template-Status.

  /**
   * Returns the status of the template with the passed id and locks it.
   *
   * The locked status may then be unlocked using {@link #unlockTemplateStatus(UUID)}.
   * 
   * @param templateId
   * The id of the template whose status should be loaded
   * 
   * @return
   * The status of the template.
   * 
   * @throws ParameterException
   * If the log-request-id is malformed, or the session token can not be deserialized or is expired.
   * @throws IllegalArgumentException
   * If the {@code templateId} is invalid.
   * 
   * @throws LockException
   * If the template status cannot be locked.
   */
  @GET
  @Path("/template-status/{templId}")
  @SessionHeader
  @ApiLevel(ApiLevel.Level.FULL)
  @OperationResponse(statusCode = 400, 
    value = {ParameterException.class, LockException.class, IllegalArgumentException.class},
    description = "ParameterException caused by invalid header data for deserialising session token.")
  @NotNull
  @Valid
  public TemplateStatus getAndLockTemplateStatus(@NotNull @PathParam("templId")UUID templateId) {
    // Reading the status also locks it. Callers release the lock through unlockTemplateStatus, the
    // DELETE on this same path.
    try {
      // A lock that cannot be obtained is reported as 400, the same as a bad id or bad header
      // data. It is adapted through adaptHeaderData like them.
      return getWebService().getAndLockTemplateStatus(Transformation.fromRest(getRequestHandler()), templateId);
    } catch (ParameterException | LockException | IllegalArgumentException e) {
      throw getExceptionHandler().wrapExpectedException(adaptHeaderData(e), Response.Status.BAD_REQUEST);
    }
  }
  
  /**
   * Sets the passed status of the template.
   * 
   * @param templStatus
   * The new template status that is supposed to be set for the template. This also contains the template's ID.
   */
  @PUT
  @Path("/template-status")
  @SessionHeader
  @ApiLevel(ApiLevel.Level.FULL)
  @OperationResponse(statusCode = 400, 
    value = {ParameterException.class, LockException.class, InvalidTemplateStateException.class},
    description = "ParameterException caused by invalid header data for deserialising session token.")
  public void setTemplateStatus(@NotNull @Valid TemplateStatus templStatus) {
    // The template is identified by the id carried inside templStatus, not by the path, which is
    // why this PUT has no path parameter.
    try {
      // Lock failures and an invalid target state from the web service are both adapted and
      // reported as 400. No 500 mapping exists in this method.
      getWebService().setTemplateStatus(Transformation.fromRest(getRequestHandler()), templStatus);
    } catch (ParameterException | LockException | InvalidTemplateStateException e) {
      throw getExceptionHandler().wrapExpectedException(adaptHeaderData(e), Response.Status.BAD_REQUEST);
    }
  }
  
  /**
   * Unlocks the status for the template. 
   * 
   * A {@link TemplateStatus} must have been loaded with {@link #getAndLockTemplateStatus(UUID)} before.
   * 
   * @param templateId
   * The template of which the status should be unlocked.
   * 
   * @throws ParameterException 
   * If the log-request-id or the {@code templateId} is invalid
   * 
   * @throws LockException 
   * If the status cannot be unlocked.
   */
  @DELETE
  @Path("/template-status/{templId}")
  @SessionHeader
  @ApiLevel(ApiLevel.Level.FULL)
  @OperationResponse(statusCode = 400, 
    value = {ParameterException.class, LockException.class},
    description = "ParameterException caused by invalid header data for deserialising session token.")
  public void unlockTemplateStatus(@NotNull @PathParam("templId") UUID templateId) {
    // Counterpart of getAndLockTemplateStatus on the same path. The status must have been loaded
    // and locked through it before.
    try {
      // A failure to unlock comes back as a LockException and is reported as 400 after header
      // adaptation.
      getWebService().unlockTemplateStatus(Transformation.fromRest(getRequestHandler()), templateId);
    } catch (ParameterException | LockException e) {
      throw getExceptionHandler().wrapExpectedException(adaptHeaderData(e), Response.Status.BAD_REQUEST);
    }
  }

}
