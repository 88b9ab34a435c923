/*
 * Serves global and per-user configuration entries per namespace as JSON over REST, plus paged
 * listing of the namespaces themselves. Every endpoint turns the current request into the
 * service's session form with Transformation.fromRest, calls the matching method of the wrapped
 * web service, and maps checked failures to HTTP errors through the exception handler: parameter
 * and access-control failures become 400 after adaptHeaderData, and data-source or consistency
 * failures become 500. The two namespace listing endpoints pass their first page to one
 * NamespaceRemoteIteratorRest built in the constructor. That same instance is exposed as the
 * /NamespaceIterator sub-resource, so follow-up requests reach the iterators it registered.
 * Deletes reuse the set path with a null configuration.
 */
package de.bellero.ilm.ws.rest.core.globalprovider;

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
import de.bellero.ilm.core.globalprovider.NamespaceInitialRemoteIteratorData;
import de.bellero.ilm.model.common.AfConfiguration;
import de.bellero.ilm.model.common.DataConsistencyException;
import de.bellero.ilm.util.DataSourceException;
import de.bellero.ilm.util.ParameterException;
import de.bellero.ilm.ws.core.globalprovider.GlobalUserConfigurationWebService;
import de.bellero.ilm.ws.rest.base.service.AbstractSubResource;
import de.bellero.ilm.ws.rest.base.sessionmanagement.Transformation;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.function.Supplier;
import java.util.function.UnaryOperator;

import javax.validation.Valid;
import javax.validation.constraints.NotNull;
import javax.validation.constraints.Positive;
import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

@Resource("GlobalUserConfiguration")
@Produces(MediaType.APPLICATION_JSON)
@Consumes(MediaType.APPLICATION_JSON)
public class GlobalUserConfigurationRest extends AbstractSubResource<GlobalUserConfigurationWebService>
{
	/**
	 * Single iterator sub-resource per resource instance; both listing endpoints register their
	 * iterators in it, and the locator below returns it, so the iterator state they create stays
	 * reachable.
	 */
	protected final NamespaceRemoteIteratorRest nrir;

	public GlobalUserConfigurationRest(GlobalUserConfigurationWebService service, RequestHandler reqHandler,
			ResponseHandler respHandler, ExceptionHandler excpHandler, ServiceResourceConfig srConf,
			Supplier<ObjectMapper> objectMapper, UnaryOperator<Exception> headerDataExcpAdapter)
	{
		super(service, reqHandler, respHandler, excpHandler, srConf, objectMapper, headerDataExcpAdapter);
		// Must run after super, because the handlers, config and web service it reads come from
		// the base class. The method references hand over this resource's object mapper supplier
		// and header-error adaptation, so the sub-resource serialises and reports header errors
		// the same way.
		this.nrir = new NamespaceRemoteIteratorRest(this.getWebService().getNamespaceRemoteIteratorWebService(),
				this.getRequestHandler(), this.getResponseHandler(), this.getExceptionHandler(),
				this.getServiceResourceConfig(), this::getObjectMapper, this::adaptHeaderData);
	}

	@GET
	@Path("/NamespaceIterator/global-namespace")
	@SessionHeader
	@ApiLevel(ApiLevel.Level.ADVANCED)
	@OperationResponses(
	{
			@OperationResponse(statusCode = HttpURLConnection.HTTP_CREATED,
					value = OperationResponse.DefaultResponsePlaceholder.class,
					description = "If the returned remote iterator has more data, it will remain on server-side until closed. If the iterator has no more, it will be closed on server-side and the default code HTTP_OK (200) will be returned."),
			@OperationResponse(statusCode = HttpURLConnection.HTTP_BAD_REQUEST, value = ParameterException.class,
					description = "Caused by invalid header data for deserialising session token."),
			@OperationResponse(statusCode = HttpURLConnection.HTTP_INTERNAL_ERROR,
					value =
					{
							DataSourceException.class, DataConsistencyException.class, IOException.class
					})
	})
	@Valid
	public NamespaceInitialRemoteIteratorData getGlobalNamespaces(
			@Positive @Default("{iteratorDefaultCount}") @QueryParam("count") Integer count,
			@Positive @QueryParam("aliveTime") Long aliveTime)
	{
		// The @Default placeholder only documents the default; the code still fills a missing
		// count from the resource config, so the web service never receives null. Example: a
		// request with no count query parameter uses getIteratorDefaultCount().
		if (null == count)
		{
			count = this.getServiceResourceConfig().getIteratorDefaultCount();
		}
		try
		{
			// Fetches the first page of at most count global namespaces for the session taken from
			// the request.
			NamespaceInitialRemoteIteratorData ret = this.getWebService()
					.getGlobalNamespaces(Transformation.fromRest(this.getRequestHandler()), count);
			// Per the documented responses, the iterator stays open on the server with status 201
			// when more data remains, and is closed with 200 otherwise; aliveTime may be null when
			// the query parameter is absent.
			return this.nrir.initIteratorAndRespStatus(ret, aliveTime);
		}
		catch (ParameterException e)
		{
			// Only this 400 path passes through adaptHeaderData, since the ParameterException here
			// is documented as coming from session header data that cannot be deserialised.
			throw this.getExceptionHandler().wrapExpectedException(this.adaptHeaderData(e),
					Response.Status.BAD_REQUEST);
		}
		catch (DataSourceException | DataConsistencyException e)
		{
			// Server-side data problems are reported as 500, not as client errors.
			throw this.getExceptionHandler().wrapExpectedException(e, Response.Status.INTERNAL_SERVER_ERROR);
		}
	}

