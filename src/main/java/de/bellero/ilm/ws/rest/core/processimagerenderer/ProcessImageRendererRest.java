package de.bellero.ilm.ws.rest.core.processimagerenderer;

import de.bellero.adept2.base.service.ServiceNotKnownException;
import de.bellero.adept2.core.processimagerenderer.ProcessImageRenderer;
import de.bellero.adept2.model.communication.webservice.ApiLevel;
import de.bellero.adept2.model.communication.webservice.OperationResponse;
import de.bellero.adept2.model.communication.webservice.Resource;
import de.bellero.adept2.model.communication.webservice.SessionHeader;
import de.bellero.ilm.base.sessionmanagement.QualifiedAgentIds;
import de.bellero.ilm.model.common.SimpleParameter;
import de.bellero.ilm.model.graphical.ProcessImageData;
import de.bellero.ilm.model.graphical.RenderOptions;
import de.bellero.ilm.model.processmodel.DataEdge;
import de.bellero.ilm.model.processmodel.Edge;
import de.bellero.ilm.model.processmodel.ExecutableBusinessProcess;
import de.bellero.ilm.model.processmodel.Node;
import de.bellero.ilm.util.ParameterException;
import de.bellero.ilm.ws.base.service.ServiceMetaData;
import de.bellero.ilm.ws.core.processimagerenderer.ProcessImageRendererWebService;
import de.bellero.ilm.ws.rest.base.service.AbstractRootResource;
import de.bellero.ilm.ws.rest.base.sessionmanagement.Transformation;
import de.bellero.ilm.ws.rest.model.graphical.InstanceWithRenderOptions;
import de.bellero.ilm.ws.rest.model.graphical.TemplateWithRenderOptions;

import io.swagger.v3.oas.annotations.OpenAPIDefinition;
import io.swagger.v3.oas.annotations.info.Info;

import java.util.UUID;

import javax.validation.Valid;
import javax.validation.constraints.NotNull;
import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

/**
 * The anchor for the REST interface of the {@link ProcessImageRenderer} service.
 */
@OpenAPIDefinition(
    info = @Info(version = ProcessImageRendererRest.VERSION, title = "{servletName}/ProcessImageRenderer")
)
@Resource(value = "ProcessImageRenderer")
@Path("/")
@Produces(MediaType.APPLICATION_JSON)
@Consumes(MediaType.APPLICATION_JSON)
public class ProcessImageRendererRest extends AbstractRootResource<ProcessImageRenderer, ProcessImageRendererWebService>
{
	/** The version of the latest update of this interface. */
	public static final String VERSION = "4.0.0";
	
	@Override
	protected String getVersion()
	{
		return VERSION;
	}
	
	/**
	 * Builds the web service from the service and its metadata. Every endpoint in this class
	 * delegates to the web service obtained through getWebService().
	 */
	@Override
	protected ProcessImageRendererWebService createWebService( ProcessImageRenderer serv, ServiceMetaData smd )
			throws ServiceNotKnownException
	{
		return new ProcessImageRendererWebService( serv, smd );
	}
	
	/**
	 * Gets a {@link ProcessImageData} for a template instance.
	 * 
	 * @param templId
	 * 		ID of said template.
	 * @return
	 * 		a hierarchical graph containing the visualisation data required for a rendering of this template in the
	 * 		default render options.
	 */
	@GET
	@Path("/template/{templId}")
	@SessionHeader
	@OperationResponse(statusCode = 400,
		value = ParameterException.class,
		description = "Caused by invalid header data for deserialising session token."
	)
	@Valid
	public ProcessImageData getTemplateDefOpts( @NotNull @PathParam("templId") UUID templId )
	{
		// A null options argument stands for the default render options. The PUT variant rejects
		// null through @NotNull, so only this GET path hands null to the shared helper.
		return getTemplateNullOptions( templId, null );
	}
	
	/**
	 * Gets a {@link ProcessImageData} for a template instance.
	 * 
	 * @param templId
	 * 		ID of said template.
	 * @param options
	 * 		a {@link RenderOptions} object specifying how this template should be drawn.
	 * @return
	 * 		a hierarchical graph containing the visualisation data required for a rendering of this template in the specified options.
	 */
	@PUT
	@Path("/template/{templId}")	
	@SessionHeader
	@OperationResponse(statusCode = 400,
		value = ParameterException.class,
		description = "Caused by invalid header data for deserialising session token."
	)
	@Valid
	public ProcessImageData getTemplate( @NotNull @PathParam("templId") UUID templId, @NotNull @Valid RenderOptions options )
	{
		// The options have passed bean validation (@Valid) before they reach the shared helper.
		return getTemplateNullOptions( templId, options );
	}
	
	/**
	 * Gets a {@link ProcessImageData} for a template instance.
	 * 
	 * @param templId
	 * 		ID of said template.
	 * @param options
	 *      a {@link RenderOptions} object specifying how this template should be drawn.
	 * @return
	 * 		a hierarchical graph containing the visualisation data required for a rendering of this template in the specified options.
	 */
	protected ProcessImageData getTemplateNullOptions( UUID templId, RenderOptions options )
	{
		try
		{
			// The session is built from the current request via Transformation.fromRest. A
			// ParameterException here comes from header data that cannot be deserialised into a
			// session token, as the declared 400 response states.
			return getWebService().getTemplate( Transformation.fromRest( getRequestHandler() ), templId, options );
		}
		catch( ParameterException pe )
		{
			// Mapped to BAD_REQUEST to match the @OperationResponse on the calling endpoints. The
			// exception passes through adaptSessionTokenParam before it is wrapped. Throwing the
			// returned exception ends the method on this path, so no return value is needed here.
			throw getExceptionHandler().wrapExpectedException( adaptSessionTokenParam( pe ), Response.Status.BAD_REQUEST );
		}
	}
	
