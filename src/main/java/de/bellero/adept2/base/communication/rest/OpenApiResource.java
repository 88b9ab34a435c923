/*
 * Serves the OpenAPI description at a path whose suffix is constrained by the template's regex.
 * Only openapi.json and openapi.yaml reach getOpenApi, with type bound to that suffix. The request
 * is answered by the inherited getOpenApi using the injected config and application.
 */
package de.bellero.adept2.base.communication.rest;

import io.swagger.v3.oas.annotations.Operation;

import javax.servlet.ServletConfig;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Application;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriInfo;

/**
 * Serves the OpenAPI description of the web app as JSON or YAML, chosen by the file extension
 * ({@code openapi.json}, {@code openapi.yaml}).
 */
@Path("/openapi.{type:json|yaml}")
public class OpenApiResource extends BaseOpenApiResource
{
   @Context
   ServletConfig config;

   @Context
   Application app;

   @GET
   @Produces({MediaType.APPLICATION_JSON, "application/yaml"})
   @Operation(hidden = true, operationId = "OpenAPI-getOpenApi")
   public Response getOpenApi(@Context final HttpHeaders headers, @Context final UriInfo uriInfo, @PathParam("type") final String type)
      throws Exception
   {
      // type is always json or yaml here, because the path pattern admits no other value.
      return super.getOpenApi(headers, config, app, uriInfo, type);
   }
}
