package de.bellero.ilm.ws.rest.core.orgmodelmanager;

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
import de.bellero.ilm.core.orgmodelmanager.PolicyResolutionException;
import de.bellero.ilm.model.common.DataConsistencyException;
import de.bellero.ilm.model.orgmodel.OrgPolicyReport;
import de.bellero.ilm.util.DataSourceException;
import de.bellero.ilm.util.ParameterException;
import de.bellero.ilm.ws.core.orgmodelmanager.PolicyResolutionWebService;
import de.bellero.ilm.ws.rest.base.service.AbstractSubResource;
import de.bellero.ilm.ws.rest.base.service.openapi.Callback;
import de.bellero.ilm.ws.rest.base.sessionmanagement.QaRemoteIteratorRest;
import de.bellero.ilm.ws.rest.base.sessionmanagement.Transformation;

import java.io.IOException;
import java.util.function.Supplier;
import java.util.function.UnaryOperator;

import javax.validation.Valid;
import javax.validation.constraints.NotBlank;
import javax.validation.constraints.NotNull;
import javax.validation.constraints.Positive;
import javax.ws.rs.Consumes;
import javax.ws.rs.FormParam;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response.Status;

/**
 * The REST implementation of the PolicyResolutionWebService interface.
 */
@Resource("PolicyResolution")
@ApiLevel(ApiLevel.Level.ADVANCED)
@Produces(MediaType.APPLICATION_JSON)
@Consumes(MediaType.APPLICATION_JSON)
public class PolicyResolutionRest extends AbstractSubResource<PolicyResolutionWebService> {

	/**
	 * One iterator sub-resource per instance, shared by resolvePolicy, which creates iterators,
	 * and getResolutionIterator, which serves follow-up requests on them.
	 */
	protected final QaRemoteIteratorRest qarir;

	public PolicyResolutionRest(PolicyResolutionWebService restedService, RequestHandler reqHandler,
			ResponseHandler respHandler, ExceptionHandler excpHandler, ServiceResourceConfig srConf, Supplier<ObjectMapper> mp,
			UnaryOperator<Exception> headerDataExcpAdapter) {
		super(restedService, reqHandler, respHandler, excpHandler, srConf, mp, headerDataExcpAdapter);
		// Built from the same handlers and config as this resource. The method references keep
		// object mapping and header-exception adaptation identical to this resource's own.
		qarir = new QaRemoteIteratorRest(this.getWebService().getQaRemoteIteratorWebService(), getRequestHandler(),
				getResponseHandler(), getExceptionHandler(), getServiceResourceConfig(), this::getObjectMapper,
				this::adaptHeaderData);
	}

	/**
	 * Checks the syntax of the given <code>orgPolicy</code>. A report is return in which all
	 * syntax violations are contained. Other checks are <b>NOT</b> performed, such as checks on
	 * referenced attribute names or organizational elements.
	 * 
	 * @param orgPolicy
	 *            The organizational policy to be checked.
	 * @param createFullReport
	 *            <code>true</code> if a full report has to be created, i.e. if all syntax
	 *            violations need to be detected. If <code>false</code>, an exception can be thrown
	 *            right away (and the detected syntax violations are not guaranteed to be
	 *            comprehensive).
	 * @param rejectParameterReferences
	 *            <code>true</code> if all references to external parameters (e.g.
	 *            <code>context.x</code>) should be rejected with a syntax error
	 * @return The {@link OrgPolicyReport}, which contains a list of syntax errors, if any.
	 */
	@PUT
	@Path("/syntax-check")
	@Consumes(MediaType.APPLICATION_FORM_URLENCODED)
	@NotNull
	@Valid
	public OrgPolicyReport checkSyntax(@NotNull @FormParam("orgPolicy") String orgPolicy,
			@Default("false") @FormParam("createFullReport") Boolean createFullReport,
			@Default("false") @FormParam("rejectParameterReferences") Boolean rejectParameterReferences) {
		// No session header is read here, so unlike the other checks there is no
		// ParameterException or DataSourceException mapping.
		return getWebService().checkSyntax(orgPolicy, createFullReport, rejectParameterReferences);
	}

