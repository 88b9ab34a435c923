/*
 * Lets each OpenAPI document request choose an API level with the apiLevel query parameter and ask
 * for sorted output with the sorted parameter, before handing off to the Swagger base resource.
 * The chosen values travel in ThreadLocal objects stored in the application's properties, so code
 * on the same thread that builds the document can read them. They are set before the superclass
 * call and removed in a finally block, so a pooled request thread does not keep them. Before each
 * call, the application is also injected into the servlet's OpenAPI context, but only when it is a
 * different instance from the last one injected.
 */
package de.bellero.adept2.base.communication.rest;

import de.bellero.adept2.model.communication.webservice.ApiLevel;

import io.swagger.v3.jaxrs2.integration.JaxrsOpenApiContext;
import io.swagger.v3.jaxrs2.integration.ServletConfigContextUtils;
import io.swagger.v3.oas.integration.OpenApiContextLocator;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import javax.servlet.ServletConfig;
import javax.ws.rs.core.Application;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriInfo;

public abstract class BaseOpenApiResource extends io.swagger.v3.jaxrs2.integration.resources.BaseOpenApiResource
{
   public static final String API_LEVEL_PARAM = "apiLevel";
   public static final String SORTED = "sorted";

   /**
    * Last application injected, keyed by OpenAPI context id and shared by every subclass instance;
    * it is read and written only inside the synchronized resetAppInContext.
    */
   private static final Map<String, Application> lastApp = new HashMap<>(8);

   @Override
   protected Response getOpenApi(final HttpHeaders headers, final ServletConfig servletConfig, final Application app,
      final UriInfo uriInfo, final String configType) throws Exception
   {
      final Map<String, Object> props = app.getProperties();
      // Precondition: the application properties must hold ThreadLocal instances under both keys,
      // because set is called on them without a null check.
      final ThreadLocal<Integer> reqApiLevel = (ThreadLocal<Integer>)props.get(OpenApiVariables.RC_REQUESTED_API_LEVEL);
      final ThreadLocal<Boolean> sorted = (ThreadLocal<Boolean>)props.get(OpenApiVariables.RC_REQUESTED_SORTED);
      final MultivaluedMap<String, String> qParams = uriInfo.getQueryParameters();
      // A missing parameter gives null, which leaves the requested level untouched; a present one
      // is converted through ApiLevel.Level to its int value.
      final Integer apiLevel = Optional.ofNullable(qParams.getFirst(API_LEVEL_PARAM)).map(ApiLevel.Level::fromString).map(ApiLevel.Level::intValue).orElse(null);
      if (apiLevel != null)
         reqApiLevel.set(apiLevel.intValue());
      // Only the presence of the parameter counts, so both ?sorted and ?sorted=false give TRUE and
      // only its absence gives FALSE.
      sorted.set(Optional.ofNullable(qParams.getFirst(SORTED)).map(s -> Boolean.TRUE).orElse(Boolean.FALSE));
      try
      {
         resetAppInContext(servletConfig, app);
         return super.getOpenApi(headers, servletConfig, app, uriInfo, configType);
      }
      finally
      {
         // The level is removed only when this request set it, which mirrors the conditional set
         // above.
         if (apiLevel != null)
            reqApiLevel.remove();
         sorted.remove();
      }
   }

   /**
    * Injects the application (app) into the open api context of the servlet config if it differs from the
    * application injected last for this context.
    *
    * @param config  servlet config
    * @param app     application to inject
    */
   protected static synchronized void resetAppInContext(final ServletConfig config, final Application app)
   {
      final String contextId = ServletConfigContextUtils.getContextIdFromServletConfig(config);
      // Compares by identity, so an equal but different Application instance still triggers a new
      // injection.
      if (lastApp.get(contextId) != app)
      {
         lastApp.put(contextId, app);
         // A null context id is still recorded in the map but skips injection, and contexts that
         // are not JAX-RS contexts are left unchanged.
         Optional
            .ofNullable(contextId)
            .map(OpenApiContextLocator.getInstance()::getOpenApiContext)
            .filter(JaxrsOpenApiContext.class::isInstance)
            .map(JaxrsOpenApiContext.class::cast)
            .ifPresent(c -> c.app(app));
      }
   }
}
