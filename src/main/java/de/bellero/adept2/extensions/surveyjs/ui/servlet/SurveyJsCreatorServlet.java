/*
 * Serves the SurveyJS creator web UI from classpath resources under /htdocs. A GET request's path
 * info picks the resource, and the root picks the index page, or its debug variant when the debug
 * flag is set. Index pages are read as UTF-8 text and given a Google Maps API script, a template
 * version and the agent locale before being written out. Every other resource is streamed
 * unchanged. Deployment and undeployment are logged through the logger passed in.
 */
package de.bellero.adept2.extensions.surveyjs.ui.servlet;

import de.bellero.adept2.base.servletcontainer.DynamicServlet;
import de.bellero.adept2.extensions.surveyjs.SurveyJsTools;
import de.bellero.adept2.extensions.surveyjs.ui.Activator;
import de.bellero.adept2.util.StreamTools;
import de.bellero.adept2.util.io.MediaTypes;

import java.io.IOException;
import java.io.InputStream;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.logging.Logger;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class SurveyJsCreatorServlet extends HttpServlet implements DynamicServlet
{
	private static final long	serialVersionUID	= 1L;

	protected final Logger		logger;
	protected final boolean		debug;

	public SurveyJsCreatorServlet(Logger logger)
	{
		// Defaults to serving the production index page.
		this(false, logger);
	}

	/**
	 * Provides the SurveyJS creator web UI
	 * 
	 * @param debug
	 *            if true, serve debug version of SurveyJS creator. Otherwise, a production version is served.
	 * @param logger
	 *            the logger
	 */
	public SurveyJsCreatorServlet(boolean debug, Logger logger)
	{
		this.logger = logger;
		this.debug = debug;
	}

	@Override
	public void init(ServletConfig config) throws ServletException
	{
		super.init(config);
	}

	@Override
	protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException
	{
		String path = req.getPathInfo();
		StringBuilder sb = new StringBuilder("/htdocs");
		// Example: path info null or "/" gives "/htdocs/index.html", or "/htdocs/index.dbg.html"
		// in debug mode, while "/app.js" gives "/htdocs/app.js".
		if(path == null || path.equals("/"))
		{
			sb.append("/index.");
			if(debug)
			{
				sb.append("dbg.");
			}
			sb.append("html");
		}
		else
		{
			sb.append(path);
		}
		final String index = sb.toString();
		// The content type is derived from the resource name alone, before the resource is looked
		// up.
		resp.setContentType(MediaTypes.detect(index));

		try (InputStream inputStream = SurveyJsCreatorServlet.class.getResourceAsStream(index))
		{
			if(inputStream == null)
			{
				// Returning here skips the flush below.
				resp.sendError(HttpServletResponse.SC_NOT_FOUND, "not found");
				return;
			}

			// Any resource ending in /index.html is rewritten, whether it came from the root or
			// was named directly; the debug page is rewritten only in debug mode and is otherwise
			// streamed as is.
			if(index.endsWith("/index.html") || (debug && index.endsWith("/index.dbg.html")))
			{
				String indexHtml = StreamTools.readUtf8String(inputStream);
				// set Google API key in index HTML
				String googleApiKey = req.getParameter("GoogleAPIKey");
				// A GoogleAPIKey request parameter overrides the configured key and is
				// URL-encoded, while the configured default is used unencoded.
				if(googleApiKey == null)
				{
					googleApiKey = Activator.getSpecificDefault().getGoogleApiKey();
				}
				else
				{
					googleApiKey = URLEncoder.encode(googleApiKey, StandardCharsets.UTF_8.name());
				}
				indexHtml = SurveyJsTools.setGoogleMapsApiScript(indexHtml, googleApiKey, false, false);
				indexHtml = SurveyJsTools.setTemplateVersion(indexHtml);

				final Locale locale = Activator.getSpecificDefault().getLocale();
				indexHtml = SurveyJsTools.setAgentLocale(indexHtml, locale);

				// Encoded as UTF-8 to match how the page was read.
				resp.getOutputStream().write(indexHtml.getBytes(StandardCharsets.UTF_8));
			}
			else
			{
				inputStream.transferTo(resp.getOutputStream());
			}
		}
		// Runs after the try block has closed the input stream, for both the rewritten and the
		// streamed branch.
		resp.getOutputStream().flush();
	}

	/**
	 * Only css, js, html and ico are mapped; any other ending, including null, yields null.
	 */
	@Deprecated(since = "14.0.0", forRemoval = true)
	protected String getMimeTypeForFileEnding(String fileEnding)
	{
		String mimeType = null;
		if("css".equals(fileEnding))
		{
			mimeType = "text/css";
		}
		else if("js".equals(fileEnding))
		{
			mimeType = "text/javascript";
		}
		else if("html".equals(fileEnding))
		{
			mimeType = "text/html";
		}
		else if("ico".equals(fileEnding))
		{
			mimeType = "image/x-icon";
		}

		return mimeType;
	}

	@Override
	public String getServletName()
	{
		return "SurveyJSCreator";
	}

	@Override
	public void servletDeployed(ServletContext context, String urlPattern)
	{
		final String msg = "Servlet '%s' deployed at '%s'.";
		// The supplier defers formatting until the logger accepts INFO messages.
		logger.info(() -> String.format(msg, getServletName(), urlPattern));
	}

	@Override
	public void servletUndeployed(ServletContext context)
	{
		final String msg = "Servlet '%s' undeployed.";
		logger.info(() -> String.format(msg, getServletName()));
	}
}
