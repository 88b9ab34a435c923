package de.bellero.ilm.ws.rest.core.runtimeservice;

import static java.net.HttpURLConnection.HTTP_BAD_REQUEST;
import static java.net.HttpURLConnection.HTTP_CREATED;
import static java.net.HttpURLConnection.HTTP_INTERNAL_ERROR;

import de.bellero.adept2.base.service.ServiceNotKnownException;
import de.bellero.adept2.core.runtimeservice.RuntimeService;
import de.bellero.adept2.model.communication.webservice.ApiLevel;
import de.bellero.adept2.model.communication.webservice.Default;
import de.bellero.adept2.model.communication.webservice.OperationResponse;
import de.bellero.adept2.model.communication.webservice.OperationResponses;
import de.bellero.adept2.model.communication.webservice.Resource;
import de.bellero.adept2.model.communication.webservice.SessionHeader;
import de.bellero.ilm.base.sessionmanagement.QualifiedAgentIds;
import de.bellero.ilm.model.common.DataConsistencyException;
import de.bellero.ilm.model.common.SimpleParameter;
import de.bellero.ilm.model.execution.ExecutableBusinessProcessInstance;
import de.bellero.ilm.model.runtimeenvironment.NsInitialRemoteIteratorData;
import de.bellero.ilm.util.DataSourceException;
import de.bellero.ilm.util.ParameterException;
import de.bellero.ilm.ws.base.service.ServiceMetaData;
import de.bellero.ilm.ws.core.runtimeservice.RuntimeServiceWebService;
import de.bellero.ilm.ws.rest.base.service.AbstractRootResource;
import de.bellero.ilm.ws.rest.base.sessionmanagement.Transformation;
import de.bellero.ilm.ws.rest.model.runtimeenvironment.NsRemoteIteratorRest;

import io.swagger.v3.oas.annotations.OpenAPIDefinition;
import io.swagger.v3.oas.annotations.info.Info;

import java.io.IOException;

import javax.validation.Valid;
import javax.validation.constraints.NotNull;
import javax.validation.constraints.Positive;
import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

/**
 * REST web service class of the runtime service.
 */
