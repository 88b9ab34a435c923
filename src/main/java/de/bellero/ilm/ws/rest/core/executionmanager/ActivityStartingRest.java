/*
 * Exposes activity handling as JSON REST endpoints: selecting, deselecting, starting and resuming
 * an activity, sending and answering enquiries, and reading execution contexts. Each operation
 * endpoint builds session data from the current request with Transformation.fromRest, passes it
 * with the request body to the wrapped ActivityStartingWebService, and turns that service's
 * checked exceptions into wrapped HTTP errors. The two paged endpoints hand the service's first
 * result to a nested iterator resource. The same nested instance is exposed as a sub-resource
 * locator, so later paging calls reach the iterators registered here.
 */
package de.bellero.ilm.ws.rest.core.executionmanager;

import static java.net.HttpURLConnection.HTTP_BAD_REQUEST;
import static java.net.HttpURLConnection.HTTP_CREATED;
import static java.net.HttpURLConnection.HTTP_INTERNAL_ERROR;

import com.fasterxml.jackson.databind.ObjectMapper;

import de.bellero.adept2.base.communication.rest.ExceptionHandler;
import de.bellero.adept2.base.communication.rest.RequestHandler;
import de.bellero.adept2.base.communication.rest.ResponseHandler;
import de.bellero.adept2.base.communication.rest.ServiceResourceConfig;
import de.bellero.adept2.model.communication.webservice.ApiLevel;
import de.bellero.adept2.model.communication.webservice.Default;
import de.bellero.adept2.model.communication.webservice.OperationResponse;
import de.bellero.adept2.model.communication.webservice.OperationResponse.DefaultResponsePlaceholder;
import de.bellero.adept2.model.communication.webservice.OperationResponses;
import de.bellero.adept2.model.communication.webservice.Resource;
import de.bellero.adept2.model.communication.webservice.SessionHeader;
import de.bellero.adept2.model.execution.WrongExecutionManagerException;
import de.bellero.adept2.model.globals.ProcessConstants;
import de.bellero.ilm.base.sessionmanagement.QaInitialRemoteIteratorData;
import de.bellero.ilm.model.common.DataConsistencyException;
import de.bellero.ilm.model.datamanagement.InvalidDataContainerException;
import de.bellero.ilm.model.execution.AgentUnknownException;
import de.bellero.ilm.model.execution.EcInitialRemoteIteratorData;
import de.bellero.ilm.model.execution.ExecutionContext;
import de.bellero.ilm.model.execution.InvalidActivityStateException;
import de.bellero.ilm.model.execution.WrongAgentException;
import de.bellero.ilm.model.processmodel.EbpInstanceReference;
import de.bellero.ilm.model.processmodel.InvalidInstanceStateException;
import de.bellero.ilm.util.DataSourceException;
import de.bellero.ilm.util.ParameterException;
import de.bellero.ilm.ws.core.executionmanager.ActivityStartingWebService;
import de.bellero.ilm.ws.rest.base.service.AbstractSubResource;
import de.bellero.ilm.ws.rest.base.sessionmanagement.QaRemoteIteratorRest;
import de.bellero.ilm.ws.rest.base.sessionmanagement.Transformation;
import de.bellero.ilm.ws.rest.model.execution.EcRemoteIteratorRest;
import de.bellero.ilm.ws.rest.model.execution.EnquiryData;
import de.bellero.ilm.ws.rest.model.execution.EnquiryRecData;

import java.io.IOException;
import java.util.Collection;
import java.util.function.Supplier;
import java.util.function.UnaryOperator;

import javax.validation.Valid;
import javax.validation.constraints.NotEmpty;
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
 * <p>
 * <i>Provided/Implemented interface: </i> 
 * {@link ActivityStartingWebService}
 * </p>
 */
