/*
 * Serves the authentication REST endpoints of a security manager, all forwarding to a
 * GlobalSecurityManagerWebService. Form-based endpoints derive a method name and authentication
 * data from the user name, password or Authorization header via
 * Transformation.oAuthPasswordFromRest, while generic endpoints take method and data directly;
 * both routes meet in protected helpers that pre-authenticate, authenticate one session with
 * cookies, or authenticate several sessions. The helpers turn AuthenticationException and
 * IllegalArgumentException into 400 and IOException into 500 through the exception handler. Cookie
 * endpoints set a security token and caller URI cookie scoped to the service base path, and logoff
 * clears both.
 */
package de.bellero.ilm.ws.rest.base.security;

import static javax.ws.rs.core.Response.Status.BAD_REQUEST;
import static javax.ws.rs.core.Response.Status.INTERNAL_SERVER_ERROR;

import com.fasterxml.jackson.databind.ObjectMapper;

import de.bellero.adept2.base.communication.rest.ExceptionHandler;
import de.bellero.adept2.base.communication.rest.RequestHandler;
import de.bellero.adept2.base.communication.rest.ResponseHandler;
import de.bellero.adept2.base.communication.rest.ServiceResourceConfig;
import de.bellero.adept2.model.communication.webservice.ApiLevel;
import de.bellero.adept2.model.communication.webservice.ApiLevel.Level;
import de.bellero.adept2.model.communication.webservice.OperationResponse;
import de.bellero.adept2.model.communication.webservice.OperationResponses;
import de.bellero.adept2.model.communication.webservice.Resource;
import de.bellero.adept2.model.communication.webservice.SessionHeader;
import de.bellero.adept2.util.types.Pair;
import de.bellero.ilm.base.security.AuthDataOrgPosSpec;
import de.bellero.ilm.base.security.AuthDataOrgPosSpec.OrgPosSpec;
import de.bellero.ilm.base.security.AuthDataOrgPosSpec.QualifiedAgentList;
import de.bellero.ilm.base.security.AuthenticationException;
import de.bellero.ilm.base.security.OrgPos;
import de.bellero.ilm.base.sessionmanagement.QualifiedAgent;
import de.bellero.ilm.util.DataSourceException;
import de.bellero.ilm.util.ParameterException;
import de.bellero.ilm.ws.base.security.GlobalSecurityManagerWebService;
import de.bellero.ilm.ws.rest.base.service.AbstractSubResource;
import de.bellero.ilm.ws.rest.base.sessionmanagement.ClientSessionDetails;

import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.headers.Header;
import io.swagger.v3.oas.annotations.media.Schema;
import io.swagger.v3.oas.annotations.responses.ApiResponse;

import java.io.IOException;
import java.net.URI;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;
import java.util.function.UnaryOperator;

import javax.validation.Valid;
import javax.validation.constraints.NotBlank;
import javax.validation.constraints.NotEmpty;
import javax.validation.constraints.NotNull;
import javax.ws.rs.Consumes;
import javax.ws.rs.FormParam;
import javax.ws.rs.GET;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.NewCookie;

@Resource("GlobalSecurityManager")
@Produces(MediaType.APPLICATION_JSON)
@Consumes(MediaType.APPLICATION_JSON)
public class GlobalSecurityManagerRest extends AbstractSubResource<GlobalSecurityManagerWebService>
{
	/**
	 * Sample Set-Cookie header value documented for the cookie-setting endpoints, showing the two
	 * cookies comma separated, each with the service path.
	 */
	protected static final String SET_COOKIE_EXAMPLE = "x-AF-Security-Token=YCNdXiheI3x-YQ=;Version=1;Comment=x-AF-Security-Token;Path=/{servletName}/,"
														+ "x-AF-Caller-URI=https://client;Version=1;Comment=x-AF-Caller-URI;Path=/{servletName}/";

	/**
	 * Sample header value documented for logoff, where the security token cookie is emptied.
	 */
	protected static final String UNSET_COOKIE_EXAMPLE = "x-AF-Security-Token=;Version=1;Comment=x-AF-Security-Token;Path=/{servletName}/,"
															+ "x-AF-Caller-URI=https://client;Version=1;Comment=x-AF-Caller-URI;Path=/{servletName}/";