	/**
	 * Gets a {@link ProcessImageData} for a process instance.
	 * 
	 * @param instId
	 * 		ID of said instance.
	 * @return
	 * 		a hierarchical graph containing the visualisation data required for a rendering of this instance in the
	 * 		default render options.
	 */
	@GET
	@Path("/instance/{instId}")
	@SessionHeader
	@OperationResponse(statusCode = 400,
		value = ParameterException.class,
		description = "Caused by invalid header data for deserialising session token."
	)
	@Valid
	public ProcessImageData getInstanceDefOpts( @NotNull @PathParam("instId") UUID instId )
	{
		// Same rule as getTemplateDefOpts: null means the default render options, and only this
		// GET path passes null.
		return getInstanceNullOptions( instId, null );
	}
	
	/**
	 * Gets a {@link ProcessImageData} for a process instance.
	 * 
	 * @param instId
	 * 		ID of said instance.
	 * @param options
	 * 		a {@link RenderOptions} object specifying how this instance should be drawn.
	 * @return
	 * 		a hierarchical graph containing the visualisation data required for a rendering of this instance in the specified options.
	 */
	@PUT
	@Path("/instance/{instId}")
	@SessionHeader
	@OperationResponse(statusCode = 400,
		value = ParameterException.class,
		description = "Caused by invalid header data for deserialising session token."
	)
	@Valid
	public ProcessImageData getInstance( @NotNull @PathParam("instId") UUID instId, @NotNull @Valid RenderOptions options )
	{
		return getInstanceNullOptions( instId, options );
	}
	
	/**
	 * Gets a {@link ProcessImageData} for a process instance.
	 * 
	 * @param instId
	 * 		ID of said instance.
	 * @param options
	 * 		a {@link RenderOptions} object specifying how this instance should be drawn.
	 * @return
	 * 		a hierarchical graph containing the visualisation data required for a rendering of this instance in the specified options.
	 */
	protected ProcessImageData getInstanceNullOptions( UUID instId, RenderOptions options )
	{
		try
		{
			// Same session handling and 400 mapping as getTemplateNullOptions, but for a process
			// instance ID instead of a template ID.
			return getWebService().getInstance( Transformation.fromRest( getRequestHandler() ), instId, options );
		}
		catch( ParameterException pe )
		{
			throw getExceptionHandler().wrapExpectedException( adaptSessionTokenParam( pe ), Response.Status.BAD_REQUEST );
		}
	}
	
	/**
	 * Renders a {@link ProcessImageData} using a template object.
	 * 
	 * @param trr
	 * 		a {@link TemplateWithRenderOptions} object specifying the template and options.
	 * @return
	 * 		a hierarchical graph containing the visualisation data required for a rendering of the specified template in the specified options.
	 */
	@PUT
	@Path("/rendered-template")
	@ApiLevel(ApiLevel.Level.ADVANCED)
	@SessionHeader
	@OperationResponse(statusCode = 400,
		value = ParameterException.class,
		description = "Caused by invalid header data for deserialising session token."
	)
	@Valid
	public ProcessImageData renderTemplate( @NotNull @Valid TemplateWithRenderOptions trr)
	{
		try
		{
			// Unlike the template-ID endpoints, the client sends the template itself in the
			// request body, and its fields are passed on unchanged. The 400 handling is the same
			// as in getTemplateNullOptions.
			return getWebService().renderTemplate( Transformation.fromRest( getRequestHandler() ), trr.template, trr.options );
		}
		catch( ParameterException pe )
		{
			throw getExceptionHandler().wrapExpectedException( adaptSessionTokenParam( pe ), Response.Status.BAD_REQUEST );
		}
	}
	
	/**
	 * Renders a {@link ProcessImageData} using an instance object.
	 * 
	 * @param irr
	 * 		a {@link InstanceWithRenderOptions} object specifying the instance and options.
	 * @return
	 * 		a hierarchical graph containing the visualisation data required for a rendering of the specified instance in the specified options.
	 */
	@PUT
	@Path("/rendered-instance")
	@SessionHeader
	@ApiLevel(ApiLevel.Level.ADVANCED)
	@OperationResponse(statusCode = 400,
		value = ParameterException.class,
		description = "Caused by invalid header data for deserialising session token."
	)
	@Valid
	public ProcessImageData renderInstance( @NotNull @Valid InstanceWithRenderOptions irr )
	{
		try
		{
			// Same pattern as renderTemplate, for an instance that the client supplies in the
			// request body.
			return getWebService().renderInstance( Transformation.fromRest( getRequestHandler() ), irr.instance, irr.options );
		}
		catch( ParameterException pe )
		{
			throw getExceptionHandler().wrapExpectedException( adaptSessionTokenParam( pe ), Response.Status.BAD_REQUEST );
		}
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
