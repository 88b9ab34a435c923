/*
 * Shared constants for OpenAPI generation: brace-delimited placeholder tokens to be replaced in
 * generated text, names of special operations, and keys for values kept in the application
 * properties. Two mutable static maps hold the current replacement values for the placeholders.
 */
package de.bellero.adept2.base.communication.rest;

import java.util.Map;

public class OpenApiVariables
{
   public static final String OPEN_API_OPERATION_ID_PREFIX = "OpenAPI-";

   public static final String WEB_SERVICE_HOST_NAME = "{hostName}";
   public static final String WEB_SERVICE_SERVLET_NAME = "{servletName}";
   public static final String JAVADOC_SERVLET_BASE_URL ="{javadocServlet}";
   public static final String ITERATOR_DEFAULT_COUNT =  "{iteratorDefaultCount}";
   public static final String HEADER_DATA_OPERATION_METHOD = "headerData";
   public static final String HEADER_DATA_OPERATION_PATH = "header-data";
   public static final String TYPE_ADDING_OPERATION = "model-types";

   /**
    * Property keys that BaseOpenApiResource uses to look up the per-request ThreadLocals.
    */
   public static final String RC_REQUESTED_API_LEVEL = "OA_RequestedApiLevel";
   public static final String RC_REQUESTED_SORTED = "OA_RequestedSorted";
   public static final String RC_JAVADOC_SERVLET_BASE_URL = "OA_JavadocServletBaseUrl";
   public static final String RC_DEF_VALUE_REPL = "OA_DefValueRepl";

   /**
    * Public, non-final and static, so each assignment replaces the map for all readers, and the
    * field is null until something assigns it.
    */
   public static Map<String, String> variousRepl;
   public static Map<String, String> extDocRepl;
}
