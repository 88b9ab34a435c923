package de.bellero.adept2.base.communication.rest;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;

import de.bellero.adept2.base.communication.ADEPT2RemoteObjectIdentifierFactory;
import de.bellero.adept2.base.communication.rest.handling.ExceptionLogger;
import de.bellero.adept2.base.communication.rest.handling.RequestHandlerFilter;
import de.bellero.adept2.base.communication.rest.handling.ResponseHandlerFilter;
import de.bellero.adept2.base.communication.rest.validation.ValidationConfigurationContextResolver;
import de.bellero.adept2.base.communication.webservice.AbstractWsServiceExport;
import de.bellero.adept2.base.configuration.AbortServiceException;
import de.bellero.adept2.base.service.ADEPT2Service;
import de.bellero.adept2.base.service.LogService;
import de.bellero.adept2.base.service.ServiceAccess;
import de.bellero.adept2.base.servletcontainer.DynamicServlet;
import de.bellero.adept2.base.servletcontainer.DynamicServletWrapper;
import de.bellero.adept2.base.servletcontainer.ServletDeploymentException;
import de.bellero.adept2.base.servletcontainer.ServletService;
import de.bellero.adept2.base.sessionmanagement.SessionFactory;
import de.bellero.adept2.util.types.Pair;

import java.lang.reflect.InvocationTargetException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.function.Supplier;
import java.util.logging.Level;

import javax.servlet.http.HttpServlet;
import javax.ws.rs.Priorities;

import org.glassfish.jersey.jackson.internal.jackson.jaxrs.json.JacksonJaxbJsonProvider;
import org.glassfish.jersey.logging.LoggingFeature;
import org.glassfish.jersey.logging.LoggingFeature.Verbosity;
import org.glassfish.jersey.message.DeflateEncoder;
import org.glassfish.jersey.message.GZipEncoder;
import org.glassfish.jersey.server.ResourceConfig;
import org.glassfish.jersey.server.filter.EncodingFilter;
import org.glassfish.jersey.server.monitoring.ApplicationEventListener;
import org.glassfish.jersey.server.monitoring.RequestEventListener;
import org.glassfish.jersey.server.validation.ValidationFeature;
import org.glassfish.jersey.servlet.ServletContainer;

/**
 * Exports each service as its own web app with a Jersey servlet. The export data is the service
 * resource plus the web app name, which is needed again to undeploy.
 */
public class RestServiceExport extends AbstractWsServiceExport<Pair<ServiceResource, String>>
{
   protected final URL webAppBaseUrl;
   protected final int logEntitySize;
   protected final boolean enableGzip;
   protected final Locale validationLocale;
   protected final ServiceResourceConfig srConf;
   
   protected ObjectMapper objectMapper;

   /**
    * Constructor.
    *
    * @param sfSupplier       Supplier for the session factory.
    * @param serviceUris      List of known service URIs.
    * @param serviceAccess    The {@link ServiceAccess} of the ADEPT2 Core instance with the implementation of services to be
    *                         provided. Used to get the hierarchical instance names of services.
    * @param webAppPrefix     Prefix for the web app name. The instance name in hierarchical form is appended to get the names of
    *                         the web apps for REST web services.
    * @param servletService   The servlet service used to deploy servlets for REST communication.
    * @param javadocServUrl   Base URL of the Javadoc servlet. Used for links to the Javadoc in the OpenAPI documentation.
    * @param wsClassPrefix    Prefix for the class of the web service to be loaded.
    * @param logEntitySize    Number of characters to log for the entity of requests and responses. If 0, suppress logging of entity
    *                         characters. For negative values, suppress logging at all.
    * @param enableGzip       Flag to enable GZIP compression for the communication.
    * @param validationLocale Locale for the variable validation. If {@code null}, no validation will be performed.
    * @param srConf           The configurations of the service resource.
    * @param roiFactory       The factory to create {@link de.bellero.adept2.model.ids.ADEPT2RemoteObjectIdentifier}s.
    * @param logService       The log service.
    * @throws AbortServiceException The base URL of the web apps cannot be created.
    */
   public RestServiceExport(final Supplier<SessionFactory> sfSupplier, final URI[] serviceUris,
      final ServiceAccess serviceAccess, final String webAppPrefix, final ServletService servletService, final URL javadocServUrl,
      final String wsClassPrefix, final int logEntitySize, final boolean enableGzip, final Locale validationLocale,
      final ServiceResourceConfig srConf, final ADEPT2RemoteObjectIdentifierFactory roiFactory, final LogService logService)
      throws AbortServiceException
   {
      super(sfSupplier, serviceUris, serviceAccess, webAppPrefix, servletService, javadocServUrl, wsClassPrefix, "Rest", roiFactory, logService);
      try
      {
         webAppBaseUrl = new URL(servletService.getBaseURL(), webAppPrefix);
      }
      catch (final MalformedURLException mue)
      {
         String msg = "Cannot create web app base URL consisting of base URL of servlet '%s' and the prefix for web app '%s'. Please check whether the web app name prefix is not valid.";
         msg = String.format(msg, servletService.getBaseURL(), webAppPrefix);
         throw new AbortServiceException(msg, mue);
      }
      // Clamped to Integer.MAX_VALUE - 1. Zero and negative values pass unchanged; they select the
      // logging mode in createServlet.
      this.logEntitySize = Math.min(logEntitySize, Integer.MAX_VALUE - 1);
      this.enableGzip = enableGzip;
      this.validationLocale = validationLocale;
      this.srConf = srConf;
   }

