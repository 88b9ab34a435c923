/*
 * Publishes a licence manager as a REST root resource. The base class receives the version string
 * and a factory that wraps the service in a LicenceManagerWebService, and the GET endpoint
 * forwards to that wrapper to return licence information.
 */
package de.bellero.ilm.ws.rest.base.licensing;

import de.bellero.adept2.base.licensing.LicenceManager;
import de.bellero.adept2.model.communication.webservice.Resource;
import de.bellero.ilm.base.sessionmanagement.QualifiedAgentIds;
import de.bellero.ilm.model.common.LicenceInformation;
import de.bellero.ilm.ws.base.licensing.LicenceManagerWebService;
import de.bellero.ilm.ws.base.service.ServiceMetaData;
import de.bellero.ilm.ws.rest.base.service.AbstractRootResource;

import io.swagger.v3.oas.annotations.OpenAPIDefinition;
import io.swagger.v3.oas.annotations.info.Info;

import javax.validation.Valid;
import javax.validation.constraints.NotNull;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.core.Application;
import javax.ws.rs.core.Context;

@OpenAPIDefinition(info = @Info(version = "3.0.0", title = "{servletName}/LicenceManager"))
@Resource("LicenceManager")
@Path("/")
public class LicenceManagerRest extends AbstractRootResource<LicenceManager, LicenceManagerWebService>
{

	/**
	 * Matches the version in the OpenAPI definition annotation and is what getVersion reports.
	 */
	public static final String VERSION = "3.0.0";

	@Override
	protected String getVersion()
	{
		return VERSION;
	}

	@Override
	protected LicenceManagerWebService createWebService( LicenceManager serv, ServiceMetaData smd )
	{
		return new LicenceManagerWebService(serv, smd);
	}

	/**
	 * The injected Application parameter is never read; the result comes only from the web
	 * service.
	 */
	@GET
	@Path("/licence")
	@NotNull
	@Valid
	public LicenceInformation getLicenceInformation( @Context Application unused )
	{
		return getWebService().getLicenceInformation();
	}

	@POST
	@Path("/qasi/model-types")
	public void addQualifiedAgentIdsToModel( QualifiedAgentIds qais )
	{
		// Intentionally does nothing.
	}
}
