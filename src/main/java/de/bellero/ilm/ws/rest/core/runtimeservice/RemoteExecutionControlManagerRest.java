package de.bellero.ilm.ws.rest.core.runtimeservice;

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
import de.bellero.ilm.ws.core.runtimeservice.RemoteExecutionControlManagerWebService;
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
 * REST web service class of the RemoteExecutionControlManager.
 */
@Resource("RemoteExecutionControlManager")
@Produces(MediaType.APPLICATION_JSON)
@Consumes(MediaType.APPLICATION_JSON)
@ApiLevel(ApiLevel.Level.EXPERT)
public class RemoteExecutionControlManagerRest
    extends
        AbstractSubResource<RemoteExecutionControlManagerWebService>
{
    /**
     * Sub-resource for the activity state iterator paths. It is created once per manager and
     * returned for every request routed to /ActivityStateIterator.
     */
    protected final AsRemoteIteratorRest asrir;

    /**
     * Takes the handlers and configuration from the enclosing root resource. The header adaptation
     * operator is applied to parameter exceptions before they are mapped to HTTP 400.
     */
    public RemoteExecutionControlManagerRest(RemoteExecutionControlManagerWebService service, RequestHandler reqHandler,
        ResponseHandler respHandler, ExceptionHandler excpHandler, ServiceResourceConfig srConf,
        Supplier<ObjectMapper> objectMapper, UnaryOperator<Exception> headerDataExcpAdapter)
    {
        super(service, reqHandler, respHandler, excpHandler, srConf, objectMapper, headerDataExcpAdapter);
        // Built after super() so that the getters return the values just stored. The object mapper
        // and the header adaptation are passed as method references, so the iterator resource
        // calls back into this resource on each use rather than holding values taken now.
        asrir = new AsRemoteIteratorRest(
            getWebService().getAsRemoteIteratorWebService(), getRequestHandler(), getResponseHandler(),
            getExceptionHandler(), getServiceResourceConfig(), this::getObjectMapper,
            this::adaptHeaderData);
    }

    /**
     * Use this to know which possible execution control operations may currently be called.
     *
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
        // Session data is read from the current request on each call. ParameterException and
        // IllegalArgumentException both become HTTP 400, after adaptHeaderData has adjusted the
        // exception.
        try {
            return getWebService().getExecutionControlProperties(
                Transformation.fromRest( getRequestHandler() ), activity
            );
        } catch( ParameterException | IllegalArgumentException e ) {
            throw getExceptionHandler().wrapExpectedException(
                adaptHeaderData( e ), Response.Status.BAD_REQUEST);
        }
    }

    /**
     * Suspends the execution of a RUNNING activity. After the suspension is complete, the activity instance will be in
     * the SUSPENDED state.
     *
     * @param timeToRespond Maximal time in ms after which the service will abort waiting for the termination
     * of the targeted activity. If null, this method will perform asynchronously and return immediately
     * with value null.
     * @param activity Activity, that should be suspended.
     * @return True if the activity instance was suspended within the given timeToRespond, false otherwise.
     */
    @POST
    @Path( "/suspension" )
    @SessionHeader
    @OperationResponses( {
        @OperationResponse(
            statusCode = HTTP_BAD_REQUEST,
            value = {
                ParameterException.class,
                IllegalArgumentException.class
            },
            description = "ParameterException is caused by invalid header data for deserialising session token."
        ),
        @OperationResponse(
            statusCode = HTTP_GATEWAY_TIMEOUT,
            value = InterruptException.class
        )
    } )
    public Boolean suspendActivity(
        @QueryParam( "timeToRespond" ) Long timeToRespond,
        @NotNull @Valid EbpInstanceReference activity )
    {
        // Stays null when no timeToRespond is given, so the non-waiting call answers with a null
        // body rather than true or false.
        Boolean ret = null;
        try {
            // Without a timeout the overload without a wait time is used, and its outcome is not
            // reported to the client.
            if( null == timeToRespond) {
                getWebService().suspendActivity(
                    Transformation.fromRest( getRequestHandler() ), activity );
            } else {
                // InterruptException is caught only around the waiting call and becomes HTTP 504
                // without header adaptation. Header and argument problems from either branch fall
                // through to the outer catch and become HTTP 400.
                try {
                    ret = getWebService().suspendActivity(
                        Transformation.fromRest( getRequestHandler() ), activity, timeToRespond );
                } catch( InterruptException ie ) {
                    throw getExceptionHandler().wrapExpectedException(
                        ie, Response.Status.GATEWAY_TIMEOUT );
                }
            }
            return ret;
        } catch( ParameterException | IllegalArgumentException e ) {
            throw getExceptionHandler().wrapExpectedException(
                adaptHeaderData( e ), Response.Status.BAD_REQUEST);
        }
    }

    /**
     * Marks an activity as completely executed. If it is a block activity, the default end activity is notified about
     * its finished processing. Used interactively by means of a GUI client, e.g. BelleRo Portal.
     *
     * @param timeToRespond Maximal time in ms after which the service will abort waiting for the termination
     * of the targeted activity. If null, this method will perform asynchronously and return immediately
     * with value null.
     * @param activity Activity to mark as "finished".
     * @return True if instance was completed within the given timeToRespond, false otherwise.
     */
    @POST
    @Path( "/closing" )
    @SessionHeader
    @OperationResponses( {
        @OperationResponse(
            statusCode = HTTP_BAD_REQUEST,
            value = {
                ParameterException.class,
                IllegalArgumentException.class
            },
            description = "ParameterException is caused by invalid header data for deserialising session token."
        ),
        @OperationResponse(
            statusCode = HTTP_GATEWAY_TIMEOUT,
            value = InterruptException.class
        )
    } )
    public Boolean finishActivity(
        @QueryParam( "timeToRespond" ) Long timeToRespond,
        @NotNull @Valid EbpInstanceReference activity)
    {
        // Same scheme as suspendActivity. A null timeToRespond calls without a wait time and
        // returns null; otherwise the service waits up to timeToRespond ms and its answer is
        // returned.
        Boolean ret = null;
        try {
            if( null == timeToRespond) {
                getWebService().finishActivity(
                    Transformation.fromRest( getRequestHandler() ), activity );
            } else {
                try {
                    ret = getWebService().finishActivity(
                        Transformation.fromRest( getRequestHandler() ), activity, timeToRespond );
                } catch( InterruptException ie ) {
                    // An interrupted wait becomes HTTP 504, not 400, and is passed on unadapted.
                    throw getExceptionHandler().wrapExpectedException(
                        ie, Response.Status.GATEWAY_TIMEOUT );
                }
            }
            return ret;
        } catch( ParameterException | IllegalArgumentException e ) {
            throw getExceptionHandler().wrapExpectedException(
                adaptHeaderData( e ), Response.Status.BAD_REQUEST);
        }
    }

    /**
     * Resets a RUNNING, SUSPENDED, FINISHED, or ABORTED activity instance to the READY state. The results of the
     * instance are deleted on engine-side.
     *
     * @param timeToRespond Maximal time in ms after which the service will abort waiting for the reset of the
     * targeted activity. If null, this method will perform asynchronously and return immediately with
     * value null.
     * @param activity Activity to reset.
     * @return True if the activity instance was reset within the given timeToRespond, false otherwise.
     */
    @POST
    @Path( "/reset" )
    @SessionHeader
    @OperationResponses( {
        @OperationResponse(
            statusCode = HTTP_BAD_REQUEST,
            value = {
                ParameterException.class,
                IllegalArgumentException.class
            },
            description = "ParameterException is caused by invalid header data for deserialising session token."
        ),
        @OperationResponse(
            statusCode = HTTP_GATEWAY_TIMEOUT,
            value = InterruptException.class
        )
    } )
    public Boolean resetActivity(
        @QueryParam( "timeToRespond" ) Long timeToRespond,
        @NotNull @Valid EbpInstanceReference activity)
    {
        // Same scheme as suspendActivity. A null timeToRespond resets without a wait time and
        // returns null; otherwise the service's answer after at most timeToRespond ms is returned.
        Boolean ret = null;
        try {
            if( null == timeToRespond) {
                getWebService().resetActivity(
                    Transformation.fromRest( getRequestHandler() ), activity );
            } else {
                try {
                    ret = getWebService().resetActivity(
                        Transformation.fromRest( getRequestHandler() ), activity, timeToRespond );
                } catch( InterruptException ie ) {
                    // An interrupted wait for the reset becomes HTTP 504, unadapted.
                    throw getExceptionHandler().wrapExpectedException(
                        ie, Response.Status.GATEWAY_TIMEOUT );
                }
            }
            return ret;
        } catch( ParameterException | IllegalArgumentException e ) {
            throw getExceptionHandler().wrapExpectedException(
                adaptHeaderData( e ), Response.Status.BAD_REQUEST);
        }
    }

    /**
     * Aborts an activity instance in a business process instance, e.g. a notice selection activity. A block activity
     * will be aborted including all of its direct and indirect sub activities. Normally, the activity is in state RUNNING.
     *
     * @param timeToRespond Maximal time in ms after which the service will abort waiting for the termination
     * of the targeted activity.
     * @param activity Activity, that should be aborted.
     * @return True if the activity instance was successfully aborted within the given timeToRespond.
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
        // Unlike suspend, finish, reset and signal, there is no branch without a wait time here.
        // The @Default 9223372036854775807 is Long.MAX_VALUE, so a request without timeToRespond
        // passes the largest possible wait in ms to the service.
        try {
            return getWebService().abortActivity(
                Transformation.fromRest( getRequestHandler() ), activity, timeToRespond
            );
        } catch( ParameterException | IllegalArgumentException e ) {
            throw getExceptionHandler().wrapExpectedException(
                adaptHeaderData( e ), Response.Status.BAD_REQUEST);
        }
    }

    /**
     * Sends a signal to an activity instance in the BelleRo database. The signal has no predefined semantics at all.
     * It is simply delivered to the activity instance. How it is handled is up to the respective activity
     * implementation. Ideally, the implementation somehow reflects the signal in its result class and delivers a parse
     * method for it. Thus, it is possible to adapt the processing of an activity instance dynamically at runtime,
     * without making use of ad-hoc changes, the context model or data flow.
     *
     * @param signal Arbitrary integer value, that can be treated by the target activity instance wants.
     * @param timeToRespond Maximal time in ms after which the service will abort waiting for the termination
     * of the targeted activity. If null, this method will perform asynchronously and return immediately
     * with value null.
     * @param activity Activity, that the given signal will be delivered to.
     * @return True if the signal was sent within the given timeToRespond.
     */
    @POST
    @Path( "/signal" )
    @SessionHeader
    @OperationResponses( {
        @OperationResponse(
            statusCode = HTTP_BAD_REQUEST,
            value = {
                ParameterException.class,
                IllegalArgumentException.class
            },
            description = "ParameterException is caused by invalid header data for deserialising session token."
        ),
        @OperationResponse(
            statusCode = HTTP_GATEWAY_TIMEOUT,
            value = InterruptException.class
        )
    } )
    public Boolean sendSignalToActivity(
        @NotNull @QueryParam("signal") Integer signal,
        @QueryParam( "timeToRespond" ) Long timeToRespond,
        @NotNull @Valid EbpInstanceReference activity )
    {
        // signal is required and goes to both overloads; only timeToRespond decides whether the
        // call waits.
        Boolean ret = null;
        try {
            if( null == timeToRespond ) {
                getWebService().sendSignalToActivity(
                    Transformation.fromRest( getRequestHandler() ), activity, signal );
            } else {
                try {
                    ret = getWebService().sendSignalToActivity(
                        Transformation.fromRest( getRequestHandler() ), activity, signal, timeToRespond );
                } catch( InterruptException ie ) {
                    // An interrupted wait for signal delivery becomes HTTP 504, unadapted.
                    throw getExceptionHandler().wrapExpectedException(
                        ie, Response.Status.GATEWAY_TIMEOUT );
                }
            }
            return ret;
        } catch( ParameterException | IllegalArgumentException e ) {
            throw getExceptionHandler().wrapExpectedException(
                adaptHeaderData( e ), Response.Status.BAD_REQUEST);
        }
    }

    /**
     * Provides the execution state of an activity instance from the BelleRo database. The returned object provides
     * the anchor for the instance data, e.g. the execution properties. Furthermore, up to its instance attributes, many
     * of its fields can be null.
     * If the given reference does point to a non-existent activity instance, null will be returned.
     *
     * @param activity The activity for which the state is retrieved.
     * @return The state of the instance of the given activity.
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
        try
        {
            // Only ParameterException is mapped here. Per the method contract an unknown activity
            // yields null, which is returned unchanged.
            return getWebService().getActivityState(
                Transformation.fromRest( getRequestHandler() ), activity );
        }
        catch( ParameterException pe )
        {
            throw getExceptionHandler().wrapExpectedException(
                adaptHeaderData( pe ), Response.Status.BAD_REQUEST);
        }
    }

    /**
     * Returns a new remote iterator over the current activity states contained within the BelleRo database. The
     * iteration returns the BelleRo database objects of the activity instances and all their attached data.
     * <p>
     * To release remotely held resources on server-side, the user has to finish the iterator or wait until the
     * garbage collection does it by just dropping it on client-side. Otherwise, the iterator and the database
     * connection stay open and hold their resources as long as the iterator, respectively, the whole client context
     * is not closed (in most cases when the complete client gets closed).
     *
     * @param allActivities False: do not contain activities in the states COMPLETED_INIT, COMPLETED_SUCCESS and ABORTED;
     * true: contain all activities in all possible states.
     * @param count Maximal number of activity state elements to be returned per call of this method/ per remote
     * iterator interaction.
     * @param aliveTime Timeout in seconds for the garbage collection of the returned iterator object on server-side after
     * which it is cleaned without client feedback. E.g., when GUI application users omit to explicitly close the iterator.
     * @param states The required states of the requested activity instances.
     * @return A server-side iterator object for remote access to the activity states.
     */
    @PUT
    @Path( "/ActivityStateIterator/activity-state" )
    @SessionHeader
    @OperationResponses( {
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
            // If no count arrived, the configured iterator default is used, so the web service
            // never receives a null count.
            if( null == count) {
                count = getServiceResourceConfig().getIteratorDefaultCount();
            }
            AsInitialRemoteIteratorData
                ret = getWebService().getActivitiesIterator(
                    Transformation.fromRest( getRequestHandler() ), states, count, allActivities );
            // aliveTime has no default and may be null when passed on. Per the declared responses,
            // the result is sent with 201 while data remains on server side, and with 200 once the
            // iterator is exhausted and closed.
            return asrir.initIteratorAndRespStatus( ret, aliveTime );
        } catch( ParameterException | ServiceAccessControlException e ) {
            // A ServiceAccessControlException is handled like invalid session header data: it is
            // adapted and sent as HTTP 400.
            throw getExceptionHandler().wrapExpectedException(
                adaptHeaderData( e ), Response.Status.BAD_REQUEST);
        } catch( DataSourceException | DataConsistencyException e ) {
            // Data source and consistency failures go out as HTTP 500 without header adaptation.
            throw getExceptionHandler().wrapExpectedException(
                e, Response.Status.INTERNAL_SERVER_ERROR);
        }
    }

    /**
     * Path delegation to nested class AsRemoteIteratorRest that handles the iterator interface of a given server-side
     * created iterator instance specified via its ID.
     * @return A REST web service class, that acts as an iterator over activity state elements.
     */
    @Path( "/ActivityStateIterator" )
    @NotNull
    public AsRemoteIteratorRest getActivityStateIterator() {
        // Sub-resource locator. Every /ActivityStateIterator/... request is served by the single
        // instance built in the constructor.
        return asrir;
    }

    /**
     * Waits for the termination of an activity instance in case it is in one of the terminating states RUNNING,
     * SUSPENDED, NOT_INITIALISED and ACTIVATED.
     * @param timeToRespond Maximal time in ms after which the service will abort waiting for the
     * termination of the targeted activity.
     * @param activity Activity, to which the client wants to bind its termination ticket.
     * @return <p>The state of the activity instance after terminating the waiting.
     * If the instance id is not known, null will be returned.
     */
    @POST
    @Path( "/awaiting-termination" )
    @SessionHeader
    @OperationResponses( {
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
        // The default timeToRespond is Long.MAX_VALUE ms, so omitting it asks for the longest
        // possible wait. A ParameterException is adapted and sent as 400; an interrupted wait is
        // sent as 504 unadapted.
        try {
            return getWebService().waitForTermination(
                Transformation.fromRest( getRequestHandler() ), activity, timeToRespond );
        } catch( ParameterException pe ) {
            throw getExceptionHandler().wrapExpectedException(
                adaptHeaderData( pe ), Response.Status.BAD_REQUEST);
        } catch( InterruptException ie ) {
            throw getExceptionHandler().wrapExpectedException(
                ie, Response.Status.GATEWAY_TIMEOUT);
        }
    }
}
