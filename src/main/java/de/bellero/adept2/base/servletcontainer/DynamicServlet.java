/*
 * Contract for servlets that a ServletService adds and removes at runtime: besides the servlet
 * lifecycle they carry a name and are told, per URL pattern, when they were deployed and when they
 * were undeployed.
 */
package de.bellero.adept2.base.servletcontainer;

import java.util.Collection;

import javax.servlet.Servlet;
import javax.servlet.ServletContext;

/**
 * A servlet that can be deployed and undeployed at runtime by a {@link ServletService}.
 */
public interface DynamicServlet extends Servlet
{
	/**
	 * @return the name of the servlet
	 */
	public String getServletName();

	/**
	 * Called after the servlet has been deployed.
	 *
	 * @param context the context the servlet has been deployed in
	 * @param urlPattern the URL pattern the servlet is mapped to
	 */
	public void servletDeployed(ServletContext context, String urlPattern);

	/**
	 * Called after the servlet has been undeployed.
	 *
	 * @param context the context the servlet had been deployed in
	 */
	public void servletUndeployed(ServletContext context);

	/**
	 * Informs the servlet about its deployment under several URL patterns, once per pattern.
	 */
	public default void servletDeployed(ServletContext context, Collection<String> urlPatterns)
	{
		// Calls the single-pattern hook once per pattern in the collection's iteration order; an
		// empty collection triggers no call.
		for (String urlPattern : urlPatterns)
		{
			servletDeployed(context, urlPattern);
		}
	}
}
