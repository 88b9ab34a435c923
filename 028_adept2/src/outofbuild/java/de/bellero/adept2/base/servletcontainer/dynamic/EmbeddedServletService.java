package de.bellero.adept2.base.servletcontainer.dynamic;

import de.bellero.adept2.base.configuration.ConfigurationDescription;
import de.bellero.adept2.base.configuration.ConfigurationException;
import de.bellero.adept2.base.configuration.Property;
import de.bellero.adept2.base.service.AbstractADEPT2Service;
import de.bellero.adept2.base.service.Registry;
import de.bellero.adept2.base.servletcontainer.DynamicServlet;
import de.bellero.adept2.base.servletcontainer.ServletDeploymentException;
import de.bellero.adept2.base.servletcontainer.ServletService;
import de.bellero.adept2.util.ArgChecks;
import de.bellero.adept2.util.types.Pair;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletContext;
import javax.servlet.ServletRegistration;

import org.apache.commons.configuration2.Configuration;

/**
 * Implements deployment of dynamic servlets into an embedding Java-EE web container. In this case, it is the embedding
 * of the ADEPT2 platform into the respective web container. The embedded servlet service provides the respective outer
 * servlet's context for this purpose. A dynamic servlet cannot serve resources itself but can refer to the servlet
 * context of the enclosing servlet/web container so that the latter can serve resources as well, e.g. additional
 * servlets.
 * <p>
 * The embedded servlet service has to be matched correctly to the enclosing context. This means that the URLs of the
 * servlets must be disjoint from those of the enclosing web container; the hierarchical context serves as its
 * identifying part in the URL path. Otherwise a servlet mapping would override the outer web container (if it has not
 * complained about an invalid servlet deployment, already).
 * </p>
 *
 * @see DynamicServlet#servletDeployed(ServletContext, String)
 */
@ConfigurationDescription(
        properties = @Property(name = EmbeddedServletService.CONF_SERVLET_URL,
                               type = Property.Type.URI,
                               isRequired = true,
                               description = "The base URL of the servlet, that is the protocol, the host, the "
                                             + "port and usually the servlet name or the name of the "
                                             + "corresponding deployment file."),
        validator = EmbeddedServletService.ConfigurationValidator.class)
public class EmbeddedServletService extends AbstractADEPT2Service implements ServletService {

  /** Name of the configuration property with the servlet context. */
  public final static String CONF_SERVLET_CONTEXT = "ServletContext";

  /** Name of the configuration property with the URL of the embedding servlet. */
  public final static String CONF_SERVLET_URL = "ServletURL";

  /**
   * Keyed by the hierarchical context exactly as passed to deployWebApp, plus the servlet name.
   * "/proc" and "/proc/" are different keys, so undeployWebApp must be given the same string that
   * was used for deployment.
   */
  protected final Map<Pair<String, String>, Pair<DynamicServlet, ServletContext>> servlets;
  protected final ServletContext sc;
  protected final URL baseUrl;

  public EmbeddedServletService(Configuration conf, Registry registry) throws ConfigurationException {
    this(conf, registry, EmbeddedServletService.class);
  }

  /**
   * The base URL always ends with "/". Relative contexts are resolved against it, and without the
   * slash the last path segment would be replaced instead of extended.
   */
  protected EmbeddedServletService(Configuration conf, Registry registry, Class<?> cls) throws ConfigurationException {
    super(conf, registry, cls);
    this.servlets = new HashMap<>();
    // The cast assumes the validator has already checked the type. An unvalidated configuration
    // holding another type fails here with a ClassCastException.
    this.sc = (ServletContext) conf.getProperty(CONF_SERVLET_CONTEXT);
    String value = conf.getString(CONF_SERVLET_URL);
    if (!value.endsWith("/")) {
      value = value + "/";
    }
    try {
      this.baseUrl = new URL(value);
    } catch (MalformedURLException mue) {
      String msg = "'%s' is not a valid URL for the outer servlet. Inject the valid URL (protocol, host, port, "
                   + "servlet name or name of deployment file) with the configuration key suffix '%s' into the platform "
                   + "bootstrap.";
      msg = String.format(msg, value, CONF_SERVLET_URL);
      throw new ConfigurationException(msg);
    }
  }

