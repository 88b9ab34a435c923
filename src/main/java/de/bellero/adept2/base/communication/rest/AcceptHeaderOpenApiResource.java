/*
 * Offers the OpenAPI description at one path in two formats. JAX-RS picks getOpenApiJson or
 * getOpenApiYaml by matching the request's Accept header against their Produces types. Both hand
 * the injected servlet config and application, together with the format name, to the inherited
 * getOpenApi.
 */
package de.bellero.adept2.base.communication.rest;

import io.swagger.v3.oas.annotations.Operation;

import javax.servlet.ServletConfig;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Application;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriInfo;

/**
 * Serves the OpenAPI description of the web app under {@code openapi} as JSON or YAML, chosen by
 * the Accept header.
 */
@Path("/openapi")
public class AcceptHeaderOpenApiResource extends BaseOpenApiResource
{
   /**
    * Filled in by the JAX-RS runtime before a resource method runs; both methods pass it on
    * together with app.
    */
   @Context
   ServletConfig config;

   @Context
   Application app;

   /**
    * Marked hidden, so this endpoint does not appear in the description it serves.
    */
   @GET
   @Produces({MediaType.APPLICATION_JSON})
   @Operation(hidden = true, operationId = "OpenAPI-getOpenApiJson")
   public Response getOpenApiJson(@Context final HttpHeaders headers, @Context final UriInfo uriInfo) throws Exception
   {
      return super.getOpenApi(headers, config, app, uriInfo, "json");
   }

   @GET
   @Produces({"application/yaml"})
   @Operation(hidden = true, operationId = "OpenAPI-getOpenApiYaml")
   public Response getOpenApiYaml(@Context final HttpHeaders headers, @Context final UriInfo uriInfo) throws Exception
   {
      return super.getOpenApi(headers, config, app, uriInfo, "yaml");
   }
}
