/*
 * Exposes the worklist manager as a JAX-RS root resource that reads and writes JSON.
 * createWebService builds the WorklistManagerWebService wrapper and, from its parts, three
 * sub-resources that share this resource's request, response and exception handlers, resource
 * config and callbacks; the locator methods then hand out those same instances. Each core
 * operation turns the request's session header data into session input via
 * Transformation.fromRest, delegates to the web service, and reports a ParameterException as HTTP
 * 400 after passing it through adaptSessionTokenParam. The empty-bodied POST methods at the end do
 * no work when called.
 */
package de.bellero.ilm.ws.rest.core.worklistmanager;

import de.bellero.adept2.base.service.ServiceNotKnownException;
import de.bellero.adept2.core.worklistmanager.WorklistManager;
import de.bellero.adept2.model.communication.webservice.ApiLevel;
import de.bellero.adept2.model.communication.webservice.ApiLevel.Level;
import de.bellero.adept2.model.communication.webservice.OperationResponse;
import de.bellero.adept2.model.communication.webservice.Resource;
import de.bellero.adept2.model.communication.webservice.SessionHeader;
import de.bellero.ilm.base.sessionmanagement.QualifiedAgentIds;
import de.bellero.ilm.model.common.AfConfiguration;
import de.bellero.ilm.model.common.SimpleParameter;
import de.bellero.ilm.model.datamanagement.UdtValue;
import de.bellero.ilm.model.resourcemodel.ProcessStartRef;
import de.bellero.ilm.model.worklistmodel.IncWorklistData;
import de.bellero.ilm.model.worklistmodel.WorklistItem;
import de.bellero.ilm.util.ParameterException;
import de.bellero.ilm.ws.base.service.ServiceMetaData;
import de.bellero.ilm.ws.core.worklistmanager.WorklistManagerWebService;
import de.bellero.ilm.ws.rest.base.service.AbstractRootResource;
import de.bellero.ilm.ws.rest.base.sessionmanagement.Transformation;
import de.bellero.ilm.ws.rest.model.filter.DoubleFilter;
import de.bellero.ilm.ws.rest.model.orgmodel.FlatAttributeSelection;

import io.swagger.v3.oas.annotations.OpenAPIDefinition;
import io.swagger.v3.oas.annotations.info.Info;

import java.net.URI;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.validation.constraints.NotBlank;
import javax.validation.constraints.NotEmpty;
import javax.validation.constraints.NotNull;
import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Application;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;

/**
 * The OpenAPI document version is bound to VERSION, so changing that constant changes both the
 * published API version and the value getVersion reports.
 */
@OpenAPIDefinition( info = @Info( title = "{servletName}/WorklistManager", version = WorklistManagerRest.VERSION ) )
@Resource( "WorklistManager" )
@Path( "/" )
@Produces( "application/json" )
@Consumes( "application/json" )
public class WorklistManagerRest extends AbstractRootResource<WorklistManager, WorklistManagerWebService>
{
	/** version identifier */
	public static final String VERSION = "6.0.0";

	/**
	 * These three sub-resources are assigned only in createWebService and keep the Java default
	 * null until it has run; the locator methods below return them unchanged.
	 */
	private WorklistUpdateManagerRest	wum;
	private DelegationManagerRest		dm;
	private WorklistAdministrationRest	wa;


	/**
	 * Returns the same constant used in the OpenAPI info, so the two can never disagree.
	 */
	@Override
	protected String getVersion()
	{
		return VERSION;
	}


	/**
	 * Besides building the web service, this is the one place the sub-resources are created, so it
	 * must run before any sub-resource path is served.
	 */
	@Override
	protected WorklistManagerWebService createWebService( WorklistManager serv, ServiceMetaData smd ) throws ServiceNotKnownException
	{
		WorklistManagerWebService ret = new WorklistManagerWebService( serv, smd );
		// The object mapper and the session-token exception adapter are passed as method
		// references, so each sub-resource calls back into this instance for them at use time
		// instead of receiving a fixed value now.
		this.wum = new WorklistUpdateManagerRest( ret.getWorklistUpdateManager(), this.getRequestHandler(), this.getResponseHandler(), this.getExceptionHandler(), this.getServiceResourceConfig(), this::getObjectMapper, this::adaptSessionTokenParam );
		this.dm = new DelegationManagerRest( ret.getDelegationManager(), this.getRequestHandler(), this.getResponseHandler(), this.getExceptionHandler(), this.getServiceResourceConfig(), this::getObjectMapper, this::adaptSessionTokenParam );
		this.wa = new WorklistAdministrationRest( ret.getAdministration(), this.getRequestHandler(), this.getResponseHandler(), this.getExceptionHandler(), this.getServiceResourceConfig(), this::getObjectMapper, this::adaptSessionTokenParam );
		return ret;
	}


	// Core WS methods


	/**
	 * @see WorklistManagerWebService#logon
	 */
	@GET
	@Path( "/logon" )
	@SessionHeader
	@ApiLevel( Level.PLUS )
	@OperationResponse( statusCode = 400, value = ParameterException.class, description = "Caused by invalid header data for deserialising session token." )
	@NotNull
	public UUID logon( @Context Application app )
	{
		try
		{
			// The session input comes from the current request's header data; header data that
			// cannot be deserialised into a session token surfaces here as a ParameterException.
			return this.getWebService().logon( Transformation.fromRest( this.getRequestHandler() ) );
		}
		catch( ParameterException pe )
		{
			// The adapted exception is wrapped and thrown, so this branch never returns a UUID and
			// the client receives status 400.
			throw this.getExceptionHandler().wrapExpectedException( this.adaptSessionTokenParam( pe ), Response.Status.BAD_REQUEST );
		}
	}


