package de.bellero.adept2.base.servlet;

import de.bellero.adept2.base.service.ADEPT2Service;

import java.net.URL;

/**
 * A service that serves content through a servlet of the servlet container.
 */
public interface ServingServletService extends ADEPT2Service
{
	/**
	 * @return the base URL of the servlet, available after the service has been started
	 */
	public URL getServletBaseUrl();
}
