/*
 * Serves the Scripting component's documentation over HTTP GET by mapping the request's path info
 * onto class-loader resources under "htdocs/scripting". Page requests are answered with the shared
 * template index.tpl, with %TITLE%, %CONTENT_FILE% and %DOCRES_BASE% replaced by literal text. The
 * content page gets a markdown list of documented extensions inserted at %EXTENSIONS%. Static
 * css/js/img files, per-extension resources and the fixed sub-pages are streamed unchanged with a
 * detected media type, and any other path gets 404.
 */
package de.bellero.adept2.extensions.scripting.ui;

import de.bellero.adept2.base.servletcontainer.DynamicServlet;
import de.bellero.adept2.extensions.scripting.common.ScriptingExtension;
import de.bellero.adept2.extensions.scripting.ext.ExtensionLoader;
import de.bellero.adept2.util.FileTools;
import de.bellero.adept2.util.StreamTools;
import de.bellero.adept2.util.io.MediaTypes;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.logging.Logger;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Servlet for the documentation of the Scripting Component.
 */
public class ScriptingDocServlet extends HttpServlet implements DynamicServlet {

	/**
	 * Mount path that the route comments below write as [DOC_CONTEXT_PATH].
	 */
	public static final String DOC_CONTEXT_PATH = "/docs/ecs/de.bellero.tools.Scripting";
	public static final String EXTENSIONS_PATH = "extensions";
	/**
	 * Maps sub-page names to their title prefix; each name answers both as "/name", wrapped in the
	 * index template, and as "/name.md", the raw markdown.
	 */
	private static final Map<String, String> SUBPAGES = Map.of("examples", "More Examples");
	private static final String TITLE_BASE = "Scripting Component - BelleRo BPM";

	private Logger logger;

	public ScriptingDocServlet(Logger logger) {
		this.logger = logger;
	}

	@Override
	public String getServletName() {
		return "ScriptingDocServlet";
	}

	@Override
	public void init(ServletConfig config) throws ServletException {
		super.init(config);
	}

	@Override
	protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {

		// Both loaders are created anew on every request, and the same class loader serves
		// extension lookup and resource reading.
		ClassLoader ecClassLoader = Activator.getSpecificDefault().createEcClassLoader();
		ExtensionLoader extLoader = new ExtensionLoader(ecClassLoader, Activator.getDefault().getLibDir(), this.logger);

		String path = req.getPathInfo();
		if (path.equals("/")) {

			// [DOC_CONTEXT_PATH]/
			// send general index page
			sendIndex(TITLE_BASE, "content.md", true, ecClassLoader, resp);
		} else if (path.equals("/content.md")) {

			// [DOC_CONTEXT_PATH]/content.md
			// send content page with list of extensions
			StringBuilder extensionsList = new StringBuilder();
			boolean first = true;
			// Copying into a TreeMap sorts the extensions by map key. Undocumented ones are
			// skipped, and the first flag puts newlines only between entries, e.g. "- [A](urlA)\n-
			// [B](urlB)".
			for (ScriptingExtension ext : new TreeMap<>(extLoader.getExtensions()).values()) {
				if (!ext.hasDocumentation()) {
					continue;
				}
				if (first) {
					first = false;
				} else {
					extensionsList.append("\n");
				}
				extensionsList.append("- ");
				if (ext.hasDocumentation()) {
					extensionsList.append("[").append(ext.getName())
								  .append("](")
								  .append(Activator.getSpecificDefault().getDocExtensionUrl(ext.getName()))
								  .append(")");
				} else {
					extensionsList.append(ext.getName()).append(" (no doc available)");
				}
			}
			Map<String, String> variables = new HashMap<>();
			variables.put("%EXTENSIONS%", extensionsList.toString());
			sendTextResource("htdocs/scripting/content.md", ecClassLoader, resp, variables);
		} else if (path.startsWith("/css/") || path.startsWith("/js/") || path.startsWith("/img/")) {

			// [DOC_CONTEXT_PATH]/[css|js|img]/*
			// send css/js/image resources
			sendResource("htdocs/scripting" + path, ecClassLoader, resp);
		} else if (path.startsWith("/" + EXTENSIONS_PATH + "/")) {

			// [DOC_CONTEXT_PATH]/extensions/[extensionName]/*
			String extensionDocPath = path.substring(EXTENSIONS_PATH.length() + 2);
			String extensionName;
			String resourcePath;

			// determine the extension name and path of contained resource
			int indexOf = extensionDocPath.indexOf("/");
			// With no slash the whole remainder is the name and resourcePath stays null; "Mail/"
			// gives name "Mail" and an empty resourcePath, and both cases serve the extension's
			// own page.
			if (indexOf > -1) {
				extensionName = extensionDocPath.substring(0, indexOf);
				resourcePath = extensionDocPath.substring(indexOf + 1);
			} else {
				extensionName = extensionDocPath;
				resourcePath = null;
			}

			// check whether the extension exists and has documentation
			ScriptingExtension extension = extLoader.getExtension(extensionName);
			if (extension == null) {
				resp.sendError(HttpServletResponse.SC_NOT_FOUND, "extension not found");
				return;
			}
			if (!extension.hasDocumentation()) {
				resp.sendError(HttpServletResponse.SC_NOT_FOUND, "extension has not documentation");
				return;
			}

			if (resourcePath == null || resourcePath.isEmpty()) {
				// [DOC_CONTEXT_PATH]/extensions/[extensionName]
				// [DOC_CONTEXT_PATH]/extensions/[extensionName]/
				// send specific extension page
				String title = extensionName + " Extension - " + TITLE_BASE;
				// root=false sets the template's resource base to "../..", so relative links from
				// /extensions/Name/ reach the css/js/img folders at the doc root.
				sendIndex(title, "content.md", false, ecClassLoader, resp);
			} else {
				// [DOC_CONTEXT_PATH]/extensions/[extensionName]/[resourcePath]
				// send contained resource
				String internalResourcePath = "htdocs/scripting/" + extensionName + "/";
				internalResourcePath += resourcePath;
				sendResource(internalResourcePath, ecClassLoader, resp);
			}
		} else if (SUBPAGES.keySet()
						   .stream()
						   .anyMatch(name -> path.equals("/" + name) || path.equals("/" + name + ".md"))) {

			// [DOC_CONTEXT_PATH]/examples
			// [DOC_CONTEXT_PATH]/examples.md
			String subpage = path.substring(1);
			if (subpage.endsWith(".md")) {
				// send markdown file
				subpage = subpage.substring(0, subpage.length() - 3);
				sendResource("htdocs/scripting/" + subpage + ".md", ecClassLoader, resp);
			} else {
				// send index page
				String title = SUBPAGES.get(subpage) + " - " + TITLE_BASE;
				sendIndex(title, (subpage + ".md"), true, ecClassLoader, resp);
			}
		} else {
			resp.sendError(HttpServletResponse.SC_NOT_FOUND, "not found");
		}
	}

