/*
 * Exposes XPath evaluation over the resource model as JAX-RS PUT operations that take an
 * XPathExprWithContext body and delegate to the wrapped ResModelExpressionEvaluationWebService.
 * Two operations return the first batch of matches for resources or resource instances. They pass
 * it to one of two nested iterator resources, built in the constructor and exposed through
 * sub-resource locators, so clients can keep reading from the same iterator. The other five
 * operations return a single boolean, integer, float, string or XML result. Every evaluation
 * operation builds its session argument from the current request and maps ParameterException and
 * XPathEvaluationException to 400 Bad Request after adaptHeaderData.
 */
package de.bellero.ilm.ws.rest.core.resmodelmanager;

import com.fasterxml.jackson.databind.ObjectMapper;

import de.bellero.adept2.base.communication.rest.ExceptionHandler;
import de.bellero.adept2.base.communication.rest.RequestHandler;
import de.bellero.adept2.base.communication.rest.ResponseHandler;
import de.bellero.adept2.base.communication.rest.ServiceResourceConfig;
import de.bellero.adept2.model.communication.webservice.ApiLevel.Level;
import de.bellero.adept2.model.communication.webservice.ApiLevel;
import de.bellero.adept2.model.communication.webservice.Default;
import de.bellero.adept2.model.communication.webservice.OperationResponse;
import de.bellero.adept2.model.communication.webservice.OperationResponse.DefaultResponsePlaceholder;
import de.bellero.adept2.model.communication.webservice.OperationResponses;
import de.bellero.adept2.model.communication.webservice.Resource;
import de.bellero.adept2.model.communication.webservice.SessionHeader;
import de.bellero.ilm.core.resmodelmanager.XPathEvaluationException;
import de.bellero.ilm.model.common.DataConsistencyException;
import de.bellero.ilm.model.resourcemodel.ResInitialRemoteIteratorData;
import de.bellero.ilm.model.resourcemodel.ResInstInitialRemoteIteratorData;
import de.bellero.ilm.util.DataSourceException;
import de.bellero.ilm.util.ParameterException;
import de.bellero.ilm.ws.core.resmodelmanager.ResModelExpressionEvaluationWebService;
import de.bellero.ilm.ws.rest.base.service.AbstractSubResource;
import de.bellero.ilm.ws.rest.base.sessionmanagement.Transformation;
import de.bellero.ilm.ws.rest.model.resourcemodel.ResExprEvalRemoteIteratorRest;
import de.bellero.ilm.ws.rest.model.resourcemodel.ResInstRemoteIteratorRest;
import de.bellero.ilm.ws.rest.model.resourcemodel.XPathExprWithContext;

import java.io.IOException;
import java.util.function.Supplier;
import java.util.function.UnaryOperator;

import javax.servlet.http.HttpServletResponse;
import javax.validation.Valid;
import javax.validation.constraints.NotNull;
import javax.validation.constraints.Positive;
import javax.ws.rs.Consumes;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

//@formatter:off
@Resource("ResModelExpressionEvaluation")
@ApiLevel(Level.ADVANCED)
@Produces(MediaType.APPLICATION_JSON)
@Consumes(MediaType.APPLICATION_JSON)
public class ResModelExpressionEvaluationRest extends AbstractSubResource<ResModelExpressionEvaluationWebService>
{
	//@formatter:on

	protected final ResExprEvalRemoteIteratorRest rrir;

	//@formatter:off
	protected final ResInstRemoteIteratorRest ririr;
	//@formatter:on

