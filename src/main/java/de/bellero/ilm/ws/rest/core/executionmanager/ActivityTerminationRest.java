/*
 * Exposes seven POST operations through which an activity's end or intermediate state is reported.
 * Each operation takes a validated request body, builds the session from the current request, and
 * forwards the session with selected body fields to the matching method of the wrapped
 * ActivityTerminationWebService. The two checked exceptions are converted the same way everywhere,
 * so the seven bodies differ only in the body type, the fields passed on and the web service
 * method called.
 */
package de.bellero.ilm.ws.rest.core.executionmanager;

import com.fasterxml.jackson.databind.ObjectMapper;

import de.bellero.adept2.base.communication.rest.ExceptionHandler;
import de.bellero.adept2.base.communication.rest.RequestHandler;
import de.bellero.adept2.base.communication.rest.ResponseHandler;
import de.bellero.adept2.base.communication.rest.ServiceResourceConfig;
import de.bellero.adept2.model.communication.webservice.ApiLevel;
import de.bellero.adept2.model.communication.webservice.OperationResponse;
import de.bellero.adept2.model.communication.webservice.Resource;
import de.bellero.adept2.model.communication.webservice.SessionHeader;
import de.bellero.ilm.model.execution.InvalidActivityStateException;
import de.bellero.ilm.model.processmodel.EbpInstanceReference;
import de.bellero.ilm.util.ParameterException;
import de.bellero.ilm.ws.core.executionmanager.ActivityTerminationWebService;
import de.bellero.ilm.ws.rest.base.service.AbstractSubResource;
import de.bellero.ilm.ws.rest.base.sessionmanagement.Transformation;
import de.bellero.ilm.ws.rest.model.execution.ActivityRefWithDcData;
import de.bellero.ilm.ws.rest.model.execution.ActivityRefWithDcSpData;
import de.bellero.ilm.ws.rest.model.execution.ActivityRefWithFailureData;
import de.bellero.ilm.ws.rest.model.execution.ActivityRefWithSpData;

import java.util.function.Supplier;
import java.util.function.UnaryOperator;

import javax.validation.Valid;
import javax.validation.constraints.NotNull;
import javax.ws.rs.Consumes;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

/**
 * REST variant of the {@link ActivityTerminationWebService}: the runtime environment reports how
 * the execution of an activity ended. The class-level ApiLevel ADVANCED covers every operation
 * below. All operations read the session from request headers through Transformation.fromRest, and
 * both expected exceptions are answered with 400 after adaptHeaderData.
 */
@Resource("ActivityTermination")
@Produces(MediaType.APPLICATION_JSON)
@Consumes(MediaType.APPLICATION_JSON)
@ApiLevel(ApiLevel.Level.ADVANCED)
public class ActivityTerminationRest extends AbstractSubResource<ActivityTerminationWebService> {

	/**
	 * Takes exactly the collaborators of AbstractSubResource and passes them up unchanged, adding
	 * no state of its own.
	 */
	public ActivityTerminationRest(ActivityTerminationWebService service, RequestHandler reqHandler,
			ResponseHandler respHandler, ExceptionHandler excpHandler, ServiceResourceConfig srConf,
			Supplier<ObjectMapper> objectMapper, UnaryOperator<Exception> headerDataExcpAdapter) {
		super(service, reqHandler, respHandler, excpHandler, srConf, objectMapper, headerDataExcpAdapter);
	}

	/**
	 * The body is an ActivityRefWithDcData; only act.act and act.dc reach the web service.
	 */
	@POST
	@Path("/finished")
	@SessionHeader
	@OperationResponse(statusCode = 400, value = { ParameterException.class,
			InvalidActivityStateException.class }, description = "ParameterException is caused by invalid header data for deserialising session token.")
	public void activityFinished(@NotNull @Valid ActivityRefWithDcData act) {
		// Transformation.fromRest runs inside the try, so the ParameterException documented for
		// invalid header data is caught here just like one raised by the web service call.
		try {
			getWebService().activityFinished(Transformation.fromRest(getRequestHandler()), act.act, act.dc);
		} catch (ParameterException | InvalidActivityStateException e) {
			// The thrown ExpectedException needs no throws clause, so it is unchecked; it carries
			// status 400 and the log ID that wrapExpectedException assigned.
			throw getExceptionHandler().wrapExpectedException(adaptHeaderData(e), Response.Status.BAD_REQUEST);
		}
	}