   @Override
   protected Pair<URI, Pair<ServiceResource, String>> prepareExport(final String servType, final String simpleName,
      final Class<? extends ADEPT2Service> servIface, final String wsImplName)
      throws ClassNotFoundException, AbortServiceException
   {
      // The cast is unchecked. A class that is not a ServiceResource fails with a
      // ClassCastException when assigned below, and that exception is not turned into an
      // AbortServiceException.
      final Class<? extends ServiceResource> wsImplClass = (Class<? extends ServiceResource>)Class.forName(wsImplName);
      final ServiceResource serviceResource;
      try
      {
         // Requires an accessible no-argument constructor. Reflection failures are reported as
         // AbortServiceException.
         serviceResource = wsImplClass.getDeclaredConstructor().newInstance();
      }
      catch (NoSuchMethodException | InstantiationException | IllegalAccessException | InvocationTargetException e)
      {
         String msg = "Cannot find the class '%s' as REST service resource for the service '%s' ('%s').";
         msg = String.format(msg, wsImplName, serviceAccess.getHierarchicalInstanceName(servType, simpleName),
            servIface.getCanonicalName());
         throw new AbortServiceException(msg, e);
      }
      
      final Pair<URI, String> ret = deployWebApp(servType, simpleName, serviceResource);
      if (logger.isLoggable(Level.INFO))
      {
         String msg = "Successfully deployed REST web service servlet for service '/%s/%s', interface '%s' using web service class '%s'. The service URI is '%s'.";
         msg = String.format(msg, servType, simpleName, servIface.getName(), wsImplName, ret.getFirst());
         logger.info(msg);
      }
      // Keeps the resource and the web app name together so unregisterService can undeploy and
      // unregister later.
      return new Pair<>(ret.getFirst(), new Pair<>(serviceResource, ret.getSecond()));
   }

   @Override
   protected void export(final URI serviceUri, final Class<? extends ADEPT2Service> serviceInterface,
      final ADEPT2Service service, final Pair<ServiceResource, String> resPair) throws AbortServiceException
   {
      // The object mapper is passed as a method reference, so it is only created when the resource
      // first asks for it.
      resPair.getFirst().exportService(service, sfSupplier, serviceUris, webAppBaseUrl, serviceAccess, this::getObjectMapper);
   }

   @Override
   protected void unregisterService(final Pair<ServiceResource, String> resPair)
   {
      try
      {
         // A failed undeploy is only logged, so the resource is still unregistered.
         servletService.undeployWebApp(resPair.getSecond(), resPair.getSecond());
      }
      catch (final ServletDeploymentException e1)
      {
         String msg = "Problems undeploying REST web service servlet '%s'. Continuing to unregister service resource. Redeployment of "
            + "the servlet when reexporting the REST web service could fail too.";
         msg = String.format(msg, resPair.getSecond());
         logger.warning(msg);
      }
      resPair.getFirst().unregisterService();
   }

