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
	protected final ServletContext delegate;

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
			Map<String, String> params = new HashMap<>();
			for (String name : Collections.list(delegate.getInitParameterNames()))
			{
				params.put(name, delegate.getInitParameter(name));
			}
			return new DeferredDynamic((DynamicServlet) servlet, demuxServlet, this, params);
		}
		return delegate.addServlet(servletName, servlet);
	}

	@Override
	public void removeServlet(String servletName)
	{
		Pair<DynamicServlet, String> pair = demuxServlet.getServletForTarget(servletName);
		if (pair.getFirst() != demuxServlet.default404)
		{
			demuxServlet.removeServletWithMapping(pair.getFirst());
			pair.getFirst().destroy();
		}
	}

	@Override
	public String getContextPath()
	{
		return delegate.getContextPath();
	}

	@Override
	public javax.servlet.ServletContext getContext(String arg0)
	{
		return delegate.getContext(arg0);
	}

	@Override
	public int getMajorVersion()
	{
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
	public String getMimeType(String arg0)
	{
		return delegate.getMimeType(arg0);
	}

	@Override
	public java.util.Set<String> getResourcePaths(String arg0)
	{
		return delegate.getResourcePaths(arg0);
	}

	@Override
	public java.net.URL getResource(String arg0) throws java.net.MalformedURLException
	{
		return delegate.getResource(arg0);
	}

	@Override
	public java.io.InputStream getResourceAsStream(String arg0)
	{
		return delegate.getResourceAsStream(arg0);
	}

	@Override
	public javax.servlet.RequestDispatcher getRequestDispatcher(String arg0)
	{
		return delegate.getRequestDispatcher(arg0);
	}

	@Override
	public javax.servlet.RequestDispatcher getNamedDispatcher(String arg0)
	{
		return delegate.getNamedDispatcher(arg0);
	}

	@Override
	public javax.servlet.Servlet getServlet(String arg0) throws javax.servlet.ServletException
	{
		return delegate.getServlet(arg0);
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
	public void log(String arg0)
	{
		delegate.log(arg0);
	}

	@Override
	public void log(Exception arg0, String arg1)
	{
		delegate.log(arg0, arg1);
	}

	@Override
	public void log(String arg0, Throwable arg1)
	{
		delegate.log(arg0, arg1);
	}

	@Override
	public String getRealPath(String arg0)
	{
		return delegate.getRealPath(arg0);
	}

	@Override
	public String getServerInfo()
	{
		return delegate.getServerInfo();
	}

	@Override
	public String getInitParameter(String arg0)
	{
		return delegate.getInitParameter(arg0);
	}

	@Override
	public java.util.Enumeration<String> getInitParameterNames()
	{
		return delegate.getInitParameterNames();
	}

	@Override
	public boolean setInitParameter(String arg0, String arg1)
	{
		return delegate.setInitParameter(arg0, arg1);
	}

	@Override
	public Object getAttribute(String arg0)
	{
		return delegate.getAttribute(arg0);
	}

	@Override
	public java.util.Enumeration<String> getAttributeNames()
	{
		return delegate.getAttributeNames();
	}

	@Override
	public void setAttribute(String arg0, Object arg1)
	{
		delegate.setAttribute(arg0, arg1);
	}

	@Override
	public void removeAttribute(String arg0)
	{
		delegate.removeAttribute(arg0);
	}

	@Override
	public String getServletContextName()
	{
		return delegate.getServletContextName();
	}

	@Override
	public javax.servlet.ServletRegistration.Dynamic addServlet(String arg0, String arg1)
	{
		return delegate.addServlet(arg0, arg1);
	}

	@Override
	public javax.servlet.ServletRegistration.Dynamic addServlet(String arg0, Class<? extends javax.servlet.Servlet> arg1)
	{
		return delegate.addServlet(arg0, arg1);
	}

	@Override
	public <T extends javax.servlet.Servlet> T createServlet(Class<T> arg0) throws javax.servlet.ServletException
	{
		return delegate.createServlet(arg0);
	}

	@Override
	public javax.servlet.ServletRegistration getServletRegistration(String arg0)
	{
		return delegate.getServletRegistration(arg0);
	}

	@Override
	public java.util.Map<String, ? extends javax.servlet.ServletRegistration> getServletRegistrations()
	{
		return delegate.getServletRegistrations();
	}

	@Override
	public javax.servlet.FilterRegistration.Dynamic addFilter(String arg0, String arg1)
	{
		return delegate.addFilter(arg0, arg1);
	}

	@Override
	public javax.servlet.FilterRegistration.Dynamic addFilter(String arg0, javax.servlet.Filter arg1)
	{
		return delegate.addFilter(arg0, arg1);
	}

	@Override
	public javax.servlet.FilterRegistration.Dynamic addFilter(String arg0, Class<? extends javax.servlet.Filter> arg1)
	{
		return delegate.addFilter(arg0, arg1);
	}

	@Override
	public <T extends javax.servlet.Filter> T createFilter(Class<T> arg0) throws javax.servlet.ServletException
	{
		return delegate.createFilter(arg0);
	}

	@Override
	public javax.servlet.FilterRegistration getFilterRegistration(String arg0)
	{
		return delegate.getFilterRegistration(arg0);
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
	public void setSessionTrackingModes(java.util.Set<javax.servlet.SessionTrackingMode> arg0)
	{
		delegate.setSessionTrackingModes(arg0);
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
	public void addListener(String arg0)
	{
		delegate.addListener(arg0);
	}

	@Override
	public <T extends java.util.EventListener> void addListener(T arg0)
	{
		delegate.addListener(arg0);
	}

	@Override
	public void addListener(Class<? extends java.util.EventListener> arg0)
	{
		delegate.addListener(arg0);
	}

	@Override
	public <T extends java.util.EventListener> T createListener(Class<T> arg0) throws javax.servlet.ServletException
	{
		return delegate.createListener(arg0);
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
	public void declareRoles(String... arg0)
	{
		delegate.declareRoles(arg0);
	}

	@Override
	public String getVirtualServerName()
	{
		return delegate.getVirtualServerName();
	}

}
