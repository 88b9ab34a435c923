package de.bellero.adept2.base.servletcontainer;

import javax.servlet.ServletContext;

/**
 * A servlet context that allows removing servlets after the context has been initialised.
 */
public interface DynamicServletContext extends ServletContext
{
	/**
	 * Removes the servlet with the given name and its mappings, and informs the servlet about its
	 * undeployment.
	 */
	public void removeServlet(String servletName);
}