	/**
	 * Checks whether the given <code>orgPolicy</code> is resolvable and returns a report on it.
	 * 
	 * @param orgPolicy
	 *            The organizational policy that shall be tested.
	 * @param createFullReport
	 *            <code>true</code> if a full report has to be created, i.e. if all syntax
	 *            violations and/or all resolution problems need to be detected. If
	 *            <code>false</code>, an exception can be thrown right away (and the detected syntax
	 *            violations and/or resolution problems are not guaranteed to be comprehensive).
	 * @param rejectParameterReferences
	 *            <code>true</code> if all references to external parameters (e.g.
	 *            <code>context.x</code>) should be rejected with a syntax error
	 * @return The {@link OrgPolicyReport}, which contains a list of syntax errors or/and resolution
	 *         problems, if any.
	 */
	@PUT
	@Path("/resolution-check")
	@Consumes(MediaType.APPLICATION_FORM_URLENCODED)
	@SessionHeader
	@OperationResponses({
		@OperationResponse(statusCode = 400, value = ParameterException.class, description = "Caused by invalid header data for deserialising session token."),
		@OperationResponse(statusCode = 500, value = DataSourceException.class) })
	@NotNull
	@Valid
	public OrgPolicyReport checkResolvability(@NotNull @FormParam("orgPolicy") String orgPolicy,
			@Default("false") @FormParam("createFullReport") Boolean createFullReport,
			@Default("false") @FormParam("rejectParameterReferences") Boolean rejectParameterReferences) {
		try {
			// The session is rebuilt from the request headers. Invalid header data surfaces as
			// ParameterException (400) and data source failures as DataSourceException (500),
			// matching the declared operation responses.
			return getWebService().checkResolvability(Transformation.fromRest(getRequestHandler()), orgPolicy, createFullReport,
					rejectParameterReferences);
		} catch (ParameterException pe) {
			// adaptHeaderData is applied only on the 400 paths, where the cause may be header
			// data. Server-side 500 errors are passed on unchanged.
			throw getExceptionHandler().wrapExpectedException(adaptHeaderData(pe), Status.BAD_REQUEST);
		} catch (DataSourceException e) {
			throw getExceptionHandler().wrapExpectedException(e, Status.INTERNAL_SERVER_ERROR);
		}
	}

	/**
	 * The result of resolving the given policy will be fetched chunk-wise and thus avoid memory
	 * overhead on client-side.
	 * 
	 * <p> If more data is left, the stream will be kept on server-side until it is explicitly
	 * {@link QaRemoteIteratorRest#close(boolean, String...) discarded}.
	 */
	@PUT
	@Path("/ResolutionIterator/resolution")
	@Consumes(MediaType.APPLICATION_FORM_URLENCODED)
	@SessionHeader
	@OperationResponses({
		@OperationResponse(statusCode = 201, value = OperationResponse.DefaultResponsePlaceholder.class, description = "If the returned remote iterator has more data, it will remain on server-side until closed. If the iterator has no more, it will be closed on server-side and the default code HTTP_OK (200) will be returned."),
		@OperationResponse(statusCode = 400, value = { ParameterException.class, PolicyResolutionException.class,
				IOException.class }, description = "ParameterException is caused by invalid header data for deserialising session token."),
		@OperationResponse(statusCode = 500, value = { DataSourceException.class,
				DataConsistencyException.class }) })
	@Valid
	public QaInitialRemoteIteratorData resolvePolicy(@NotNull @FormParam("orgPolicy") String orgPolicy, @Positive @Default("{iteratorDefaultCount}") @QueryParam("count") Integer count,
			@Positive @QueryParam("aliveTime") Long aliveTime) {
		try {
			// A missing count falls back to the configured default. @Positive already rejects zero
			// and negative values, so count is at least 1 here.
			if (null == count)
				count = getServiceResourceConfig().getIteratorDefaultCount();

			// count bounds the first chunk returned. The remaining results stay on the server
			// behind the iterator.
			QaInitialRemoteIteratorData ret = getWebService().resolvePolicyIterator(Transformation.fromRest(getRequestHandler()),
					orgPolicy, count);

			// aliveTime may be null. Per the operation responses, the reply is 201 while the
			// iterator has more data and stays open, and 200 once it is exhausted and closed.
			return qarir.initIteratorAndRespStatus(ret, aliveTime);

		} catch (ParameterException|PolicyResolutionException e) {
			// PolicyResolutionException also goes through adaptHeaderData, since both exceptions
			// share one catch.
			throw getExceptionHandler().wrapExpectedException(adaptHeaderData(e), Status.BAD_REQUEST);
		} catch (DataSourceException | DataConsistencyException e) {
			throw getExceptionHandler().wrapExpectedException(e, Status.INTERNAL_SERVER_ERROR);
		}
	}

	/**
	 * Grants access to the remote iterator over the resolution results. Not to be tagged with
	 * @PUT or @GET, as the HTTP Methods of the sub-resource define the HTTP Methods directly.
	 */
	@Path("/ResolutionIterator")
	@NotNull
	public QaRemoteIteratorRest getResolutionIterator() {
		// This is a sub-resource locator without an HTTP method annotation. The returned object's
		// own annotations decide which requests under /ResolutionIterator it handles.
		return qarir;
	}

