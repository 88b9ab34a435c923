/*
 * Exposes an execution manager as a JSON REST root resource, delegating each call to a wrapped web
 * service. createWebService builds that web service and then builds seven sub-resources from its
 * sub-services, keeping them in fields that the path-only methods hand out. Each operation derives
 * its first argument from the current request handler through Transformation.fromRest, calls the
 * web service, and maps expected exceptions to 400 or 500 through the exception handler. The two
 * archive operations pass their paged results to the iterator resources, which keep any remaining
 * data on the server for later fetches under /TemplateIdIterator and /InstanceIdPairIterator.
 */
package de.bellero.ilm.ws.rest.core.executionmanager;

import static de.bellero.adept2.model.communication.webservice.ApiLevel.Level.ADVANCED;
import static de.bellero.adept2.model.communication.webservice.ApiLevel.Level.EXPERT;
import static javax.ws.rs.core.Response.Status.BAD_REQUEST;
import static javax.ws.rs.core.Response.Status.INTERNAL_SERVER_ERROR;

import de.bellero.adept2.base.service.ServiceNotKnownException;
import de.bellero.adept2.core.executionmanager.ExecutionManager;
import de.bellero.adept2.model.communication.webservice.ApiLevel;
import de.bellero.adept2.model.communication.webservice.Default;
import de.bellero.adept2.model.communication.webservice.OperationResponse;
import de.bellero.adept2.model.communication.webservice.OperationResponses;
import de.bellero.adept2.model.communication.webservice.Resource;
import de.bellero.adept2.model.communication.webservice.SessionHeader;
import de.bellero.ilm.base.sessionmanagement.QualifiedAgentIds;
import de.bellero.ilm.model.common.AfConfiguration;
import de.bellero.ilm.model.common.DataConsistencyException;
import de.bellero.ilm.model.common.SimpleParameter;
import de.bellero.ilm.model.execution.ArchiveTemplateResponse;
import de.bellero.ilm.model.processmodel.InstIdPairInitialRemoteIteratorData;
import de.bellero.ilm.model.processmodel.InvalidInstanceStateException;
import de.bellero.ilm.model.processmodel.InvalidTemplateStateException;
import de.bellero.ilm.util.DataSourceException;
import de.bellero.ilm.util.ParameterException;
import de.bellero.ilm.ws.base.service.ServiceMetaData;
import de.bellero.ilm.ws.core.executionmanager.ExecutionManagerWebService;
import de.bellero.ilm.ws.rest.base.service.AbstractConfigurableRootResource;
import de.bellero.ilm.ws.rest.base.sessionmanagement.Transformation;
import de.bellero.ilm.ws.rest.model.execution.ActivityReferenceData;

import io.swagger.v3.oas.annotations.OpenAPIDefinition;
import io.swagger.v3.oas.annotations.info.Info;

import java.io.IOException;
import java.net.URI;
import java.util.List;
import java.util.UUID;

import javax.validation.Valid;
import javax.validation.constraints.NotNull;
import javax.validation.constraints.Positive;
import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;

/**
 * The OpenAPI version is taken from VERSION, so the published document and getVersion always
 * report the same value.
 */