	/**
	 * All seven collaborators go to the base class unchanged; the handlers and web service used
	 * below are obtained through its getters.
	 */
	public GlobalSecurityManagerRest( GlobalSecurityManagerWebService service, RequestHandler reqHandler, ResponseHandler respHandler,
										ExceptionHandler excpHandler, ServiceResourceConfig srConf, Supplier<ObjectMapper> objectMapper,
										UnaryOperator<Exception> headerDataExcpAdapter )
	{
		super(service, reqHandler, respHandler, excpHandler, srConf, objectMapper, headerDataExcpAdapter);
	}

	/**
	 * Lists the qualified agents a user can act as, from form data. The derived method name only
	 * serves as a presence check here, because the one-argument preAuthenticate of the web service
	 * receives the data alone; with neither password nor Authorization header the request fails
	 * with 400 before any service call.
	 */
	@PUT
	@Path("/pre-authentication")
	@ApiLevel(Level.PLUS)
	@Consumes(MediaType.APPLICATION_FORM_URLENCODED)
	@OperationResponses(
	{ @OperationResponse(statusCode = 400, value = AuthenticationException.class),
		@OperationResponse(statusCode = 500, value = DataSourceException.class) })
	@NotEmpty
	public List<@Valid QualifiedAgent> preAuthenticate( @NotBlank @FormParam("userName") String userName,
														@FormParam("password") @Parameter(description = "If no password is provided, the Authorization header will be parsed as OAuth2 token if present.") String password )
	{
		// First is the method name, OAUTH2_TOKEN or UTF-8_PASSWORD, or null; second carries the
		// user name in an OrgPosSpec plus the password or token bytes.
		Pair<String, de.bellero.ilm.base.security.AuthenticationData> pair = Transformation.oAuthPasswordFromRest(getRequestHandler(),
				userName, password);

		if( pair.getFirst() == null )
		{
			String msg = "preAuthentication requires either a password or an OAuth2 token in the header.";
			// Wrapping the message in the ilm AuthenticationException gives this 400 the same type
			// as authentication failures from the service, as declared in OperationResponses.
			AuthenticationException ae = new AuthenticationException(new de.bellero.adept2.base.security.AuthenticationException(msg,
					false));
			throw getExceptionHandler().wrapExpectedException(ae, BAD_REQUEST);
		}

		try
		{
			return getWebService().preAuthenticate(pair.getSecond());
		}
		catch( AuthenticationException ae )
		{
			throw getExceptionHandler().wrapExpectedException(ae, BAD_REQUEST);
		}
		catch( DataSourceException dse )
		{
			// A DataSourceException from the service becomes 500; other runtime exceptions are not
			// caught here.
			throw getExceptionHandler().wrapExpectedException(dse, INTERNAL_SERVER_ERROR);
		}
	}

	/**
	 * Generic pre-authentication where the caller names the method and supplies the data; only the
	 * agent list of the shared helper is returned.
	 */
	@PUT
	@Path("/pre-generic-authentication")
	@ApiLevel(Level.ADVANCED)
	@OperationResponse(statusCode = 400, value =
	{ AuthenticationException.class, IllegalArgumentException.class })
	@NotEmpty
	public List<@Valid QualifiedAgent> preAuthenticateMethod( @NotBlank @QueryParam("method") String method,
																@Parameter(schema = @Schema(implementation = AuthenticationData.class)) @NotNull de.bellero.ilm.base.security.AuthenticationData authData )
	{
		return _preAuthenticateMethod(method, authData).agents;
	}

	/**
	 * Pre-authenticates with an explicit method and packs the agents into a QualifiedAgentList, so
	 * callers can either read agents or store the whole object as the orgPosSpec of the data for a
	 * later combined authentication. Authentication and argument failures become 400.
	 */
	protected AuthDataOrgPosSpec.QualifiedAgentList _preAuthenticateMethod( String method,
																			de.bellero.ilm.base.security.AuthenticationData authData )
	{
		AuthDataOrgPosSpec.QualifiedAgentList ret = new AuthDataOrgPosSpec.QualifiedAgentList();

		try
		{
			ret.agents = getWebService().preAuthenticate(method, authData);

			return ret;
		}
		catch( AuthenticationException | IllegalArgumentException e )
		{
			throw getExceptionHandler().wrapExpectedException(e, BAD_REQUEST);
		}
	}

