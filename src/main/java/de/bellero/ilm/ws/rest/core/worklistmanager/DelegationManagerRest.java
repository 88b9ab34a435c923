/*
 * Maps the delegation operations of the worklist manager onto HTTP. Each method builds a session
 * token from the request headers with Transformation.fromRest, calls the matching
 * DelegationManagerWebService method and turns its checked exceptions into 400 or 500 responses
 * through the ExceptionHandler. Listing recipients opens a server-side remote iterator and returns
 * its first batch. The same QaRemoteIteratorRest instance held in qarir is also exposed as a
 * sub-resource, so later paging requests for that iterator reach the object that registered it. A
 * recipient listing must therefore come before any paging call on its iterator ID.
 */
package de.bellero.ilm.ws.rest.core.worklistmanager;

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
import de.bellero.adept2.model.communication.webservice.OperationResponses;
import de.bellero.adept2.model.communication.webservice.Resource;
import de.bellero.adept2.model.communication.webservice.SessionHeader;
import de.bellero.ilm.base.sessionmanagement.QaInitialRemoteIteratorData;
import de.bellero.ilm.model.common.DataConsistencyException;
import de.bellero.ilm.model.worklistmodel.ClientWorklistItem;
import de.bellero.ilm.model.worklistmodel.InvalidWorklistItemStateException;
import de.bellero.ilm.util.DataSourceException;
import de.bellero.ilm.util.ParameterException;
import de.bellero.ilm.ws.core.worklistmanager.DelegationManagerWebService;
import de.bellero.ilm.ws.rest.base.service.AbstractSubResource;
import de.bellero.ilm.ws.rest.base.sessionmanagement.QaRemoteIteratorRest;
import de.bellero.ilm.ws.rest.base.sessionmanagement.Transformation;
import de.bellero.ilm.ws.rest.model.worklistmodel.ItemDelegationData;

import java.io.IOException;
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
 * REST variant of the {@link DelegationManagerWebService}. All operations read the session from
 * request headers through Transformation.fromRest; header and state problems are answered with 400.
 */
@Resource("DelegationManager")
@ApiLevel(ApiLevel.Level.PLUS)
@Produces(MediaType.APPLICATION_JSON)
@Consumes(MediaType.APPLICATION_JSON)
public class DelegationManagerRest extends AbstractSubResource<DelegationManagerWebService> {

	/**
	 * Serves the iterators over the delegation recipients.
	 */
	protected final QaRemoteIteratorRest qarir;

	/**
	 * The iterator resource gets this resource's handlers and configuration, plus method
	 * references for the object mapper and header adapter, so it always uses whatever this
	 * resource returns for them.
	 */
	public DelegationManagerRest(DelegationManagerWebService service, RequestHandler reqHandler,
			ResponseHandler respHandler, ExceptionHandler excpHandler, ServiceResourceConfig srConf,
			Supplier<ObjectMapper> objectMapper, UnaryOperator<Exception> headerDataExcpAdapter) {
		super(service, reqHandler, respHandler, excpHandler, srConf, objectMapper, headerDataExcpAdapter);
		qarir = new QaRemoteIteratorRest(getWebService().getQaRemoteIteratorWebService(), getRequestHandler(),
				getResponseHandler(), getExceptionHandler(), getServiceResourceConfig(), this::getObjectMapper,
				this::adaptHeaderData);
	}

