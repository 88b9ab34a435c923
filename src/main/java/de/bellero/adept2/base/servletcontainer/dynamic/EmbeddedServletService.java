package de.bellero.adept2.base.servletcontainer.dynamic;

import de.bellero.adept2.base.configuration.ConfigurationDescription;
import de.bellero.adept2.base.configuration.ConfigurationException;
import de.bellero.adept2.base.configuration.Property;
import de.bellero.adept2.base.service.AbstractADEPT2Service;
import de.bellero.adept2.base.service.Registry;
import de.bellero.adept2.base.servletcontainer.DynamicServlet;
import de.bellero.adept2.base.servletcontainer.DynamicServletContext;
import de.bellero.adept2.base.servletcontainer.ServletDeploymentException;
import de.bellero.adept2.base.servletcontainer.ServletService;
import de.bellero.adept2.base.servletcontainer.demux.DeferredDynamic;
import de.bellero.adept2.util.ArgChecks;
import de.bellero.adept2.util.types.Pair;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.ServletRegistration;

import org.apache.commons.configuration2.Configuration;

/**
 * Default implementation of a servlet service for dynamically deployed open
 * web applications and servlets on the same server (i.e., with the same
 * servlet and servlet container) as ADEPT2.
 * It allows open servlets from the same servlet, but with a different
 * hierarchy than the servlet itself. This is because one cannot (servlet 3.0
 * specs) create new servlet context programmatically.
 * For a description of the configuration for this service read the
 * documentation of this class.
 * 
 */
@ConfigurationDescription(properties = {

		@Property(name = EmbeddedServletService.CONF_SERVLET_URL,
				type = Property.Type.URI,
				isRequired = true,
				description = "The base URL of the servlet, that is the protocol, the host, the port and usually the servlet "
						+ "name or the name of the corresponding deployment file." ) },

		validator = EmbeddedServletService.ConfigurationValidator.class)
public class EmbeddedServletService extends AbstractADEPT2Service implements ServletService
{
	/** Key for the context of the embedding servlet container. */
	public static final String CONF_SERVLET_CONTEXT = "ServletContext";
	/** Key for the URL of the embedding servlet */
	public static final String CONF_SERVLET_URL = "ServletURL";

	// Keyed by the hierarchical context exactly as passed to deployWebApp plus the servlet name,
	// so undeploying needs the identical string; "foo" and "foo/" are different keys.
	protected final ConcurrentMap<Pair<String, String>, Pair<DynamicServlet, ServletContext>> servlets = new ConcurrentHashMap<>();
	protected final ServletContext sc;
	protected final URL baseUrl;

	/**
	 * Constructor for main bootstrap
	 * 
	 * @param conf
	 *          the service configuration
	 * @param greg
	 *          the global registry
	 * @throws ConfigurationException
	 *           if the configuration of this service is not valid (see documentation of this service for
	 *           required properties)
	 */
	public EmbeddedServletService(Configuration conf, Registry greg) throws ConfigurationException
	{
		this(conf, greg, EmbeddedServletService.class);
	}

	protected EmbeddedServletService(Configuration conf, Registry globalRegistry, Class<?> concreteClass)
			throws ConfigurationException
	{
		super(conf, globalRegistry, concreteClass);

		// Get the servlet context of the outer container
		this.sc = conf.get(ServletContext.class, CONF_SERVLET_CONTEXT);
		String urlStr = conf.getString(CONF_SERVLET_URL);
		if (!urlStr.endsWith("/"))
			urlStr += "/";
		try
		{
			this.baseUrl = new URL(urlStr);
		} catch (MalformedURLException e)
		{
			String msg = "'%s' is not a valid URL for the outer servlet. Inject the valid URL (protocol, host, port, servlet name or "
					+ "name of deployment file) with the configuration key suffix '%s' into the platform bootstrap.";
			msg = String.format(msg, urlStr, EmbeddedServletService.CONF_SERVLET_URL);
			throw new ConfigurationException(msg);
		}
	}

	@Override
	public URL getBaseURL()
	{
		return this.baseUrl;
	}

	/**
	 * Get the ServletContext of the outer servlet, or create and return a ServletContext for
	 * reading resources relative to the package of given class.
	 * 
	 * @param baseClass
	 *          the class, whose package is the basis to resolve relative resource paths.
	 *          May be <code>null</code>; in this case, the outer servlet's context is returned.
	 * @return A ServletContext for reading resources relative to the given base class' package.
	 */
	public ServletContext getServletContext(Class<?> baseClass)
	{
		// Without a base class the outer context itself is returned, so attributes and servlets go
		// directly onto the shared container context.
		ServletContext ret = this.sc;
		if (baseClass != null)
		{
			try
			{
				ret = new BaseResourceServletContext(sc, baseClass, this.logger);
			} catch (MalformedURLException e)
			{
				throw new RuntimeException(e);
			}
		}

		return ret;
	}

