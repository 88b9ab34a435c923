/*
 * Plain ServletConfig holding a servlet name, a context and an init-parameter map, all fixed at
 * construction.
 */
package de.bellero.adept2.base.servletcontainer.demux;

import java.util.Collections;
import java.util.Enumeration;
import java.util.Map;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;

/**
 * The configuration a servlet deployed through the {@link DemuxServlet} is initialised with.
 */
public class DeferredServletConfig implements ServletConfig {

	protected final String servletName;

	protected final ServletContext servletContext;

	/**
	 * Stored as given, not copied, so later changes to the caller's map show through
	 * getInitParameter and getInitParameterNames.
	 */
	protected final Map<String, String> initParams;

	public DeferredServletConfig(String servletName, ServletContext servletContext, Map<String, String> initParams) {
		this.servletName = servletName;
		this.servletContext = servletContext;
		this.initParams = initParams;
	}

	@Override
	public String getServletName() {
		return servletName;
	}

	@Override
	public ServletContext getServletContext() {
		return servletContext;
	}

	@Override
	public String getInitParameter(String name) {
		// Answers null for a name the map does not contain, as ServletConfig requires for absent
		// parameters.
		return initParams.get(name);
	}

	@Override
	public Enumeration<String> getInitParameterNames() {
		return Collections.enumeration(initParams.keySet());
	}
}
