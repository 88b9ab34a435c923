/*
 * Fallback servlet that answers every HTTP request with a 404 error naming the requested URI; its
 * deploy and undeploy hooks do nothing, so it can be mapped and removed without any setup.
 */
package de.bellero.adept2.base.servletcontainer;

import java.io.IOException;

import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Answers every request with 404 (not found). Used for paths no servlet is deployed for.
 */
public class Default404Servlet extends HttpServlet implements DynamicServlet
{
	private static final long serialVersionUID = 1L;

	/**
	 * Returns the simple class name, "Default404Servlet", without consulting a ServletConfig, so
	 * the name is available even before init.
	 */
	@Override
	public String getServletName()
	{
		return getClass().getSimpleName();
	}

	@Override
	public void servletDeployed(ServletContext context, String urlPattern)
	{
		// nothing to prepare
	}

	@Override
	public void servletUndeployed(ServletContext context)
	{
		// nothing to release
	}

	@Override
	protected void service(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException
	{
		String msg = "No servlet is deployed for '%s'.";
		resp.sendError(HttpServletResponse.SC_NOT_FOUND, String.format(msg, req.getRequestURI()));
	}
}
