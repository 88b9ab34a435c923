/*
 * Lets the current session user change their password and read, change or clear their own mail
 * address and preferred locale over REST. Each endpoint builds the session argument from the
 * current request through Transformation.fromRest and hands it to the wrapped web service from
 * getWebService(). Checked failures become HTTP errors: ParameterException (and, for the password,
 * AuthenticationException and PasswordPolicyException) goes through adaptHeaderData and becomes
 * 400, while DataSourceException becomes 500. Each DELETE reuses its PUT's protected helper with a
 * null value. The helpers themselves do no input checks, so the bean-validation annotations on the
 * public methods are the only input checks here.
 */
package de.bellero.ilm.ws.rest.core.orgmodelmanager;

import com.fasterxml.jackson.databind.ObjectMapper;

import de.bellero.adept2.base.communication.rest.ExceptionHandler;
import de.bellero.adept2.base.communication.rest.RequestHandler;
import de.bellero.adept2.base.communication.rest.ResponseHandler;
import de.bellero.adept2.base.communication.rest.ServiceResourceConfig;
import de.bellero.adept2.model.communication.webservice.ApiLevel;
import de.bellero.adept2.model.communication.webservice.OperationResponse;
import de.bellero.adept2.model.communication.webservice.OperationResponses;
import de.bellero.adept2.model.communication.webservice.Resource;
import de.bellero.adept2.model.communication.webservice.SessionHeader;
import de.bellero.ilm.base.security.AuthenticationException;
import de.bellero.ilm.base.security.PasswordPolicyException;
import de.bellero.ilm.base.sessionmanagement.RichAgent;
import de.bellero.ilm.util.DataSourceException;
import de.bellero.ilm.util.ParameterException;
import de.bellero.ilm.ws.core.orgmodelmanager.ClientAdministrationWebService;
import de.bellero.ilm.ws.rest.base.service.AbstractSubResource;
import de.bellero.ilm.ws.rest.base.sessionmanagement.Transformation;

import java.util.function.Supplier;
import java.util.function.UnaryOperator;

import javax.validation.Valid;
import javax.validation.constraints.Email;
import javax.validation.constraints.NotBlank;
import javax.validation.constraints.NotNull;
import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.FormParam;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Application;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

/**
 * Web service interface of the {@code ClientAdministration}.
 */
@Resource("ClientAdministration")
@ApiLevel(ApiLevel.Level.PLUS)
@Produces(MediaType.APPLICATION_JSON)
@Consumes(MediaType.APPLICATION_JSON)
public class ClientAdministrationRest extends AbstractSubResource<ClientAdministrationWebService> {

  /**
   * All collaborators go unchanged to AbstractSubResource; this class holds no fields and reaches
   * them only through inherited getters.
   */
  public ClientAdministrationRest(ClientAdministrationWebService client, RequestHandler requestHandler,
      ResponseHandler responseHandler, ExceptionHandler exceptionHandler, ServiceResourceConfig src,
      Supplier<ObjectMapper> objectMapperFactory, UnaryOperator<Exception> headerDataExcpAdapter) {
    super(client, requestHandler, responseHandler, exceptionHandler, src, objectMapperFactory, headerDataExcpAdapter);
  }

  /**
   * Changes the password of the current session user to the given new one.
   */
  @POST
  @Path("/password")
  @Consumes(MediaType.APPLICATION_FORM_URLENCODED)
  @SessionHeader
  @OperationResponses({
      // These declared status codes mirror the catch blocks below; when a caught exception type
      // changes, update both places together.
      @OperationResponse(statusCode = 400, value = { ParameterException.class, AuthenticationException.class,
          PasswordPolicyException.class }, description =
          "ParameterException is caused by invalid header data for deserialising session token."),
      @OperationResponse(statusCode = 500, value = DataSourceException.class) })
  public void changePassword(@NotNull @FormParam("oldPassword") String oldPassword,
      @NotBlank @FormParam("newPassword") String newPassword)
  {
    try
    {
      // The session argument is rebuilt from the request handler on every call rather than stored,
      // so each request uses its own header data.
      getWebService().changePassword(Transformation.fromRest(getRequestHandler()), oldPassword, newPassword);
    }
    catch ( ParameterException | AuthenticationException | PasswordPolicyException e )
    {
      // Only the 400 path runs the exception through adaptHeaderData before wrapping, which keeps
      // the header-data handling apart from the server-side failures.
      throw getExceptionHandler().wrapExpectedException(adaptHeaderData(e), Response.Status.BAD_REQUEST);
    }
    catch ( DataSourceException e )
    {
      // wrapExpectedException returns the exception to raise rather than throwing it, hence the
      // explicit throw; the method then ends without a value.
      throw getExceptionHandler().wrapExpectedException(e, Response.Status.INTERNAL_SERVER_ERROR);
    }
  }

  /**
   * Obtains the mail address of the session user.
   */
  @GET
  @Path("/mail-address")
  @Produces({ MediaType.APPLICATION_JSON, MediaType.TEXT_PLAIN })
  @SessionHeader
  @OperationResponses({
      @OperationResponse(statusCode = 400, value = ParameterException.class, description =
          "Caused by invalid header data for deserialising session token."),
      @OperationResponse(statusCode = 500, value = DataSourceException.class) })
  public String getMailAddress(@Context Application appContext)
  {
    try
    {
      // The result is a plain String, and because TEXT_PLAIN is also produced, a client may get it
      // raw instead of as JSON.
      return getWebService().getMailAddress(Transformation.fromRest(getRequestHandler()));
    }
    catch ( ParameterException pe )
    {
      // This mapping matches the one in changePassword minus the authentication and policy types,
      // which this call does not declare.
      throw getExceptionHandler().wrapExpectedException(adaptHeaderData(pe), Response.Status.BAD_REQUEST);
    }
    catch ( DataSourceException e )
    {
      throw getExceptionHandler().wrapExpectedException(e, Response.Status.INTERNAL_SERVER_ERROR);
    }
  }

