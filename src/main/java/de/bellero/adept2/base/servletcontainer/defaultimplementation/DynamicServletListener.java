/*
 * Servlet context listener that forwards context start to the servlet's servletDeployed with the
 * one URL mapping it was built with, and context end to servletUndeployed.
 */
package de.bellero.adept2.base.servletcontainer.defaultimplementation;

import de.bellero.adept2.base.servletcontainer.DynamicServlet;

import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

/**
 * Informs a {@link DynamicServlet} about the start and the end of the servlet context it is
 * deployed in.
 */
public class DynamicServletListener implements ServletContextListener
{
	protected final DynamicServlet servlet;

	protected final String urlMapping;

	public DynamicServletListener(DynamicServlet servlet, String urlMapping)
	{
		this.servlet = servlet;
		this.urlMapping = urlMapping;
	}

	@Override
	public void contextInitialized(ServletContextEvent sce)
	{
		// The context passed on is the one from the event, so the servlet sees the context the
		// container initialised.
		this.servlet.servletDeployed(sce.getServletContext(), this.urlMapping);
	}

	@Override
	public void contextDestroyed(ServletContextEvent sce)
	{
		this.servlet.servletUndeployed(sce.getServletContext());
	}
}
