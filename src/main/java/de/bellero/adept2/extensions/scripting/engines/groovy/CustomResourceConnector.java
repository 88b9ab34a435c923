package de.bellero.adept2.extensions.scripting.engines.groovy;

import groovy.util.ResourceConnector;
import groovy.util.ResourceException;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.nio.file.Path;

/**
 * Serves Groovy sources to the engine. The name ROOT_SCRIPT_NAME maps to the script text held in
 * memory. Every other name is resolved relative to libDir/de.bellero.tools.Scripting/scripts.
 */
class CustomResourceConnector implements ResourceConnector {

	private String script;
	private String libDir;

	public CustomResourceConnector(String script, String libDir) {
		this.script = script;
		this.libDir = libDir;
	}

	@Override
	public URLConnection getResourceConnection(String resourceName) throws ResourceException {
		// the root script is served from memory
		if (GroovyScriptEngineAdapter.ROOT_SCRIPT_NAME.equals(resourceName)) {
			try {
				return new InMemoryUrlConnection(new URL("file:" + GroovyScriptEngineAdapter.ROOT_SCRIPT_NAME), this.script);
			} catch (MalformedURLException ex) {
				throw new ResourceException("Illegal script URL: file:" + GroovyScriptEngineAdapter.ROOT_SCRIPT_NAME, ex);
			}
		}
		try {
			// other resources are resolved relative to the scripts directory of the scripting bundle
			URL scriptsDir = Path.of(this.libDir, "de.bellero.tools.Scripting", "scripts").toUri().toURL();
			URL scriptURL = new URL(scriptsDir, resourceName);
			// A resource that cannot be opened fails here with an IOException, which becomes a
			// ResourceException below.
			return openAndVerifyConnection(scriptURL);
		} catch (IOException ex) {
			throw new ResourceException("Failed to load script resource: " + resourceName, ex);
		}
	}

	private static URLConnection openAndVerifyConnection(URL scriptURL) throws IOException {
		// opening the stream once verifies that the resource exists
		try (final InputStream in = scriptURL.openConnection().getInputStream()) {
		}

		// The probe stream is already closed, so the caller gets a fresh connection that has not
		// been opened.
		return scriptURL.openConnection();
	}
}