@OpenAPIDefinition(
    info = @Info(
        version = RuntimeServiceRest.VERSION,
        title = "{servletName}/RuntimeService"
    )
)
@Resource("RuntimeService")
@Path( "/" )
@Produces( MediaType.APPLICATION_JSON )
@Consumes( MediaType.APPLICATION_JSON )
public class RuntimeServiceRest
    extends
        AbstractRootResource<RuntimeService, RuntimeServiceWebService>
{
    public static final String VERSION = "5.0.0";

    /**
     * All sub-resource fields are assigned only in createWebService and stay null until it has
     * run.
     */
    private NsRemoteIteratorRest nsrir;		// contains RemoteIteratorWebService, must be used for creating a new iterator instance,
                                            // uses ResourceConfig given at its creation time
    private RemoteExecutionControlManagerRest ecm;
    private RemoteActivityStartingRest as;
    private RemoteRuntimeEnvironmentRest re;
    private RemoteProgressMonitorRest pm;

    @Override
    protected String getVersion() {
        return VERSION;
    }

    /**
     * The web service is created first because each sub-resource wraps one of its parts. All
     * sub-resources share this resource's handlers and configuration. They also get
     * adaptSessionTokenParam as their header adaptation, so their parameter errors are adapted the
     * same way as errors here.
     */
    @Override
    protected RuntimeServiceWebService createWebService(
        RuntimeService serv, ServiceMetaData smd)
        throws ServiceNotKnownException
    {
        RuntimeServiceWebService ret = new RuntimeServiceWebService( serv, smd );
        // logoffAndTerminateActivities uses this instance to register the iterator it returns, and
        // getNodeStateIterator serves the same instance for the follow-up requests.
        nsrir = new NsRemoteIteratorRest(
            ret.getNsRemoteIteratorWebService(),
            getRequestHandler(), getResponseHandler(), getExceptionHandler(),
            getServiceResourceConfig(), this::getObjectMapper, this::adaptSessionTokenParam );
        ecm = new RemoteExecutionControlManagerRest(
            ret.getExecutionControlManager(),
            getRequestHandler(), getResponseHandler(), getExceptionHandler(),
            getServiceResourceConfig(), this::getObjectMapper, this::adaptSessionTokenParam );
        as = new RemoteActivityStartingRest(
            ret.getActivityStarting(),
            getRequestHandler(), getResponseHandler(), getExceptionHandler(),
            getServiceResourceConfig(), this::getObjectMapper, this::adaptSessionTokenParam );
        re = new RemoteRuntimeEnvironmentRest(
            ret.getRuntimeEnvironment(),
            getRequestHandler(), getResponseHandler(), getExceptionHandler(),
            getServiceResourceConfig(), this::getObjectMapper, this::adaptSessionTokenParam );
        pm = new RemoteProgressMonitorRest(
            ret.getProgressMonitor(),
            getRequestHandler(), getResponseHandler(), getExceptionHandler(),
            getServiceResourceConfig(), this::getObjectMapper, this::adaptSessionTokenParam);
        return ret;
    }

    /**
     * Terminates the BelleRo session (uninstalls the agent). Afterwards, client and service application may
     * continue with different either user rights or schema installation.
     *
     * @param forceTerm True if all activities belonging to the agent shall be terminated, even if they are currently
     * RUNNING. False if activities in state RUNNING shall throw an error and abort logoff. Providing value false will
     * cause a RemoteException if agent has RUNNING activities!
     * @param count Maximal number of activity reference elements of terminated activities to be returned per call of
     * this method/ per remote iterator interaction.
     * @param aliveTime Timeout in seconds for the garbage collection of the returned iterator object on server-side
     * after which it is cleaned without client feedback. E.g., when GUI application users omit to explicitly close
     * the iterator.
     * @return <p>A server-side iterator object for remote access to the activity references of terminated activities.
     * If null is returned, the logoff is complete, all activities of the agent could be forced to terminate. If the
     * returned iterator has more data, it will remain on server-side until closed. If the iterator has no more, it
     * will be closed on server-side.
     */
    @DELETE
    @Path( "/LogoffIterator/logoff" )
    @SessionHeader
    @ApiLevel( ApiLevel.Level.PLUS )
    @OperationResponses( {
        @OperationResponse(
            statusCode = HTTP_CREATED,
            description = "If the returned remote iterator has more data, it will remain on server-side until closed. If the iterator has no more, it will be closed on server-side and the default code HTTP_OK (200) will be returned.",
            value = OperationResponse.DefaultResponsePlaceholder.class
        ),
        @OperationResponse(
            statusCode = HTTP_BAD_REQUEST,
            value = ParameterException.class,
            description = "Caused by invalid header data for deserialising session token."
        ),
        @OperationResponse(
            statusCode = HTTP_INTERNAL_ERROR,
            value = {
                DataSourceException.class,
                DataConsistencyException.class,
                IOException.class
            }
        )
    } )
    @Valid
    public NsInitialRemoteIteratorData logoffAndTerminateActivities(
        @Default( "false" ) @QueryParam( "forceTerm" ) Boolean forceTerm,
        @Positive @Default( "{iteratorDefaultCount}" ) @QueryParam( "count" ) Integer count,
        @Positive @QueryParam( "aliveTime" ) Long aliveTime)
    {
        try {
            // If no count arrived, the configured iterator default is used, so the web service
            // never receives a null count.
            if( null == count) {
                count = getServiceResourceConfig().getIteratorDefaultCount();
            }
            // forceTerm defaults to false. Per the method contract, a logoff without it fails
            // while the agent has RUNNING activities instead of terminating them.
            NsInitialRemoteIteratorData ret = getWebService().logoffAndTerminateActivities(
                Transformation.fromRest( getRequestHandler() ), forceTerm, count );
            // Per the declared responses, the result is sent with 201 while more activity
            // references remain on server side, and with 200 once the iterator is closed.
            return nsrir.initIteratorAndRespStatus( ret, aliveTime );
        } catch( ParameterException pe ) {
            // Only the session parameter error is adapted. Data source and consistency failures go
            // out as HTTP 500 unchanged.
            throw getExceptionHandler().wrapExpectedException(
                adaptSessionTokenParam( pe ), Response.Status.BAD_REQUEST);
        } catch( DataSourceException | DataConsistencyException e ) {
            throw getExceptionHandler().wrapExpectedException(
                e, Response.Status.INTERNAL_SERVER_ERROR);
        }
    }

    /**
     * Path delegation to nested class NsRemoteIteratorRest that handles the iterator interface of a given server-side
     * created iterator instance specified via its ID.
     * @return A REST web service class, that acts as an iterator over BusinessProcessInstance identifier elements.
     */
    @Path( "/LogoffIterator" )
    @ApiLevel( ApiLevel.Level.PLUS )
    @NotNull
    public NsRemoteIteratorRest getNodeStateIterator() {
        // Returns the instance that logoffAndTerminateActivities registered its iterator with, so
        // follow-up iterator requests reach the same resource.
        return nsrir;
    }

    /**
     * Path delegation to nested class RemoteExecutionControlManagerRest that handles activity-related requests.
     * @return A REST web service class, that handles activity-related requests.
     */
    @Path( "/RemoteExecutionControlManager" )
    @NotNull
    public RemoteExecutionControlManagerRest getExecutionControlManager() {
        // This and the following locators return the instances built in createWebService.
        return ecm;
    }

    /**
     * Path delegation to nested class RemoteActivityStartingRest that handles activity-starting-related requests.
     * @return A REST web service class, that handles activity-starting-related requests.
     */
    @Path( "/RemoteActivityStarting" )
    @NotNull
    public RemoteActivityStartingRest getActivityStarting() {
        return as;
    }

    /**
     * Path delegation to nested class RemoteRuntimeEnvironmentRest that provides read and write access to the
     * content of an BelleRo data container at runtime, e.g. an activity instance.
     * @return A REST web service class, that provides read and write access to the content of an
     * BelleRo data container at runtime.
     */
    @Path( "/RemoteRuntimeEnvironment" )
    @NotNull
    public RemoteRuntimeEnvironmentRest getRuntimeEnvironment() {
        return re;
    }

    /**
     * Path delegation to nested class RemoteProgressMonitorRest that provides access to data related to processing
     * of context model specifications.
     * @return A REST web service class, that provides access to data related to processing of context
     * model specifications.
     */
    @Path( "/RemoteProgressMonitor" )
    @NotNull
    public RemoteProgressMonitorRest getProgressMonitor() {
        return pm;
    }

    /**
     * Dummy method to make class {@link QualifiedAgentIds} usable inside this service.
     *
     * @param qais Dummy parameter.
     */
    @POST
    @Path( "/qasi/model-types" )
    public void addQualifiedAgentIdsToModel(QualifiedAgentIds qais) {}

    /**
     * Dummy method to make class {@link SimpleParameter} usable inside this service.
     *
     * @param sp Dummy parameter.
     */
    @POST
    @Path( "/sp/model-types" )
    public void addSimpleParameterToModel(SimpleParameter sp) {}

    /**
     * Dummy method to make class {@link ExecutableBusinessProcessInstance} usable inside this service.
     *
     * @param ebpi Dummy parameter.
     */
    @POST
    @Path( "/ebpi/model-types" )
    public void addExecutableBusinessProcessInstanceToModel(ExecutableBusinessProcessInstance ebpi) {}
}
