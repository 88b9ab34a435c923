package de.bellero.ilm.ws.base.security;

import de.bellero.adept2.base.security.AFCallbackHandler;
import de.bellero.adept2.base.security.GlobalSecurityManager;
import de.bellero.adept2.base.sessionmanagement.ClientSessionFactory;
import de.bellero.adept2.util.CollectionTools;
import de.bellero.adept2.util.types.Pair;
import de.bellero.ilm.base.security.AuthDataOrgPosSpec;
import de.bellero.ilm.base.security.AuthenticationData;
import de.bellero.ilm.base.security.AuthenticationException;
import de.bellero.ilm.base.sessionmanagement.ClientSessionDetails;
import de.bellero.ilm.base.sessionmanagement.QualifiedAgent;
import de.bellero.ilm.base.sessionmanagement.SessionToken;
import de.bellero.ilm.base.sessionmanagement.Transformation;
import de.bellero.ilm.util.DataSourceException;
import de.bellero.ilm.util.ParameterException;
import de.bellero.ilm.ws.base.service.AbstractSubResourceWebService;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.validation.Valid;
import javax.validation.constraints.NotBlank;
import javax.validation.constraints.NotNull;

public class GlobalSecurityManagerWebService extends AbstractSubResourceWebService<GlobalSecurityManager>
{
  public GlobalSecurityManagerWebService(GlobalSecurityManager service, AbstractSubResourceWebService<?> parent)
  {
    super(service, parent);
  }

  /**
   * Provide information if a user of an ILM is known and if the user has to be
   * assigned to an Organization Field of a specified organization. The
   * service will then provide the qualified agent and uses the default
   * authentication method of the back-end service.
   *
   * @param authData
   *
   * @return a List of Qualified agents
   *
   * @throws AuthenticationException
   * @throws DataSourceException
   */
  @NotNull
  public List<@Valid QualifiedAgent> preAuthenticate(@NotNull AuthenticationData authData)
    throws AuthenticationException, DataSourceException
  {
    AuthDataOrgPosSpec opsl = authData.orgPosSpec;

    // A user name and a password must both be present; the organisational position is not needed
    // here. If either is missing, the back end is never called and the method ends in the
    // AuthenticationException below.
    if (opsl.getUserName() != null && authData.password != null)
    {
      List<de.bellero.adept2.base.sessionmanagement.QualifiedAgent> ret;

      try
      {
        // Only the back-end exception types are caught. Each is wrapped in its ILM counterpart so
        // the web service exposes only ILM exception types.
        ret = getService().authenticate(opsl.getUserName(), authData.password);
      }
      catch (de.bellero.adept2.base.security.AuthenticationException ae)
      {
        throw new AuthenticationException(ae);
      }
      catch (de.bellero.adept2.util.DataSourceException dse)
      {
        throw new DataSourceException(dse);
      }

      // Each back-end qualified agent is converted into its ILM form.
      return CollectionTools.transformList(ret, Transformation::toIlm);
    }

    String msg = "preAuthenticate without authentication method requires a user name and a password.";

    // A missing user name or password is reported as an authentication failure, not as a parameter
    // error.
    throw new AuthenticationException(new de.bellero.adept2.base.security.AuthenticationException(msg, false));
  }

  /**
   * Provide information if a user of an ILM is known and if the user has to be
   * assigned to an Organization Field of a specified organization. The
   * service will then provide the qualified agent and uses the specified
   * authentication method at the back-end service.
   *
   * @param method
   * @param authData
   *
   * @return a List of Qualified agents
   *
   * @throws AuthenticationException
   */
  @NotNull
  public List<@Valid QualifiedAgent> preAuthenticate(@NotBlank String method, AuthenticationData authData) throws AuthenticationException
  {
    // The authentication data is converted into a callback handler and raw credential bytes. The
    // chosen method works from these, so no password check is made here.
    Pair<AFCallbackHandler, byte[]> handler = de.bellero.ilm.base.security.Transformation.afCallbackHandlerfromIlm(authData);

    // Every failure path in the try block throws, so ret is always assigned by the time it is
    // transformed.
    List<de.bellero.adept2.base.sessionmanagement.QualifiedAgent> ret = null;

    try
    {
      // Argument order matters: the credential bytes (second element of the pair) come before the
      // callback handler (first element).
      ret = getService().authenticate(method, handler.getSecond(), handler.getFirst());
    }
    catch (de.bellero.adept2.base.security.AuthenticationException ae)
    {
      throw new AuthenticationException(ae);
    }

    return CollectionTools.transformList(ret, Transformation::toIlm);
  }