@OpenAPIDefinition(info = @Info(version = ExecutionManagerRest.VERSION, title ="{servletName}/ExecutionManager"))
@Resource("ExecutionManager")
@Path("/")
@Produces(MediaType.APPLICATION_JSON)
@Consumes(MediaType.APPLICATION_JSON)
public class ExecutionManagerRest
    extends AbstractConfigurableRootResource<ExecutionManager, ExecutionManagerWebService>
{
  /**
   * This has to be a compile-time constant because the class-level annotation refers to it.
   */
  public static final String VERSION = "6.0.0";

  @Override
  protected String getVersion()
  {
    return VERSION;
  }

  /**
   * Builds the web service first because every sub-resource is created from one of its getters.
   * All sub-resources receive the same request, response and exception handlers and the same
   * resource config. They get getObjectMapper and adaptSessionTokenParam as method references, so
   * those calls run on this instance each time they are invoked rather than being fixed now.
   * Calling it again replaces every sub-resource field with new objects.
   */
  @Override
  protected ExecutionManagerWebService createWebService( ExecutionManager serv, ServiceMetaData smd )
      throws ServiceNotKnownException
  {
    ExecutionManagerWebService ret = new ExecutionManagerWebService( serv, smd );
    // Both iterator resources are kept in fields because the archive operations below must put
    // their first result pages into them.
    archTemplIdIteratorRest = new ArchTemplIdRemoteIteratorRest( ret.getTemplIdRemoteIteratorWebService(),
                                                                 getRequestHandler(), getResponseHandler(),
                                                                 getExceptionHandler(), getServiceResourceConfig(),
                                                                 this::getObjectMapper, this::adaptSessionTokenParam );
    // The instance-id-pair iterator is shared: archiveTemplate and archiveInstance both initialise
    // their results through it.
    archInstIdIteratorRest = new ArchInstIdRemoteIteratorRest( ret.getInstIdPairRemoteIteratorWebService(),
                                                               getRequestHandler(), getResponseHandler(),
                                                               getExceptionHandler(), getServiceResourceConfig(),
                                                               this::getObjectMapper, this::adaptSessionTokenParam );
    // The remaining five sub-resources wrap the instance and activity sub-services one to one.
    instanceControlRest = new InstanceControlRest( ret.getInstanceControl(), getRequestHandler(), getResponseHandler(),
                                                   getExceptionHandler(), getServiceResourceConfig(),
                                                   this::getObjectMapper, this::adaptSessionTokenParam );
    activityStartingRest = new ActivityStartingRest( ret.getActivityStarting(), getRequestHandler(),
                                                     getResponseHandler(), getExceptionHandler(),
                                                     getServiceResourceConfig(), this::getObjectMapper,
                                                     this::adaptSessionTokenParam );
    activityTerminationRest = new ActivityTerminationRest( ret.getActivityTermination(), getRequestHandler(),
                                                           getResponseHandler(), getExceptionHandler(),
                                                           getServiceResourceConfig(), this::getObjectMapper,
                                                           this::adaptSessionTokenParam );
    activityExecutionControlRest = new ActivityExecutionControlRest( ret.getActivityExecutionControl(),
                                                                     getRequestHandler(), getResponseHandler(),
                                                                     getExceptionHandler(), getServiceResourceConfig(),
                                                                     this::getObjectMapper,
                                                                     this::adaptSessionTokenParam );
    instanceExecutionMonitorRest = new InstanceExecutionMonitorRest( ret.getInstanceExecutionMonitor(),
                                                                     getRequestHandler(), getResponseHandler(),
                                                                     getExceptionHandler(), getServiceResourceConfig(),
                                                                     this::getObjectMapper,
                                                                     this::adaptSessionTokenParam );
    // The fields above are assigned as a side effect, and the web service itself is returned to
    // the caller.
    return ret;
  }

  /**
   * This and the six fields below are assigned only in createWebService and stay null until it has
   * run.
   */
  private ArchTemplIdRemoteIteratorRest archTemplIdIteratorRest;

  private ArchInstIdRemoteIteratorRest archInstIdIteratorRest;

  private InstanceControlRest instanceControlRest;

  private ActivityStartingRest activityStartingRest;

  private ActivityTerminationRest activityTerminationRest;

  private ActivityExecutionControlRest activityExecutionControlRest;

  private InstanceExecutionMonitorRest instanceExecutionMonitorRest;

  // --------------------------------------- Resource paths of ExecutionManager ------------------------------------ //

  @Path( "/InstanceControlRest" )
  @NotNull
  public InstanceControlRest getInstanceControlRest()
  {
    // The method has a path but no HTTP method annotation, so JAX-RS treats it as a sub-resource
    // locator and sends the rest of the path to the returned object.
    return instanceControlRest;
  }

  @Path( "/ActivityStartingRest" )
  @NotNull
  public ActivityStartingRest getActivityStartingRest()
  {
    // Locator for activity starting, following the same pattern as the instance-control locator.
    return activityStartingRest;
  }

  @Path( "/ActivityTerminationRest" )
  @NotNull
  public ActivityTerminationRest getActivityTerminationRest()
  {
    // Locator for activity termination.
    return activityTerminationRest;
  }

  @Path( "/ActivityExecutionControlRest" )
  @NotNull
  public ActivityExecutionControlRest getActivityExecutionControlRest()
  {
    // Locator for activity execution control.
    return activityExecutionControlRest;
  }

  @Path( "/InstanceExecutionMonitorRest" )
  @NotNull
  public InstanceExecutionMonitorRest getInstanceExecutionMonitorRest()
  {
    // Locator for the instance execution monitor.
    return instanceExecutionMonitorRest;
  }

  // --------------------------------------- ExecutionManager operations ------------------------------------------- //

  @GET
  @Path( "/{instId}/data-manager" )
  @SessionHeader
  @ApiLevel( ADVANCED )
  @OperationResponses( value = {
      @OperationResponse( statusCode = 400, value = ParameterException.class,
                          description = "Caused by invalid header data for deserialising session token." ),
      @OperationResponse( statusCode = 500,
                          value = de.bellero.ilm.base.service.ServiceNotKnownException.class ) } )
  @NotNull
  public List<URI> getDataManager( @NotNull @PathParam( "instId" ) UUID instId )
  {
    // The declared 400 response says that invalid session header data shows up as a
    // ParameterException from this call.
    try
    {
      // The instance id comes from the path and reaches the web service unchanged, and the URI
      // list it returns is sent back as the JSON body.
      return getWebService().getDataManager( Transformation.fromRest( getRequestHandler() ), instId );
    }
    catch( ParameterException pe )
    {
      // Parameter errors go through adaptSessionTokenParam before they are wrapped as 400, while
      // the 500 branch wraps its exception as it is.
      throw getExceptionHandler().wrapExpectedException( adaptSessionTokenParam( pe ), BAD_REQUEST );
    }
    catch( de.bellero.ilm.base.service.ServiceNotKnownException snke )
    {
      // An unknown service is treated as a server-side failure, not as a client error.
      throw getExceptionHandler().wrapExpectedException( snke, INTERNAL_SERVER_ERROR );
    }
  }

  /**
   * Mirrors getDataManager, with the same error mapping but a different web-service call.
   */
  @GET
  @Path( "/{instId}/process-manager" )
  @SessionHeader
  @ApiLevel( ADVANCED )
  @OperationResponses( value = {
      @OperationResponse( statusCode = 400, value = ParameterException.class,
                          description = "Caused by invalid header data for deserialising session token." ),
      @OperationResponse( statusCode = 500,
                          value = de.bellero.ilm.base.service.ServiceNotKnownException.class ) } )
  @NotNull
  public List<URI> getProcessManager( @NotNull @PathParam( "instId" ) UUID instId )
  {
    try
    {
      // Same session derivation as in getDataManager, then the process-manager lookup for the
      // instance.
      return getWebService().getProcessManager( Transformation.fromRest( getRequestHandler() ), instId );
    }
    catch( ParameterException pe )
    {
      // Same 400 mapping as in getDataManager.
      throw getExceptionHandler().wrapExpectedException( adaptSessionTokenParam( pe ), BAD_REQUEST );
    }
    catch( de.bellero.ilm.base.service.ServiceNotKnownException snke )
    {
      // Same 500 mapping as in getDataManager.
      throw getExceptionHandler().wrapExpectedException( snke, INTERNAL_SERVER_ERROR );
    }
  }

  /**
   * This GET path starts with the /TemplateIdIterator locator path. JAX-RS prefers the longer
   * literal match, so requests to template-archive reach this method and not the iterator
   * resource.
   */
  @GET
  @Path( "/TemplateIdIterator/template-archive/{templId}" )
  @SessionHeader
  @ApiLevel( EXPERT )
  @OperationResponses( value = {
      @OperationResponse( statusCode = 201, value = OperationResponse.DefaultResponsePlaceholder.class,
                          description = "If one of the returned remote iterator has more data, it will remain on server-side until closed. If the iterator has no more, it will be closed server-side and the default code HTTP_OK (200) will be returned." ),
      @OperationResponse( statusCode = 400,
                          value = { ParameterException.class, IllegalArgumentException.class,
                                    InvalidTemplateStateException.class, InvalidInstanceStateException.class },
                          description = "ParameterException caused by invalid header data for deserialising session token." ),
      @OperationResponse( statusCode = 500,
                          value = { DataSourceException.class, DataConsistencyException.class, IOException.class } ) } )
  @Valid
  public ArchiveTemplateResponse archiveTemplate( @NotNull @PathParam( "templId" ) UUID templId,
                                                  @Positive @Default( "{iteratorDefaultCount}" )
                                                  @QueryParam( "count" ) Integer count,
                                                  @Positive @QueryParam( "aliveTime" ) Long aliveTime )
  {
    // A null count is replaced with the configured iterator default. For example, a request
    // without a count query parameter uses getIteratorDefaultCount() as the page size.
    if( null == count )
      count = getServiceResourceConfig().getIteratorDefaultCount();
    try
    {
      // The web service returns the first page of the template ids and the first page of the
      // instance id pairs, each holding at most count entries.
      ArchiveTemplateResponse ret = getWebService().archiveTemplate( Transformation.fromRest( getRequestHandler() ),
                                                                     templId, count );
      // A null response skips iterator setup and is returned as null.
      if( null != ret )
      {
        // Both iterator parts are replaced by what the iterator resources return, using the same
        // aliveTime. Per the declared 201 response, an iterator with more data stays open on the
        // server, and one without more data is closed and leaves the status at 200.
        ret.templIds = archTemplIdIteratorRest.initIteratorAndRespStatus( ret.templIds, aliveTime );

        // The instance-pair part goes to the instance iterator resource, not to the template one.
        ret.instIdPairs = archInstIdIteratorRest.initIteratorAndRespStatus( ret.instIdPairs, aliveTime );
      }
      return ret;
    }
    catch( ParameterException | IllegalArgumentException | InvalidTemplateStateException
           | InvalidInstanceStateException e )
    {
      // All four exception types pass through adaptSessionTokenParam and become 400 responses.
      throw getExceptionHandler().wrapExpectedException( adaptSessionTokenParam( e ), BAD_REQUEST );
    }
    catch( DataSourceException | DataConsistencyException e )
    {
      // Data-source and consistency failures become 500 responses without adaptation.
      throw getExceptionHandler().wrapExpectedException( e, INTERNAL_SERVER_ERROR );
    }
  }

  /**
   * Locator for the template-id iterator that archiveTemplate opens; later page requests for it
   * arrive here.
   */
  @Path( "/TemplateIdIterator" )
  @ApiLevel( EXPERT )
  @NotNull
  public ArchTemplIdRemoteIteratorRest getTemplIdIterator()
  {
    // Returns the same instance that archiveTemplate initialised, so open iterators are reached
    // through this field.
    return archTemplIdIteratorRest;
  }

  /**
   * Locator for the instance-id-pair iterator used by both archive operations.
   */
  @Path( "/InstanceIdPairIterator" )
  @ApiLevel( EXPERT )
  @NotNull
  public ArchInstIdRemoteIteratorRest getInstIdPairIterator()
  {
    // Returns the same instance that both archive operations initialised.
    return archInstIdIteratorRest;
  }

  /**
   * This path starts with /InstanceIdPairIterator, and its longer literal match routes
   * instance-archive requests to this method, not to the locator.
   */
  @GET
  @Path( "/InstanceIdPairIterator/instance-archive/{instId}" )
  @SessionHeader
  @ApiLevel( EXPERT )
  @OperationResponses( value = {
      @OperationResponse( statusCode = 201, value = OperationResponse.DefaultResponsePlaceholder.class,
                          description = "If the returned remote iterator has more data, it will remain on server-side until closed. If the iterator has no more, it will be closed on server-side and the default code HTTP_OK (200) will be returned." ),
      @OperationResponse( statusCode = 400,
                          value = { ParameterException.class, IllegalArgumentException.class,
                                    InvalidInstanceStateException.class },
                          description = "ParameterException caused by invalid header data for deserialising session token." ),
      @OperationResponse( statusCode = 500,
                          value = { DataSourceException.class, DataConsistencyException.class, IOException.class } ) } )
  @Valid
  public InstIdPairInitialRemoteIteratorData archiveInstance( @NotNull @PathParam( "instId" ) UUID instId,
                                                              @Positive @Default( "{iteratorDefaultCount}" )
                                                              @QueryParam( "count" ) Integer count,
                                                              @Positive @QueryParam( "aliveTime" ) Long aliveTime )
  {
    // Same count defaulting as in archiveTemplate.
    if( null == count )
      count = getServiceResourceConfig().getIteratorDefaultCount();
    try
    {
      // The web service returns the first page of instance id pairs, holding at most count
      // entries.
      InstIdPairInitialRemoteIteratorData ret = getWebService().archiveInstance( Transformation.fromRest(
          getRequestHandler() ), instId, count );
      // Unlike archiveTemplate, ret is not checked for null here before it is passed to the
      // iterator resource.
      return archInstIdIteratorRest.initIteratorAndRespStatus( ret, aliveTime );
    }
    catch( ParameterException | IllegalArgumentException | InvalidInstanceStateException e )
    {
      // ParameterException, IllegalArgumentException and InvalidInstanceStateException all become
      // 400 responses after adaptSessionTokenParam.
      throw getExceptionHandler().wrapExpectedException( adaptSessionTokenParam( e ), BAD_REQUEST );
    }
    catch( DataSourceException | DataConsistencyException e )
    {
      // Data-source and consistency failures become 500 responses.
      throw getExceptionHandler().wrapExpectedException( e, INTERNAL_SERVER_ERROR );
    }
  }

  // -------------------------------------------- Required dummy operations for OpenApi document ------------------- //

  @POST
  @Path( "/qasi/model-types" )
  public void addQualifiedAgentIdsToModel( QualifiedAgentIds qais )
  {
  }

  /**
   * The method body is empty, so a POST here does nothing; only the SimpleParameter parameter type
   * matters.
   */
  @POST
  @Path( "/sp/model-types" )
  public void addSimpleParameterToModel( SimpleParameter sp )
  {
  }

  /**
   * The method body is empty; only the AfConfiguration parameter type matters.
   */
  @POST
  @Path( "/afc/model-types" )
  public void addAfConfigurationToModel( AfConfiguration afc )
  {
  }

  /**
   * The method body is empty; only the ActivityReferenceData type matters. This one alone carries
   * ADVANCED among the empty model-type methods.
   */
  @POST
  @Path( "/ard/model-types" )
  @ApiLevel( ADVANCED )
  public void addActivityReferenceDataToModel( ActivityReferenceData ard )
  {
  }

}
