/*
 * Servlet context that hands every call to the container context taken from the demultiplexing
 * servlet's config, with two exceptions. Adding a DynamicServlet does not reach the container: it
 * yields a DeferredDynamic bound to the demultiplexing servlet, this context and a copy of the
 * container's context init parameters. Removing a servlet by name asks the demultiplexing servlet
 * for its entry, takes it out and destroys it, leaving the default 404 servlet in place.
 * Everything else, including registration lookups, dispatchers, attributes and listeners, is
 * answered by the container.
 */
package de.bellero.adept2.base.servletcontainer.demux;

import de.bellero.adept2.base.servletcontainer.DynamicServlet;
import de.bellero.adept2.base.servletcontainer.DynamicServletContext;
import de.bellero.adept2.util.types.Pair;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.Servlet;
import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;

/**
 * Servlet context of a {@link DemuxServlet}. It passes everything on to the context of the servlet
 * container, except that {@link DynamicServlet}s added after the container has been initialised
 * are registered at the demultiplexing servlet ({@link DeferredDynamic}), which serves them.
 */
public class DeferredServletContext implements DynamicServletContext
{
	/**
	 * Fixed at construction from the config, so it is the context the demultiplexing servlet was
	 * initialised in.
	 */
	protected final ServletContext delegate;

	/**
	 * Target of deferred registrations and removals; its default404 field marks the fallback that
	 * removeServlet leaves alone.
	 */
	protected final DemuxServlet demuxServlet;

	/**
	 * @param config
	 *          the configuration of the demultiplexing servlet, giving the container's context
	 * @param demuxServlet
	 *          the demultiplexing servlet serving the added servlets
	 */
	public DeferredServletContext(ServletConfig config, DemuxServlet demuxServlet)
	{
		this.delegate = config.getServletContext();
		this.demuxServlet = demuxServlet;
	}

	@Override
	public javax.servlet.ServletRegistration.Dynamic addServlet(String servletName, Servlet servlet)
	{
		if (servlet instanceof DynamicServlet)
		{
			// Snapshot of the context init parameters at the time of the call; parameters set
			// later on the container are not seen by this registration.
			Map<String, String> params = new HashMap<>();
			for (String name : Collections.list(delegate.getInitParameterNames()))
			{
				params.put(name, delegate.getInitParameter(name));
			}
			// In this branch the delegate is never called and servletName is not passed on.
			return new DeferredDynamic((DynamicServlet) servlet, demuxServlet, this, params);
		}
		// Any other servlet is registered with the container as usual, under the container's rules
		// on when servlets may be added.
		return delegate.addServlet(servletName, servlet);
	}

	@Override
	public void removeServlet(String servletName)
	{
		// The name is looked up as a target of the demultiplexing servlet; the first element of
		// the returned pair is the servlet found.
		Pair<DynamicServlet, String> pair = demuxServlet.getServletForTarget(servletName);
		// A name that resolves to the default 404 servlet is ignored, so the fallback is never
		// removed or destroyed and the call does nothing.
		if (pair.getFirst() != demuxServlet.default404)
		{
			demuxServlet.removeServletWithMapping(pair.getFirst());
			// destroy runs only after the servlet and its mapping have been taken out of the
			// demultiplexing servlet.
			pair.getFirst().destroy();
		}
	}

	@Override
	public String getContextPath()
	{
		// The context path is the container's, so callers of this context get the same path as the
		// demultiplexing servlet's own context.
		return delegate.getContextPath();
	}

	@Override
	public javax.servlet.ServletContext getContext(String uripath)
	{
		return delegate.getContext(uripath);
	}

	@Override
	public int getMajorVersion()
	{
		// Version numbers are the container's, since this context adds no servlet API level of its
		// own.
		return delegate.getMajorVersion();
	}

	@Override
	public int getMinorVersion()
	{
		return delegate.getMinorVersion();
	}

	@Override
	public int getEffectiveMajorVersion()
	{
		return delegate.getEffectiveMajorVersion();
	}

	@Override
	public int getEffectiveMinorVersion()
	{
		return delegate.getEffectiveMinorVersion();
	}

	@Override
	public String getMimeType(String file)
	{
		return delegate.getMimeType(file);
	}

	@Override
	public java.util.Set<String> getResourcePaths(String path)
	{
		return delegate.getResourcePaths(path);
	}

	@Override
	public java.net.URL getResource(String path) throws java.net.MalformedURLException
	{
		return delegate.getResource(path);
	}

	@Override
	public java.io.InputStream getResourceAsStream(String path)
	{
		return delegate.getResourceAsStream(path);
	}

	@Override
	public javax.servlet.RequestDispatcher getRequestDispatcher(String path)
	{
		return delegate.getRequestDispatcher(path);
	}

	@Override
	public javax.servlet.RequestDispatcher getNamedDispatcher(String name)
	{
		return delegate.getNamedDispatcher(name);
	}

	@Override
	public javax.servlet.Servlet getServlet(String name) throws javax.servlet.ServletException
	{
		// Servlet lookups by name go to the container only; the demultiplexing servlet is not
		// consulted here.
		return delegate.getServlet(name);
	}

	@Override
	public java.util.Enumeration<javax.servlet.Servlet> getServlets()
	{
		return delegate.getServlets();
	}

	@Override
	public java.util.Enumeration<String> getServletNames()
	{
		return delegate.getServletNames();
	}

	@Override
	public void log(String msg)
	{
		delegate.log(msg);
	}