	@GET
	@Path("/NamespaceIterator/user-namespace")
	@SessionHeader
	@ApiLevel(ApiLevel.Level.ADVANCED)
	@OperationResponses(
	{
			@OperationResponse(statusCode = HttpURLConnection.HTTP_CREATED,
					value = OperationResponse.DefaultResponsePlaceholder.class,
					description = "If the returned remote iterator has more data, it will remain on server-side until closed. If the iterator has no more, it will be closed on server-side and the default code HTTP_OK (200) will be returned."),
			@OperationResponse(statusCode = HttpURLConnection.HTTP_BAD_REQUEST,
					value =
					{
							ParameterException.class, ServiceAccessControlException.class
					},
					description = "ParameterException caused by invalid header data for deserialising session token."),
			@OperationResponse(statusCode = HttpURLConnection.HTTP_INTERNAL_ERROR,
					value =
					{
							DataSourceException.class, DataConsistencyException.class, IOException.class
					})
	})
	@Valid
	public NamespaceInitialRemoteIteratorData getNamespaces(@NotNull @QueryParam("agentId") Long agentId,
			@NotNull @QueryParam("orgPosId") Long orgPosId,
			@Positive @Default("{iteratorDefaultCount}") @QueryParam("count") Integer count,
			@Positive @QueryParam("aliveTime") Long aliveTime)
	{
		// Same defaulting of count as in getGlobalNamespaces.
		if (null == count)
		{
			count = this.getServiceResourceConfig().getIteratorDefaultCount();
		}
		try
		{
			// Same as the global listing but scoped to the given agent and org position, both
			// required by @NotNull.
			NamespaceInitialRemoteIteratorData ret = this.getWebService()
					.getNamespaces(Transformation.fromRest(this.getRequestHandler()), agentId, orgPosId, count);
			return this.nrir.initIteratorAndRespStatus(ret, aliveTime);
		}
		catch (ParameterException | ServiceAccessControlException e)
		{
			throw this.getExceptionHandler().wrapExpectedException(this.adaptHeaderData(e),
					Response.Status.BAD_REQUEST);
		}
		catch (DataSourceException | DataConsistencyException e)
		{
			throw this.getExceptionHandler().wrapExpectedException(e, Response.Status.INTERNAL_SERVER_ERROR);
		}
	}

	/**
	 * Sub-resource locator with no HTTP method annotation: JAX-RS routes the rest of the
	 * /NamespaceIterator path to the returned instance. The literal /global-namespace and
	 * /user-namespace GET paths are matched by the methods above.
	 */
	@Path("/NamespaceIterator")
	@ApiLevel(ApiLevel.Level.ADVANCED)
	@NotNull
	public NamespaceRemoteIteratorRest getNamespaceIterator()
	{
		return this.nrir;
	}

	@GET
	@Path("/global-configuration/{namespace}")
	@SessionHeader
	@OperationResponse(statusCode = HttpURLConnection.HTTP_BAD_REQUEST, value = ParameterException.class,
			description = "Caused by invalid header data for deserialising session token.")
	@Valid
	public AfConfiguration getGlobalConfiguration(@NotNull @PathParam("namespace") String namespace)
	{
		try
		{
			// Only ParameterException is mapped here; no access-control or data-source failures
			// are declared for reading the global configuration.
			return this.getWebService().getGlobalConfiguration(Transformation.fromRest(this.getRequestHandler()),
					namespace);
		}
		catch (ParameterException e)
		{
			throw this.getExceptionHandler().wrapExpectedException(this.adaptHeaderData(e),
					Response.Status.BAD_REQUEST);
		}
	}

	@PUT
	@Path("/global-configuration/{namespace}")
	@SessionHeader
	@ApiLevel(ApiLevel.Level.EXPERT)
	@OperationResponse(statusCode = HttpURLConnection.HTTP_BAD_REQUEST,
			value =
			{
					ParameterException.class, ServiceAccessControlException.class
			},
			description = "ParameterException caused by invalid header data for deserialising session token.")
	public void setGlobalConfiguration(@NotNull @PathParam("namespace") String namespace,
			@NotNull @Valid AfConfiguration conf)
	{
		// PUT and DELETE share one helper so both get the same exception mapping.
		this._setGlobalConfiguration(namespace, conf);
	}

