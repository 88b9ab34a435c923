package de.bellero.adept2.base.servlet;

import de.bellero.adept2.base.service.Registry;
import de.bellero.adept2.base.servletcontainer.DynamicServlet;
import de.bellero.adept2.util.LoggerTools;
import de.bellero.adept2.util.StringTools;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.configuration2.Configuration;

/**
 * A {@link DynamicServlet} for returning resources. Modify
 * {@link SimpleServingServlet#adaptPath(String, HttpServletRequest, HttpServletResponse)} for
 * prohibiting the serving of specific resources.
 * 
 *
 */
public class SimpleServingServlet
		extends HttpServlet
		implements DynamicServlet {

	/**
	 * Serial UID.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * Logger. May be {@code null}.
	 */
	protected transient Logger logger;

	/**
	 * Servlet name. Set on spawning.
	 */
	protected final String servletName;

	/**
	 * The base URL. Used for retrieving the resources.
	 */
	protected final URL base;

	/**
	 * Constructor.
	 * 
	 * @param conf
	 *          the configuration for this servlet
	 * @param servingService
	 *          the spawning {@link ServingServletService}. Must not be <code>null</code>
	 * @param registry
	 *          the registry to use
	 */
	public SimpleServingServlet(Configuration conf, AbstractServingServletService servingService, Registry registry) {
		// The service and registry are used only here. Afterwards the servlet keeps only the
		// logger, its name and the base URL.
		this.logger = servingService.getClassSpecificJulLogger(getClass());
		this.servletName = registry.getSimpleInstanceName(registry.getInstanceName());
		// Read once at construction. When the servlet is created in
		// AbstractServingServletService.start(), this is the library location (a directory or jar
		// root), not the later deployed servlet URL.
		this.base = servingService.getServletBaseUrl();
	}

	@Override
	protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
		// Stays 404 unless a resource is copied completely or handle reports the request as
		// handled, in which case the status set by handle is kept. The finally block applies it on every
		// exit, including when handle or the copy throws.
		int statusCode = HttpServletResponse.SC_NOT_FOUND;
		try {
			String path;
			// path info not set for org.eclipse.jetty.server.Request
			if ("org.eclipse.jetty.server.Request".equals(req.getClass().getName())) {
				path = req.getServletPath();
			} else {
				path = req.getPathInfo();
			}
			// A null or empty path becomes "/", which turns into "" after the leading slash is
			// stripped. Unless adaptPath maps it to something, the result is 404.
			if (!StringTools.hasValue(path)) {
				path = "/";
				if (logger != null && logger.isLoggable(Level.INFO)) {
					String msg = "Cannot retrieve path from request. Neither servlet path '%s' nor path info '%s' are set. Using '/'.";
					msg = String.format(msg, base, path);
					logger.info(msg);
				}
			}
			// Assumes the path starts with "/". The slash is stripped so the path resolves
			// relative to base instead of replacing its path. For example, base file:/x/res/ with
			// "/a.js" gives file:/x/res/a.js, but an unstripped "/a.js" would give file:/a.js.
			path = adaptPath(path.substring(1), req, resp);
			if (StringTools.hasValue(path)) {
				// When handle returns true, the URL lookup and copy are skipped entirely.
				boolean handled = handle(path, req, resp);
				if (handled) {
					statusCode = resp.getStatus();
				}
				if (!handled) {
					URL url = null;
					try {
						// MalformedURLException is an IOException, so it is caught here.
						url = new URL(base, path);
					} catch (IOException ioe) {
						// Return 404
						if (logger != null && logger.isLoggable(Level.WARNING)) {
							String msg = "Problems creating the URL with base URL '%s' and additional path '%s'. Returning SC_NOT_FOUND.";
							msg = String.format(msg, base, path);
							logger.log(Level.WARNING, msg, ioe);
						}
					}
					// Rejects resolved URLs that leave the base, e.g. through ".." segments. A
					// rejected URL is treated as not found.
					if (url != null && !isBelowBase(url)) {
						// Return 404
						if (logger != null && logger.isLoggable(Level.WARNING)) {
							String msg = "The URL '%s' is not located below the base URL '%s'. Returning SC_NOT_FOUND.";
							msg = String.format(msg, url, base);
							logger.warning(msg);
						}
						url = null;
					}
					// The content type is set even when no resource will be sent.
					String mimeType = getMimeType(path, req, resp);
					if (mimeType != null) {
						resp.setContentType(mimeType);
					}

					if (url != null) {
						URLConnection conn = null;
						// Open connection, which fetches the resource
						try {
							conn = url.openConnection();
						} catch (IOException ioe) {
							// Return 404
							if (logger != null && logger.isLoggable(Level.WARNING)) {
								String msg = "Problems opening a connection to URL '%s/%s'. Returning SC_NOT_FOUND.";
								msg = String.format(msg, base, path);
								logger.log(Level.WARNING, msg, ioe);
							}
						}

						if (conn != null) {
							long length = 0;
							IOException innerIoe = null;
							// The outer catch covers failing to open the input. A copy failure is
							// kept in innerIoe and rethrown only after the input stream has been
							// closed.
							try (InputStream input = conn.getInputStream()) {
								// copy the resource data to the output stream
								try (OutputStream output = resp.getOutputStream()) {
									length = input.transferTo(output);
									output.flush();
								} catch (IOException ioe) {
									// Rethrown after the input stream has been closed
									if (logger != null && logger.isLoggable(Level.WARNING)) {
										String msg = "Problems copying the content of '%s' to the HTTP response.";
										msg = String.format(msg, url);
										logger.log(Level.WARNING, msg, ioe);
									}
									innerIoe = ioe;
								}
							} catch (IOException ioe) {
								// -1 marks failure, so neither Content-Length nor 200 is set.
								length = -1;
								// Return 404
								if (logger != null && logger.isLoggable(Level.WARNING)) {
									String msg = "Problems opening a connection to URL '%s/%s'. Returning SC_NOT_FOUND.";
									msg = String.format(msg, base, path);
									logger.log(Level.WARNING, msg, ioe);
								}
							}
							if (innerIoe != null) {
								throw innerIoe;
							}
							// An empty resource (length 0) still counts as found and yields 200
							// with Content-Length 0.
							if (-1 < length) {
								resp.setContentLengthLong(length);
								statusCode = HttpServletResponse.SC_OK;
							}
						}
					}
				}
			}
		} finally {
			resp.setStatus(statusCode);
		}
	}

	/**
	 * Hook method for adapting the requested resource. This implementation just returns the given
	 * {@code path}. Overwrite this, if you want to apply special treatment to a specific request.
	 * 
	 * @param path
	 *          the requested path, without leading "/", excluding any query parameters
	 * @param req
	 *          the request
	 * @param resp
	 *          the response
	 * @return the resource to return instead
	 */
	protected String adaptPath(String path, HttpServletRequest req, HttpServletResponse resp) {
		return path;
	}

	/**
	 * Checks whether the given URL is located below the base URL.
	 * 
	 * @param url
	 *          the URL to check
	 * @return {@code true} if the URL is located below the base URL, {@code false} otherwise
	 */
	private boolean isBelowBase(URL url) {
		// Two checks: the URL must start with the base's external form, and the decoded remainder
		// must not contain a ".." segment, split on "/" or "\". For example, base file:/r/ and URL
		// file:/r/a/%2E%2E/b decode to "a/../b" and are rejected.
		String baseForm = base.toExternalForm();
		String urlForm = url.toExternalForm();
		if (!urlForm.startsWith(baseForm)) {
			return false;
		}
		String rel;
		try {
			rel = URLDecoder.decode(urlForm.substring(baseForm.length()), StandardCharsets.UTF_8.name());
		} catch (UnsupportedEncodingException | IllegalArgumentException e) {
			// A remainder that cannot be decoded counts as outside the base.
			return false;
		}
		for (String segment : rel.split("[/\\\\]")) {
			if ("..".equals(segment)) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Hook method for handling a requested resource. This implementation just returns {@code false}.
	 * Overwrite this, if you want to handle a specific request.
	 * 
	 * @param path
	 *          the requested path, without leading "/", excluding any query parameters
	 * @param req
	 *          the request
	 * @param resp
	 *          the response
	 * @return {@code true} if the request has been handled, {@code false} otherwise
	 * @throws IOException
	 *           if the request is handled but a problem occurs
	 */
	protected boolean handle(String path, HttpServletRequest req, HttpServletResponse resp) throws IOException {
		return false;
	}

	/**
	 * Hook method for fetching the MIME type of a resource. This implementation just calls
	 * {@link ServletContext#getMimeType(String)}. Overwrite this, if whatever.
	 * 
	 * @param path
	 *          the requested path, without leading "/", excluding any query parameters
	 * @param req
	 *          the request
	 * @param resp
	 *          the response
	 * @return the MIME type of the requested resource
	 */
	protected String getMimeType(String path, HttpServletRequest req, HttpServletResponse resp) {
		return getServletContext().getMimeType(path);
	}

	@Override
	public String getServletName() {
		return servletName;
	}

	@Override
	public void servletDeployed(ServletContext context, String urlPattern) {
		// Nothing to do
	}

	@Override
	public void servletUndeployed(ServletContext context) {
		// Nothing to do
	}

	/**
	 * The logger is transient, so it is null after deserialization until it is set again here.
	 */
	private void readObject(java.io.ObjectInputStream in)
			throws IOException, ClassNotFoundException {
		// Always perform the default de-serialization first
		in.defaultReadObject();

		// Retrieve logger
		this.logger = LoggerTools.getLogger(this);
	}

}