	/**
	 * Checks whether the given <code>orgPosId</code> represents a member of the agent specification
	 * that is resolvable from the given <code>orgPolicy</code>
	 * 
	 * @param orgPosId
	 *            The ID of the org position to be checked.
	 * @param orgPolicy
	 *            The organizational policy that shall be used for the check.
	 * 
	 * @return <code>true</code> if the given org position is a member of the agent specification
	 *         resolvable from the given policy, <code>false</code> otherwise.
	 */
	@PUT
	@Path("/member-org-pos-id")
	@Consumes(MediaType.APPLICATION_FORM_URLENCODED)
	@SessionHeader
	@OperationResponses({
			@OperationResponse(statusCode = 400, value = { ParameterException.class,
					PolicyResolutionException.class }, description = "ParameterException is caused by invalid header data for deserialising session token."),
			@OperationResponse(statusCode = 500, value = DataSourceException.class) })
	@NotNull
	public Boolean isMemberOrgPosId(@NotNull @FormParam("orgPosId") Long orgPosId,
			@NotNull @FormParam("orgPolicy") String orgPolicy) {
		try {
			// Overload by org position ID only. The agent-name and combined variants below use the
			// same exception mapping.
			return getWebService().isMember(Transformation.fromRest(getRequestHandler()), orgPosId, orgPolicy);
		} catch (ParameterException | PolicyResolutionException e) {
			throw getExceptionHandler().wrapExpectedException(adaptHeaderData(e), Status.BAD_REQUEST);
		} catch (DataSourceException e) {
			throw getExceptionHandler().wrapExpectedException(e, Status.INTERNAL_SERVER_ERROR);
		}
	}

	/**
	 * Checks whether the given <code>agentName</code> represents a member of the agent specification
	 * that is resolvable from the given <code>orgPolicy</code>
	 * 
	 * @param agentName
	 *            The agent name of the org position to be checked.
	 * @param orgPolicy
	 *            The organizational policy that shall be used for the check.
	 * 
	 * @return <code>true</code> if the given org position is a member of the agent specification
	 *         resolvable from the given policy, <code>false</code> otherwise.
	 */
	@PUT
	@Path("/member-agent-name")
	@Consumes(MediaType.APPLICATION_FORM_URLENCODED)
	@SessionHeader
	@OperationResponses({
			@OperationResponse(statusCode = 400, value = { ParameterException.class,
					PolicyResolutionException.class }, description = "ParameterException is caused by invalid header data for deserialising session token."),
			@OperationResponse(statusCode = 500, value = DataSourceException.class) })
	@NotNull
	public Boolean isMemberAgentName(@NotBlank @FormParam("agentName") String agentName,
			@NotNull @FormParam("orgPolicy") String orgPolicy) {
		try {
			// @NotBlank rejects empty or whitespace-only agent names before this call is reached.
			return getWebService().isMember(Transformation.fromRest(getRequestHandler()), agentName, orgPolicy);
		} catch (ParameterException | PolicyResolutionException e) {
			throw getExceptionHandler().wrapExpectedException(adaptHeaderData(e), Status.BAD_REQUEST);
		} catch (DataSourceException e) {
			throw getExceptionHandler().wrapExpectedException(e, Status.INTERNAL_SERVER_ERROR);
		}
	}

	/**
	 * Checks whether the given <code>agentName</code> and <code>orgPosId</code> represent a member
	 * of the agent specification that is resolvable from the given <code>orgPolicy</code>
	 * 
	 * @param agentName
	 *            The agent name of the org position to be checked.
	 * @param orgPosId
	 *            The ID of the org position to be checked.
	 * @param orgPolicy
	 *            The organizational policy that shall be used for the check.
	 * 
	 * @return <code>true</code> if the given org position is a member of the agent specification
	 *         resolvable from the given policy, <code>false</code> otherwise.
	 */
	@PUT
	@Path("/member")
	@Consumes(MediaType.APPLICATION_FORM_URLENCODED)
	@SessionHeader
	@OperationResponses({
			@OperationResponse(statusCode = 400, value = { ParameterException.class,
					PolicyResolutionException.class }, description = "ParameterException is caused by invalid header data for deserialising session token."),
			@OperationResponse(statusCode = 500, value = DataSourceException.class) })
	@NotNull
	public Boolean isMember(@NotBlank @FormParam("agentName") String agentName, @NotNull @FormParam("orgPosId") Long orgPosId,
			@NotNull @FormParam("orgPolicy") String orgPolicy) {
		try {
			// The service expects orgPosId before agentName, the reverse of the REST parameter
			// order.
			return getWebService().isMember(Transformation.fromRest(getRequestHandler()), orgPosId, agentName, orgPolicy);
		} catch (ParameterException | PolicyResolutionException e) {
			throw getExceptionHandler().wrapExpectedException(adaptHeaderData(e), Status.BAD_REQUEST);
		} catch (DataSourceException e) {
			throw getExceptionHandler().wrapExpectedException(e, Status.INTERNAL_SERVER_ERROR);
		}
	}