  /**
   * {@inheritDoc}
   *
   * @see ServletService#getBaseURL()
   */
  @Override
  public URL getBaseURL() {
    return baseUrl;
  }

  /**
   * Gets a servlet context that can resolve resources relative to a class, which may be deployed to a JAR for example.
   *
   * @param baseClass
   *          class, whose package is the basis for resolving resources; may be <code>null</code>
   * @return servlet context for the base class, or the web container's servlet context, iff <code>null</code> was
   *         passed
   */
  public ServletContext getServletContext(Class<?> baseClass) {
    // With no base class, the outer container's own context is returned. Otherwise a new wrapper
    // around it is created on every call.
    ServletContext ret = this.sc;
    if (baseClass != null) {
      try {
        ret = new BaseResourceServletContext(this.sc, baseClass, this.logger);
      } catch (MalformedURLException mue) {
        throw new RuntimeException(mue);
      }
    }

    return ret;
  }

  @Override
  public URL deployWebApp(String hierarchicalContext, DynamicServlet servlet, Map<String, Object> contextAttrs)
    throws ServletDeploymentException {
    return deployWebApp(hierarchicalContext, null, servlet, null, contextAttrs, null);
  }

  @Override
  public URL deployWebApp(String hierarchicalContext, Class<?> baseClass, DynamicServlet servlet, Map<String, String> initParams,
                          Map<String, Object> contextAttrs, String urlMapping) throws ServletDeploymentException {
    ArgChecks.notEmpty(hierarchicalContext, "hierarchicalContext");
    ArgChecks.notNull(servlet, "servlet");

    // Three spellings of the context are derived. "/proc" gives nonTerm "/proc", term "/proc/" and
    // rel "proc/". "proc/" gives "proc", "proc/" and "proc/".
    String nonTermContext;
    if (hierarchicalContext.endsWith("/")) {
      nonTermContext = hierarchicalContext.substring(0, hierarchicalContext.length() - 1);
    } else {
      nonTermContext = hierarchicalContext;
    }

    String termContext;
    if (hierarchicalContext.endsWith("/")) {
      termContext = hierarchicalContext;
    } else {
      termContext = hierarchicalContext + "/";
    }

    String relContext;
    // The leading slash is dropped so that resolving against the base URL stays below the base
    // path. A leading "/" would resolve against the host root.
    if (termContext.startsWith("/")) {
      relContext = termContext.substring(1, termContext.length());
    } else {
      relContext = termContext;
    }

    ServletContext context = this.getServletContext(baseClass);
    // Attributes are set before the servlet is added, so they are already present on the context
    // it is registered with.
    if (contextAttrs != null) {
      for (Map.Entry<String, Object> entry : contextAttrs.entrySet()) {
        context.setAttribute(entry.getKey(), entry.getValue());
      }
    }

    ServletRegistration.Dynamic dynamic = context.addServlet(servlet.getServletName(), servlet);
    if (dynamic == null) {
      String msg = "The servlet '%s' (context '%s') could not be added, since a servlet with this name is already "
                   + "registered with the web container.";
      msg = String.format(msg, servlet.getServletName(), hierarchicalContext);
      throw new ServletDeploymentException(msg);
    }
    if (initParams != null) {
      dynamic.setInitParameters(initParams);
    }

    // With term "/proc/": a null mapping gives "/proc/", "/x" gives "/proc/x" and "x" gives
    // "/proc/x". An absolute mapping is joined to the non-terminated context to avoid a double
    // slash.
    String mapping;
    if (urlMapping == null) {
      mapping = termContext;
    } else if (urlMapping.startsWith("/")) {
      mapping = nonTermContext + urlMapping;
    } else {
      mapping = termContext + urlMapping;
    }

    String pathMapping = mapping;
    if (pathMapping.endsWith("/")) {
      pathMapping = pathMapping + "*";
    }
    dynamic.addMapping(pathMapping);
    // Loaded on startup so the servlet is initialised eagerly rather than on its first request.
    dynamic.setLoadOnStartup(1);

    // The callback runs before the servlet is recorded. If it throws, the servlet is not in the
    // map and cannot be undeployed through this service.
    servlet.servletDeployed(context, mapping);
    this.servlets.put(new Pair<>(hierarchicalContext, servlet.getServletName()), new Pair<>(servlet, context));
    try {
      return new URL(this.getBaseURL(), relContext);
    } catch (MalformedURLException mue) {
      throw new ServletDeploymentException(mue);
    }
  }