   /**
    * Creates and deploys a servlet for the web services.
    *
    * @param serviceType         The type of the service implementation.
    * @param simpleServiceName   The simple identifier of the service implementation.
    * @param serviceResource     The implementation of this service. The REST API of the service is provided by this instance.
    * @return The URI of the web service servlet for the REST service and the web app name.
    * @throws AbortServiceException Could not deploy the servlet for the REST communication.
    */
   protected Pair<URI, String> deployWebApp(final String serviceType,
      final String simpleServiceName, final ServiceResource serviceResource) throws AbortServiceException
   {
      // deploy web application with the REST servlet
      final String serviceName = serviceAccess.getHierarchicalInstanceName(serviceType, simpleServiceName);
      // Prefix and hierarchical name are concatenated directly; no separator is added.
      final String webAppName = String.format("%s%s", webAppPrefix, serviceName);
      if (logger.isLoggable(Level.FINER))
      {
         String msg = "About to deploy servlet for REST web service for service '/%s/%s' with the the ServiceResource '%s' ('%s').";
         msg = String.format(msg, serviceType, simpleServiceName, serviceResource, serviceResource.getClass().getName());
         logger.finer(msg);
      }
      final Pair<HttpServlet, ResourceConfig> pair = createServlet(serviceResource);
      final HttpServlet restServlet = pair.getFirst();
      final DynamicServlet servlet = new DynamicServletWrapper(webAppName, restServlet);
      final Map<String, String> params = getInitParams(serviceResource.getClass().getName(), pair.getSecond());
      URL servUrl;
      try
      {
         servUrl = servletService.deployWebApp(webAppName, null, servlet, params, null, "/*", true);
      }
      catch (final ServletDeploymentException sde)
      {
         String msg = "Could not deploy the servlet for the rest communication service.";
         throw new AbortServiceException(msg, sde);
      }
      URI serviceUri;
      try
      {
         serviceUri = servUrl.toURI();
      }
      catch (final URISyntaxException use)
      {
         String msg = "Transformation of the URL '%s' of the deployed web service servlet to a URI failed. This can be a problem of "
            + "the servlet configuration or the service instance name.";
         msg = String.format(msg, servUrl);
         throw new AbortServiceException(msg, use);
      }
      return new Pair<>(serviceUri, webAppName);
   }

   /**
    * Create servlet for the given service resource. The servlet parameter
    * for enabling validation are added, if {@link #validationLocale} is
    * set.
    *
    * @param serviceResource   The service resource with the implementation
    *                          of the service.
    * @return Set up servlet and resource config.
    */
   protected Pair<HttpServlet, ResourceConfig> createServlet(final ServiceResource serviceResource)
   {
      // The OpenAPI resources are registered alongside the service resource, so each web app
      // serves its own API description.
      final ResourceConfig rc = new ResourceConfig(OpenApiResource.class, AcceptHeaderOpenApiResource.class);
      rc.register(serviceResource);

      // Add the different handlers for the original functionality
      final ResponseHandler respHandler = new ResponseHandlerFilter();
      // Priorities.HEADER_DECORATOR is 3000, and the request filter gets 3100. Jersey runs request
      // filters in ascending priority and response filters in descending priority.
      rc.register(respHandler, Priorities.HEADER_DECORATOR);
      final RequestHandler reqHandler = new RequestHandlerFilter();
      rc.register(reqHandler, Priorities.HEADER_DECORATOR + 100);
      // Must come after both handlers exist and before the mappers below, which need the returned
      // ExceptionHandler.
      final ExceptionHandler excpHandler = serviceResource.init(reqHandler, respHandler, srConf);
      rc.register(new ExceptionMapper(excpHandler), javax.ws.rs.ext.ExceptionMapper.class);
      rc.register(new ResponseErrorMapper(excpHandler), org.glassfish.jersey.server.spi.ResponseErrorMapper.class);
      rc.register(new ExceptionLogger(excpHandler, logService), ApplicationEventListener.class, RequestEventListener.class);
      
      Verbosity verb = null;
      // Negative means no logging feature. Zero logs headers only. A positive value logs payload
      // text up to logEntitySize characters.
      if (logEntitySize >= 0)
      {
         verb = Verbosity.HEADERS_ONLY;
         if (logEntitySize > 0)
            verb = Verbosity.PAYLOAD_TEXT;
         rc.register(new LoggingFeature(logger, Level.FINE, verb, logEntitySize));
      }
      
      if (enableGzip)
         EncodingFilter.enableFor(rc, GZipEncoder.class, DeflateEncoder.class);
      
      if (validationLocale != null)
      {
         rc.register(new ValidationFeature());
         // Customized context resolver for the validation configuration
         rc.register(ValidationConfigurationContextResolver.class);
         // Additional configuration
         rc.property("ValidationLocale", validationLocale);
      }
      
      final JacksonJaxbJsonProvider jjjp = new JacksonJaxbJsonProvider();
      jjjp.disable(SerializationFeature.WRITE_DATES_AS_TIMESTAMPS);
      jjjp.disable(SerializationFeature.WRITE_DURATIONS_AS_TIMESTAMPS);
      rc.register(jjjp);
      // This is the provider's own mapper. Registering JavaTimeModule after rc.register still
      // affects it, and StringProvider and ByteArrayProvider serialize with the same settings.
      final ObjectMapper om = jjjp.locateMapper(null, null);
      om.registerModule(new JavaTimeModule());
      rc.register(new StringProvider(om));
      rc.register(new ByteArrayProvider(om));

      // Disable wadl
      rc.property("jersey.config.server.wadl.disableWadl", Boolean.TRUE);
      // Make sure, that messages are sent to the client if errors occur
      rc.property("jersey.config.server.response.setStatusOverSendError", Boolean.TRUE);
      rc.property("jersey.config.server.exception.processResponseErrors", Boolean.TRUE);
      // Add entity of validation exception response
      rc.property("jersey.config.beanValidation.enableOutputValidationErrorEntity.server", Boolean.TRUE);
      
      if (logger.isLoggable(Level.FINER))
      {
         String msg = "Created resource config for REST web service with ServiceResource '%s' ('%s'). Validation locale is '%s', logging is %s.";
         msg = String.format(msg, serviceResource, serviceResource.getClass().getName(), validationLocale,
            verb == null ? "disabled" : verb.name());
         logger.finer(msg);
      }

      // The ResourceConfig is returned as well so getInitParams can add the OpenAPI properties
      // before deployment.
      return new Pair<>(new ServletContainer(rc), rc);
   }

