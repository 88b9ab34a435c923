/*
 * Exposes a runtime manager service as a JSON REST root resource. createWebService wraps the
 * RuntimeManager in a RuntimeManagerWebService and builds three sub-resources from its parts, all
 * sharing this root's request, response and exception handlers, resource config, object mapper and
 * session-token adaptation. The root operations convert the request handler and body with
 * Transformation.fromRest, call the web service and map checked exceptions to HTTP statuses. The
 * locator methods return the objects built in createWebService, so they return null until that
 * method has run.
 */
package de.bellero.ilm.ws.rest.core.runtimemanager;

import de.bellero.adept2.base.service.ServiceNotKnownException;
import de.bellero.adept2.core.runtimemanager.RuntimeManager;
import de.bellero.adept2.model.communication.webservice.Default;
import de.bellero.adept2.model.communication.webservice.OperationResponse;
import de.bellero.adept2.model.communication.webservice.OperationResponse.DefaultResponsePlaceholder;
import de.bellero.adept2.model.communication.webservice.OperationResponses;
import de.bellero.adept2.model.communication.webservice.Resource;
import de.bellero.adept2.model.communication.webservice.SessionHeader;
import de.bellero.ilm.base.sessionmanagement.QualifiedAgent;
import de.bellero.ilm.base.sessionmanagement.QualifiedAgentIds;
import de.bellero.ilm.model.common.DataConsistencyException;
import de.bellero.ilm.model.runtimeenvironment.NsInitialRemoteIteratorData;
import de.bellero.ilm.util.DataSourceException;
import de.bellero.ilm.util.ParameterException;
import de.bellero.ilm.ws.base.service.ServiceMetaData;
import de.bellero.ilm.ws.core.runtimemanager.RuntimeManagerWebService;
import de.bellero.ilm.ws.rest.base.service.AbstractRootResource;
import de.bellero.ilm.ws.rest.base.sessionmanagement.ClientSessionDetails;
import de.bellero.ilm.ws.rest.base.sessionmanagement.Transformation;
import de.bellero.ilm.ws.rest.model.runtimeenvironment.NsRemoteIteratorRest;

import io.swagger.v3.oas.annotations.OpenAPIDefinition;
import io.swagger.v3.oas.annotations.info.Info;

import java.io.IOException;
import java.net.HttpURLConnection;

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
import javax.ws.rs.core.Response.Status;

@OpenAPIDefinition(info = @Info(version = RuntimeManagerRest.VERSION,
		title = "{servletName}/RuntimeManager"))
@Resource("RuntimeManager")
@Path("/")
@Produces(MediaType.APPLICATION_JSON)
@Consumes(MediaType.APPLICATION_JSON)
public class RuntimeManagerRest extends AbstractRootResource<RuntimeManager, RuntimeManagerWebService> {

    /**
     * Must stay a compile-time constant because the OpenAPI annotation on the class reads it, and
     * getVersion returns the same value so both always agree.
     */
    public static final String VERSION = "5.0.0";

    /**
     * Assigned only in createWebService and read by the locator methods below; each call to
     * createWebService replaces all three with objects bound to the new web service.
     */
    private NsRemoteIteratorRest nsrir;
    private ExecutionControlManagerRest ecm;
    private SynchronousActivityStartingRest as;

    @Override
    protected String getVersion() {
        return VERSION;
    }

    @Override
    protected RuntimeManagerWebService createWebService(RuntimeManager serv, ServiceMetaData smd)
            throws ServiceNotKnownException {
        RuntimeManagerWebService ret = new RuntimeManagerWebService(serv, smd);
        // Each sub-resource gets the matching part of the freshly built web service. The object
        // mapper and token adaptation are passed as method references, so the sub-resources
        // resolve them through this root whenever they are called instead of holding a fixed
        // value.
        nsrir = new NsRemoteIteratorRest(ret.getNsRemoteIteratorWebService(), getRequestHandler(), getResponseHandler(),
                getExceptionHandler(), getServiceResourceConfig(), this::getObjectMapper, this::adaptSessionTokenParam);
        ecm = new ExecutionControlManagerRest(ret.getExecutionControlManager(), getRequestHandler(),
                getResponseHandler(), getExceptionHandler(), getServiceResourceConfig(), this::getObjectMapper,
                this::adaptSessionTokenParam);
        as = new SynchronousActivityStartingRest(ret.getActivityStarting(), getRequestHandler(), getResponseHandler(),
                getExceptionHandler(), getServiceResourceConfig(), this::getObjectMapper,
                this::adaptSessionTokenParam);
        return ret;
    }

    @POST
    @Path("/logon")
    @SessionHeader
    @OperationResponses({@OperationResponse(statusCode = HttpURLConnection.HTTP_BAD_REQUEST,
            value = ParameterException.class, description = "Caused by invalid header data for deserialising session token."),
                    @OperationResponse(statusCode = HttpURLConnection.HTTP_INTERNAL_ERROR,
                            value = {ClassNotFoundException.class, IOException.class},
                            description = "java.lang.ClassNotFoundException or java.io.IOException are caused by failing to deserialise the security token from the ClientSessionDetails.")})
    public void logon(@NotNull @Valid ClientSessionDetails csd) {
        try {
            // Both the request handler and the client session details are converted to their
            // non-REST forms before the call, so the web service never sees REST types.
            getWebService().logon(Transformation.fromRest(getRequestHandler()), Transformation.fromRest(csd));
        } catch (ParameterException pe) {
            // Per the declared responses, a ParameterException means the header data for the
            // session token is invalid. It goes through adaptSessionTokenParam before being
            // wrapped as 400, as in every operation here.
            throw getExceptionHandler().wrapExpectedException(adaptSessionTokenParam(pe), Status.BAD_REQUEST);
        } catch (ClassNotFoundException | IOException e) {
            // Failing to deserialise the security token is treated as a server fault, so it yields
            // 500 rather than 400.
            throw getExceptionHandler().wrapExpectedException(e, Status.INTERNAL_SERVER_ERROR);
        }
    }

