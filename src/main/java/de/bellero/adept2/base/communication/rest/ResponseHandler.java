/*
 * Declares fluent setters, so calls can be chained, e.g. setCurrentVersion(v).setCurrentStatus(s,
 * T.class); how values are kept per thread is left to the implementing class.
 */
package de.bellero.adept2.base.communication.rest;

import java.util.Map;

import javax.ws.rs.core.NewCookie;
import javax.ws.rs.core.Response.StatusType;

/**
 * Lets the service resources set version, status, headers and cookies of the response to the
 * request handled by the current thread. All setters return this handler.
 */
public interface ResponseHandler
{
  /**
   * Sets the version sent when no current version is set.
   */
  ResponseHandler setDefaultVersion(String defaultVersion);

  ResponseHandler setCurrentVersion(String version);

  /**
   * Sets the status of the current response, applied if the response entity is of the given type.
   */
  ResponseHandler setCurrentStatus(StatusType status, Class<?> respEntityType);

  ResponseHandler addCurrentHeaders(Map<String, String> header);

  ResponseHandler setCurrentHeaders(Map<String, String> header);

  /**
   * Varargs: one call may pass several cookies or none.
   */
  ResponseHandler addCurrentCookies(NewCookie... cookie);

  ResponseHandler setCurrentCookies(NewCookie... cookie);
}
