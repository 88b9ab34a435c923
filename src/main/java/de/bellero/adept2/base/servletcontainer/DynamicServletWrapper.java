/*
 * Adapts an ordinary Servlet to DynamicServlet by pairing it with a name; lifecycle and request
 * calls go straight to the wrapped servlet, while the deploy and undeploy hooks do nothing because
 * init and destroy already reach it.
 */
package de.bellero.adept2.base.servletcontainer;

import java.io.IOException;

import javax.servlet.Servlet;
import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;

/**
 * Makes a plain {@link Servlet} deployable as {@link DynamicServlet} under the given name. All
 * servlet calls are passed on to the wrapped servlet.
 */
public class DynamicServletWrapper implements DynamicServlet
{
	/**
	 * The name reported by getServletName, independent of whatever name the wrapped servlet reads
	 * from its ServletConfig.
	 */
	protected final String servletName;

	protected final Servlet servlet;

	public DynamicServletWrapper(String servletName, Servlet servlet)
	{
		this.servletName = servletName;
		this.servlet = servlet;
	}

	@Override
	public String getServletName()
	{
		return this.servletName;
	}

	@Override
	public void servletDeployed(ServletContext context, String urlPattern)
	{
		// the wrapped servlet learns about its context in init
	}

	@Override
	public void servletUndeployed(ServletContext context)
	{
		// the wrapped servlet is released in destroy
	}

	@Override
	public void init(ServletConfig config) throws ServletException
	{
		this.servlet.init(config);
	}

	@Override
	public ServletConfig getServletConfig()
	{
		// Returns the config the wrapped servlet kept from init, not one held by the wrapper.
		return this.servlet.getServletConfig();
	}

	@Override
	public void service(ServletRequest req, ServletResponse res) throws ServletException, IOException
	{
		this.servlet.service(req, res);
	}

	@Override
	public String getServletInfo()
	{
		return this.servlet.getServletInfo();
	}

	@Override
	public void destroy()
	{
		this.servlet.destroy();
	}
}
