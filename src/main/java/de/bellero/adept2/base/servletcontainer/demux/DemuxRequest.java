/*
 * Request wrapper that rewrites the path split for a sub-servlet: the given context, context path
 * and servlet path replace the originals, and the path info is recomputed from the original path
 * info by stripping both prefixes once.
 */
package de.bellero.adept2.base.servletcontainer.demux;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

/**
 * The request a sub-servlet of the {@link DemuxServlet} sees: the context is the one of the
 * demultiplexing servlet, the servlet path is the context the sub-servlet is deployed under and the
 * path info is the rest of the target path.
 */
public class DemuxRequest extends HttpServletRequestWrapper {

	protected final ServletContext servletContext;

	protected final String contextPath;

	protected final String servletPath;

	protected final String pathInfo;

	/**
	 * @param servletContext
	 *          the servlet context of the demultiplexing servlet
	 * @param contextPath
	 *          the context path in front of the servlet contexts
	 * @param servletPath
	 *          the context of the sub-servlet
	 * @param request
	 *          the original request
	 */
	public DemuxRequest(ServletContext servletContext, String contextPath, String servletPath, HttpServletRequest request) {
		super(request);
		this.servletContext = servletContext;
		this.contextPath = contextPath;
		// A null servlet path becomes "", which matches every target below and strips nothing.
		this.servletPath = (servletPath == null) ? "" : servletPath;
		String target = request.getPathInfo();
		// Example: context path "/ctx", servlet path "/app" and original path info "/ctx/app/x"
		// give "/app/x" here and "/x" after the next step.
		if (target != null && target.startsWith(contextPath)) {
			target = target.substring(contextPath.length());
		}
		if (target != null && target.startsWith(this.servletPath)) {
			target = target.substring(this.servletPath.length());
		}
		// Nothing left, as for original path info "/ctx/app", yields null, matching how the
		// servlet API reports absent path info.
		this.pathInfo = (target == null || target.isEmpty()) ? null : target;
	}

	@Override
	public ServletContext getServletContext() {
		return servletContext;
	}

	@Override
	public String getContextPath() {
		return contextPath;
	}

	@Override
	public String getServletPath() {
		return servletPath;
	}

	@Override
	public String getPathInfo() {
		return pathInfo;
	}
}
