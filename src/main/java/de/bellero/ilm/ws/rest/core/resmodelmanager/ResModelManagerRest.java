/*
 * Root REST resource that owns one ResModelManagerWebService and three sub-resources built from
 * its explorer, change-operation and expression-evaluation facets. The base class calls
 * createWebService, which fills the three fields. The @Path getters are JAX-RS sub-resource
 * locators that route requests under their paths to those instances. All sub-resources share the
 * root's request, response and exception handlers, and they reach the object mapper and the
 * session-token adaptation through method references to the root.
 */
package de.bellero.ilm.ws.rest.core.resmodelmanager;

import de.bellero.adept2.base.service.ServiceNotKnownException;
import de.bellero.adept2.core.resmodelmanager.ResModelManager;
import de.bellero.adept2.model.communication.webservice.Resource;
import de.bellero.ilm.ws.base.service.ServiceMetaData;
import de.bellero.ilm.ws.core.resmodelmanager.ResModelManagerWebService;
import de.bellero.ilm.ws.rest.base.service.AbstractRootResource;

import io.swagger.v3.oas.annotations.OpenAPIDefinition;
import io.swagger.v3.oas.annotations.info.Info;

import javax.validation.constraints.NotNull;
import javax.ws.rs.Consumes;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;

/**
 * REST variant of the {@link ResModelManagerWebService}: the resource model's explorer, change operations and
 * expression evaluation.
 */
@OpenAPIDefinition(info = @Info(version = ResModelManagerRest.VERSION, title = "{servletName}/ResModelManager"))
@Resource("ResModelManager")
@Path("/")
@Produces(MediaType.APPLICATION_JSON)
@Consumes(MediaType.APPLICATION_JSON)
public class ResModelManagerRest extends AbstractRootResource<ResModelManager, ResModelManagerWebService>
{
	/**
	 * The version of this REST class.
	 */
	public static final String VERSION = "1.0.0";

	/**
	 * Assigned only in createWebService.
	 */
	private ResModelExplorerRest explorer;
	/**
	 * Like explorer, this is null until createWebService has run, and until then its locator
	 * returns null.
	 */
	private ResModelChangeOperationsRest changeOps;
	private ResModelExpressionEvaluationRest exprEval;

	@Override
	protected String getVersion()
	{
		// The same constant feeds the version in @OpenAPIDefinition, so the two always agree.
		return VERSION;
	}

	/**
	 * Builds the web service first, because each sub-resource wraps one of its facets.
	 */
	@Override
	protected ResModelManagerWebService createWebService(ResModelManager serv, ServiceMetaData smd) throws ServiceNotKnownException
	{
		ResModelManagerWebService ret = new ResModelManagerWebService(serv, smd);
		// this::getObjectMapper and this::adaptSessionTokenParam are passed as references, not as
		// values, so each sub-resource asks the root on every use.
		explorer = new ResModelExplorerRest(ret.getResModelExplorer(), getRequestHandler(), getResponseHandler(), getExceptionHandler(),
				getServiceResourceConfig(), this::getObjectMapper, this::adaptSessionTokenParam);
		changeOps = new ResModelChangeOperationsRest(ret.getResModelChangeOperations(), getRequestHandler(), getResponseHandler(),
				getExceptionHandler(), getServiceResourceConfig(), this::getObjectMapper, this::adaptSessionTokenParam);
		// Each construction repeats the same six shared arguments, so adding a facet takes a
		// field, a construction here and a locator method.
		exprEval = new ResModelExpressionEvaluationRest(ret.getResModelExpressionEvaluation(), getRequestHandler(), getResponseHandler(),
				getExceptionHandler(), getServiceResourceConfig(), this::getObjectMapper, this::adaptSessionTokenParam);
		return ret;
	}

	/**
	 * @return the {@link ResModelExplorerRest}
	 */
	@NotNull
	@Path("/ResModelExplorer")
	public ResModelExplorerRest getResModelExplorer()
	{
		// There is no HTTP method annotation, so this is a locator: JAX-RS continues matching the
		// remaining path against the returned explorer.
		return explorer;
	}

	/**
	 * @return the {@link ResModelChangeOperationsRest}
	 */
	@NotNull
	@Path("/ResModelChangeOperations")
	public ResModelChangeOperationsRest getResModelChangeOperations()
	{
		return changeOps;
	}

	/**
	 * @return the {@link ResModelExpressionEvaluationRest}
	 */
	@NotNull
	@Path("/ResModelExpressionEvaluation")
	public ResModelExpressionEvaluationRest getResModelExpressionEvaluation()
	{
		return exprEval;
	}
}