	/**
	 * The agents the given item may be delegated to, served through a remote iterator.
	 */
	@PUT
	@Path("/DelegationRecipientIterator/delegation-recipient")
	@SessionHeader
	@OperationResponses({
			@OperationResponse(statusCode = HTTP_CREATED, value = OperationResponse.DefaultResponsePlaceholder.class,
					description = "If the returned remote iterator has more data, it will remain on server-side until closed. If the iterator has no more, it will be closed on server-side and the default code HTTP_OK (200) will be returned."),
			@OperationResponse(statusCode = HTTP_BAD_REQUEST, value = ParameterException.class,
					description = "Caused by invalid header data for deserialising session token."),
			@OperationResponse(statusCode = HTTP_INTERNAL_ERROR, value = {
					DataSourceException.class, DataConsistencyException.class, IOException.class }) })
	@Valid
	public QaInitialRemoteIteratorData getDelegationRecipients(
			@Positive @Default("{iteratorDefaultCount}") @QueryParam("count") Integer count,
			@Positive @QueryParam("aliveTime") Long aliveTime,
			@NotNull @Valid ClientWorklistItem item) {
		// count is null when the query parameter is absent, and the configured iterator default is
		// used instead; with a configured default of 50, a request without count passes 50 to the
		// web service. aliveTime stays null when absent and is passed on as is.
		if (null == count) {
			count = getServiceResourceConfig().getIteratorDefaultCount();
		}
		try {
			QaInitialRemoteIteratorData ret = getWebService().getDelegationRecipients(
					Transformation.fromRest(getRequestHandler()), item, count);
			// qarir takes the first batch together with the requested alive time and returns the
			// data whose status is 201 or 200, depending on whether the iterator stays open.
			return qarir.initIteratorAndRespStatus(ret, aliveTime);
		} catch (ParameterException pe) {
			// Invalid header data surfaces as ParameterException. It goes through adaptHeaderData
			// before being wrapped, so the client sees the adapted exception with status 400.
			throw getExceptionHandler().wrapExpectedException(adaptHeaderData(pe), Response.Status.BAD_REQUEST);
		} catch (DataSourceException | DataConsistencyException e) {
			// Failures of the data source or of data consistency are server-side problems and
			// become status 500.
			throw getExceptionHandler().wrapExpectedException(e, Response.Status.INTERNAL_SERVER_ERROR);
		}
	}

	/**
	 * Sub-resource locator for the iterators started by getDelegationRecipients.
	 */
	@Path("/DelegationRecipientIterator")
	@NotNull
	public QaRemoteIteratorRest getDelegationRecipientIterator() {
		// Every request gets the one instance created in the constructor, so iterators opened by
		// getDelegationRecipients stay reachable under this path.
		return qarir;
	}

	/**
	 * Unpacks the body into the item plus the recipients and comment inherited from
	 * DelgRecWithComment; a successful delegation returns no body.
	 */
	@POST
	@Path("/delegation")
	@SessionHeader
	@OperationResponse(statusCode = HTTP_BAD_REQUEST, value = { ParameterException.class,
			InvalidWorklistItemStateException.class }, description = "ParameterException is caused by invalid header data for deserialising session token.")
	public void delegateWorkItem(@NotNull @Valid ItemDelegationData delegation) {
		try {
			getWebService().delegateWorkItem(Transformation.fromRest(getRequestHandler()), delegation.item,
					delegation.recipients, delegation.comment);
		} catch (ParameterException | InvalidWorklistItemStateException e) {
			// Both exceptions pass through adaptHeaderData, the item state exception included, and
			// both map to status 400.
			throw getExceptionHandler().wrapExpectedException(adaptHeaderData(e), Response.Status.BAD_REQUEST);
		}
	}

	/**
	 * The comment comes from the query string and is null when absent; the item comes from the
	 * JSON body.
	 */
	@POST
	@Path("/delegation-back")
	@SessionHeader
	@OperationResponse(statusCode = HTTP_BAD_REQUEST, value = { ParameterException.class,
			InvalidWorklistItemStateException.class }, description = "ParameterException is caused by invalid header data for deserialising session token.")
	public void delegateBack(@QueryParam("comment") String comment, @NotNull @Valid ClientWorklistItem item) {
		try {
			getWebService().delegateBack(Transformation.fromRest(getRequestHandler()), item, comment);
		} catch (ParameterException | InvalidWorklistItemStateException e) {
			throw getExceptionHandler().wrapExpectedException(adaptHeaderData(e), Response.Status.BAD_REQUEST);
		}
	}
}