	@Override
	public void log(Exception exception, String msg)
	{
		delegate.log(exception, msg);
	}

	@Override
	public void log(String message, Throwable throwable)
	{
		delegate.log(message, throwable);
	}

	@Override
	public String getRealPath(String path)
	{
		return delegate.getRealPath(path);
	}

	@Override
	public String getServerInfo()
	{
		return delegate.getServerInfo();
	}

	@Override
	public String getInitParameter(String name)
	{
		return delegate.getInitParameter(name);
	}

	@Override
	public java.util.Enumeration<String> getInitParameterNames()
	{
		return delegate.getInitParameterNames();
	}

	@Override
	public boolean setInitParameter(String name, String value)
	{
		// Setting an init parameter goes to the container; because addServlet copies these
		// parameters, a value set here reaches only DynamicServlets added afterwards.
		return delegate.setInitParameter(name, value);
	}

	@Override
	public Object getAttribute(String name)
	{
		return delegate.getAttribute(name);
	}

	@Override
	public java.util.Enumeration<String> getAttributeNames()
	{
		return delegate.getAttributeNames();
	}

	@Override
	public void setAttribute(String name, Object object)
	{
		// Attributes live in the container context, so they are shared with the demultiplexing
		// servlet and everything else using that context.
		delegate.setAttribute(name, object);
	}

	@Override
	public void removeAttribute(String name)
	{
		delegate.removeAttribute(name);
	}

	@Override
	public String getServletContextName()
	{
		return delegate.getServletContextName();
	}

	@Override
	public javax.servlet.ServletRegistration.Dynamic addServlet(String servletName, String className)
	{
		// Servlets added by class name or by class always go to the container; only the instance
		// overload above diverts DynamicServlets.
		return delegate.addServlet(servletName, className);
	}

	@Override
	public javax.servlet.ServletRegistration.Dynamic addServlet(String servletName, Class<? extends javax.servlet.Servlet> servletClass)
	{
		return delegate.addServlet(servletName, servletClass);
	}

	@Override
	public <T extends javax.servlet.Servlet> T createServlet(Class<T> clazz) throws javax.servlet.ServletException
	{
		return delegate.createServlet(clazz);
	}

	@Override
	public javax.servlet.ServletRegistration getServletRegistration(String servletName)
	{
		// Registration lookups are answered by the container alone; the demultiplexing servlet is
		// not asked.
		return delegate.getServletRegistration(servletName);
	}

	@Override
	public java.util.Map<String, ? extends javax.servlet.ServletRegistration> getServletRegistrations()
	{
		return delegate.getServletRegistrations();
	}

	@Override
	public javax.servlet.FilterRegistration.Dynamic addFilter(String filterName, String className)
	{
		return delegate.addFilter(filterName, className);
	}

	@Override
	public javax.servlet.FilterRegistration.Dynamic addFilter(String filterName, javax.servlet.Filter filter)
	{
		// Filters are registered with the container, not with the demultiplexing servlet.
		return delegate.addFilter(filterName, filter);
	}

	@Override
	public javax.servlet.FilterRegistration.Dynamic addFilter(String filterName, Class<? extends javax.servlet.Filter> filterClass)
	{
		return delegate.addFilter(filterName, filterClass);
	}

	@Override
	public <T extends javax.servlet.Filter> T createFilter(Class<T> clazz) throws javax.servlet.ServletException
	{
		return delegate.createFilter(clazz);
	}

	@Override
	public javax.servlet.FilterRegistration getFilterRegistration(String filterName)
	{
		return delegate.getFilterRegistration(filterName);
	}

	@Override
	public java.util.Map<String, ? extends javax.servlet.FilterRegistration> getFilterRegistrations()
	{
		return delegate.getFilterRegistrations();
	}

	@Override
	public javax.servlet.SessionCookieConfig getSessionCookieConfig()
	{
		return delegate.getSessionCookieConfig();
	}

	@Override
	public void setSessionTrackingModes(java.util.Set<javax.servlet.SessionTrackingMode> sessionTrackingModes)
	{
		delegate.setSessionTrackingModes(sessionTrackingModes);
	}

	@Override
	public java.util.Set<javax.servlet.SessionTrackingMode> getDefaultSessionTrackingModes()
	{
		return delegate.getDefaultSessionTrackingModes();
	}

	@Override
	public java.util.Set<javax.servlet.SessionTrackingMode> getEffectiveSessionTrackingModes()
	{
		return delegate.getEffectiveSessionTrackingModes();
	}

	@Override
	public void addListener(String className)
	{
		delegate.addListener(className);
	}

	@Override
	public <T extends java.util.EventListener> void addListener(T t)
	{
		delegate.addListener(t);
	}

	@Override
	public void addListener(Class<? extends java.util.EventListener> listenerClass)
	{
		delegate.addListener(listenerClass);
	}

	@Override
	public <T extends java.util.EventListener> T createListener(Class<T> clazz) throws javax.servlet.ServletException
	{
		return delegate.createListener(clazz);
	}

	@Override
	public javax.servlet.descriptor.JspConfigDescriptor getJspConfigDescriptor()
	{
		return delegate.getJspConfigDescriptor();
	}

	@Override
	public ClassLoader getClassLoader()
	{
		return delegate.getClassLoader();
	}

	@Override
	public void declareRoles(String... roleNames)
	{
		delegate.declareRoles(roleNames);
	}

	@Override
	public String getVirtualServerName()
	{
		return delegate.getVirtualServerName();
	}

}
