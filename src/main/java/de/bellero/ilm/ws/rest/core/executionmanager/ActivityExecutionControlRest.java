/*
 * Offers REST endpoints that control one activity of a running process instance: list its
 * savepoints, suspend it, reset it to a given or the previous savepoint, and abort it. Each method
 * follows the same path: Transformation.fromRest builds the session from the request handler, the
 * call goes to ActivityExecutionControlWebService together with the validated request body and
 * query flags, and the result is returned as JSON. The declared checked exceptions are passed
 * through adaptHeaderData and rethrown by the exception handler as an expected 400 Bad Request.
 * All methods need the session header, and their boolean flags default to false.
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
import de.bellero.adept2.model.communication.webservice.Resource;
import de.bellero.adept2.model.communication.webservice.SessionHeader;
import de.bellero.ilm.model.execution.InvalidActivityStateException;
import de.bellero.ilm.model.processmodel.EbpInstanceReference;
import de.bellero.ilm.model.processmodel.InvalidInstanceStateException;
import de.bellero.ilm.util.ParameterException;
import de.bellero.ilm.ws.core.executionmanager.ActivityExecutionControlWebService;
import de.bellero.ilm.ws.rest.base.service.AbstractSubResource;
import de.bellero.ilm.ws.rest.base.sessionmanagement.Transformation;
import de.bellero.ilm.ws.rest.model.execution.ActivityRefWithFailureData;
import de.bellero.ilm.ws.rest.model.execution.ActivityRefWithSpData;

import java.util.List;
import java.util.function.Supplier;
import java.util.function.UnaryOperator;

import javax.validation.Valid;
import javax.validation.constraints.NotNull;
import javax.ws.rs.Consumes;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

/**
 * No method sets its own ApiLevel, so the class-level ADVANCED applies to every endpoint here.
 */
@Resource("ActivityExecutionControl")
@Produces(MediaType.APPLICATION_JSON)
@Consumes(MediaType.APPLICATION_JSON)
@ApiLevel(ApiLevel.Level.ADVANCED)
public class ActivityExecutionControlRest extends AbstractSubResource<ActivityExecutionControlWebService> {

	/**
	 * The typed ActivityExecutionControlWebService given here is the one later returned by
	 * getWebService for every call.
	 */
	public ActivityExecutionControlRest(ActivityExecutionControlWebService service, RequestHandler reqHandler,
			ResponseHandler respHandler, ExceptionHandler excpHandler, ServiceResourceConfig srConf,
			Supplier<ObjectMapper> objectMapper, UnaryOperator<Exception> headerDataExcpAdapter) {
		super(service, reqHandler, respHandler, excpHandler, srConf, objectMapper, headerDataExcpAdapter);
	}

	/**
	 * A PUT with a request body carries the activity reference, even though the call only reads
	 * the list of savepoint names returned by the service.
	 */
	@PUT
	@Path("/savepoints")
	@SessionHeader
	@OperationResponse(statusCode = 400, value = { ParameterException.class,
			InvalidActivityStateException.class }, description = "ParameterException is caused by invalid header data for deserialising session token.")
	public List<String> getSavepoints(@NotNull @Valid EbpInstanceReference act) {
		try {
			// The ParameterException may already come from Transformation.fromRest, when the
			// session token in the header cannot be deserialised, before the service is reached;
			// both exceptions become a 400 after adaptHeaderData.
			return getWebService().getSavepoints(Transformation.fromRest(getRequestHandler()), act);
		} catch (ParameterException | InvalidActivityStateException e) {
			throw getExceptionHandler().wrapExpectedException(adaptHeaderData(e), Response.Status.BAD_REQUEST);
		}
	}

	@POST
	@Path("/suspension")
	@SessionHeader
	@OperationResponse(statusCode = 400, value = { ParameterException.class,
			InvalidActivityStateException.class }, description = "ParameterException is caused by invalid header data for deserialising session token.")
	@NotNull
	public Boolean suspendActivity(@Default("false") @QueryParam("waitForAck") Boolean waitForAck,
			@Default("false") @QueryParam("propagate") Boolean propagate, @NotNull @Valid EbpInstanceReference act) {
		try {
			return getWebService().suspendActivity(Transformation.fromRest(getRequestHandler()), act, waitForAck,
					propagate);
		} catch (ParameterException | InvalidActivityStateException e) {
			throw getExceptionHandler().wrapExpectedException(adaptHeaderData(e), Response.Status.BAD_REQUEST);
		}
	}

	/**
	 * The body bundles the activity reference with a savepoint; the wrapper is split into act.act
	 * and act.sp before the service call, and force defaults to false.
	 */
	@POST
	@Path("/reset")
	@SessionHeader
	@OperationResponse(statusCode = 400, value = { ParameterException.class, InvalidActivityStateException.class,
			InvalidInstanceStateException.class }, description = "ParameterException is caused by invalid header data for deserialising session token.")
	public void resetActivity(@Default("false") @QueryParam("force") Boolean force,
			@NotNull @Valid ActivityRefWithSpData act) {
		try {
			getWebService().resetActivity(Transformation.fromRest(getRequestHandler()), act.act, force, act.sp);
		} catch (ParameterException | InvalidActivityStateException | InvalidInstanceStateException e) {
			throw getExceptionHandler().wrapExpectedException(adaptHeaderData(e), Response.Status.BAD_REQUEST);
		}
	}

	/**
	 * Unlike reset, no savepoint is sent; the service picks the previous one and the String it
	 * returns is passed back to the client.
	 */
	@POST
	@Path("/reset-to-previous-savepoint")
	@SessionHeader
	@OperationResponse(statusCode = 400, value = { ParameterException.class, InvalidActivityStateException.class,
			InvalidInstanceStateException.class }, description = "ParameterException is caused by invalid header data for deserialising session token.")
	public String resetToPrevSavepoint(@Default("false") @QueryParam("force") Boolean force,
			@NotNull @Valid EbpInstanceReference act) {
		try {
			return getWebService().resetToPrevSavepoint(Transformation.fromRest(getRequestHandler()), act, force);
		} catch (ParameterException | InvalidActivityStateException | InvalidInstanceStateException e) {
			throw getExceptionHandler().wrapExpectedException(adaptHeaderData(e), Response.Status.BAD_REQUEST);
		}
	}

	/**
	 * The failure data in the body is split into the activity reference, errorCode and errorMsg,
	 * which are forwarded together with the force and propagate flags.
	 */
	@POST
	@Path("/abortion")
	@SessionHeader
	@OperationResponse(statusCode = 400, value = { ParameterException.class,
			InvalidActivityStateException.class }, description = "ParameterException is caused by invalid header data for deserialising session token.")
	public void abortActivity(@Default("false") @QueryParam("force") Boolean force,
			@Default("false") @QueryParam("propagate") Boolean propagate,
			@NotNull @Valid ActivityRefWithFailureData act) {
		try {
			getWebService().abortActivity(Transformation.fromRest(getRequestHandler()), act.act, act.errorCode,
					act.errorMsg, force, propagate);
		} catch (ParameterException | InvalidActivityStateException e) {
			throw getExceptionHandler().wrapExpectedException(adaptHeaderData(e), Response.Status.BAD_REQUEST);
		}
	}

}