   /**
    * Builds the servlet init parameters for Swagger OpenAPI. It stores per-app values as
    * ResourceConfig properties and global replacements in OpenApiVariables.
    */
   protected Map<String, String> getInitParams(final String wsImplName, final ResourceConfig rc)
   {
      final Map<String, String> params = new HashMap<>(4);
      params.put("openApi.configuration.prettyPrint", Boolean.TRUE.toString());
      params.put("openApi.configuration.resourceClasses", wsImplName);
      params.put("openApi.configuration.readerClass", "de.bellero.ilm.ws.rest.base.service.openapi.OpenApiReader");
      // Disable OpenAPI caching
      params.put("openApi.configuration.cacheTTL", Long.toString(0));
      
      String javadocServletUrl = javadocServUrl.toString();
      if (!javadocServletUrl.endsWith("/"))
         javadocServletUrl += "/";
      
      // A fresh ThreadLocal is created per web app. BaseOpenApiResource.getOpenApi needs both to
      // be present.
      rc.property(OpenApiVariables.RC_REQUESTED_API_LEVEL, new ThreadLocal<Integer>());
      rc.property(OpenApiVariables.RC_REQUESTED_SORTED, new ThreadLocal<Boolean>());
      rc.property(OpenApiVariables.RC_JAVADOC_SERVLET_BASE_URL, javadocServletUrl);
      
      // Provide own OpenAPI Filter
      params.put("openApi.configuration.filterClass", "de.bellero.ilm.ws.rest.base.service.openapi.OpenApiFilter");

      // Remove the trailing slash of the base url
      javadocServletUrl = javadocServletUrl.substring(0, javadocServletUrl.length() - 1);

      // Replaces the static maps, so the last deployed web app wins for all. The servlet name is
      // the web app prefix, not the full web app name.
      OpenApiVariables.variousRepl = new HashMap<>(2);
      OpenApiVariables.variousRepl.put(OpenApiVariables.WEB_SERVICE_HOST_NAME, servletService.getBaseURL().getHost());
      OpenApiVariables.variousRepl.put(OpenApiVariables.WEB_SERVICE_SERVLET_NAME, webAppPrefix);
      OpenApiVariables.extDocRepl = new HashMap<>(1);
      OpenApiVariables.extDocRepl.put(OpenApiVariables.JAVADOC_SERVLET_BASE_URL, javadocServletUrl);

      // Immutable map. The default count is stored as a decimal string, for example 50 becomes
      // "50".
      final Map<String, String> map = Map.of(OpenApiVariables.ITERATOR_DEFAULT_COUNT,
         Integer.toString(srConf.getIteratorDefaultCount()));
      rc.property(OpenApiVariables.RC_DEF_VALUE_REPL, map);
      
      if (logger.isLoggable(Level.FINER))
      {
         String msg = "Created servlet init parameter for OpenAPI for REST web service '%s'. Base URL of the Javadoc Servlet is '%s'.";
         msg = String.format(msg, wsImplName, javadocServletUrl);
         logger.finer(msg);
      }
      
      return params;
   }

   /**
    * Created lazily and synchronized so concurrent callers share one instance. This mapper is
    * separate from the Jersey provider's mapper. It also ignores unknown properties and leaves
    * streams it reads from open.
    */
   protected synchronized ObjectMapper getObjectMapper()
   {
      if (objectMapper == null)
      {
         objectMapper = new ObjectMapper();
         objectMapper.registerModule(new JavaTimeModule());
         objectMapper.disable(SerializationFeature.WRITE_DATES_AS_TIMESTAMPS)
            .disable(SerializationFeature.WRITE_DURATIONS_AS_TIMESTAMPS)
            .disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES)
            .disable(JsonParser.Feature.AUTO_CLOSE_SOURCE);
      }
      return objectMapper;
   }
}