	//@formatter:off
	public ResModelExpressionEvaluationRest(
		ResModelExpressionEvaluationWebService service,
		RequestHandler reqHandler,
		ResponseHandler respHandler,
		ExceptionHandler excpHandler,
		ServiceResourceConfig srConf,
		Supplier<ObjectMapper> objectMapper,
		UnaryOperator<Exception> headerDataExcpAdapter)
	//@formatter:on
	{
		// The superclass must be initialised first, because the getters used below read the
		// handlers, config and web service it stores.
		super(service, reqHandler, respHandler, excpHandler, srConf, objectMapper, headerDataExcpAdapter);
		// The resource iterator shares this resource's handlers and config. The mapper and header
		// adapter go in as method references, so each use goes through this instance's
		// getObjectMapper and adaptHeaderData rather than a captured value.
		rrir = new ResExprEvalRemoteIteratorRest(getWebService().getResRemoteIteratorWebService(), getRequestHandler(), getResponseHandler(),
			getExceptionHandler(), getServiceResourceConfig(), this::getObjectMapper, this::adaptHeaderData);
		// Same wiring as the resource iterator, but it is fed by the web service's
		// resource-instance iterator service, so the two kinds of iterator stay separate.
		ririr = new ResInstRemoteIteratorRest(getWebService().getResInstRemoteIteratorWebService(), getRequestHandler(), getResponseHandler(),
			getExceptionHandler(), getServiceResourceConfig(), this::getObjectMapper, this::adaptHeaderData);
	}

	//@formatter:off
	@PUT
	@Path("/ResourceIterator/resource")
	@SessionHeader
	@OperationResponses({
		@OperationResponse(
			statusCode = HttpServletResponse.SC_CREATED,
			value = DefaultResponsePlaceholder.class,
			description = "If the returned remote iterator has more data, it will remain on server-side until closed."
					+ " If the iterator has no more, it will be closed on server-side and the default code HTTP_OK (200) will be returned."),
		@OperationResponse(
			statusCode = HttpServletResponse.SC_BAD_REQUEST,
			value = {
				ParameterException.class,
				XPathEvaluationException.class
			},
			description = "ParameterException is caused by invalid header data for deserialising session token."),
		@OperationResponse(
			statusCode = HttpServletResponse.SC_INTERNAL_SERVER_ERROR,
			value = { DataSourceException.class,
					DataConsistencyException.class,
					IOException.class }),
	})
	@Valid
	public ResInitialRemoteIteratorData evaluateResources(
		@Default("false") @QueryParam("includeParents") Boolean includeParents,
		@Positive @Default("{iteratorDefaultCount}") @QueryParam("count") Integer count,
		@Positive @QueryParam("aliveTime") Long aliveTime,
		@Valid @NotNull XPathExprWithContext xpathExprWithContext)
	//@formatter:on
	{
		// Only parameter, XPath, data-source and consistency failures are caught and mapped; any
		// other exception leaves the method unchanged.
		try
		{
			// A missing count is replaced by the configured default, so the web service always
			// gets a non-null page size.
			if (null == count)
			{
				// For example, a request without ?count= uses getIteratorDefaultCount(), while
				// ?count=0 breaks the declared @Positive constraint.
				count = getServiceResourceConfig().getIteratorDefaultCount();
			}
			// Transformation.fromRest turns the request's header data into the session argument;
			// invalid header data surfaces here as ParameterException. The result holds the first
			// batch of up to count matches.
			ResInitialRemoteIteratorData ret =
				getWebService().evaluateResources(Transformation.fromRest(getRequestHandler()), xpathExprWithContext.xpath,
					xpathExprWithContext.processNodeContext, includeParents, count);

			// The nested iterator resource decides, from the initial data and the optional
			// aliveTime, whether the iterator stays open (documented as 201) or is closed (200).
			// aliveTime may be null when the query parameter is absent.
			ResInitialRemoteIteratorData adapted = rrir.initIteratorAndRespStatus(ret, aliveTime);
			// The adapted object is returned instead of the raw web-service result, so the client
			// sees the state set up by the iterator resource.
			return adapted;
		}
		catch (ParameterException | XPathEvaluationException e)
		{
			// adaptHeaderData is applied before wrapping, so errors caused by the session header
			// reach the client in the adapted form, with status 400.
			throw getExceptionHandler().wrapExpectedException(adaptHeaderData(e), Response.Status.BAD_REQUEST);
		}
		catch (DataSourceException | DataConsistencyException e)
		{
			// Server-side data failures are wrapped without header adaptation and reported as 500.
			throw getExceptionHandler().wrapExpectedException(e, Response.Status.INTERNAL_SERVER_ERROR);
		}
	}

