/*
 * Roots the REST interface of a GlobalProvider and mounts the global user configuration as its
 * only sub-resource. createWebService builds a plain root web service, then a
 * GlobalUserConfigurationWebService on top of it, then the sub-resource around that, and stores
 * the last two in fields. getGlobalUserConfiguration hands out the stored sub-resource.
 * unregisterService shuts down its web service after the root has been unregistered.
 */
package de.bellero.ilm.ws.rest.core.globalprovider;

import de.bellero.adept2.base.service.ServiceNotKnownException;
import de.bellero.adept2.core.globalprovider.GlobalProvider;
import de.bellero.adept2.model.communication.webservice.Resource;
import de.bellero.ilm.ws.base.service.AbstractRootResourceWebService;
import de.bellero.ilm.ws.base.service.ServiceMetaData;
import de.bellero.ilm.ws.core.globalprovider.GlobalUserConfigurationWebService;
import de.bellero.ilm.ws.rest.base.service.AbstractRootResource;

import io.swagger.v3.oas.annotations.OpenAPIDefinition;
import io.swagger.v3.oas.annotations.info.Info;

import javax.validation.constraints.NotNull;
import javax.ws.rs.Consumes;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;

/**
 * The anchor for the REST interface of the {@link GlobalProvider} service: the global and per-user configurations of
 * its {@link GlobalUserConfigurationRest}.
 */
@OpenAPIDefinition(info = @Info(version = GlobalProviderRest.VERSION, title = "{servletName}/GlobalProvider"))
@Resource("GlobalProvider")
@Path("/")
@Produces(MediaType.APPLICATION_JSON)
@Consumes(MediaType.APPLICATION_JSON)
public class GlobalProviderRest extends AbstractRootResource<GlobalProvider, AbstractRootResourceWebService<GlobalProvider>>
{
	/**
	 * The version of this REST class.
	 */
	public static final String VERSION = "1.0.0";

	/**
	 * Assigned only in createWebService.
	 */
	private GlobalUserConfigurationWebService gucWs;
	/**
	 * Built in createWebService together with gucWs, and null until that has run.
	 */
	private GlobalUserConfigurationRest guc;

	@Override
	protected String getVersion()
	{
		return VERSION;
	}

	/**
	 * The global provider has no web service of its own: the root web service answers the operations of every root
	 * resource, the sub-resource wraps the web service of the global user configuration.
	 */
	@Override
	protected AbstractRootResourceWebService<GlobalProvider> createWebService(GlobalProvider serv, ServiceMetaData smd)
			throws ServiceNotKnownException
	{
		// The empty braces create an anonymous subclass that overrides nothing.
		AbstractRootResourceWebService<GlobalProvider> ret = new AbstractRootResourceWebService<GlobalProvider>(serv, smd)
		{
		};
		gucWs = new GlobalUserConfigurationWebService(serv.getGlobalUserConfiguration(), ret);
		// Passes method references rather than values, so the object mapper is looked up on each
		// use and adaptSessionTokenParam becomes the sub-resource's header data adapter.
		guc = new GlobalUserConfigurationRest(gucWs, getRequestHandler(), getResponseHandler(), getExceptionHandler(), getServiceResourceConfig(), this::getObjectMapper,
				this::adaptSessionTokenParam);
		return ret;
	}

	@Override
	public void unregisterService()
	{
		super.unregisterService();
		// gucWs is still null if createWebService never ran, and the shutdown is then skipped.
		if (null != gucWs)
		{
			gucWs.shutdown();
		}
	}

	/**
	 * @return the {@link GlobalUserConfigurationRest}
	 */
	@NotNull
	@Path("/GlobalUserConfiguration")
	public GlobalUserConfigurationRest getGlobalUserConfiguration()
	{
		return guc;
	}
}
