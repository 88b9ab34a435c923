/*
 * Serves as the JSON REST root for the org model manager. It builds the backing web service and,
 * in the same step, five sub-resources that all share this root's request, response and exception
 * handlers, resource configuration, object-mapper supplier and session-token adapter. Clients then
 * reach those sub-resources through the path-only getter methods, which JAX-RS treats as
 * sub-resource locators. The two direct GET endpoints turn the current request into a session
 * argument for the web service and report session header problems as 400 responses.
 */
package de.bellero.ilm.ws.rest.core.orgmodelmanager;

import de.bellero.adept2.core.orgmodelmanager.OrgModelManager;
import de.bellero.adept2.model.communication.webservice.ApiLevel;
import de.bellero.adept2.model.communication.webservice.OperationResponse;
import de.bellero.adept2.model.communication.webservice.Resource;
import de.bellero.adept2.model.communication.webservice.SessionHeader;
import de.bellero.ilm.util.ParameterException;
import de.bellero.ilm.ws.base.service.ServiceMetaData;
import de.bellero.ilm.ws.core.orgmodelmanager.OrgModelManagerWebService;
import de.bellero.ilm.ws.rest.base.security.GlobalSecurityManagerRest;
import de.bellero.ilm.ws.rest.base.service.AbstractRootResource;
import de.bellero.ilm.ws.rest.base.sessionmanagement.Transformation;
import de.bellero.ilm.ws.rest.model.filter.DoubleFilter;
import de.bellero.ilm.ws.rest.model.filter.InstantFilter;
import de.bellero.ilm.ws.rest.model.filter.LongFilter;
import de.bellero.ilm.ws.rest.model.filter.StringFilter;

import io.swagger.v3.oas.annotations.OpenAPIDefinition;
import io.swagger.v3.oas.annotations.info.Info;

import java.util.List;

import javax.validation.constraints.NotNull;
import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Application;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

/**
 * REST variant of the {@link OrgModelManagerWebService}.
 * 
 */
@OpenAPIDefinition(info = @Info(version = OrgModelManagerRest.VERSION, title = "{servletName}/OrgModelManager"))
@Resource("OrgModelManager")
@Path("/")
@Produces(MediaType.APPLICATION_JSON)
@Consumes(MediaType.APPLICATION_JSON)
public class OrgModelManagerRest extends AbstractRootResource<OrgModelManager, OrgModelManagerWebService>
{

	/**
	 * The version of this REST class.
	 */
	public static final String VERSION = "5.1.0";

	/**
	 * Reports the VERSION constant, which the OpenAPI info annotation and the REST stub also use,
	 * so changing the constant changes all three together.
	 */
	@Override
	protected String getVersion()
	{
		return OrgModelManagerRest.VERSION;
	}

	/**
	 * Factory hook of the base class: besides returning the new web service, it fills all five
	 * sub-resource fields, each wrapping the matching part of that same web service.
	 */
	@Override
	protected OrgModelManagerWebService createWebService(OrgModelManager serv, ServiceMetaData smd)
	{
		OrgModelManagerWebService ret = new OrgModelManagerWebService(serv, smd);
		// Each sub-resource gets method references rather than values, so it obtains the object
		// mapper through this root whenever it needs one and uses this root's
		// adaptSessionTokenParam for session-token parameters.
		polRes = new PolicyResolutionRest(ret.getPolicyResolution(), getRequestHandler(), getResponseHandler(), getExceptionHandler(),
				getServiceResourceConfig(), this::getObjectMapper, this::adaptSessionTokenParam);
		modExp = new ModelExplorerRest(ret.getModelExplorer(), getRequestHandler(), getResponseHandler(), getExceptionHandler(),
				getServiceResourceConfig(), this::getObjectMapper, this::adaptSessionTokenParam);
		modChangeOps = new ModelChangeOperationsRest(ret.getModelChangeOperations(), getRequestHandler(), getResponseHandler(),
				getExceptionHandler(), getServiceResourceConfig(), this::getObjectMapper, this::adaptSessionTokenParam);
		clAdm = new ClientAdministrationRest(ret.getClientAdministration(), getRequestHandler(), getResponseHandler(), getExceptionHandler(),
				getServiceResourceConfig(), this::getObjectMapper, this::adaptSessionTokenParam);
		gsm = new GlobalSecurityManagerRest(ret.getGlobalSecurityManager(), getRequestHandler(), getResponseHandler(),
				getExceptionHandler(), getServiceResourceConfig(), this::getObjectMapper, this::adaptSessionTokenParam);
		return ret;
	}