	/**
	 * Authenticates a single session from form data and sets the cookies. If orgPosId is omitted
	 * the user must hold exactly one position, found by pre-authentication; a given id is used
	 * without being checked first.
	 */
	@PUT
	@Path("/authentication-cookie")
	@Consumes(MediaType.APPLICATION_FORM_URLENCODED)
	@ApiResponse(headers =
	{ @Header(name = HttpHeaders.SET_COOKIE, description = "Sets the cookie providing authentication data.", //
				schema = @Schema(type = "string", example = SET_COOKIE_EXAMPLE)) })
	@OperationResponses(
	{ @OperationResponse(statusCode = 400, value =
	{ AuthenticationException.class, IllegalArgumentException.class }),
		@OperationResponse(statusCode = 500, value = IOException.class, //
							description = "java.io."
											+ "IOException is caused by failing to Base64-URL-encode the security token.") })
	@NotNull
	@Valid
	public ClientSessionDetails authenticateCookie( @NotBlank @FormParam("userName") String userName,
													@FormParam("orgPosId") Long orgPosId,
													@NotNull @FormParam("callerUri") URI callerUri,
													@FormParam("password") @Parameter(description = "If no password is provided, the Authorization header will be parsed as OAuth2 token if present.") String password )
	{

		Pair<String, de.bellero.ilm.base.security.AuthenticationData> pair = Transformation.oAuthPasswordFromRest(getRequestHandler(),
				userName, password);

		if( pair.getFirst() == null )
		{
			String msg = "Authentication requires either a password or an OAuth2 token in the header.";
			AuthenticationException ae = new AuthenticationException(new de.bellero.adept2.base.security.AuthenticationException(msg,
					false));
			throw getExceptionHandler().wrapExpectedException(ae, BAD_REQUEST);
		}

		// Example: pre-authentication returning one agent supplies its org position id via
		// getOrgPosId, while zero or two agents end in 400.
		if( orgPosId == null )
		{
			QualifiedAgentList qal = _preAuthenticateMethod(pair.getFirst(), pair.getSecond());

			if( 1 != qal.agents.size() )
			{
				String msg = "Authentication without org position is only possible for an agent with exactly one org position."
								+ " User '%s' occupies several org positions.";
				msg = String.format(msg, userName);
				AuthenticationException ae = new AuthenticationException(new de.bellero.adept2.base.security.AuthenticationException(msg,
						false));
				throw getExceptionHandler().wrapExpectedException(ae, BAD_REQUEST);
			}

			orgPosId = qal.getOrgPosId();
		}

		// Writes the id into the OrgPosSpec built by Transformation, so the data names both user
		// and position before authentication.
		addOrgPosId(orgPosId, pair.getSecond());

		return _authenticateMethodCookie(pair.getFirst(), callerUri, pair.getSecond());
	}

	/**
	 * Generic single-session authentication; unlike the form variant no org position is resolved,
	 * and authData is passed on as given.
	 */
	@PUT
	@Path("/generic-authentication-cookie")
	@ApiLevel(Level.ADVANCED)
	@ApiResponse(headers =
	{ @Header(name = HttpHeaders.SET_COOKIE, description = "Sets the cookie providing authentication data.", //
				schema = @Schema(type = "string", example = SET_COOKIE_EXAMPLE)) })
	@OperationResponses(
	{ @OperationResponse(statusCode = 400, value =
	{ AuthenticationException.class, IllegalArgumentException.class }),
		@OperationResponse(statusCode = 500, value = IOException.class, //
							description = "java.io."
											+ "IOException is caused by failing to Base64-URL-encode the security token.") })
	@NotNull
	@Valid
	public ClientSessionDetails authenticateMethodCookie( @NotBlank @QueryParam("method") String method,
															@NotNull @QueryParam("callerUri") URI callerUri,
															@Parameter(schema = @Schema(implementation = AuthenticationData.class)) @NotNull de.bellero.ilm.base.security.AuthenticationData authData )
	{

		return _authenticateMethodCookie(method, callerUri, authData);
	}