	@Override
	public URL deployWebApp(String hierarchicalContext, DynamicServlet servlet, Map<String, Object> contextAttrs)
			throws ServletDeploymentException
	{
		return deployWebApp(hierarchicalContext, null, servlet, null, contextAttrs, null);
	}

	@Override
	public URL deployWebApp(String hierarchicalContext, Class<?> baseClass, DynamicServlet servlet,
			Map<String, String> initParams, Map<String, Object> contextAttrs, String urlMapping)
			throws ServletDeploymentException
	{
		return deployWebApp(hierarchicalContext, baseClass, servlet, initParams, contextAttrs, urlMapping, false);
	}

	@Override
	public URL deployWebApp(String hierarchicalContext, Class<?> baseClass, DynamicServlet servlet,
			Map<String, String> initParams, Map<String, Object> contextAttrs, String urlMapping, boolean isAsyncSupported)
			throws ServletDeploymentException
	{
		ArgChecks.notEmpty(hierarchicalContext, "hierarchicalContext");
		ArgChecks.notNull(servlet, "servlet");

		// Three forms of the context. For "/foo/": trimmed "/foo", leading "/foo/", short "foo/".
		// For "foo": trimmed "foo", leading "foo/", short "foo/".
		String leadingContextTrimmed = hierarchicalContext;
		if (hierarchicalContext.endsWith("/"))
			leadingContextTrimmed = hierarchicalContext.substring(0, hierarchicalContext.length() - 1);

		String leadingContext = hierarchicalContext;
		if (!hierarchicalContext.endsWith("/"))
			leadingContext += "/";

		String relDeploymentUrlShort = leadingContext;
		// The leading slash is dropped so the returned URL stays below the base URL instead of
		// resolving against the host root.
		if (leadingContext.startsWith("/"))
			relDeploymentUrlShort = leadingContext.substring(1, leadingContext.length());

		ServletContext context = getServletContext(baseClass);

		if (contextAttrs != null)
		{
			for (Map.Entry<String, Object> entry : contextAttrs.entrySet())
				context.setAttribute(entry.getKey(), entry.getValue());
		}

		// The servlet and the context attributes are added before the mapping is checked, so a
		// conflicting mapping still leaves them in the context.
		ServletRegistration.Dynamic dynamic = context.addServlet(servlet.getServletName(), servlet);
		if (dynamic == null)
		{
			String msg = "The servlet '%s' (context '%s') could not be added, since a servlet with this name is already "
					+ "registered with the web container.";
			msg = String.format(msg, servlet.getServletName(), hierarchicalContext);
			throw new ServletDeploymentException(msg);
		}
		if (initParams != null)
			dynamic.setInitParameters(initParams);

		// If no URL mapping is declared, default to the leading context.
		String mapping;
		// The URL mapping is absolute or relative - depending on what the
		// servlet deploys.
		if (urlMapping == null)
			mapping = leadingContext;
		else if (urlMapping.startsWith("/"))
			mapping = leadingContextTrimmed + urlMapping;
		else
			mapping = leadingContext + urlMapping;

		// Append a wildcard in case a directory mapping is given through
		// the slash at the end. This should ensure that all sub requests
		// are also mapped to the servlet.
		String pathMapping = mapping;
		if (pathMapping.endsWith("/"))
			pathMapping += "*";

		// A wildcard mapping gets a leading slash, i.e. it is made absolute with respect to the
		// context path, even for relative URLs.
		if (pathMapping.endsWith("*") && 1 < pathMapping.length() && !pathMapping.startsWith("/"))
		{
			pathMapping = "/" + pathMapping;
			mapping = "/" + mapping;
		}

		// The hierarchical path always starts with a slash and never ends with one, e.g. "/foo".
		String hierPath;
		if (leadingContextTrimmed.startsWith("/"))
		{
			hierPath = leadingContextTrimmed;
		} else
		{
			hierPath = "/" + leadingContextTrimmed;
		}

		// addMapping returns the mappings already taken by other servlets; a null result is
		// treated as a conflict as well.
		Set<String> existingMapping = dynamic.addMapping(pathMapping);

		if (existingMapping == null || !existingMapping.isEmpty())
		{
			String msg = "Cannot deploy servlet '%s'. It requests the mapping(s) '%s' but the mapping(s) '%s' "
					+ "are already used by different servlets.";
			msg = String.format(msg, servlet.getServletName(), pathMapping, existingMapping);
			throw new ServletDeploymentException(msg);
		}

		if (isAsyncSupported)
		{
			dynamic.setAsyncSupported(isAsyncSupported);
		}

		// Deferred registrations are initialised with the hierarchical path. Other registrations
		// are loaded on startup and told their mapping, not the wildcard path mapping.
		if (dynamic instanceof DeferredDynamic)
		{
			try
			{
				((DeferredDynamic) dynamic).init(hierPath);
			} catch (ServletException se)
			{
				throw new ServletDeploymentException(se);
			}
		} else
		{
			dynamic.setLoadOnStartup(1);
			servlet.servletDeployed(context, Collections.singleton(mapping));
		}
		// Recorded only after mapping and initialisation succeeded; a second deployment with the
		// same key replaces the earlier entry.
		this.servlets.put(new Pair<>(hierarchicalContext, servlet.getServletName()),
				new Pair<DynamicServlet, ServletContext>(servlet, context));

		try
		{
			return new URL(getBaseURL(), relDeploymentUrlShort);
		} catch (MalformedURLException mue)
		{
			throw new ServletDeploymentException(mue);
		}
	}

