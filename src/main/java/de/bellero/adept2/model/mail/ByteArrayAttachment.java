/*
 * Keeps an attachment's content as a private byte array and serves it as a new stream on each
 * read.
 */
package de.bellero.adept2.model.mail;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

/**
 * An attachment whose data is held in memory.
 */
public class ByteArrayAttachment extends SerialisableAttachment {

    private static final long serialVersionUID = 1L;

    private final byte[]      data;

    // ****************************
    // --- Constructors

    public ByteArrayAttachment(String name, String description, byte[] data) {
        // The shorter constructors fill in a null content type and embed false, then all end in
        // the five-argument one.
        this(name, description, null, data, false);
    }

    public ByteArrayAttachment(String name, String description, String contentType, byte[] data) {
        this(name, description, contentType, data, false);
    }

    public ByteArrayAttachment(String name, String description, byte[] data, boolean embed) {
        this(name, description, null, data, embed);
    }

    public ByteArrayAttachment(String name, String description, String contentType, byte[] data, boolean embed) {
        super(name, description, contentType, embed);
        // Cloning keeps later changes to the caller's array out of the attachment; null becomes an
        // empty array, so getInputStream always has data.
        this.data = data != null ? data.clone() : new byte[0];
    }

    // ****************************
    // --- Methods

    @Override
    public InputStream getInputStream() {
        // Each call returns a new stream starting at byte 0, so the content can be read any number
        // of times.
        return new ByteArrayInputStream(data);
    }
}
