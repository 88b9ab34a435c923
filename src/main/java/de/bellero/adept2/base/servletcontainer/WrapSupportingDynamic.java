package de.bellero.adept2.base.servletcontainer;

import javax.servlet.ServletContext;
import javax.servlet.ServletRegistration;

/**
 * A servlet registration whose servlet context can be replaced by a context wrapping it, so that
 * the servlet is initialised with the wrapping context.
 */
public interface WrapSupportingDynamic extends ServletRegistration.Dynamic
{
	/**
	 * Replaces the servlet context of this registration by the wrapper if it currently is the
	 * wrapped context.
	 */
	public void setWrappingServletContext(ServletContext wrapped, ServletContext wrapper);
}