	/**
	 * Registers an OrgPolicyHandler for the specified script type. Such a handler will be called
	 * whenever a so-called "script agent specification" is encountered while resolving an
	 * organizational policy. 
	 * @param replace
	 *            <code>true</code>, iff an already registered handler for the given script type
	 *            should be replaced and the callback should anyway be registered
	 * @param callback 
	 *            the callback through which such an "script agent specification" can be
	 *            checked and resolved. This callback will only be called as long as the user
	 *            session is valid, i.e. up to the point when another user session
	 *            replaces this registration or when the user session is terminated or
	 *            unregisters the handler.
	 * @return <code>true</code> if the handler was (indeed) registered, <code>false</code> if it
	 *         hasn't been registered and (interestingly enough) <code>replace</code> was set to
	 *         <code>false</code>; both methods are successful, if <code>replace</code> was set to
	 *         <code>true</code>
	 */
	@POST
	@Path("/org-policy-script-handler-subscription-callback")
	@SessionHeader
	@ApiLevel(ApiLevel.Level.FULL)
	@OperationResponses({
		@OperationResponse(statusCode = 201, replacesDefault = true, value = OperationResponse.DefaultResponsePlaceholder.class, description = "default response"),
		@OperationResponse(statusCode = 400, value = { ParameterException.class,
				PolicyResolutionException.class }, description = "ParameterException is caused by invalid header data for deserialising session token.") })
	@NotNull
	public Boolean registerOrgPolicyHandlerCallback(
			@Default("false") @QueryParam("replace") Boolean replace,
			@NotNull @Valid @Callback(callbackUrlExpression = "{$request.body#/scriptHandlerCallback}", iFace = OrgPolicyScriptHandlerRest.class) OrgPolScriptHandlerCallbackData callback) {
		// The status is set to 201 before registering. The reply is therefore 201 whether the
		// service returns true or false. Only an exception leads to another status.
		getResponseHandler().setCurrentStatus(Status.CREATED, Boolean.class);

		// A client stub pointing at the caller-supplied callback URL stands in for the remote
		// handler. Script evaluations during policy resolution are sent back to that URL.
		OrgPolicyScriptHandlerRestStub stub = new OrgPolicyScriptHandlerRestStub(callback.scriptHandlerCallback,
				this::getObjectMapper, getWebService().getLogService());

		try {
			// The registration is tied to the session taken from the headers. With replace false,
			// an existing handler for the script type makes this return false rather than fail.
			return getWebService().registerOrgPolicyHandler(Transformation.fromRest(getRequestHandler()), callback.scriptType, stub,
					replace);
		} catch (ParameterException pe) {
			throw getExceptionHandler().wrapExpectedException(adaptHeaderData(pe), Status.BAD_REQUEST);
		}
	}

	/**
	 * Unregisters the specified OrgPolicyScriptHandler. <p> No callback is issued to this handler
	 * as a result of its unregistration.
	 * 
	 * @param callback
	 *            the (previously registered) handler to be unregistered
	 * @return <code>true</code> if the handler was registered and has now been unregistered, or
	 *         <code>false</code> if the handler wasn't registered or has already been unregistered
	 *         before
	 */
	@PUT
	@Path("/org-policy-script-handler-unsubscription-callback")
	@SessionHeader
	@ApiLevel(ApiLevel.Level.FULL)
	@OperationResponse(statusCode = 400, value = { ParameterException.class,
			PolicyResolutionException.class }, description = "ParameterException is caused by invalid header data for deserialising session token.")
	@NotNull
	public Boolean unregisterOrgPolicyHandlerCallback(@NotNull @Valid OrgPolScriptHandlerCallbackData callback) {
		// The stub is built the same way as at registration, from the callback URL and script type
		// in the request body. The service receives it as the handler to remove.
		OrgPolicyScriptHandlerRestStub stub = new OrgPolicyScriptHandlerRestStub(callback.scriptHandlerCallback,
				this::getObjectMapper, getWebService().getLogService());

		try {
			return getWebService().unregisterOrgPolicyHandler(Transformation.fromRest(getRequestHandler()), callback.scriptType, stub);
		} catch (ParameterException pe) {
			throw getExceptionHandler().wrapExpectedException(adaptHeaderData(pe), Status.BAD_REQUEST);
		}
	}
}