@Resource(value = "ActivityStarting")
@Produces(MediaType.APPLICATION_JSON)
@Consumes(MediaType.APPLICATION_JSON)
public class ActivityStartingRest
	extends AbstractSubResource<ActivityStartingWebService>
{
	
	/**
	 * Built once in the constructor from the service's QA remote iterator service.
	 * getEnquiryRecipients uses it to register an iterator, and the /EnquiryRecipientIterator
	 * locator returns it, so both paths share one instance.
	 */
	protected final QaRemoteIteratorRest qarir;
	/**
	 * Execution-context counterpart of qarir: getExecutionContexts registers iterators on it, and
	 * the /ExecutionContextIterator locator exposes it.
	 */
	protected final EcRemoteIteratorRest erir;
	
	
	/**
	 * The nested iterator resources get this resource's handlers and config. They receive the
	 * object mapper and header adaptation as method references, not values, so they go through
	 * this instance's getters at call time.
	 */
	public ActivityStartingRest(ActivityStartingWebService as, RequestHandler reqHandler, //
			ResponseHandler respHandler, ExceptionHandler excpHandler, ServiceResourceConfig srConf, //
			Supplier<ObjectMapper> objectMapper, UnaryOperator<Exception> headerDataExcpAdapter)
	{
		super(as, reqHandler, respHandler, excpHandler, srConf, objectMapper, headerDataExcpAdapter);
		// Must come after the super call, because getWebService() and the handler getters read
		// what the superclass constructor stored.
		qarir = new QaRemoteIteratorRest(getWebService().getQaRemoteIteratorWebService(), //
				getRequestHandler(), getResponseHandler(), getExceptionHandler(), getServiceResourceConfig(), //
				this::getObjectMapper, this::adaptHeaderData);
		erir = new EcRemoteIteratorRest(getWebService().getEcRemoteIteratorWebService(), //
				getRequestHandler(), getResponseHandler(), getExceptionHandler(), getServiceResourceConfig(), //
				this::getObjectMapper, this::adaptHeaderData);
	}
	
	
	/**
	 * Returns nothing, so a successful call yields an empty response (JAX-RS uses 204 for void
	 * methods). Each of the five listed exceptions becomes a 400.
	 */
	@POST
	@Path("/activity-selection")
	@SessionHeader
	@ApiLevel(ApiLevel.Level.ADVANCED)
	@OperationResponse(value = { ParameterException.class, //
			InvalidActivityStateException.class, InvalidInstanceStateException.class, //
			WrongAgentException.class, WrongExecutionManagerException.class }, statusCode = HTTP_BAD_REQUEST//
			, description = "ParameterException is caused by invalid header data for deserialising session token.")
	public void selectActivity(@NotNull @Valid EbpInstanceReference act)
	{
		try
		{
			// The annotation's description says a ParameterException here comes from invalid
			// header data, which Transformation.fromRest reads to rebuild the session token.
			getWebService().selectActivity(Transformation.fromRest(getRequestHandler()), act);
		}
		catch (ParameterException | InvalidActivityStateException | InvalidInstanceStateException //
				| WrongAgentException | WrongExecutionManagerException e)
		{
			// Every 400 path in this class passes the exception through adaptHeaderData before
			// wrapping it. The 500 paths pass the exception unchanged.
			throw getExceptionHandler().wrapExpectedException(adaptHeaderData(e), Response.Status.BAD_REQUEST);
		}
	}
	
	
	@POST
	@Path("/activity-deselection")
	@SessionHeader
	@ApiLevel(ApiLevel.Level.ADVANCED)
	@OperationResponse(value = { ParameterException.class, //
			InvalidActivityStateException.class, InvalidInstanceStateException.class, //
			WrongExecutionManagerException.class, WrongAgentException.class }, statusCode = HTTP_BAD_REQUEST//
			, description = "ParameterException is caused by invalid header data for deserialising session token.")
	public void deselectActivity(@NotNull @Valid EbpInstanceReference act)
	{
		try
		{
			getWebService().deselectActivity(Transformation.fromRest(getRequestHandler()), act);
		}
		catch (ParameterException | InvalidActivityStateException | InvalidInstanceStateException //
				| WrongExecutionManagerException | WrongAgentException e)
		{
			throw getExceptionHandler().wrapExpectedException(adaptHeaderData(e), Response.Status.BAD_REQUEST);
		}
	}
	
	
	@POST
	@Path("/activity-start")
	@SessionHeader
	@OperationResponse(value = { ParameterException.class, //
			InvalidActivityStateException.class, InvalidInstanceStateException.class, //
			AgentUnknownException.class, WrongExecutionManagerException.class, WrongAgentException.class }, //
			statusCode = HTTP_BAD_REQUEST, description = "ParameterException is caused by invalid header data for deserialising session token.")
	public void startActivity( //
			@Default("PRODUCTION") @QueryParam("executionMode") ProcessConstants.ExecutionMode executionMode, //
			@NotNull @Valid EbpInstanceReference act)
	{
		try
		{
			// Unlike the other lifecycle calls, this one forwards executionMode as a third
			// argument.
			getWebService().startActivity(Transformation.fromRest(getRequestHandler()), act, executionMode);
		}
		catch (ParameterException | InvalidActivityStateException | InvalidInstanceStateException //
				| AgentUnknownException | WrongExecutionManagerException | WrongAgentException e)
		{
			throw getExceptionHandler().wrapExpectedException(adaptHeaderData(e), Response.Status.BAD_REQUEST);
		}
	}
	
	
	/**
	 * Same pattern as selectActivity, at API level PLUS, and AgentUnknownException is also mapped
	 * to 400.
	 */
	@POST
	@Path("/activity-continuation")
	@SessionHeader
	@ApiLevel(ApiLevel.Level.PLUS)
	@OperationResponse(value = { ParameterException.class, //
			InvalidActivityStateException.class, InvalidInstanceStateException.class, //
			WrongAgentException.class, AgentUnknownException.class, WrongExecutionManagerException.class }, //
			statusCode = HTTP_BAD_REQUEST, description = "ParameterException is caused by invalid header data for deserialising session token.")
	public void resumeActivity(@NotNull @Valid EbpInstanceReference act)
	{
		try
		{
			getWebService().resumeActivity(Transformation.fromRest(getRequestHandler()), act);
		}
		catch (ParameterException | InvalidActivityStateException | InvalidInstanceStateException //
				| WrongAgentException | AgentUnknownException | WrongExecutionManagerException e)
		{
			throw getExceptionHandler().wrapExpectedException(adaptHeaderData(e), Response.Status.BAD_REQUEST);
		}
	}
	
	
	/**
	 * Per the declared responses: 201 when the returned iterator still holds data and stays open
	 * on the server, 200 when it is already exhausted and closed. aliveTime has no default and may
	 * be null.
	 */
	@PUT
	@Path("/EnquiryRecipientIterator/enquiry-recipient")
	@SessionHeader
	@ApiLevel(ApiLevel.Level.ADVANCED)
	@OperationResponses({ //
			@OperationResponse(value = DefaultResponsePlaceholder.class, statusCode = HTTP_CREATED,
					description = "If the returned remote iterator has more data, it will remain on server-side "
							+ "until closed. If the iterator has no more, it will be closed on server-side "
							+ "and the default code HTTP_OK (200) will be returned."), //
			@OperationResponse(value = ParameterException.class, statusCode = HTTP_BAD_REQUEST, //
					description = "Caused by invalid header data for deserialising session token."), //
			@OperationResponse(value = { DataSourceException.class, DataConsistencyException.class, //
					IOException.class }, statusCode = HTTP_INTERNAL_ERROR) })
	@Valid
	public QaInitialRemoteIteratorData getEnquiryRecipients(@Positive @Default("{iteratorDefaultCount}") @QueryParam("count") Integer count, //
			@Positive @QueryParam("aliveTime") Long aliveTime, @NotNull @Valid EbpInstanceReference act)
	{
		// The code does not rely on the "{iteratorDefaultCount}" default. An absent count query
		// parameter (null) is replaced here by the configured iterator default count.
		if (null == count)
		{
			count = getServiceResourceConfig().getIteratorDefaultCount();
		}
		try
		{
			// Passes count to the service along with the session and the activity reference.
			QaInitialRemoteIteratorData ret = getWebService().getEnquiryRecipients(Transformation.fromRest(getRequestHandler()), act, count);
			// qarir registers the result as a remote iterator with the given aliveTime and picks
			// the response status; its return value is what the client receives.
			return qarir.initIteratorAndRespStatus(ret, aliveTime);
		}
		catch (ParameterException pe)
		{
			throw getExceptionHandler().wrapExpectedException(adaptHeaderData(pe), Response.Status.BAD_REQUEST);
		}
		catch (DataSourceException | DataConsistencyException e)
		{
			// Data-source and consistency failures map to 500 and skip header adaptation, since
			// they don't come from the session header.
			throw getExceptionHandler().wrapExpectedException(e, Response.Status.INTERNAL_SERVER_ERROR);
		}
	}
	
	
	/**
	 * Has no HTTP-method annotation, so JAX-RS treats it as a sub-resource locator: requests below
	 * /EnquiryRecipientIterator go to qarir. The PUT on
	 * /EnquiryRecipientIterator/enquiry-recipient above is still served by this class, because
	 * JAX-RS prefers the template with more literal characters.
	 */
	@Path("/EnquiryRecipientIterator")
	@ApiLevel(ApiLevel.Level.ADVANCED)
	public @NotNull QaRemoteIteratorRest getEnquiryRecipientIterator()
	{
		return qarir;
	}
	
	
	/**
	 * EnquiryRecData carries the activity, the recipients and the text. Each field is unpacked and
	 * passed as a separate argument to the service.
	 */
	@POST
	@Path("/activity-enquiry")
	@SessionHeader
	@ApiLevel(ApiLevel.Level.ADVANCED)
	@OperationResponse(value = { ParameterException.class, //
			InvalidActivityStateException.class, InvalidInstanceStateException.class, //
			WrongAgentException.class, WrongExecutionManagerException.class }, statusCode = HTTP_BAD_REQUEST//
			, description = "ParameterException is caused by invalid header data for deserialising session token.")
	public void enquireActivity(@NotNull @Valid EnquiryRecData enqRequest)
	{
		try
		{
			// The request body is validated as @NotNull @Valid before this runs, so enqRequest
			// itself is not null here.
			getWebService().enquireActivity(Transformation.fromRest(getRequestHandler()), enqRequest.act, enqRequest.recipients, enqRequest.text);
		}
		catch (ParameterException | InvalidActivityStateException | InvalidInstanceStateException //
				| WrongAgentException | WrongExecutionManagerException e)
		{
			throw getExceptionHandler().wrapExpectedException(adaptHeaderData(e), Response.Status.BAD_REQUEST);
		}
	}
	
	
	/**
	 * Sends only the activity reference and the reply text from EnquiryData. It is mapped to
	 * errors the same way as enquireActivity.
	 */
	@POST
	@Path("/enquiry-reply")
	@SessionHeader
	@ApiLevel(ApiLevel.Level.ADVANCED)
	@OperationResponse(value = { ParameterException.class, //
			InvalidActivityStateException.class, InvalidInstanceStateException.class, //
			WrongAgentException.class, WrongExecutionManagerException.class }, statusCode = HTTP_BAD_REQUEST//
			, description = "ParameterException is caused by invalid header data for deserialising session token.")
	public void replyEnquiry(@NotNull @Valid EnquiryData enqReply)
	{
		try
		{
			getWebService().replyEnquiry(Transformation.fromRest(getRequestHandler()), enqReply.act, enqReply.text);
		}
		catch (ParameterException | InvalidActivityStateException | InvalidInstanceStateException //
				| WrongAgentException | WrongExecutionManagerException e)
		{
			throw getExceptionHandler().wrapExpectedException(adaptHeaderData(e), Response.Status.BAD_REQUEST);
		}
	}
	
	
	/**
	 * Reads one activity's context in a single call, without an iterator.
	 * WrongExecutionManagerException is not among the 400 cases here.
	 * InvalidDataContainerException maps to 500 because, per its description, it signals an
	 * unexpected data-container implementation.
	 */
	@POST
	@Path("/execution-context")
	@SessionHeader
	@ApiLevel(ApiLevel.Level.ADVANCED)
	@OperationResponses({ @OperationResponse(value = { ParameterException.class, //
			InvalidActivityStateException.class, InvalidInstanceStateException.class, WrongAgentException.class },//
			statusCode = HTTP_BAD_REQUEST,//
			description = "ParameterException is caused by invalid header data for deserialising session token."), //
			@OperationResponse(value = InvalidDataContainerException.class, statusCode = HTTP_INTERNAL_ERROR,//
					description = "Caused by unexpected implementation class for data container.") })
	@NotNull
	@Valid
	public ExecutionContext getExecutionContext(@NotNull @Valid EbpInstanceReference act)
	{
		try
		{
			// The returned context is declared @NotNull @Valid, so the framework's validation
			// applies to the result of this call.
			return getWebService().getExecutionContext(Transformation.fromRest(getRequestHandler()), act);
		}
		catch (ParameterException | InvalidActivityStateException | InvalidInstanceStateException | WrongAgentException e)
		{
			throw getExceptionHandler().wrapExpectedException(adaptHeaderData(e), Response.Status.BAD_REQUEST);
		}
		catch (InvalidDataContainerException idce)
		{
			throw getExceptionHandler().wrapExpectedException(idce, Response.Status.INTERNAL_SERVER_ERROR);
		}
	}
	
	
	/**
	 * Batch form of getExecutionContext: activities must be a non-empty collection of valid
	 * references. Results come back through a remote iterator instead of a single response, with
	 * the same 201/200 rule as getEnquiryRecipients.
	 */
	@PUT
	@Path("/ExecutionContextIterator/execution-context")
	@SessionHeader
	@ApiLevel(ApiLevel.Level.EXPERT)
	@OperationResponses({ //
			@OperationResponse(value = DefaultResponsePlaceholder.class, statusCode = HTTP_CREATED, //
					description = "If the returned remote iterator has more data, it will remain on server-side "
							+ "until closed. If the iterator has no more, it will be closed on server-side "
							+ "and the default code HTTP_OK (200) will be returned."), //
			@OperationResponse(value = ParameterException.class, statusCode = HTTP_BAD_REQUEST, //
					description = "ParameterException is caused by invalid header data for deserialising session token."), //
			@OperationResponse(value = { InvalidDataContainerException.class, DataSourceException.class, //
					DataConsistencyException.class, IOException.class }, statusCode = HTTP_INTERNAL_ERROR, //
					description = "InvalidDataContainerException is caused by unexpected implementation class for a data container.") })
	@Valid
	public EcInitialRemoteIteratorData getExecutionContexts(@Positive @Default("{iteratorDefaultCount}") @QueryParam("count") Integer count, //
			@Positive @QueryParam("aliveTime") Long aliveTime, @NotEmpty Collection<@Valid EbpInstanceReference> activities)
	{
		try
		{
			// Same null-count fallback as getEnquiryRecipients. For example, omitting the count
			// parameter makes count the configured iterator default before the service is called.
			if (null == count)
			{
				count = getServiceResourceConfig().getIteratorDefaultCount();
			}
			EcInitialRemoteIteratorData ret = getWebService().getExecutionContexts(Transformation.fromRest(getRequestHandler()), activities, count);
			// erir, not qarir, registers this iterator, so its follow-up requests go through
			// /ExecutionContextIterator.
			return erir.initIteratorAndRespStatus(ret, aliveTime);
		}
		catch (ParameterException pe)
		{
			throw getExceptionHandler().wrapExpectedException(adaptHeaderData(pe), Response.Status.BAD_REQUEST);
		}
		catch (InvalidDataContainerException | DataSourceException | DataConsistencyException e)
		{
			// InvalidDataContainerException joins the data-source errors as a 500 here, while
			// ParameterException alone stays a 400.
			throw getExceptionHandler().wrapExpectedException(e, Response.Status.INTERNAL_SERVER_ERROR);
		}
	}
	
	
	/**
	 * Sub-resource locator for execution-context iterators, returning the same erir instance that
	 * getExecutionContexts registers iterators on.
	 */
	@Path("/ExecutionContextIterator")
	@ApiLevel(ApiLevel.Level.EXPERT)
	public @NotNull EcRemoteIteratorRest getExecutionContextIterator()
	{
		return erir;
	}
	
}