  /**
   * Checks if a user can be assigned to the organization field of a concrete
   * qualified agent. This service will authenticate the user with the concrete
   * password at one organization. For this password authentication the default
   * authentication method is used.
   *
   * @param authData
   *          For user and password
   * @return ClientSessionDetails
   * @throws AuthenticationException
   *           Thrown if provided user cannot be verified
   * @throws DataSourceException
   * @throws IOException
   */
  @NotNull @Valid
  public ClientSessionDetails authenticate(@NotNull AuthenticationData authData)
    throws AuthenticationException, DataSourceException, IOException
  {
    AuthDataOrgPosSpec opsl = authData.orgPosSpec;

    // User name, organisational position and password are all required. If any is null, the method
    // skips the back end and throws the AuthenticationException below.
    if (opsl.getUserName() != null && opsl.getOrgPosId() != null && authData.password != null)
    {
      try
      {
        ClientSessionDetails ret;

        // Without a user session ID the back-end overload without it is used. Otherwise the ID is
        // passed on as an extra argument.
        if (authData.userSessionId == null)
        {
          // The back-end session is converted together with the URIs from getServiceUris() into
          // the returned session details.
          ret = Transformation.toIlm(getService().authenticate(opsl.getUserName(),
                                                               opsl.getOrgPosId(),
                                                               authData.password),
                                     getServiceUris());
        }
        else
        {
          ret = Transformation.toIlm(getService().authenticate(opsl.getUserName(),
                                                               opsl.getOrgPosId(),
                                                               authData.password,
                                                               authData.userSessionId),
                                     getServiceUris());
        }

        return ret;
      }
      catch (de.bellero.adept2.base.security.AuthenticationException ae)
      {
        throw new AuthenticationException(ae);
      }
      catch (de.bellero.adept2.util.DataSourceException dse)
      {
        throw new DataSourceException(dse);
      }
    }

    String msg = "authenticate without authentication method requires a user name, "
                 + "an organisational position and a password.";

    throw new AuthenticationException(new de.bellero.adept2.base.security.AuthenticationException(msg, false));
  }

  /**
   * Checks if a user can be assigned to the organization field of a concrete
   * qualified agent. This service will authenticate the user at one
   * organization. The service uses the specified authentication method of the
   * back-end service.
   *
   * @param method
   *          Specifies which authentication method is to be used
   * @param authData
   *          For user and credentials
   * @return ClientSessionDetails
   *
   * @throws AuthenticationException
   *           Thrown if provided user cannot be verified
   * @throws IOException
   */
  @NotNull @Valid
  public ClientSessionDetails authenticate(@NotBlank String method, @NotNull AuthenticationData authData)
    throws AuthenticationException, IOException
  {
    AuthDataOrgPosSpec opsl = authData.orgPosSpec;

    // Only the user name and the organisational position are checked. The credentials are left to
    // the chosen method via the callback handler and bytes.
    if (opsl.getUserName() != null && opsl.getOrgPosId() != null)
    {
      // The conversion runs only after the user name and position checks have passed.
      Pair<AFCallbackHandler, byte[]> handler = de.bellero.ilm.base.security.Transformation.afCallbackHandlerfromIlm(authData);

      try
      {
        ClientSessionDetails ret;

        // Same split as the password variant: the user session ID is passed only when it is
        // present.
        if (authData.userSessionId == null)
        {
          ret = Transformation.toIlm(getService().authenticate(opsl.getUserName(),
                                                               opsl.getOrgPosId(),
                                                               method,
                                                               handler.getSecond(),
                                                               handler.getFirst()),
                                     getServiceUris());
        }
        else
        {
          ret = Transformation.toIlm(getService().authenticate(opsl.getUserName(),
                                                               opsl.getOrgPosId(),
                                                               method,
                                                               handler.getSecond(),
                                                               handler.getFirst(),
                                                               authData.userSessionId),
                                     getServiceUris());
        }

        return ret;
      }
      catch (de.bellero.adept2.base.security.AuthenticationException ae)
      {
        throw new AuthenticationException(ae);
      }
    }

    String msg = "authenticate with authentication method for "
                 + "one organisation position requires a user name and an organisational position.";

    throw new AuthenticationException(new de.bellero.adept2.base.security.AuthenticationException(msg, false));
  }

  /**
   * Authenticates the user with the specified authentication method of the
   * back-end service and provides the session details for all resulting
   * sessions.
   *
   * @param method
   *          Specifies which authentication method is to be used
   * @param authData
   *          For user and credentials
   * @return the details of all created sessions
   *
   * @throws AuthenticationException
   *           Thrown if provided user cannot be verified
   * @throws IOException
   */
  @NotNull
  public List<@Valid ClientSessionDetails> authenticateCombined(@NotBlank String method, AuthenticationData authData)
    throws AuthenticationException, IOException
  {
    // Unlike authenticate, the back end may yield several session factories here, one per
    // resulting session.
    Pair<AFCallbackHandler, byte[]> handler = de.bellero.ilm.base.security.Transformation.afCallbackHandlerfromIlm(authData);

    ClientSessionFactory[] result = null;

    try
    {
      // If the back end throws, the method exits before result is read, so the loop only runs
      // after a successful call.
      result = getService().authenticateCombined(method, handler.getSecond(), handler.getFirst());
    }
    catch (de.bellero.adept2.base.security.AuthenticationException ae)
    {
      throw new AuthenticationException(ae);
    }

    // One session details entry is created per session factory, in array order, each with the same
    // service URIs.
    List<ClientSessionDetails> ret = new ArrayList<>(result.length);

    for (ClientSessionFactory csf : result)
    {
      ret.add(Transformation.toIlm(csf, getServiceUris()));
    }

    return ret;
  }

  /**
   * Terminates the session.
   *
   * @param session
   *
   * @throws AuthenticationException
   * @throws ParameterException
   */
  public void logoff(@NotNull @Valid SessionToken session) throws AuthenticationException, ParameterException
  {
    try
    {
      // The token is converted to a back-end session first. ParameterException is declared for
      // this conversion, and back-end authentication failures are wrapped.
      getService().logoff(Transformation.fromIlm(getSessionFactory(), session));
    }
    catch (de.bellero.adept2.base.security.AuthenticationException ae)
    {
      throw new AuthenticationException(ae);
    }
  }

}
