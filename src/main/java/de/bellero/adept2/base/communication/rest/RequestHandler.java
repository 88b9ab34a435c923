package de.bellero.adept2.base.communication.rest;

import de.bellero.adept2.model.communication.webservice.ParameterException;
import de.bellero.adept2.model.communication.webservice.ParameterTypeException;

import java.net.URI;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Gives the service resources access to the header and cookie values of the request handled by the
 * current thread.
 */
public interface RequestHandler
{
  /**
   * @return the value of the Authorization header or null
   */
  String getAuthorisation();

  /**
   * @return the API version the client accepts or null
   */
  String getApiVersion();

  /**
   * @return whether the client asks for the stack of exceptions in error responses
   */
  boolean keepExceptionStack();

  /**
   * @return the decoded security token from header or cookie
   * @throws ParameterException the token is missing or not decodable
   */
  byte[] getSecurityToken() throws ParameterException;

  /**
   * @return the URIs of the caller from header or cookie
   * @throws ParameterException the URIs are missing or invalid
   */
  List<URI> getCallerUri() throws ParameterException;

  /**
   * @return the session ID of the request or a new random ID if the request names none
   * @throws ParameterTypeException the given ID is invalid
   */
  UUID getSessionId() throws ParameterTypeException;

  /**
   * @return the additional URL-encoded attributes of the request or null
   */
  Map<String, String> getAddAttributes();
}
