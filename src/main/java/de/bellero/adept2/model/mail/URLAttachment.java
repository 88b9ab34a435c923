/*
 * Reads attachment data from a URL, opening a new connection on every getInputStream call. When no
 * content type was given, it asks a URLDataSource over the same URL for one.
 */
package de.bellero.adept2.model.mail;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

import javax.activation.URLDataSource;

/**
 * An attachment whose data is read from a URL each time it is needed.
 */
public class URLAttachment extends SerialisableAttachment {

    private static final long serialVersionUID = 1L;

    private final URL         url;

    // ****************************
    // --- Constructors

    public URLAttachment(String name, String description, URL url) {
        // The shorter constructors pass null for the content type, so it is looked up from the
        // URL, and false for embed.
        this(name, description, null, url, false);
    }

    public URLAttachment(String name, String description, String contentType, URL url) {
        this(name, description, contentType, url, false);
    }

    public URLAttachment(String name, String description, URL url, boolean embed) {
        this(name, description, null, url, embed);
    }

    public URLAttachment(String name, String description, String contentType, URL url, boolean embed) {
        super(name, description, contentType, embed);

        // Checked after super because the super call must come first; a null URL is rejected
        // before any stream could be opened from it.
        if (url == null) {
            throw new IllegalArgumentException("url must not be null");
        }

        this.url = url;
    }

    // ****************************
    // --- Methods

    @Override
    protected String getDataContentType() {
        // URLDataSource asks the connection and falls back to application/octet-stream
        return new URLDataSource(url).getContentType();
    }

    @Override
    public InputStream getInputStream() throws IOException {
        return url.openStream();
    }
}