	/**
	 * These fields are assigned only inside createWebService. Until that has run they are null,
	 * and the locator getters below would hand out null despite their NotNull annotation.
	 */
	private PolicyResolutionRest polRes;
	private ModelExplorerRest modExp;
	private ModelChangeOperationsRest modChangeOps;
	private ClientAdministrationRest clAdm;
	private GlobalSecurityManagerRest gsm;

	/**
	 * @return the {@link PolicyResolutionRest}
	 */
	@NotNull
	@Path("/PolicyResolution")
	public PolicyResolutionRest getPolicyResolution()
	{
		// Having only a Path annotation and no HTTP method, this acts as a JAX-RS sub-resource
		// locator: requests under /PolicyResolution are dispatched to the returned object. The
		// same holds for the four getters below with their own paths.
		return polRes;
	}

	/**
	 * @return the {@link ModelExplorerRest}
	 */
	@NotNull
	@Path("/ModelExplorer")
	public ModelExplorerRest getModelExplorer()
	{
		return modExp;
	}

	/**
	 * @return the {@link ModelChangeOperationsRest}
	 */
	@NotNull
	@Path("/ModelChangeOperations")
	public ModelChangeOperationsRest getModelChangeOperations()
	{
		return modChangeOps;
	}

	/**
	 * @return the {@link ClientAdministrationRest}
	 */
	@NotNull
	@Path("/ClientAdministration")
	public ClientAdministrationRest getClientAdministration()
	{
		return clAdm;
	}

	/**
	 * @return the {@link GlobalSecurityManagerRest}
	 */
	@NotNull
	@Path("/GlobalSecurityManager")
	public GlobalSecurityManagerRest getGlobalSecurityManager()
	{
		return gsm;
	}

	/**
	 * @param appContext
	 *            the application context
	 * @return the implemented model extensions
	 */
	@GET
	@Path("/org-model-extensions")
	@SessionHeader
	@ApiLevel(ApiLevel.Level.ADVANCED)
	@OperationResponse(statusCode = 400, value = ParameterException.class,
			description = "Caused by invalid header data for deserialising session token.")
	@NotNull
	public List<String> getOrgModelExtensions(@Context Application appContext)
	{
		try
		{
			// Builds the session argument from the current request handler. A ParameterException
			// thrown by that step is the invalid session header case documented in the
			// OperationResponse annotation.
			return getWebService().getOrgModelExtensions(Transformation.fromRest(getRequestHandler()));
		}
		catch (ParameterException pe)
		{
			// The exception is first passed through adaptSessionTokenParam and then wrapped with
			// status 400, so the client receives BAD_REQUEST for a malformed session header.
			throw getExceptionHandler().wrapExpectedException(adaptSessionTokenParam(pe), Response.Status.BAD_REQUEST);
		}
	}

	/**
	 * @param appContext
	 *            the application context
	 */
	@GET
	@Path("/model-synchronisation")
	@SessionHeader
	@ApiLevel(ApiLevel.Level.ADVANCED)
	@OperationResponse(statusCode = 400, value = ParameterException.class,
			description = "Caused by invalid header data for deserialising session token.")
	public void synchroniseModel(@Context Application appContext)
	{
		try
		{
			// Uses the same session handling as getOrgModelExtensions. Because the method is void,
			// JAX-RS answers a successful call with 204 No Content.
			getWebService().synchroniseModel(Transformation.fromRest(getRequestHandler()));
		}
		catch (ParameterException pe)
		{
			throw getExceptionHandler().wrapExpectedException(adaptSessionTokenParam(pe), Response.Status.BAD_REQUEST);
		}
	}

	/**
	 * Currently does nothing.
	 * 
	 * @param lf
	 *            the {@link LongFilter}, ignored
	 */
	@POST
	@Path("/lf/model-types")
	public void addLongFilterToModel(LongFilter lf)
	{
	}

	/**
	 * Currently does nothing.
	 * 
	 * @param df
	 *            the {@link DoubleFilter}, ignored
	 */
	@POST
	@Path("/df/model-types")
	public void addDoubleFilterToModel(DoubleFilter df)
	{
	}

	/**
	 * Currently does nothing.
	 * 
	 * @param sf
	 *            the {@link StringFilter}, ignored
	 */
	@POST
	@Path("/sf/model-types")
	public void addStringFilterToModel(StringFilter sf)
	{
	}

	/**
	 * Currently does nothing.
	 * 
	 * @param insf
	 *            the {@link InstantFilter}, ignored
	 */
	@POST
	@Path("/insf/model-types")
	public void addInstantFilterToModel(InstantFilter insf)
	{
	}

}