	/**
	 * @see WorklistManagerWebService#logoff
	 */
	@GET
	@Path( "/logoff" )
	@SessionHeader
	@ApiLevel( Level.PLUS )
	@OperationResponse( statusCode = 400, value = ParameterException.class, description = "Caused by invalid header data for deserialising session token." )
	public void logoff( @Context Application app )
	{
		try
		{
			// Follows the same path as logon, but the web service call returns nothing, so a
			// successful call ends with an empty response.
			this.getWebService().logoff( Transformation.fromRest( this.getRequestHandler() ) );
		}
		catch( ParameterException pe )
		{
			throw this.getExceptionHandler().wrapExpectedException( this.adaptSessionTokenParam( pe ), Response.Status.BAD_REQUEST );
		}
	}


	/**
	 * @see WorklistManagerWebService#getWorklistConfiguration
	 */
	@GET
	@Path( "/{worklistId}/configuration" )
	@SessionHeader
	@ApiLevel( Level.EXPERT )
	@OperationResponse( statusCode = 400, value = ParameterException.class, description = "Caused by invalid header data for deserialising session token." )
	public Map<@NotBlank String, String> getWorklistConfiguration( @NotNull @PathParam( "worklistId" ) UUID worklistId )
	{
		try
		{
			// worklistId is taken from the URL path; @NotNull declares a missing or unparsable id
			// invalid before this call is made.
			return this.getWebService().getWorklistConfiguration( Transformation.fromRest( this.getRequestHandler() ), worklistId );
		}
		catch( ParameterException pe )
		{
			throw this.getExceptionHandler().wrapExpectedException( this.adaptSessionTokenParam( pe ), Response.Status.BAD_REQUEST );
		}
	}


	/**
	 * @see WorklistManagerWebService#setWorklistConfiguration
	 */
	@PUT
	@Path( "/{worklistId}/configuration" )
	@SessionHeader
	@ApiLevel( Level.EXPERT )
	@OperationResponse( statusCode = 400, value = ParameterException.class, description = "Caused by invalid header data for deserialising session token." )
	public void setWorklistConfiguration( @NotNull @PathParam( "worklistId" ) UUID worklistId, @NotNull Map<String, String> conf )
	{
		try
		{
			// conf is the JSON request body deserialised into a string map and passed on as given.
			this.getWebService().setWorklistConfiguration( Transformation.fromRest( this.getRequestHandler() ), worklistId, conf );
		}
		catch( ParameterException pe )
		{
			throw this.getExceptionHandler().wrapExpectedException( this.adaptSessionTokenParam( pe ), Response.Status.BAD_REQUEST );
		}
	}


	// Core WS sub-webservices


	/**
	 * @see WorklistManagerWebService#getWorklistUpdateManager()
	 */
	@Path( "/WorklistUpdateManager" )
	@NotNull
	public WorklistUpdateManagerRest getWorklistUpdateManager()
	{
		// Acts as a JAX-RS sub-resource locator: requests under /WorklistUpdateManager are routed
		// to the returned object rather than handled here.
		return this.wum;
	}


	/**
	 * @see WorklistManagerWebService#getDelegationManager()
	 */
	@Path( "/DelegationManager" )
	@NotNull
	public DelegationManagerRest getDelegationManager()
	{
		return this.dm;
	}


	/**
	 * @see WorklistManagerWebService#getAdministration()
	 */
	@Path( "/Administration" )
	@NotNull
	public WorklistAdministrationRest getAdministration()
	{
		return this.wa;
	}


	// Core WS getters


	/**
	 * @see WorklistManagerWebService#getOrgModelManager
	 */
	@GET
	@Path( "/org-model-manager" )
	@SessionHeader
	@ApiLevel( Level.EXPERT )
	@OperationResponse( statusCode = 400, value = ParameterException.class, description = "Caused by invalid header data for deserialising session token." )
	@NotEmpty
	public List<URI> getOrgModelManager( @Context Application app )
	{
		try
		{
			// Declared @NotEmpty, so the response is documented as holding at least one URI.
			return this.getWebService().getOrgModelManager( Transformation.fromRest( this.getRequestHandler() ) );
		}
		catch( ParameterException pe )
		{
			throw this.getExceptionHandler().wrapExpectedException( this.adaptSessionTokenParam( pe ), Response.Status.BAD_REQUEST );
		}
	}


	// Endpoints that add their parameter types to the API model


	@POST
	@Path( "/qasi/model-types" )
	public void addQualifiedAgentIdsToModel( QualifiedAgentIds qais ) {}


	@POST
	@Path( "/wi/model-types" )
	public void addWorklistItemToModel( WorklistItem wi ) {}


	@POST
	@Path( "/iwd/model-types" )
	public void addIncWorklistDataToModel( IncWorklistData iwd ) {}


	@POST
	@Path( "/sp/model-types" )
	public void addSimpleParameterToModel( SimpleParameter sp ) {}


	@POST
	@Path( "/afc/model-types" )
	public void addAfConfigurationToModel( AfConfiguration afc ) {}


	/**
	 * The fully qualified name is needed because the simple name Resource is already imported as
	 * the annotation type used on this class.
	 */
	@POST
	@Path( "/res/model-types" )
	public void addResourceToModel( de.bellero.ilm.ws.rest.model.resourcemodel.Resource res ) {}


	@POST
	@Path( "/uv/model-types" )
	public void addUdtValueToModel( UdtValue uv ) {}


	@POST
	@Path( "/psr/model-types" )
	public void addProcessStartRefToModel( ProcessStartRef psr ) {}


	@POST
	@Path( "/fas/model-types" )
	public void addFlatAttributeSelectionToModel( FlatAttributeSelection fas ) {}


	@POST
	@Path( "/df/model-types" )
	public void addDoubleFilterToModel( DoubleFilter df ) {}

}