  /**
   * Changes the mail address of the session user.
   */
  @PUT
  @Path("/mail-address")
  @Consumes({ MediaType.APPLICATION_JSON, MediaType.TEXT_PLAIN })
  @SessionHeader
  @OperationResponses({
      @OperationResponse(statusCode = 400, value = ParameterException.class, description =
          "Caused by invalid header data for deserialising session token."),
      @OperationResponse(statusCode = 500, value = DataSourceException.class) })
  @NotNull
  @Valid
  public RichAgent changeMailAddress(@NotNull @Email String mailAddress)
  {
    // @NotNull and @Email reject a missing or malformed address before the helper runs, so within
    // this class a null reaches the helper only from deleteMailAddress.
    return _changeMailAddress(mailAddress);
  }

  /**
   * Deletes the mail address of the session user.
   */
  @DELETE
  @Path("/mail-address")
  @SessionHeader
  @OperationResponses({
      @OperationResponse(statusCode = 400, value = ParameterException.class, description =
          "Caused by invalid header data for deserialising session token."),
      @OperationResponse(statusCode = 500, value = DataSourceException.class) })
  @NotNull
  @Valid
  public RichAgent deleteMailAddress(@Context Application appContext)
  {
    // Clearing is expressed as a change to null, so the same web-service call and exception
    // mapping serve both PUT and DELETE.
    return _changeMailAddress(null);
  }

  /**
   * Shared helper for PUT and DELETE on /mail-address; it does no validation of its own, so
   * mailAddress may be null.
   */
  protected RichAgent _changeMailAddress(String mailAddress)
  {
    try
    {
      // The web service returns the updated agent, which becomes the response body and is then
      // checked by the caller's @NotNull and @Valid.
      return getWebService().changeMailAddress(Transformation.fromRest(getRequestHandler()), mailAddress);
    }
    catch ( ParameterException pe )
    {
      throw getExceptionHandler().wrapExpectedException(adaptHeaderData(pe), Response.Status.BAD_REQUEST);
    }
    catch ( DataSourceException e )
    {
      throw getExceptionHandler().wrapExpectedException(e, Response.Status.INTERNAL_SERVER_ERROR);
    }
  }

  /**
   * Obtains the preferred locale of the session user.
   */
  @GET
  @Path("/preferred-locale")
  @Produces({ MediaType.APPLICATION_JSON, MediaType.TEXT_PLAIN })
  @SessionHeader
  @OperationResponses({
      @OperationResponse(statusCode = 400, value = ParameterException.class, description =
          "Caused by invalid header data for deserialising session token."),
      @OperationResponse(statusCode = 500, value = DataSourceException.class) })
  public String getPreferredLocale(@Context Application appContext)
  {
    try
    {
      // Like getMailAddress, this returns a bare String and may be served as plain text.
      return getWebService().getPreferredLocale(Transformation.fromRest(getRequestHandler()));
    }
    catch ( ParameterException pe )
    {
      throw getExceptionHandler().wrapExpectedException(adaptHeaderData(pe), Response.Status.BAD_REQUEST);
    }
    catch ( DataSourceException e )
    {
      throw getExceptionHandler().wrapExpectedException(e, Response.Status.INTERNAL_SERVER_ERROR);
    }
  }

  /**
   * Changes the preferred locale of the session user.
   */
  @PUT
  @Path("/preferred-locale")
  @Consumes({ MediaType.APPLICATION_JSON, MediaType.TEXT_PLAIN })
  @SessionHeader
  @OperationResponses({
      @OperationResponse(statusCode = 400, value = ParameterException.class, description =
          "Caused by invalid header data for deserialising session token."),
      @OperationResponse(statusCode = 500, value = DataSourceException.class) })
  @NotNull
  @Valid
  public RichAgent changePreferredLocale(@NotBlank String langTag)
  {
    // @NotBlank rejects empty or whitespace-only tags such as "  ", so a blank value cannot clear
    // the locale; clearing is left to the DELETE endpoint.
    return _changePreferredLocale(langTag);
  }

  /**
   * Removes the preferred locale of the session user.
   */
  @DELETE
  @Path("/preferred-locale")
  @SessionHeader
  @OperationResponses({
      @OperationResponse(statusCode = 400, value = ParameterException.class, description =
          "Caused by invalid header data for deserialising session token."),
      @OperationResponse(statusCode = 500, value = DataSourceException.class) })
  @NotNull
  @Valid
  public RichAgent deletePreferredLocale(@Context Application appContext)
  {
    // Passing null routes removal through the same helper as a change, so both return the updated
    // agent.
    return _changePreferredLocale(null);
  }

  /**
   * Shared helper for PUT and DELETE on /preferred-locale; langTag is not checked here and may be
   * null.
   */
  protected RichAgent _changePreferredLocale(String langTag)
  {
    try
    {
      // The tag string goes to the web service unchanged; this method does not parse or normalise
      // it.
      return getWebService().changePreferredLocale(Transformation.fromRest(getRequestHandler()), langTag);
    }
    catch ( ParameterException pe )
    {
      // As in the other endpoints, a ParameterException from header data is adapted first and
      // reported as 400.
      throw getExceptionHandler().wrapExpectedException(adaptHeaderData(pe), Response.Status.BAD_REQUEST);
    }
    catch ( DataSourceException e )
    {
      // Data-source failures are reported as 500 without adaptation, the same in every endpoint.
      throw getExceptionHandler().wrapExpectedException(e, Response.Status.INTERNAL_SERVER_ERROR);
    }
  }
}