	/**
	 * Authenticates one session, converts the result to its REST form and registers the security
	 * token and caller URI cookies for the current response. Conversion can throw IOException,
	 * which becomes 500; cookies are added only after authentication and conversion both
	 * succeeded.
	 */
	protected ClientSessionDetails _authenticateMethodCookie( String method, URI callerUri,
																de.bellero.ilm.base.security.AuthenticationData authData )
	{
		ClientSessionDetails ret;

		try
		{
			ret = de.bellero.ilm.ws.rest.base.sessionmanagement.Transformation.toRest(getWebService().authenticate(method, authData));

			URL url = getWebService().getServiceMetaData().getBaseUrl();

			getResponseHandler()
									.addCurrentCookies( //
										new NewCookie("x-AF-Security-Token", ret.token, url.getPath(), null, "x-AF-Security-Token", -1, false),
										new NewCookie("x-AF-Caller-URI", callerUri.toASCIIString(), url.getPath(), null,
														"x-AF-Caller-URI", -1, false));
		}
		catch( AuthenticationException | IllegalArgumentException e )
		{
			throw getExceptionHandler().wrapExpectedException(e, BAD_REQUEST);
		}
		catch( IOException ioe )
		{
			throw getExceptionHandler().wrapExpectedException(ioe, INTERNAL_SERVER_ERROR);
		}

		// Set after the try block so the returned details echo the caller URI given in the
		// request.
		ret.callerUri = callerUri;
		return ret;
	}

	/**
	 * Authenticates possibly several sessions from form data and returns one details entry each,
	 * without setting cookies. Without orgPosId every position found by pre-authentication is
	 * requested; with it only that position.
	 */
	@PUT
	@Path("/authentication")
	@Consumes(MediaType.APPLICATION_FORM_URLENCODED)
	@OperationResponses(
	{ @OperationResponse(statusCode = 400, value =
	{ AuthenticationException.class, IllegalArgumentException.class }),
		@OperationResponse(statusCode = 500, value = IOException.class, //
							description = "java.io."
											+ "IOException is caused by failing to Base64-URL-encode the security token.") })
	@NotNull
	public List<@Valid ClientSessionDetails> authenticateAll( @NotBlank @FormParam("userName") String userName,
																@FormParam("orgPosId") Long orgPosId,
																@NotNull @FormParam("callerUri") URI callerUri,
																@FormParam("password") @Parameter(description = "If no password is provided, the Authorization header will be parsed as OAuth2 token if present.") String password )
	{

		Pair<String, de.bellero.ilm.base.security.AuthenticationData> pair = Transformation.oAuthPasswordFromRest(getRequestHandler(),
				userName, password);

		if( pair.getFirst() == null ) //
		{
			String msg = "Authentication requires either a password or an OAuth2 token in the header.";
			AuthenticationException ae = new AuthenticationException(new de.bellero.adept2.base.security.AuthenticationException(msg,
					false));
			throw getExceptionHandler().wrapExpectedException(ae, BAD_REQUEST);
		}

		if( orgPosId == null )
		{
			// authenticate all sessions: select org pos spec - this depends on the underlying
			// authentication method
			pair.getSecond().orgPosSpec = _preAuthenticateMethod(pair.getFirst(), pair.getSecond());
		}
		else
		{
			addOrgPosId(orgPosId, pair.getSecond());
		}

		return _authenticateAllMethod(pair.getFirst(), callerUri, pair.getSecond());
	}

	/**
	 * Requires orgPosSpec to be null or an OrgPos, as it is for data built by Transformation; a
	 * fresh OrgPosSpec is created when absent, and an existing one keeps its user name.
	 */
	private void addOrgPosId( Long orgPosId, de.bellero.ilm.base.security.AuthenticationData ad )
	{
		if( ad.orgPosSpec == null )
		{
			ad.orgPosSpec = new OrgPosSpec();
		}
		( (OrgPos) ad.orgPosSpec ).orgPosId = orgPosId;
	}

	/**
	 * True for any QualifiedAgentList, even an empty one, and for an OrgPosSpec with a non-null
	 * orgPosId; false for null, an OrgPosSpec lacking an id, or any other type.
	 */
	protected boolean orgPosSpecified( AuthDataOrgPosSpec ops )
	{
		if( ops == null )
		{
			return false;
		}

		if( ( ops instanceof QualifiedAgentList ) ||
				( ( ops instanceof AuthDataOrgPosSpec.OrgPosSpec ) && ( ( (AuthDataOrgPosSpec.OrgPosSpec) ops ).orgPosId != null ) ) )
		{
			return true;
		}

		return false;
	}