	@Override
	public void undeployWebApp(String hierarchicalContext, String servletName) throws ServletDeploymentException
	{
		Pair<String, String> pair = new Pair<>(hierarchicalContext, servletName);
		// The entry is removed before the servlet is detached, so it is gone from the map even if
		// the following calls fail.
		Pair<DynamicServlet, ServletContext> servlet = this.servlets.remove(pair);
		if (servlet != null)
		{
			// The check uses the outer context, not the context stored at deployment. The servlet
			// is notified with its stored context only when the outer context cannot remove
			// servlets itself.
			ServletContext context = getServletContext(null);
			if (context instanceof DynamicServletContext)
			{
				((DynamicServletContext) context).removeServlet(servletName);
			} else
			{
				servlet.getFirst().servletUndeployed(servlet.getSecond());
			}
		} else
		{
			// An unknown context and name pair is an error, not a silent no-op.
			String msg = "The servlet '%s' (context '%s') is not deployed to this servlet service. "
					+ "Is all the data for the web application provided?";
			msg = String.format(msg, servletName, hierarchicalContext);
			throw new ServletDeploymentException(msg);
		}
	}

	// ///////////////////////////////////////////////////////////////////////////
	// INNER CLASSES
	// ///////////////////////////////////////////////////////////////////////////

	public static class ConfigurationValidator extends de.bellero.adept2.base.configuration.ConfigurationValidator
	{

		/**
		 * Checks presence, type and URL syntax at validation time, so the constructor can cast and
		 * parse without further checks. The constructor adds the trailing slash only after this
		 * check.
		 */
		@Override
		protected void validate(Configuration conf) throws ConfigurationException
		{
			if (!conf.containsKey(CONF_SERVLET_CONTEXT))
			{
				String msg = "The configuration of the embedded servlet service does not contain the servlet context of the outer "
						+ "servlet. This is required for dynamically deploying servlets. Inject an object of type %s with the "
						+ "configuration key suffix '%s' into the platform bootstrap.";
				msg = String.format(msg, ServletContext.class.getName(), CONF_SERVLET_CONTEXT);
				throw new ConfigurationException(msg);
			}

			// Present but of the wrong type fails here, which includes a null value.
			Object object = conf.get(Object.class, CONF_SERVLET_CONTEXT, null);
			if (!(object instanceof ServletContext))
			{
				String msg = "The configuration of the embedded servlet service does not contain a valid object for the servlet "
						+ "context of the outer servlet. This is required for dynamically deploying servlets. Inject an object of "
						+ "type %s with the configuration key suffix '%s' into the platform bootstrap.";
				msg = String.format(msg, ServletContext.class.getName(), CONF_SERVLET_CONTEXT);
				throw new ConfigurationException(msg);
			}

			if (!conf.containsKey(CONF_SERVLET_URL))
			{
				String msg = "The configuration of the embedded servlet service does not contain the URL of the outer "
						+ "servlet. This is required for dynamically deploying servlets. Inject the valid URL "
						+ "(protocol, host, port, servlet name or name of deployment file) with the configuration key suffix '%s' into "
						+ "the platform bootstrap.";
				msg = String.format(msg, CONF_SERVLET_URL);
				throw new ConfigurationException(msg);
			}

			String urlStr = conf.getString(CONF_SERVLET_URL);
			try
			{
				new URL(urlStr);
			} catch (MalformedURLException e)
			{
				String msg = "'%s' is not a valid URL for the outer servlet. Inject the valid URL "
						+ "(protocol, host, port, servlet name or name of deployment file) with the configuration key suffix '%s' into "
						+ "the platform bootstrap.";
				msg = String.format(msg, urlStr, EmbeddedServletService.CONF_SERVLET_URL);
				throw new ConfigurationException(msg);
			}
		}
	}

}