	@DELETE
	@Path("/global-configuration/{namespace}")
	@SessionHeader
	@ApiLevel(ApiLevel.Level.EXPERT)
	@OperationResponse(statusCode = HttpURLConnection.HTTP_BAD_REQUEST,
			value =
			{
					ParameterException.class, ServiceAccessControlException.class
			},
			description = "ParameterException caused by invalid header data for deserialising session token.")
	public void deleteGlobalConfiguration(@NotNull @PathParam("namespace") String namespace)
	{
		// Deletion is expressed as storing a null configuration for the namespace.
		this._setGlobalConfiguration(namespace, null);
	}

	/**
	 * A null conf means removal, as passed by deleteGlobalConfiguration; otherwise it is the
	 * validated body from the PUT.
	 */
	protected void _setGlobalConfiguration(String namespace, AfConfiguration conf)
	{
		try
		{
			// Data-source failures are not caught here, unlike the listing endpoints.
			this.getWebService().setGlobalConfiguration(Transformation.fromRest(this.getRequestHandler()),
					namespace, conf);
		}
		catch (ParameterException | ServiceAccessControlException e)
		{
			throw this.getExceptionHandler().wrapExpectedException(this.adaptHeaderData(e),
					Response.Status.BAD_REQUEST);
		}
	}

	@GET
	@Path("/user-configuration/{namespace}")
	@SessionHeader
	@OperationResponse(statusCode = HttpURLConnection.HTTP_BAD_REQUEST,
			value =
			{
					ParameterException.class, ServiceAccessControlException.class
			},
			description = "ParameterException caused by invalid header data for deserialising session token.")
	@Valid
	public AfConfiguration getConfiguration(@NotNull @PathParam("namespace") String namespace,
			@NotNull @QueryParam("agentId") Long agentId, @NotNull @QueryParam("orgPosId") Long orgPosId)
	{
		try
		{
			// Reads the configuration of one namespace for the agent and org position pair given
			// as query parameters.
			return this.getWebService().getConfiguration(Transformation.fromRest(this.getRequestHandler()),
					namespace, agentId, orgPosId);
		}
		catch (ParameterException | ServiceAccessControlException e)
		{
			throw this.getExceptionHandler().wrapExpectedException(this.adaptHeaderData(e),
					Response.Status.BAD_REQUEST);
		}
	}

	@PUT
	@Path("/user-configuration/{namespace}")
	@SessionHeader
	@ApiLevel(ApiLevel.Level.EXPERT)
	@OperationResponse(statusCode = HttpURLConnection.HTTP_BAD_REQUEST,
			value =
			{
					ParameterException.class, ServiceAccessControlException.class
			},
			description = "ParameterException caused by invalid header data for deserialising session token.")
	public void setConfiguration(@NotNull @PathParam("namespace") String namespace,
			@NotNull @QueryParam("agentId") Long agentId, @NotNull @QueryParam("orgPosId") Long orgPosId,
			@NotNull @Valid AfConfiguration conf)
	{
		// Shares the helper with deleteConfiguration, so both get the same 400 mapping.
		this._setConfiguration(namespace, agentId, orgPosId, conf);
	}

	@DELETE
	@Path("/user-configuration/{namespace}")
	@SessionHeader
	@ApiLevel(ApiLevel.Level.EXPERT)
	@OperationResponse(statusCode = HttpURLConnection.HTTP_BAD_REQUEST,
			value =
			{
					ParameterException.class, ServiceAccessControlException.class
			},
			description = "ParameterException caused by invalid header data for deserialising session token.")
	public void deleteConfiguration(@NotNull @PathParam("namespace") String namespace,
			@NotNull @QueryParam("agentId") Long agentId, @NotNull @QueryParam("orgPosId") Long orgPosId)
	{
		// As with the global variant, a null configuration tells the service to remove the user
		// entry.
		this._setConfiguration(namespace, agentId, orgPosId, null);
	}

	protected void _setConfiguration(String namespace, Long agentId, Long orgPosId, AfConfiguration conf)
	{
		try
		{
			this.getWebService().setConfiguration(Transformation.fromRest(this.getRequestHandler()), namespace,
					agentId, orgPosId, conf);
		}
		catch (ParameterException | ServiceAccessControlException e)
		{
			// Both exception types go through adaptHeaderData before being wrapped as 400, the
			// same as in the other user endpoints.
			throw this.getExceptionHandler().wrapExpectedException(this.adaptHeaderData(e),
					Response.Status.BAD_REQUEST);
		}
	}
}
