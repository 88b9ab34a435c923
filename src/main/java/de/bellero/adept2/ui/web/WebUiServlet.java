/*
 * Serves a single-page web UI. Any request path that neither starts with "assets/" nor contains a
 * dot is mapped to index.html. That page is read once in the constructor, given a base tag and a
 * script with three URL globals from configuration, and then written from memory with caching
 * disabled. Asset responses carry the UI library version from its pom.properties as ETag, and
 * doGet answers 304 when If-None-Match equals that version. Other files get a one-year max-age.
 * Both resources are read in the constructor, so a missing file or version makes construction fail
 * with IOException.
 */
package de.bellero.adept2.ui.web;

import de.bellero.adept2.base.configuration.ConfigurationDescription;
import de.bellero.adept2.base.configuration.Property;
import de.bellero.adept2.base.service.Registry;
import de.bellero.adept2.base.servlet.AbstractServingServletService;
import de.bellero.adept2.base.servlet.SimpleServingServlet;
import de.bellero.adept2.util.StreamTools;
import de.bellero.adept2.util.StringTools;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.configuration2.Configuration;
import org.apache.tika.mime.MediaType;

/**
 * Servlet for the bpm-web-UI. Requests are forwarded to the index.html file. Unless the path
 * references an asset, when it is directly responded with its content.
 */
@ConfigurationDescription(
	properties = { @Property(name = WebUiServlet.CONF_AF_BASE_URL, defaultValue = "BelleRoREST",
								description = "Optional base URL for the BelleRo core services."),
					@Property(name = WebUiServlet.CONF_AF_REMOTE_HTML_BASE_URL,
								defaultValue = "BelleRoREST",
								description = "Optional base URL for the BelleRo Remote HTML Runtime Manager."),
					@Property(name = WebUiServlet.CONF_AF_PIR_BASE_URL, defaultValue = "BelleRoREST",
								description = "Optional base URL for the BelleRo Process Image Renderer."),
					@Property(name = WebUiServlet.CONF_BASE_HREF,
								defaultValue = "${arflow:confVar." + WebUiServlet.CONF_VAR_SERVLET_PATH + "}",
								description = "Optional base href.")
	})
public class WebUiServlet extends SimpleServingServlet
{
	private static final long serialVersionUID = 1L;

	// This variable is the default for BaseHref, through the ${arflow:confVar...} expression in
	// the class annotation.
	public static final String CONF_VAR_SERVLET_PATH = "WebUiServletPath";

	protected static final String POM_PROPERTIES_FILE = "META-INF/maven/de.bellero.adept2/bellero-bpm-web-ui/pom.properties";

	public static final String CONF_AF_BASE_URL = "AfBaseUrl";
	public static final String CONF_AF_REMOTE_HTML_BASE_URL = "AfRemoteHtmlBaseUrl";
	public static final String CONF_AF_PIR_BASE_URL = "AfPirBaseUrl";
	public static final String CONF_BASE_HREF = "BaseHref";

	protected final String afBaseUrl;
	protected final String afRemoteHtmlBaseUrl;
	protected final String afPirBaseUrl;
	protected final String baseHref;
	protected final String indexHtml;
	protected final MediaType utf8TextMt;

	// For example, "version = 1.2.3-SNAPSHOT" matches and group 1 captures "1.2.3". Only three
	// dot-separated numbers are captured, so any suffix is dropped from the ETag.
	private final Pattern uiVersionPattern = Pattern.compile("version\\s*=\\s*(\\d+\\.\\d+\\.\\d+)");
	private final String uiVersion;

	public WebUiServlet(Configuration conf, AbstractServingServletService asss, Registry registry)
			throws IOException
	{
		super(conf, asss, registry);
		this.afBaseUrl = conf.getString(CONF_AF_BASE_URL);
		this.afRemoteHtmlBaseUrl = conf.getString(CONF_AF_REMOTE_HTML_BASE_URL);
		this.afPirBaseUrl = conf.getString(CONF_AF_PIR_BASE_URL);
		this.baseHref = conf.getString(CONF_BASE_HREF);
		// createIndexHtml reads the four configuration fields, so it must run after they are
		// assigned.
		this.indexHtml = createIndexHtml();
		this.utf8TextMt = new MediaType(MediaType.TEXT_HTML, StandardCharsets.UTF_8);
		this.uiVersion = extractUiVersion();
	}