	//@formatter:off
	@Path("/ResourceIterator")
	@NotNull
	public ResExprEvalRemoteIteratorRest getResourceIterator()
	//@formatter:on
	{
		// The locator always hands back the single instance created in the constructor, so later
		// iterator calls reach the object that initIteratorAndRespStatus prepared.
		return rrir;
	}

	//@formatter:off
	@PUT
	@Path("/ResourceInstIterator/resource-instance")
	@SessionHeader
	@OperationResponses({
		@OperationResponse(
			statusCode = HttpServletResponse.SC_CREATED,
			value = DefaultResponsePlaceholder.class,
			description = "If the returned remote iterator has more data, it will remain on server-side until closed."
					+ " If the iterator has no more, it will be closed on server-side and the default code HTTP_OK (200) will be returned."),
		@OperationResponse(
			statusCode = HttpServletResponse.SC_BAD_REQUEST,
			value = {
				ParameterException.class,
				XPathEvaluationException.class
			},
			description = "ParameterException is caused by invalid header data for deserialising session token."),
		@OperationResponse(
			statusCode = HttpServletResponse.SC_INTERNAL_SERVER_ERROR,
			value = { DataSourceException.class,
					DataConsistencyException.class,
					IOException.class }),
	})
	@Valid
	public ResInstInitialRemoteIteratorData evaluateResourceInsts(
		@Default("false") @QueryParam("includeParents") Boolean includeParents,
		@Positive @Default("{iteratorDefaultCount}") @QueryParam("count") Integer count,
		@Positive @QueryParam("aliveTime") Long aliveTime,
		@Valid @NotNull XPathExprWithContext xpathExprWithContext)
	//@formatter:on
	{
		// Same flow as evaluateResources, but for resource instances and the instance iterator.
		try
		{
			// The same default-count rule applies, so both iterator kinds page identically when
			// count is omitted.
			if (null == count)
			{
				count = getServiceResourceConfig().getIteratorDefaultCount();
			}
			// The web service returns instance-specific initial data, which only the instance
			// iterator resource can continue.
			ResInstInitialRemoteIteratorData ret =
				getWebService().evaluateResourceInsts(Transformation.fromRest(getRequestHandler()), xpathExprWithContext.xpath,
					xpathExprWithContext.processNodeContext, includeParents, count);

			// ririr has to be used here, not rrir, because instance iterators are registered with
			// the instance iterator resource that the /ResourceInstIterator locator returns.
			ResInstInitialRemoteIteratorData adapted = ririr.initIteratorAndRespStatus(ret, aliveTime);
			return adapted;
		}
		catch (ParameterException | XPathEvaluationException e)
		{
			// As for resources: header-related parameter errors are adapted, then sent as 400.
			throw getExceptionHandler().wrapExpectedException(adaptHeaderData(e), Response.Status.BAD_REQUEST);
		}
		catch (DataSourceException | DataConsistencyException e)
		{
			// Data-source and consistency failures become 500, without adaptation.
			throw getExceptionHandler().wrapExpectedException(e, Response.Status.INTERNAL_SERVER_ERROR);
		}
	}

	//@formatter:off
	@Path("/ResourceInstIterator")
	@NotNull
	public ResInstRemoteIteratorRest getResourceInstIterator()
	//@formatter:on
	{
		// Returns the shared instance iterator resource built in the constructor.
		return ririr;
	}

	//@formatter:off
	@PUT
	@Path("/evaluation/boolean")
	@SessionHeader
	@OperationResponse(
		statusCode = HttpServletResponse.SC_BAD_REQUEST,
		value = {
			ParameterException.class,
			XPathEvaluationException.class
		},
		description = "ParameterException is caused by invalid header data for deserialising session token.")
	@NotNull
	public Boolean evaluateBoolean(@Valid @NotNull XPathExprWithContext xpathExprWithContext)
	//@formatter:on
	{
		// The scalar evaluations create no iterator; only parameter and XPath failures are mapped
		// here.
		try
		{
			// The whole expression result comes back in one response as a Boolean.
			return getWebService().evaluateBoolean(Transformation.fromRest(getRequestHandler()),
				xpathExprWithContext.xpath, xpathExprWithContext.processNodeContext);
		}
		catch (ParameterException | XPathEvaluationException e)
		{
			// Header-related failures are adapted, and any of these failures yields 400.
			throw getExceptionHandler().wrapExpectedException(adaptHeaderData(e), Response.Status.BAD_REQUEST);
		}
	}

