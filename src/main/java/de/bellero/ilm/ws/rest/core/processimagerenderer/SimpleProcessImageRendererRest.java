package de.bellero.ilm.ws.rest.core.processimagerenderer;

import de.bellero.adept2.base.service.ServiceNotKnownException;
import de.bellero.adept2.core.processimagerenderer.SimpleProcessImageRenderer;
import de.bellero.adept2.model.communication.webservice.Resource;
import de.bellero.ilm.base.sessionmanagement.QualifiedAgentIds;
import de.bellero.ilm.model.common.SimpleParameter;
import de.bellero.ilm.model.graphical.ProcessImageData;
import de.bellero.ilm.model.processmodel.DataEdge;
import de.bellero.ilm.model.processmodel.Edge;
import de.bellero.ilm.model.processmodel.ExecutableBusinessProcess;
import de.bellero.ilm.model.processmodel.Node;
import de.bellero.ilm.ws.base.service.ServiceMetaData;
import de.bellero.ilm.ws.core.processimagerenderer.SimpleProcessImageRendererWebService;
import de.bellero.ilm.ws.rest.base.service.AbstractRootResource;
import de.bellero.ilm.ws.rest.model.graphical.InstanceWithRenderOptions;
import de.bellero.ilm.ws.rest.model.graphical.TemplateWithRenderOptions;

import io.swagger.v3.oas.annotations.OpenAPIDefinition;
import io.swagger.v3.oas.annotations.info.Info;

import javax.validation.Valid;
import javax.validation.constraints.NotNull;
import javax.ws.rs.Consumes;
import javax.ws.rs.HeaderParam;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;

/**
 * The anchor for the REST interface of the {@link SimpleProcessImageRenderer} service.
 */
@OpenAPIDefinition(
    info = @Info(version = SimpleProcessImageRendererRest.VERSION, title = "{servletName}/" + "SimpleProcessImageRenderer" )
)
@Resource(value = "SimpleProcessImageRenderer", explicitHeaderParameters = true)
@Path("/")
@Produces(MediaType.APPLICATION_JSON)
@Consumes(MediaType.APPLICATION_JSON)
public class SimpleProcessImageRendererRest extends AbstractRootResource<SimpleProcessImageRenderer, SimpleProcessImageRendererWebService> 
{
	/** The version of the latest update of this interface. */
	public static final String VERSION = "3.0.0";
	
	@Override
	protected String getVersion()
	{
		return VERSION;
	}

	@Override
	protected SimpleProcessImageRendererWebService createWebService( SimpleProcessImageRenderer serv, ServiceMetaData smd )
			throws ServiceNotKnownException
	{
		// Builds the web service whose render methods the two endpoints below call.
		return new SimpleProcessImageRendererWebService( serv, smd );
	}
	
	/**
	 * Renders a {@link ProcessImageData} using a template object.
	 * 
	 * @param xAfAcceptVersion
	 * 		the {@code x-AF-Accept-Version} header content.
	 * @param tro
	 * 		the template which should be rendered and the render options specifying how this template should be drawn.
	 * @return
	 * 		a hierarchical graph containing the visualisation data required for a rendering of the specified template in the specified options.
	 */
	@PUT
	@Path("/rendered-template")
	@Valid
	public ProcessImageData renderTemplate( @HeaderParam("x-AF-Accept-Version") String xAfAcceptVersion,
					@NotNull @Valid TemplateWithRenderOptions tro )
	{
		// Unlike ProcessImageRendererRest, no session is derived from the request here. So there
		// is no ParameterException to map to a 400 response, and the validated template and
		// options go straight to the web service.
		return getWebService().renderTemplate( tro.template, tro.options );
	}
	
	/**
	 * Renders a {@link ProcessImageData} using an instance object.
	 * 
	 * @param xAfAcceptVersion
	 * 		the {@code x-AF-Accept-Version} header content.
	 * @param iro
	 * 		the EBP instance which should be rendered and the render options specifying how this instance should be drawn.
	 * @return
	 * 		a hierarchical graph containing the visualisation data required for a rendering of the specified instance in the specified options.
	 */
	@PUT
	@Path("/rendered-instance")
	@Valid
	public ProcessImageData renderInstance( @HeaderParam("x-AF-Accept-Version") String xAfAcceptVersion,
					@NotNull @Valid InstanceWithRenderOptions iro )
	{
		// Same as renderTemplate: the instance and options from the validated body go straight to
		// the web service without a session.
		return getWebService().renderInstance( iro.instance, iro.options );
	}

	/**
	 * Not actually used, this just refers to the service's {@link Node} model class such that it's
	 * deserialisation model can be added to the generated Swagger documentation.
	 * 
	 * @param node
	 * 		the {@link Node} in model form.
	 */
	@POST
	@Path("/node/model-types")
	public void addNodeToModel( Node node )
	{
		// Intentionally left blank.
	}
	
	/**
	 * Not actually used, this just refers to the service's {@link Edge} model class such that it's
	 * deserialisation model can be added to the generated Swagger documentation.
	 * 
	 * @param edge
	 * 		the {@link Edge} in model form.
	 */
	@POST
	@Path("/edge/model-types")
	public void addEdgeToModel( Edge edge )
	{
		// Intentionally left blank.
	}
	
	/**
	 * Not actually used, this just refers to the service's {@link DataEdge} model class such that it's
	 * deserialisation model can be added to the generated Swagger documentation.
	 * 
	 * @param dataEdge
	 * 		the {@link DataEdge} in model form.
	 */
	@POST
	@Path("/data-edge/model-types")
	public void addDataEdgeToModel( DataEdge dataEdge )
	{
		// Intentionally left blank.
	}
	
	/**
	 * Not actually used, this just refers to the service's {@link ExecutableBusinessProcess} model class such that it's
	 * deserialisation model can be added to the generated Swagger documentation.
	 * 
	 * @param ebp
	 * 		the {@link ExecutableBusinessProcess} in model form.
	 */
	@POST
	@Path("/ebp/model-types")
	public void addExecutableBusinessProcessToModel( ExecutableBusinessProcess ebp )
	{
		// Intentionally left blank.
	}
	
	/**
	 * Not actually used, this just refers to the service's {@link QualifiedAgentIds} model class such that it's
	 * deserialisation model can be added to the generated Swagger documentation.
	 * 
	 * @param qais
	 * 		the {@link QualifiedAgentIds} in model form.
	 */
	@POST
	@Path("/qasi/model-types")
	public void addQualifiedAgentIdsToModel( QualifiedAgentIds qais )
	{
		// Intentionally left blank.
	}
	
	/**
	 * Not actually used, this just refers to the service's {@link SimpleParameter} model class such that it's
	 * deserialisation model can be added to the generated Swagger documentation.
	 * 
	 * @param sp
	 * 		the {@link SimpleParameter} in model form.
	 */
	@POST
	@Path("/sp/model-types")
	public void addSimpleParameterToModel( SimpleParameter sp )
	{
		// Intentionally left blank.
	}
}