    /**
     * Shares the /logon path with the POST above. The HTTP method alone decides whether a new
     * logon or an update of the client session factory is performed.
     */
    @PUT
    @Path("/logon")
    @SessionHeader
    @OperationResponses({@OperationResponse(statusCode = HttpURLConnection.HTTP_BAD_REQUEST,
            value = ParameterException.class, description = "Caused by invalid header data for deserialising session token."),
                    @OperationResponse(statusCode = HttpURLConnection.HTTP_INTERNAL_ERROR,
                            value = {ClassNotFoundException.class, IOException.class},
                            description = "java.lang.ClassNotFoundException or java.io.IOException are caused by failing to deserialise the security token from the ClientSessionDetails.")})
    public void updateClientSessionFactory(@NotNull @Valid ClientSessionDetails csd) {
        try {
            getWebService().updateClientSessionFactory(Transformation.fromRest(getRequestHandler()),
                    Transformation.fromRest(csd));
        } catch (ParameterException pe) {
            throw getExceptionHandler().wrapExpectedException(adaptSessionTokenParam(pe), Status.BAD_REQUEST);
        } catch (ClassNotFoundException | IOException e) {
            throw getExceptionHandler().wrapExpectedException(e, Status.INTERNAL_SERVER_ERROR);
        }
    }

    @PUT
    @Path("/LogoffIterator/logoff")
    @SessionHeader
    @OperationResponses({
            // The choice between 201 and 200 is not made here; it comes from
            // nsrir.initIteratorAndRespStatus depending on whether the iterator has more data.
            @OperationResponse(statusCode = HttpURLConnection.HTTP_CREATED, value = DefaultResponsePlaceholder.class,
                    description = "If the returned remote iterator has more data, it will remain on server-side until closed. If the iterator has no more, it will be closed on server-side and the default code HTTP_OK (200) will be returned."),
            @OperationResponse(statusCode = HttpURLConnection.HTTP_BAD_REQUEST,
                    value = ParameterException.class,
                    description = "Caused by invalid header data for deserialising session token."),
            @OperationResponse(statusCode = HttpURLConnection.HTTP_INTERNAL_ERROR,
                    value = {DataSourceException.class, DataConsistencyException.class, IOException.class})})
    @Valid
    public NsInitialRemoteIteratorData logoffAndTerminateActivities(
            @Default("false") @QueryParam("forceTerm") Boolean forceTerm,
            @Positive @Default("{iteratorDefaultCount}") @QueryParam("count") Integer count,
            @Positive @QueryParam("aliveTime") Long aliveTime, @NotNull @Valid QualifiedAgent agent) {
        try {
            // Falls back to the configured default when no count was supplied. For example, a
            // request without a count query parameter gets getIteratorDefaultCount() as its batch
            // size.
            if (null == count) {
                count = getServiceResourceConfig().getIteratorDefaultCount();
            }

            // The agent is passed unconverted, while only the request handler goes through
            // Transformation.fromRest.
            NsInitialRemoteIteratorData ret = getWebService().logoffAndTerminateActivities(Transformation.fromRest(getRequestHandler()),
                    agent, forceTerm, count);
            // Hands the first batch to the shared iterator resource, which per the declared
            // responses keeps the iterator on the server only while more data remains. aliveTime
            // has no default and may be null here.
            return nsrir.initIteratorAndRespStatus(ret, aliveTime);
        } catch (ParameterException pe) {
            throw getExceptionHandler().wrapExpectedException(adaptSessionTokenParam(pe), Status.BAD_REQUEST);
        } catch (DataSourceException | DataConsistencyException e) {
            // Data source and consistency failures both surface as 500; parameter problems were
            // already mapped to 400 above.
            throw getExceptionHandler().wrapExpectedException(e, Status.INTERNAL_SERVER_ERROR);
        }
    }

    @Path("/LogoffIterator")
    @NotNull
    public NsRemoteIteratorRest getNodeStateIterator() {
        return nsrir;
    }

    /**
     * Sub-resource locator: requests under /ExecutionControlManager are handled by the instance
     * built in createWebService.
     */
    @Path("/ExecutionControlManager")
    @NotNull
    public ExecutionControlManagerRest getExecutionControlManager() {
        return ecm;
    }

    /**
     * Sub-resource locator: requests under /SynchronousActivityStarting go to the instance bound
     * to the web service's activity starting part.
     */
    @Path("/SynchronousActivityStarting")
    @NotNull
    public SynchronousActivityStartingRest getActivityStarting() {
        return as;
    }

    /**
     * Empty operation which makes {@link QualifiedAgentIds} part of the model of this service.
     *
     * @param qais
     *         the unused {@link QualifiedAgentIds}
     */
    @POST
    @Path("/qasi/model-types")
    public void addQualifiedAgentIdsToModel(QualifiedAgentIds qais) {
    }

}
