/*
 * Serves a script held in memory through a URL connection, so that Groovy's resource loading can
 * read it like a file, with the content given as UTF-8 bytes.
 */
package de.bellero.adept2.extensions.scripting.engines.groovy;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;

class InMemoryUrlConnection extends URLConnection {

	private final String script;

	public InMemoryUrlConnection(URL url, String script) {
		super(url);
		this.script = script;
	}

	/**
	 * Does nothing, because there is nothing to open.
	 */
	@Override
	public void connect() {

	}

	@Override
	public InputStream getInputStream() throws IOException {
		// Builds a new stream on each call, so the script can be read more than once.
		return new ByteArrayInputStream(this.script.getBytes(StandardCharsets.UTF_8));
	}

    @Override
    public String getContentEncoding() {
		return StandardCharsets.UTF_8.name();
    }
}