	//@formatter:off
	@PUT
	@Path("/evaluation/integer")
	@SessionHeader
	@OperationResponse(
		statusCode = HttpServletResponse.SC_BAD_REQUEST,
		value = {
			ParameterException.class,
			XPathEvaluationException.class
		},
		description = "ParameterException is caused by invalid header data for deserialising session token.")
	@NotNull
	public Long evaluateInteger(@Valid @NotNull XPathExprWithContext xpathExprWithContext)
	//@formatter:on
	{
		try
		{
			// Integer results are carried as Long.
			return getWebService().evaluateInteger(Transformation.fromRest(getRequestHandler()),
				xpathExprWithContext.xpath, xpathExprWithContext.processNodeContext);
		}
		catch (ParameterException | XPathEvaluationException e)
		{
			// Mapped to 400, as in the other scalar operations.
			throw getExceptionHandler().wrapExpectedException(adaptHeaderData(e), Response.Status.BAD_REQUEST);
		}
	}

	//@formatter:off
	@PUT
	@Path("/evaluation/float")
	@SessionHeader
	@OperationResponse(
		statusCode = HttpServletResponse.SC_BAD_REQUEST,
		value = {
			ParameterException.class,
			XPathEvaluationException.class
		},
		description = "ParameterException is caused by invalid header data for deserialising session token.")
	@NotNull
	public Double evaluateFloat(@Valid @NotNull XPathExprWithContext xpathExprWithContext)
	//@formatter:on
	{
		try
		{
			// Float results are carried as Double.
			return getWebService().evaluateFloat(Transformation.fromRest(getRequestHandler()),
				xpathExprWithContext.xpath, xpathExprWithContext.processNodeContext);
		}
		catch (ParameterException | XPathEvaluationException e)
		{
			// Mapped to 400, as in the other scalar operations.
			throw getExceptionHandler().wrapExpectedException(adaptHeaderData(e), Response.Status.BAD_REQUEST);
		}
	}

	//@formatter:off
	@PUT
	@Path("/evaluation/string")
	@SessionHeader
	@OperationResponse(
		statusCode = HttpServletResponse.SC_BAD_REQUEST,
		value = {
			ParameterException.class,
			XPathEvaluationException.class
		},
		description = "ParameterException is caused by invalid header data for deserialising session token.")
	public String evaluateString(@Valid @NotNull XPathExprWithContext xpathExprWithContext)
	//@formatter:on
	{
		// Unlike the boolean, integer and float operations, this method declares no @NotNull on
		// its result.
		try
		{
			// The expression is evaluated in the given process-node context and returned as plain
			// text.
			return getWebService().evaluateString(Transformation.fromRest(getRequestHandler()),
				xpathExprWithContext.xpath, xpathExprWithContext.processNodeContext);
		}
		catch (ParameterException | XPathEvaluationException e)
		{
			// Mapped to 400, as in the other scalar operations.
			throw getExceptionHandler().wrapExpectedException(adaptHeaderData(e), Response.Status.BAD_REQUEST);
		}
	}

	//@formatter:off
	@PUT
	@Path("/evaluation/xml")
	@SessionHeader
	@OperationResponse(
		statusCode = HttpServletResponse.SC_BAD_REQUEST,
		value = {
			ParameterException.class,
			XPathEvaluationException.class
		},
		description = "ParameterException is caused by invalid header data for deserialising session token.")
	public String evaluateXml(@Valid @NotNull XPathExprWithContext xpathExprWithContext)
	//@formatter:on
	{
		try
		{
			// The XML result is returned as a String, so the JSON response carries it as text.
			return getWebService().evaluateXml(Transformation.fromRest(getRequestHandler()),
				xpathExprWithContext.xpath, xpathExprWithContext.processNodeContext);
		}
		catch (ParameterException | XPathEvaluationException e)
		{
			// Mapped to 400, like every evaluation operation here.
			throw getExceptionHandler().wrapExpectedException(adaptHeaderData(e), Response.Status.BAD_REQUEST);
		}
	}
}