	/**
	 * Generic combined authentication; when authData does not already pin down positions,
	 * pre-authentication fills in all agents of the user, replacing the unspecified orgPosSpec,
	 * before the sessions are created.
	 */
	@PUT
	@Path("/generic-authentication")
	@ApiLevel(ApiLevel.Level.ADVANCED)
	@OperationResponses(
	{ @OperationResponse(statusCode = 400, value =
	{ AuthenticationException.class, IllegalArgumentException.class }),
		@OperationResponse(statusCode = 500, value = IOException.class, //
							description = "java.io."
											+ "IOException is caused by failing to serialise and Base64-URL-encode "
											+ "the security token.") })
	@NotNull
	public List<@Valid ClientSessionDetails> authenticateAllMethod( @NotBlank @QueryParam("method") String method,
																	@NotNull @QueryParam("callerUri") URI callerUri,
																	@Parameter(schema = @Schema(implementation = AuthenticationData.class)) @NotNull de.bellero.ilm.base.security.AuthenticationData authData )
	{

		if( !orgPosSpecified(authData.orgPosSpec) ) //
		{
			authData.orgPosSpec = _preAuthenticateMethod(method, authData);
		}

		return _authenticateAllMethod(method, callerUri, authData);
	}

	/**
	 * Authenticates through the combined service call and converts each session to REST form. A
	 * conversion failure on any element aborts the whole request with 500, so no partial list is
	 * returned; the caller URI is then copied onto every entry.
	 */
	protected List<ClientSessionDetails> _authenticateAllMethod( String method, URI callerUri,
																	de.bellero.ilm.base.security.AuthenticationData authData )
	{
		List<de.bellero.ilm.base.sessionmanagement.ClientSessionDetails> csdList;

		try
		{
			csdList = getWebService().authenticateCombined(method, authData);
		}
		catch( AuthenticationException | IllegalArgumentException e )
		{
			throw getExceptionHandler().wrapExpectedException(e, BAD_REQUEST);
		}
		catch( IOException ioe )
		{
			throw getExceptionHandler().wrapExpectedException(ioe, INTERNAL_SERVER_ERROR);
		}

		List<ClientSessionDetails> ret = new ArrayList<>(csdList.size());

		for( de.bellero.ilm.base.sessionmanagement.ClientSessionDetails csd : csdList )
		{
			try
			{
				ret.add(de.bellero.ilm.ws.rest.base.sessionmanagement.Transformation.toRest(csd));
			}
			catch( IOException ioe )
			{
				throw getExceptionHandler().wrapExpectedException(ioe, INTERNAL_SERVER_ERROR);
			}
		}

		ret.forEach( csd -> csd.callerUri = callerUri );

		return ret;
	}

	/**
	 * Ends the session identified by the request's session headers, then clears both cookies by
	 * resending them with null values at the same path. Header parsing or authentication failures
	 * pass through adaptHeaderData before becoming 400, and in that case the cookies are left
	 * untouched.
	 */
	@GET
	@Path("/logoff")
	@SessionHeader
	@ApiResponse(headers =
	{ @Header(name = HttpHeaders.SET_COOKIE, description = "Invalidates the cookie providing authentication data.", //
				schema = @Schema(type = "string", example = UNSET_COOKIE_EXAMPLE)) })
	@OperationResponse(statusCode = 400, value =
	{ ParameterException.class, AuthenticationException.class }, //
						description = "ParameterException caused by invalid header data for deserialising session token.")
	public void logoff()
	{
		try
		{
			getWebService().logoff(de.bellero.ilm.ws.rest.base.sessionmanagement.Transformation.fromRest(getRequestHandler()));
		}
		catch( ParameterException | AuthenticationException e )
		{
			throw getExceptionHandler().wrapExpectedException(adaptHeaderData(e), BAD_REQUEST);
		}
		URL url = getWebService().getServiceMetaData().getBaseUrl();

		getResponseHandler()
								.addCurrentCookies( //
									new NewCookie("x-AF-Security-Token", null, url.getPath(), null, "x-AF-Security-Token", -1, false),
									new NewCookie("x-AF-Caller-URI", null, url.getPath(), null, "x-AF-Caller-URI", -1, false));
	}
}