	@Override
	protected String adaptPath(String path, HttpServletRequest req, HttpServletResponse resp)
	{
		// The flag is true when the path is kept. For example, "main.js" and "assets/logo.svg" are
		// kept, while "", "tasks" and "tasks/42" all become "index.html" so client-side routes
		// load the app.
		boolean indexHtml = (path.startsWith("assets/") || path.contains(".")) && !path.isEmpty();
		return !indexHtml ? "index.html" : path;
	}

	@Override
	protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException
	{
		String eTag = req.getHeader("If-None-Match");

		// uiVersion is never null, so a request without the header goes to the superclass. A
		// matching header yields 304 whatever the path.
		if (uiVersion.equals(eTag))
		{
			resp.setStatus(HttpServletResponse.SC_NOT_MODIFIED);
		}
		else
		{
			super.doGet(req, resp);
		}
	}

	@Override
	protected boolean handle(String path, HttpServletRequest req, HttpServletResponse resp)
			throws IOException
	{
		// Returns true only for index.html, which is written entirely here. For other paths only
		// headers are set.
		boolean ret = "index.html".equals(path);

		if (ret)
		{
			try (OutputStream os = resp.getOutputStream(); //
					InputStream is = StreamTools.writeUtf8String(indexHtml))
			{
				// transferTo returns the number of UTF-8 bytes written, which may differ from the
				// string's character count.
				long length = is.transferTo(os);
				resp.setContentLengthLong(length);
				resp.setContentType(utf8TextMt.toString());
				resp.setHeader("Cache-Control", "no-cache, no-store, max-age=0, must-revalidate");
			}
		}
		else if (path.contains("assets/"))
		{
			// The version ETag lets a later request with If-None-Match be answered with 304 in
			// doGet.
			resp.setHeader("ETag", uiVersion);
		}
		else
		{
			// This is reached by paths outside assets that contain a dot, such as "main.js".
			// 31536000 seconds is 365 days.
			resp.setHeader("Cache-Control", "max-age=31536000");
		}

		return ret;
	}

	private String createIndexHtml() throws IOException
	{
		String html;

		try (InputStream is = new URL(base, "index.html").openConnection().getInputStream())
		{
			html = StreamTools.readUtf8String(is);
		}

		// Three copies of the pattern take the six arguments as name/value pairs, giving one line
		// per URL such as "window['afBaseUrl'] = 'BelleRoREST';".
		String urls = String.format(StringTools.repeat("window['%s'] = '%s';%n", 3), //
				/* */ "afBaseUrl", afBaseUrl, //
				/* */ "afRemoteHtmlBaseUrl", afRemoteHtmlBaseUrl, //
				/* */ "afPirBaseUrl", afPirBaseUrl);
		// With BaseHref "ui" this yields <base href="/ui/"> followed by a script block holding the
		// three window assignments.
		String replacement = String.format("<base href=\"/%1$s/\">%n" + //
											"<script>%n%2$s</script>", baseHref, urls);

		// Only the first line that starts with "<base href=" is replaced, up to and including its
		// newline. If index.html has no such line, the page is served unchanged.
		html = html.replaceFirst("<base href=[^\n]+\n", replacement);

		return html;
	}

	/**
	 * @return The version of the bpm-web-ui library as stated in its pom.properties.
	 * @throws IOException If the properties cannot be read or contain no version.
	 */
	private String extractUiVersion() throws IOException
	{
		String version = null;
		String properties;

		try (InputStream is = new URL(this.base, POM_PROPERTIES_FILE).openConnection()
				.getInputStream())
		{
			properties = StreamTools.readUtf8String(is);
		}

		Matcher matcher = uiVersionPattern.matcher(properties);

		// Only the first match counts, so a later version entry in the file is ignored.
		if (matcher.find())
		{
			version = matcher.group(1);
		}

		if (version == null)
		{
			String msg = "Failed to extract the version of the bpm-web-ui library from %1$s.";
			throw new IOException(String.format(msg, POM_PROPERTIES_FILE));
		}

		return version;
	}

}