	/**
	 * Streams one class-path resource to the response, answering 404 when the path has a ".."
	 * segment or the loader finds nothing.
	 */
	private void sendResource(String internalResourcePath, ClassLoader ecClassLoader, HttpServletResponse resp)
			throws IOException {

		if (hasParentSegment(internalResourcePath)) {
			resp.sendError(HttpServletResponse.SC_NOT_FOUND, "Scripting doc resource not found.");
			return;
		}

		String fileName = FileTools.getFileName(internalResourcePath);
		try (InputStream in = ecClassLoader.getResourceAsStream(internalResourcePath)) {
			if (in == null) {
				resp.sendError(HttpServletResponse.SC_NOT_FOUND, "Scripting doc resource not found.");
				return;
			}

			// The stream is wrapped only when it lacks mark support, so MediaTypes.detect gets a
			// markable stream before the whole content is copied to the output.
			try (InputStream bis = in.markSupported() ? in : new BufferedInputStream(in)) {
				resp.setContentType(MediaTypes.detect(bis, fileName));
				bis.transferTo(resp.getOutputStream());
			}
		}
	}

	/**
	 * Splits on both '/' and '\', so "a/../b" and "a\..\b" both match, while segments such as
	 * "..x" or "x.." do not.
	 */
	private static boolean hasParentSegment(String resourcePath) {
		for (String segment : resourcePath.split("[/\\\\]")) {
			if (segment.equals("..")) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Reads the whole resource as UTF-8 and replaces every occurrence of each variable key with
	 * its value, in the map's iteration order. It writes the result through the response writer
	 * and answers 404 when the resource is absent.
	 */
	private void sendTextResource(String internalResourcePath, ClassLoader ecClassLoader,
			HttpServletResponse resp, Map<String, String> variables) throws IOException {

		String fileName = FileTools.getFileName(internalResourcePath);
		try (InputStream in = ecClassLoader.getResourceAsStream(internalResourcePath)) {
			if (in == null) {
				resp.sendError(HttpServletResponse.SC_NOT_FOUND, "Scripting doc resource not found.");
				return;
			}

			try (InputStream bis = in.markSupported() ? in : new BufferedInputStream(in)) {
				resp.setContentType(MediaTypes.detect(bis, fileName));
				String docText = new String(StreamTools.copyStreamToByteArray(bis), StandardCharsets.UTF_8);
				for (Map.Entry<String, String> entry : variables.entrySet()) {
					docText = docText.replace(entry.getKey(), entry.getValue());
				}
				resp.getWriter().write(docText.toString());
			}
		}
	}

	private void sendIndex(String title, String contentFile, boolean root, ClassLoader ecClassLoader,
			HttpServletResponse resp) throws IOException {

		// "." suits pages served at the doc root; "../.." suits pages two levels down under
		// /extensions/Name/.
		sendTextResource("htdocs/scripting/index.tpl", ecClassLoader, resp, Map.of("%TITLE%", title,
																				   "%CONTENT_FILE%", contentFile,
																				   "%DOCRES_BASE%", root ? "." : "../.."));
	}

	/**
	 * Deploy and undeploy callbacks need no action here.
	 */
	@Override
	public void servletDeployed(ServletContext context, String urlPattern) {
		// nothing to do
	}

	@Override
	public void servletUndeployed(ServletContext context) {
		// nothing to do
	}

}
