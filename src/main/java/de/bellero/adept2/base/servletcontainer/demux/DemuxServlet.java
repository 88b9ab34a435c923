package de.bellero.adept2.base.servletcontainer.demux;

import de.bellero.adept2.base.servletcontainer.Default404Servlet;
import de.bellero.adept2.base.servletcontainer.DynamicServlet;
import de.bellero.adept2.util.types.Pair;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;

import nl.GlobalMessagesLoader;

import org.eclipse.jetty.http.pathmap.MappedResource;
import org.eclipse.jetty.http.pathmap.PathMappings;
import org.eclipse.jetty.http.pathmap.PathSpec;

/**
 * Demultiplexing servlet. Stores sub-servlets for all requests matching a specific path. The
 * matching algorithm is provided by {@link PathMappings}.
 * 
 *
 */
public class DemuxServlet
		extends HttpServlet
		implements DynamicServlet {

	/**
	 * Serial UID.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * Default servlet answering with an error code 404.
	 */
	protected final DynamicServlet default404;

	/**
	 * Name of the servlet.
	 */
	protected String servletName;

	/**
	 * The {@link ServletConfig} associated with this {@link DemuxServlet}.
	 */
	protected ServletConfig config;

	/**
	 * {@link ServletContext} of this servlet.
	 */
	protected DeferredServletContext dsc;

	/**
	 * Context path in front of the servlet contexts.
	 */
	protected String contextPath;

	/**
	 * Servlets and their context by servlet name.
	 */
	protected final Map<String, Pair<DynamicServlet, String>> servlets;

	/**
	 * Path specifications of the servlets by servlet name.
	 */
	protected final Map<String, Collection<String>> paths;

	/**
	 * Mapping associating sub-servlets to paths.
	 */
	protected final PathMappings<DynamicServlet> pathMappings;

	/**
	 * Constructor with default name for the servlet. Demultiplexing servlet has no sub-servlets at
	 * this point.
	 * 
	 */
	public DemuxServlet() {
		// The default name is the root-locale "CompanyName" message followed by "DemuxServlet".
		this(getDefaultDemuxServletName());
	}

	/**
	 * Constructor using the given servlet name and deferred servlet context.
	 * 
	 * @param servletName
	 *          name of the servlet
	 * @param dsc
	 *          the deferred servlet context of this servlet
	 */
	protected DemuxServlet(String servletName, DeferredServletContext dsc) {
		// With a context supplied here, init() neither creates another context nor takes the name
		// from the configuration.
		this(servletName);
		this.dsc = dsc;
		contextPath = dsc.getContextPath();
	}

	/**
	 * Constructor. Does not initialise the sub-servlets.
	 * 
	 * @param servletName
	 *          name of the servlet
	 */
	private DemuxServlet(String servletName) {
		this.servletName = servletName;
		this.default404 = new Default404Servlet();
		this.servlets = Collections.synchronizedMap(new HashMap<>());
		this.paths = Collections.synchronizedMap(new HashMap<>());
		this.pathMappings = new PathMappings<>();
	}

	@Override
	public void init(ServletConfig initConfig) throws ServletException {
		this.config = initConfig;
		// Only when constructed without a context. The configured servlet name then replaces the
		// default one.
		if (dsc == null) {
			dsc = new DeferredServletContext(initConfig, this);
			contextPath = dsc.getContextPath();
			servletName = initConfig.getServletName();
		}
	}

	@Override
	public ServletConfig getServletConfig() {
		return this.config;
	}

	@Override
	public void service(ServletRequest req, ServletResponse res) throws ServletException, IOException {
		if (!(req instanceof HttpServletRequest)) {
			super.service(req, res);
		} else {
			HttpServletRequest hsr = (HttpServletRequest) req;
			String target = hsr.getPathInfo();
			if (target == null) {
				target = "/";
			}
			// For example, context path "/app" and path info "/app/x" give the target "/x". A
			// target without that prefix is used unchanged.
			if (target.startsWith(contextPath)) {
				target = target.substring(contextPath.length());
			}
			Pair<DynamicServlet, String> pair = getServletForTarget(target);
			// Prevent infinite loop if no default is registered
			if (this != pair.getFirst()) {
				// The sub-servlet sees the context stored for it at deployment. For the 404
				// fallback, this is the target itself.
				ServletRequest dr = new DemuxRequest(dsc, contextPath, pair.getSecond(), hsr);
				pair.getFirst().service(dr, res);
			} else {
				super.service(req, res);
			}
		}
	}

	@Override
	public String getServletInfo() {
		String msg = "Demultiplexing Servlet '%s' (%s) allowing to register servlets after the context has been initialised.";
		return String.format(msg, servletName, getClass().getName());
	}

	@Override
	public void destroy() {
		// Held for the whole loop. removePaths additionally locks paths, the same order as in
		// getServletForTarget and removeServletWithMapping.
		synchronized (servlets) {
			for (Iterator<Pair<DynamicServlet, String>> it = servlets.values().iterator(); it.hasNext();) {
				DynamicServlet ds = it.next().getFirst();
				removePaths(ds);
				ds.destroy();
				it.remove();
			}
		}
	}

	/**
	 * Returns the live collection stored by addInternal, or null for a null or unknown name.
	 */
	protected Collection<String> getPaths(String name) {
		Collection<String> ret = null;
		if (name != null) {
			ret = paths.get(name);
		}
		return ret;
	}

	private void removePaths(DynamicServlet ds) {
		String name = ds.getServletName();
		synchronized (paths) {
			Collection<String> servletPaths = paths.remove(name);
			if (servletPaths != null) {
				removePathMapping(name, servletPaths);
				// Undeployment is reported only if the servlet still had paths, so a second
				// removal does not notify again.
				ds.servletUndeployed(dsc);
			}
		}

	}

	/**
	 * Targets starting with "/" are resolved through the path mappings. Any other target is taken
	 * as a servlet name. A match of the 404 servlet, no match, or a mapped but not yet deployed
	 * servlet all yield the 404 servlet paired with the target.
	 */
	protected Pair<DynamicServlet, String> getServletForTarget(String target) {
		Pair<DynamicServlet, String> ret = null;
		synchronized (servlets) {
			if (target.startsWith("/")) {
				// Path
				MappedResource<DynamicServlet> match;
				synchronized (paths) {
					match = pathMappings.getMatch(target);
				}
				if (match != null) {
					DynamicServlet ds = match.getResource();
					if (default404 != ds) {
						ret = servlets.get(ds.getServletName());
					}
				}
			} else {
				// servlet context get
				ret = servlets.get(target);
			}
		}
		if (ret == null) {
			ret = new Pair<>(default404, target);
		}
		return ret;
	}

	/**
	 * Adds the given {@link DynamicServlet} for the given path specification.
	 * 
	 * @param servlet
	 *          the servlet to add
	 * @param pathSpec
	 *          the path specifications
	 * @return the paths added, i.e. without the ones already occupied by other servlets
	 */
	protected Collection<String> addServletWithMapping(DynamicServlet servlet, Collection<String> pathSpec) {
		String name = servlet.getServletName();
		// A servlet counts as initialised once subServletDeployed has registered it. Until then,
		// its mapping can be replaced.
		if (servlets.containsKey(name)) {
			String msg = "The servlet '%s' has already been initialised. Its path specification cannot be changed any more.";
			msg = String.format(msg, name);
			throw new IllegalStateException(msg);
		}
		return addInternal(servlet, pathSpec);
	}

	/**
	 * Removes the given {@link DynamicServlet}.
	 * 
	 * @param servlet
	 *          the servlet to be removed
	 */
	protected void removeServletWithMapping(DynamicServlet servlet) {
		synchronized (servlets) {
			servlets.remove(servlet.getServletName());
			removePaths(servlet);
		}
	}

	private Collection<String> addInternal(DynamicServlet servlet, Collection<String> pathSpec) {

		String name = servlet.getServletName();
		synchronized (paths) {
			Collection<String> oldMapping = paths.remove(name);
			if (oldMapping != null) {
				removePathMapping(name, oldMapping);
			}

			Collection<String> ret = new ArrayList<>(pathSpec);
			paths.put(name, ret);

			// Remove paths that are already occupied
			for (Iterator<String> pathIterator = ret.iterator(); pathIterator.hasNext();) {
				// Occupancy is checked on the parsed PathSpec, not on the raw string.
				PathSpec ps = PathMappings.asPathSpec(pathIterator.next());
				DynamicServlet ds = pathMappings.get(ps);
				if (ds != null) {
					pathIterator.remove();
				}
			}

			// Add mapping
			addPathMapping(servlet, ret);

			return ret;
		}

	}

	private void addPathMapping(DynamicServlet servlet, Collection<String> pathSpec) {
		for (String ps : pathSpec) {
			pathMappings.put(ps, servlet);
		}
	}

	private void removePathMapping(String servletName, Collection<String> pathSpec) {
		for (String oldPs : pathSpec) {
			PathSpec ps = PathMappings.asPathSpec(oldPs);
			DynamicServlet ds = pathMappings.get(ps);
			// Ownership is decided by servlet name, not by instance.
			if (ds != null && servletName.equals(ds.getServletName())) {
				// Only remove what really belongs to the servlet in case it is associated with another name
				pathMappings.remove(ps);
			}
		}
	}

	protected void subServletDeployed(DynamicServlet servlet, String servletContext) {
		// Entering the servlet here is what makes getServletForTarget route requests to it.
		servlets.put(servlet.getServletName(), new Pair<>(servlet, servletContext));
		String msg = "Servlet '%s' with servlet context '%s' initialised and deployed as sub servlet of the DemuxServlet with context path '%s'.";
		msg = String.format(msg, servlet.getServletName(), servletContext, contextPath);
		// Needs dsc, so this is only valid after init() or when constructed with a context.
		dsc.log(msg);
	}

	@Override
	public final void servletDeployed(ServletContext context, String urlPattern) {
		// Nothing to do, the sub servlets are notified on their own deployment
	}

	@Override
	public final void servletUndeployed(ServletContext context) {
		// Nothing to do, the sub servlets are notified when their paths are removed
	}

	/**
	 * Returns the default name for {@link DemuxServlet}s.
	 * 
	 * @return the default name for {@link DemuxServlet}s
	 */
	public static String getDefaultDemuxServletName() {
		StringBuilder ret = new StringBuilder();
		ret.append(GlobalMessagesLoader.forLocale(Locale.ROOT).getString("CompanyName"));
		ret.append("DemuxServlet");
		return ret.toString();
	}

}
