/*
 * Translates REST calls into ExecutionControlManagerWebService calls for single activity
 * instances. Every operation takes the activity as a JSON EbpInstanceReference body, which is why
 * even reads use PUT. Each one builds the caller's session from the request through
 * Transformation.fromRest, delegates, and turns expected exceptions into HTTP errors through the
 * shared ExceptionHandler. Exceptions that may stem from the session header pass through
 * adaptHeaderData first. The activity-state iterator is created here, but its follow-up calls run
 * through the asrir field, which is also exposed as a sub-resource.
 */
package de.bellero.ilm.ws.rest.core.runtimemanager;

import static java.net.HttpURLConnection.HTTP_BAD_REQUEST;
import static java.net.HttpURLConnection.HTTP_CREATED;
import static java.net.HttpURLConnection.HTTP_GATEWAY_TIMEOUT;
import static java.net.HttpURLConnection.HTTP_INTERNAL_ERROR;

import com.fasterxml.jackson.databind.ObjectMapper;

import de.bellero.adept2.base.communication.rest.ExceptionHandler;
import de.bellero.adept2.base.communication.rest.RequestHandler;
import de.bellero.adept2.base.communication.rest.ResponseHandler;
import de.bellero.adept2.base.communication.rest.ServiceResourceConfig;
import de.bellero.adept2.base.service.ServiceAccessControlException;
import de.bellero.adept2.core.runtimemanager.ExecutionControlManager;
import de.bellero.adept2.model.communication.webservice.ApiLevel;
import de.bellero.adept2.model.communication.webservice.Default;
import de.bellero.adept2.model.communication.webservice.OperationResponse;
import de.bellero.adept2.model.communication.webservice.OperationResponses;
import de.bellero.adept2.model.communication.webservice.Resource;
import de.bellero.adept2.model.communication.webservice.SessionHeader;
import de.bellero.adept2.model.runtimeenvironment.ActivityState.State;
import de.bellero.ilm.model.common.DataConsistencyException;
import de.bellero.ilm.model.common.ExecutionControlProperties;
import de.bellero.ilm.model.processmodel.EbpInstanceReference;
import de.bellero.ilm.model.runtimeenvironment.ActivityState;
import de.bellero.ilm.model.runtimeenvironment.AsInitialRemoteIteratorData;
import de.bellero.ilm.util.DataSourceException;
import de.bellero.ilm.util.InterruptException;
import de.bellero.ilm.util.ParameterException;
import de.bellero.ilm.ws.core.runtimemanager.ExecutionControlManagerWebService;
import de.bellero.ilm.ws.rest.base.service.AbstractSubResource;
import de.bellero.ilm.ws.rest.base.sessionmanagement.Transformation;
import de.bellero.ilm.ws.rest.model.runtimeenvironment.AsRemoteIteratorRest;

import java.io.IOException;
import java.util.List;
import java.util.function.Supplier;
import java.util.function.UnaryOperator;

import javax.validation.Valid;
import javax.validation.constraints.NotNull;
import javax.validation.constraints.Positive;
import javax.ws.rs.Consumes;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

/**
 * REST web service class of the ExecutionControlManager of a RuntimeManager. Unlike the
 * RemoteExecutionControlManager, the control operations return immediately.
 */
