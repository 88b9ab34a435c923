/*
 * Builds the base URL of the web application from the servlet request of the current RAP UI
 * session.
 */
package de.bellero.adept2.ui.util;

import javax.servlet.http.HttpServletRequest;

import org.eclipse.rap.rwt.RWT;

/**
 * URL tools for the RAP (web) client.
 */
public final class URLHelper {

	private URLHelper() {
	}

	/**
	 * Returns the URL of the web application context of the current RAP request, e.g.
	 * <code>http://host:8080/app</code>, without a trailing slash. Must be called in a UI session.
	 */
	public static String getContextURLString() {
		HttpServletRequest request = RWT.getRequest();
		StringBuilder sb = new StringBuilder();
		sb.append(request.getScheme()).append("://").append(request.getServerName());
		int port = request.getServerPort();
		boolean defaultPort = ("http".equalsIgnoreCase(request.getScheme()) && port == 80)
				|| ("https".equalsIgnoreCase(request.getScheme()) && port == 443);
		if (port > 0 && !defaultPort) {
			sb.append(':').append(port);
		}
		sb.append(request.getContextPath());
		return sb.toString();
	}
}