  @Override
  public void undeployWebApp(String hierarchicalContext, String servletName) throws ServletDeploymentException {
    Pair<String, String> pair = new Pair<>(hierarchicalContext, servletName);
    // The entry is removed before the callback, so a failing servletUndeployed still leaves it
    // unregistered here. An unknown key throws rather than being ignored.
    Pair<DynamicServlet, ServletContext> servlet = this.servlets.remove(pair);
    if (servlet != null) {
      servlet.getFirst().servletUndeployed(servlet.getSecond());
    } else {
      String msg = "The servlet '%s' (context '%s') is not deployed to this servlet service. Is all the data for the "
                   + "web application provided?";
      msg = String.format(msg, servletName, hierarchicalContext);
      throw new ServletDeploymentException(msg);
    }
  }

  /**
   * Validates the configuration of the {@link EmbeddedServletService}. There are two requirements:
   * <ol>
   * <li>The configuration of the service must contain a {@link ServletContext} at {@link #CONF_SERVLET_CONTEXT} to
   * enable dynamically deploying servlets.</li>
   * <li>The configuration of the service must contain a valid base URL of the outer servlet, too, at
   * {@link #CONF_SERVLET_URL}.</li>
   * </ol>
   */
  public static class ConfigurationValidator extends de.bellero.adept2.base.configuration.ConfigurationValidator {

    /**
     * Checks run in order: key present, then type, then URL presence, then URL syntax. The URL is
     * checked as given; the constructor appends the trailing slash afterwards.
     */
    @Override
    protected void validate(Configuration conf) throws ConfigurationException {
      if (!conf.containsKey(CONF_SERVLET_CONTEXT)) {
        String msg = "The configuration of the embedded servlet service does not contain the servlet context of the "
                     + "outer servlet. This is required for dynamically deploying servlets. Inject an object of type "
                     + "%s with the configuration key suffix '%s' into the platform bootstrap.";
        msg = String.format(msg, ServletContext.class.getName(), CONF_SERVLET_CONTEXT);
        throw new ConfigurationException(msg);
      }

      Object object = conf.getProperty(CONF_SERVLET_CONTEXT);
      if (!(object instanceof ServletContext)) {
        String msg = "The configuration of the embedded servlet service does not contain a valid object for the "
                     + "servlet context of the outer servlet. This is required for dynamically deploying servlets. "
                     + "Inject an object of type %s with the configuration key suffix '%s' into the platform bootstrap.";
        msg = String.format(msg, ServletContext.class.getName(), CONF_SERVLET_CONTEXT);
        throw new ConfigurationException(msg);
      }

      if (!conf.containsKey(CONF_SERVLET_URL)) {
        String msg = "The configuration of the embedded servlet service does not contain the URL of the outer "
                     + "servlet. This is required for dynamically deploying servlets. Inject the valid URL (protocol, "
                     + "host, port, servlet name or name of deployment file) with the configuration key suffix '%s' "
                     + "into the platform bootstrap.";
        msg = String.format(msg, CONF_SERVLET_URL);
        throw new ConfigurationException(msg);
      }

      String value = conf.getString(CONF_SERVLET_URL);
      try {
        new URL(value);
      } catch (MalformedURLException mue) {
        String msg = "'%s' is not a valid URL for the outer servlet. Inject the valid URL (protocol, host, port, "
                     + "servlet name or name of deployment file) with the configuration key suffix '%s' into the "
                     + "platform bootstrap.";
        msg = String.format(msg, value, CONF_SERVLET_URL);
        throw new ConfigurationException(msg);
      }
    }
  }
}
