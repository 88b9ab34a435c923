package de.bellero.adept2.base.servletcontainer;

import de.bellero.adept2.base.service.ADEPT2Service;

import java.net.URL;
import java.util.Map;

/**
 * Servlet container of the platform. Servlets are deployed as web apps under a hierarchical context.
 */
public interface ServletService extends ADEPT2Service
{
	/**
	 * @return the base URL of the servlet container
	 */
	public URL getBaseURL();

	/**
	 * Deploys a servlet mapped to the root of the context.
	 *
	 * @return the URL of the deployed web app
	 */
	public URL deployWebApp(String hierarchicalContext, DynamicServlet servlet, Map<String, Object> contextAttrs)
		throws ServletDeploymentException;

	/**
	 * Deploys a servlet without async support.
	 *
	 * @param baseClass the class whose package is the base for resources, may be <code>null</code>
	 * @return the URL of the deployed web app
	 */
	public URL deployWebApp(String hierarchicalContext, Class<?> baseClass, DynamicServlet servlet,
		Map<String, String> initParams, Map<String, Object> contextAttrs, String urlMapping)
		throws ServletDeploymentException;

	/**
	 * Deploys a servlet.
	 *
	 * @param baseClass the class whose package is the base for resources, may be <code>null</code>
	 * @param asyncSupported whether the servlet supports asynchronous processing
	 * @return the URL of the deployed web app
	 */
	public URL deployWebApp(String hierarchicalContext, Class<?> baseClass, DynamicServlet servlet,
		Map<String, String> initParams, Map<String, Object> contextAttrs, String urlMapping, boolean asyncSupported)
		throws ServletDeploymentException;

	/**
	 * Undeploys a servlet.
	 */
	public void undeployWebApp(String hierarchicalContext, String servletName) throws ServletDeploymentException;
}