	/**
	 * Besides act.act and act.dc, this operation also forwards act.sp4Dc.
	 */
	@POST
	@Path("/suspended")
	@SessionHeader
	@OperationResponse(statusCode = 400, value = { ParameterException.class,
			InvalidActivityStateException.class }, description = "ParameterException is caused by invalid header data for deserialising session token.")
	public void activitySuspended(@NotNull @Valid ActivityRefWithDcSpData act) {
		try {
			getWebService().activitySuspended(Transformation.fromRest(getRequestHandler()), act.act, act.dc, act.sp4Dc);
		} catch (ParameterException | InvalidActivityStateException e) {
			throw getExceptionHandler().wrapExpectedException(adaptHeaderData(e), Response.Status.BAD_REQUEST);
		}
	}

	/**
	 * Unlike every other operation here, the body is the EbpInstanceReference itself rather than a
	 * wrapper, and it is forwarded whole.
	 */
	@POST
	@Path("/reset")
	@SessionHeader
	@OperationResponse(statusCode = 400, value = { ParameterException.class,
			InvalidActivityStateException.class }, description = "ParameterException is caused by invalid header data for deserialising session token.")
	public void activityReset(@NotNull @Valid EbpInstanceReference act) {
		try {
			getWebService().activityReset(Transformation.fromRest(getRequestHandler()), act);
		} catch (ParameterException | InvalidActivityStateException e) {
			throw getExceptionHandler().wrapExpectedException(adaptHeaderData(e), Response.Status.BAD_REQUEST);
		}
	}

	/**
	 * Forwards act.act and act.sp; this body has no data container to pass on.
	 */
	@POST
	@Path("/reset-to-savepoint")
	@SessionHeader
	@OperationResponse(statusCode = 400, value = { ParameterException.class,
			InvalidActivityStateException.class }, description = "ParameterException is caused by invalid header data for deserialising session token.")
	public void activityResetTo(@NotNull @Valid ActivityRefWithSpData act) {
		try {
			getWebService().activityResetTo(Transformation.fromRest(getRequestHandler()), act.act, act.sp);
		} catch (ParameterException | InvalidActivityStateException e) {
			throw getExceptionHandler().wrapExpectedException(adaptHeaderData(e), Response.Status.BAD_REQUEST);
		}
	}

	/**
	 * errorCode, errorMsg, state and the data container all come from the request body.
	 */
	@POST
	@Path("/failed")
	@SessionHeader
	@OperationResponse(statusCode = 400, value = { ParameterException.class,
			InvalidActivityStateException.class }, description = "ParameterException is caused by invalid header data for deserialising session token.")
	public void activityFailed(@NotNull @Valid ActivityRefWithFailureData act) {
		// Five body fields go to the web service in this order: act, errorCode, errorMsg, state
		// and errDc. The data container is read from errDc, not from a field named dc.
		try {
			getWebService().activityFailed(Transformation.fromRest(getRequestHandler()), act.act, act.errorCode,
					act.errorMsg, act.state, act.errDc);
		} catch (ParameterException | InvalidActivityStateException e) {
			throw getExceptionHandler().wrapExpectedException(adaptHeaderData(e), Response.Status.BAD_REQUEST);
		}
	}

	/**
	 * Uses the same ActivityRefWithDcSpData body and the same three fields as activitySuspended,
	 * but calls flushSavepoint.
	 */
	@POST
	@Path("/savepoint-flush")
	@SessionHeader
	@OperationResponse(statusCode = 400, value = { ParameterException.class,
			InvalidActivityStateException.class }, description = "ParameterException is caused by invalid header data for deserialising session token.")
	public void flushSavepoint(@NotNull @Valid ActivityRefWithDcSpData act) {
		try {
			getWebService().flushSavepoint(Transformation.fromRest(getRequestHandler()), act.act, act.dc, act.sp4Dc);
		} catch (ParameterException | InvalidActivityStateException e) {
			throw getExceptionHandler().wrapExpectedException(adaptHeaderData(e), Response.Status.BAD_REQUEST);
		}
	}

	/**
	 * Matches activityFinished in body type and fields, but calls flushDataContainer instead.
	 */
	@POST
	@Path("/data-container-flush")
	@SessionHeader
	@OperationResponse(statusCode = 400, value = { ParameterException.class,
			InvalidActivityStateException.class }, description = "ParameterException is caused by invalid header data for deserialising session token.")
	public void flushDataContainer(@NotNull @Valid ActivityRefWithDcData act) {
		try {
			getWebService().flushDataContainer(Transformation.fromRest(getRequestHandler()), act.act, act.dc);
		} catch (ParameterException | InvalidActivityStateException e) {
			throw getExceptionHandler().wrapExpectedException(adaptHeaderData(e), Response.Status.BAD_REQUEST);
		}
	}
}