@Resource("ExecutionControlManager")
@Produces(MediaType.APPLICATION_JSON)
@Consumes(MediaType.APPLICATION_JSON)
@ApiLevel(ApiLevel.Level.EXPERT)
public class ExecutionControlManagerRest
    extends
        AbstractSubResource<ExecutionControlManagerWebService<ExecutionControlManager>>
{
    /**
     * Sub-resource for the activity state iterator paths.
     */
    protected final AsRemoteIteratorRest asrir;

    /**
     * The arguments are handed to AbstractSubResource, and the iterator sub-resource is built from
     * them afterwards.
     */
    public ExecutionControlManagerRest(ExecutionControlManagerWebService<ExecutionControlManager> service,
        RequestHandler reqHandler, ResponseHandler respHandler, ExceptionHandler excpHandler,
        ServiceResourceConfig srConf, Supplier<ObjectMapper> objectMapper,
        UnaryOperator<Exception> headerDataExcpAdapter)
    {
        super(service, reqHandler, respHandler, excpHandler, srConf, objectMapper, headerDataExcpAdapter);
        // This must follow super, because it reads the web service and handlers back through the
        // getters. It receives this::adaptHeaderData so that iterator calls adapt header errors
        // the same way as this class.
        asrir = new AsRemoteIteratorRest(
            getWebService().getAsRemoteIteratorWebService(), getRequestHandler(), getResponseHandler(),
            getExceptionHandler(), getServiceResourceConfig(), this::getObjectMapper,
            this::adaptHeaderData);
    }

    /**
     * @param activity Activity, whose execution control properties shall be retrieved.
     * @return Property object of the given activity.
     */
    @PUT
    @Path( "/execution-control-properties" )
    @SessionHeader
    @OperationResponse(
        statusCode = HTTP_BAD_REQUEST,
        value = {
            ParameterException.class,
            IllegalArgumentException.class
        },
        description = "ParameterException is caused by invalid header data for deserialising session token."
    )
    @Valid
    public ExecutionControlProperties getExecutionControlProperties(
        @NotNull @Valid EbpInstanceReference activity )
    {
        try {
            // fromRest reads the session token from the current request; per the operation's
            // description, an invalid header surfaces as a ParameterException, which is caught
            // below.
            return getWebService().getExecutionControlProperties(
                Transformation.fromRest( getRequestHandler() ), activity );
        } catch( ParameterException | IllegalArgumentException e ) {
            // adaptHeaderData runs before wrapping, so header-related exceptions are reshaped
            // first; the resulting wrapper is thrown and the client gets 400 Bad Request.
            throw getExceptionHandler().wrapExpectedException(
                adaptHeaderData( e ), Response.Status.BAD_REQUEST);
        }
    }

    /**
     * Suspends the execution of a RUNNING activity.
     *
     * @param activity Activity, that should be suspended.
     */
    @POST
    @Path( "/suspension" )
    @SessionHeader
    @OperationResponse(
        statusCode = HTTP_BAD_REQUEST,
        value = {
            ParameterException.class,
            IllegalArgumentException.class
        },
        description = "ParameterException is caused by invalid header data for deserialising session token."
    )
    public void suspendActivity(
        @NotNull @Valid EbpInstanceReference activity )
    {
        try {
            // This is a void method, so a normal return yields 204 No Content under JAX-RS.
            getWebService().suspendActivity( Transformation.fromRest( getRequestHandler() ), activity );
        } catch( ParameterException | IllegalArgumentException e ) {
            throw getExceptionHandler().wrapExpectedException(
                adaptHeaderData( e ), Response.Status.BAD_REQUEST);
        }
    }

    /**
     * Requests a RUNNING activity to finish.
     *
     * @param activity Activity, that should be finished.
     */
    @POST
    @Path( "/closing" )
    @SessionHeader
    @OperationResponse(
        statusCode = HTTP_BAD_REQUEST,
        value = {
            ParameterException.class,
            IllegalArgumentException.class
        },
        description = "ParameterException is caused by invalid header data for deserialising session token."
    )
    public void finishActivity(
        @NotNull @Valid EbpInstanceReference activity )
    {
        try {
            // Same shape as suspendActivity: only ParameterException and IllegalArgumentException
            // are mapped, to 400, and any other exception leaves this method unmapped.
            getWebService().finishActivity( Transformation.fromRest( getRequestHandler() ), activity );
        } catch( ParameterException | IllegalArgumentException e ) {
            throw getExceptionHandler().wrapExpectedException(
                adaptHeaderData( e ), Response.Status.BAD_REQUEST);
        }
    }

    /**
     * Resets a RUNNING activity.
     *
     * @param activity Activity, that should be reset.
     */
    @POST
    @Path( "/reset" )
    @SessionHeader
    @OperationResponse(
        statusCode = HTTP_BAD_REQUEST,
        value = {
            ParameterException.class,
            IllegalArgumentException.class
        },
        description = "ParameterException is caused by invalid header data for deserialising session token."
    )
    public void resetActivity(
        @NotNull @Valid EbpInstanceReference activity )
    {
        try {
            // /reset and /closing differ only in the web service method they call; their error
            // mapping is identical.
            getWebService().resetActivity( Transformation.fromRest( getRequestHandler() ), activity );
        } catch( ParameterException | IllegalArgumentException e ) {
            throw getExceptionHandler().wrapExpectedException(
                adaptHeaderData( e ), Response.Status.BAD_REQUEST);
        }
    }

    /**
     * Aborts an activity.
     *
     * @param timeToRespond Maximal time in ms to wait for the termination of the activity.
     * @param activity Activity, that should be aborted.
     * @return True if the activity was aborted within the given time.
     */
    @POST
    @Path( "/abortion" )
    @SessionHeader
    @OperationResponse(
        statusCode = HTTP_BAD_REQUEST,
        value = {
            ParameterException.class,
            IllegalArgumentException.class
        },
        description = "ParameterException is caused by invalid header data for deserialising session token."
    )
    @NotNull
    public Boolean abortActivity(
        @Default("9223372036854775807") @QueryParam( "timeToRespond" ) Long timeToRespond,
        @NotNull @Valid EbpInstanceReference activity)
    {
        // When timeToRespond is omitted, @Default supplies 9223372036854775807, which is
        // Long.MAX_VALUE, so the wait is bounded only by that many milliseconds.
        try {
            // The web service takes the activity before the time, the reverse of this method's
            // parameter order; the Boolean it returns is passed straight back.
            return getWebService().abortActivity(
                Transformation.fromRest( getRequestHandler() ), activity, timeToRespond );
        } catch( ParameterException | IllegalArgumentException e ) {
            throw getExceptionHandler().wrapExpectedException(
                adaptHeaderData( e ), Response.Status.BAD_REQUEST);
        }
    }

    /**
     * Sends a signal to a RUNNING activity.
     *
     * @param signal The signal.
     * @param activity Activity, that should receive the signal.
     */
    @POST
    @Path( "/signal" )
    @SessionHeader
    @OperationResponse(
        statusCode = HTTP_BAD_REQUEST,
        value = {
            ParameterException.class,
            IllegalArgumentException.class
        },
        description = "ParameterException is caused by invalid header data for deserialising session token."
    )
    public void sendSignalToActivity(
        @NotNull @QueryParam("signal") Integer signal,
        @NotNull @Valid EbpInstanceReference activity )
    {
        try {
            // signal is a required query parameter that is forwarded unchanged after the activity;
            // no range check happens here.
            getWebService().sendSignalToActivity(
                Transformation.fromRest( getRequestHandler() ), activity, signal );
        } catch( ParameterException | IllegalArgumentException e ) {
            throw getExceptionHandler().wrapExpectedException(
                adaptHeaderData( e ), Response.Status.BAD_REQUEST);
        }
    }

    /**
     * @param activity Activity, whose state shall be returned.
     * @return The state of the activity.
     */
    @PUT
    @Path( "/activity-state" )
    @SessionHeader
    @OperationResponse(
        statusCode = HTTP_BAD_REQUEST,
        value = ParameterException.class,
        description = "ParameterException is caused by invalid header data for deserialising session token."
    )
    @Valid
    public ActivityState getActivityState(
        @NotNull @Valid EbpInstanceReference activity)
    {
        // Only ParameterException is caught here; IllegalArgumentException, which other methods in
        // this class map to 400, is not.
        try {
            return getWebService().getActivityState(
                Transformation.fromRest( getRequestHandler() ), activity );
        } catch( ParameterException pe ) {
            throw getExceptionHandler().wrapExpectedException(
                adaptHeaderData( pe ), Response.Status.BAD_REQUEST);
        }
    }

    /**
     * Returns a new remote iterator over the current activity states.
     *
     * @param allActivities False: do not contain activities in the states COMPLETED_INIT, COMPLETED_SUCCESS and ABORTED;
     * true: contain all activities in all possible states.
     * @param count Maximal number of activity state elements to be returned per remote iterator interaction.
     * @param aliveTime Timeout for the garbage collection of the returned iterator object on server-side.
     * @param states The required states of the requested activity instances.
     * @return A server-side iterator object for remote access to the activity states.
     */
    @PUT
    @Path( "/ActivityStateIterator/activity-state" )
    @SessionHeader
    @OperationResponses( {
        // This entry uses the placeholder value class, so it documents a success status code
        // rather than an exception.
        @OperationResponse(
            statusCode = HTTP_CREATED,
            description = "If the returned remote iterator has more data, it will remain on server-side until closed. If the iterator has no more, it will be closed on server-side and the default code HTTP_OK (200) will be returned.",
            value = OperationResponse.DefaultResponsePlaceholder.class
        ),
        @OperationResponse(
            statusCode = HTTP_BAD_REQUEST,
            description = "ParameterException is caused by invalid header data for deserialising session token.",
            value = {
                ParameterException.class,
                ServiceAccessControlException.class
            }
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
    public AsInitialRemoteIteratorData getActivitiesIterator(
        @Default( "false" ) @QueryParam("allActivities") Boolean allActivities,
        @Positive @Default( "{iteratorDefaultCount}" ) @QueryParam( "count") Integer count,
        @Positive @QueryParam( "aliveTime") Long aliveTime,
        @NotNull List<State> states)
    {
        try {
            // This is the fallback for a missing count when the @Default placeholder did not fill
            // it. For example, with no count query and a configured iterator default of 50, the
            // web service is asked for up to 50 states per interaction.
            if( null == count) {
                count = getServiceResourceConfig().getIteratorDefaultCount();
            }
            // allActivities goes last to the web service; states may be an empty list, because
            // @NotNull rejects only null.
            AsInitialRemoteIteratorData
                ret = getWebService().getActivitiesIterator(
                    Transformation.fromRest( getRequestHandler() ), states, count, allActivities );
            // The result comes from asrir rather than directly from the web service, so the
            // iterator data and the 201 or 200 status described above are settled by the same
            // instance that serves the follow-up calls. aliveTime is optional and may be null
            // here.
            return asrir.initIteratorAndRespStatus( ret, aliveTime );
        } catch( ParameterException | ServiceAccessControlException e ) {
            // ServiceAccessControlException is also adapted and answered with 400, not with a
            // separate authorisation status.
            throw getExceptionHandler().wrapExpectedException(
                adaptHeaderData( e ), Response.Status.BAD_REQUEST);
        } catch( DataSourceException | DataConsistencyException e ) {
            // Data-source and consistency failures skip adaptHeaderData and map to 500.
            throw getExceptionHandler().wrapExpectedException(
                e, Response.Status.INTERNAL_SERVER_ERROR);
        }
    }

    /**
     * A sub-resource locator without an HTTP method: requests below /ActivityStateIterator are
     * served by the same asrir instance that getActivitiesIterator used to set up the iterator.
     */
    @Path( "/ActivityStateIterator" )
    @NotNull
    public AsRemoteIteratorRest getActivityStateIterator() {
        // This is always the constructor's instance, never null, which matches @NotNull.
        return asrir;
    }

    /**
     * Waits for the termination of an activity.
     *
     * @param timeToRespond Maximal time in ms to wait.
     * @param activity Activity, whose termination is awaited.
     * @return The state of the activity.
     */
    @POST
    @Path( "/awaiting-termination" )
    @SessionHeader
    @OperationResponses( {
        // The 504 entry documents the InterruptException mapping made in the catch below.
        @OperationResponse(
            statusCode = HTTP_BAD_REQUEST,
            value = ParameterException.class,
            description = "ParameterException is caused by invalid header data for deserialising session token."
        ),
        @OperationResponse(
            statusCode = HTTP_GATEWAY_TIMEOUT,
            value = InterruptException.class
        )
    } )
    @Valid
    public ActivityState waitForTermination(
        @Default( "9223372036854775807") @QueryParam( "timeToRespond" ) Long timeToRespond,
        @NotNull @Valid EbpInstanceReference activity)
    {
        try {
            // The request stays open while the web service waits; timeToRespond defaults to
            // Long.MAX_VALUE ms, as in abortActivity.
            return getWebService().waitForTermination(
                Transformation.fromRest( getRequestHandler() ), activity, timeToRespond );
        } catch( ParameterException pe ) {
            throw getExceptionHandler().wrapExpectedException(
                adaptHeaderData( pe ), Response.Status.BAD_REQUEST);
        } catch( InterruptException ie ) {
            // An interrupted wait is reported as 504 Gateway Timeout and is not passed through
            // adaptHeaderData.
            throw getExceptionHandler().wrapExpectedException(
                ie, Response.Status.GATEWAY_TIMEOUT);
        }
    }
}
