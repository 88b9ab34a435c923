package de.bellero.adept2.base.servletcontainer.demux;

import de.bellero.adept2.base.servletcontainer.DynamicServlet;
import de.bellero.adept2.base.servletcontainer.WrapSupportingDynamic;
import de.bellero.adept2.util.ArgChecks;
import de.bellero.adept2.util.ArrayTools;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.servlet.MultipartConfigElement;
import javax.servlet.Servlet;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.ServletSecurityElement;

/**
 * Implementation of {@link WrapSupportingDynamic} serving the role of a servlet registration
 * of {@link DynamicServlet}s. It stores all information necessary in order to start and run the
 * servlet on behalf of the {@link DemuxServlet}.
 * 
 *
 */
public class DeferredDynamic
		implements WrapSupportingDynamic {

	/**
	 * {@link DynamicServlet} to deploy.
	 */
	protected final DynamicServlet servlet;

	/**
	 * Associated {@link DemuxServlet}.
	 */
	protected final DemuxServlet demuxServlet;

	/**
	 * {@link ServletContext} of this dynamic.
	 */
	protected ServletContext servletContext;

	/**
	 * Initialisation parameters.
	 */
	protected final Map<String, String> initParams;

	/**
	 * Role for running this servlet.
	 */
	protected String role;

	/**
	 * {@code true} if the servlet has been initialised, {@code false} otherwise.
	 */
	protected boolean initialised;

	/**
	 * Constructor.
	 * 
	 * @param servlet
	 *          {@link #servlet}
	 * @param demuxServlet
	 *          {@link #demuxServlet}
	 * @param servletContext
	 *          {@link #servletContext}
	 * @param contextInitParams
	 *          the context initialisation parameters to be used. May be unmodifiable.
	 */
	public DeferredDynamic(DynamicServlet servlet, DemuxServlet demuxServlet, ServletContext servletContext,
			Map<String, String> contextInitParams) {
		this.servlet = servlet;
		this.demuxServlet = demuxServlet;
		this.servletContext = servletContext;
		// Copied so that later setInitParameter calls neither modify the given map, which may be
		// unmodifiable, nor are affected by it.
		this.initParams = new HashMap<>(contextInitParams);
		this.initialised = false;
	}

	@Override
	public Set<String> addMapping(String... urlPatterns) {
		// Every configuration method calls checkState. After init() they all throw
		// IllegalStateException.
		checkState();
		ArgChecks.notEmpty(urlPatterns, "urlPatterns");
		Set<String> ret = ArrayTools.toSet(urlPatterns);
		// addServletWithMapping returns the paths actually mapped, so what remains are the
		// conflicting patterns. For example, requesting {/a, /b} when /b is taken returns {/b}. It
		// throws if the servlet is already deployed.
		ret.removeAll(demuxServlet.addServletWithMapping(servlet, ret));
		return Collections.unmodifiableSet(ret);
	}

	/**
	 * Not guarded by checkState. It also drops the servlet from the demux servlet's deployed
	 * servlets.
	 */
	public void removeMappings() {
		demuxServlet.removeServletWithMapping(servlet);
	}

	@Override
	public Collection<String> getMappings() {
		// Null while no mapping has been added for this servlet name.
		return demuxServlet.getPaths(servlet.getServletName());
	}

	@Override
	public String getRunAsRole() {
		return role;
	}

	@Override
	public String getName() {
		return servlet.getServletName();
	}

	@Override
	public String getClassName() {
		return servlet.getClass().getName();
	}

	@Override
	public boolean setInitParameter(String name, String value) {
		String ret;
		// Locked so no parameter can be added once init() has set initialised under the same lock.
		// An existing name is not overwritten and yields false.
		synchronized (initParams) {
			checkState();
			ret = initParams.putIfAbsent(ArgChecks.notNull(name, "name"),
					ArgChecks.notNull(value, "value"));
		}
		if (ret == null) {
			return true;
		}
		return false;
	}

	@Override
	public String getInitParameter(String name) {
		String value;
		synchronized (initParams) {
			value = initParams.get(name);
		}
		return value;
	}

	@Override
	public Set<String> setInitParameters(Map<String, String> initParameters) {
		Set<String> ret = new HashSet<>();
		synchronized (initParams) {
			// setInitParameter re-acquires this monitor reentrantly. The names returned are those
			// already present. If a null key or value throws, entries processed before it stay
			// set.
			checkState();
			for (Map.Entry<String, String> entry : initParameters.entrySet()) {
				if (!setInitParameter(entry.getKey(), entry.getValue())) {
					ret.add(entry.getKey());
				}
			}
			return ret;
		}
	}

	@Override
	public Map<String, String> getInitParameters() {
		Map<String, String> map;
		synchronized (initParams) {
			// A read-only view, not a copy, so later changes show through. Callers iterate it
			// without holding the lock.
			map = Collections.unmodifiableMap(initParams);
		}
		return map;
	}

	@Override
	public void setAsyncSupported(boolean isAsyncSupported) {
		checkState();
		// Asynchronous transition is not supported by the demultiplexer
	}

	@Override
	public void setLoadOnStartup(int loadOnStartup) {
		checkState();
		// Not necessary, just disregarded
	}

	@Override
	public Set<String> setServletSecurity(ServletSecurityElement constraint) {
		checkState();
		ArgChecks.notNull(constraint, "constraint");
		// TODO: is it necessary to implement security for dynamics?
		return Collections.emptySet();
	}

	@Override
	public void setMultipartConfig(MultipartConfigElement multipartConfig) {
		checkState();
		ArgChecks.notNull(multipartConfig, "multiPartConfig");
		// TODO: implement?
	}

	@Override
	public void setRunAsRole(String roleName) {
		checkState();
		// TODO: implement
		this.role = ArgChecks.notNull(roleName, "roleName");
	}

	@Override
	public void setWrappingServletContext(ServletContext wrapped, ServletContext wrapper) {
		// Replaces the context only if it is exactly the wrapped instance. This way repeated
		// wrapping builds a chain.
		if (wrapped == servletContext) {
			servletContext = wrapper;
		}
	}

	/**
	 * Returns the {@link DynamicServlet} associated with {@code this}.
	 * 
	 * @return the {@link DynamicServlet} associated with {@code this}
	 */
	public Servlet getServlet() {
		return servlet;
	}

	/**
	 * Initialises this {@link DeferredDynamic}.
	 * 
	 * @param hierContext
	 *          relative context path for this servlet, "" for the root context
	 * @throws ServletException
	 *           if problems occur during the initialisation
	 */
	public void init(String hierContext) throws ServletException {
		checkState();
		// Marked before the servlet is called. A second init, or configuration attempted during
		// deployment, fails even if servlet.init throws.
		synchronized (initParams) {
			this.initialised = true;
		}
		servlet.servletDeployed(servletContext, getMappings());
		// The servlet config gets its own copy of the parameters.
		servlet.init(new DeferredServletConfig(servlet.getServletName(), servletContext, new HashMap<>(initParams)));
		// Only now is the servlet entered in the demux servlet. Before this its paths are already
		// mapped, but requests to them are answered by the 404 servlet.
		demuxServlet.subServletDeployed(servlet, hierContext);
	}

	/**
	 * Checks whether this {@link DeferredDynamic} has already been initialised. If so, an
	 * {@link IllegalStateException} is thrown.
	 * 
	 * @throws IllegalStateException
	 *           if this {@link DeferredDynamic} has already been initialised
	 */
	protected void checkState() {
		if (initialised) {
			throw new IllegalStateException("Servlet and context have already been initialised.");
		}
	}
}
