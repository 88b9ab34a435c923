/*
 * Holds the fixed description of an email attachment (name, description, an optional content type
 * and an embed flag), while subclasses supply the bytes through getInputStream and may supply a
 * content type read from the data. getContentType prefers the type given at construction and asks
 * getDataContentType only when that was null. getInlineName exposes the name only when the embed
 * flag is set. close does nothing here, so subclasses that hold resources override it.
 */
package de.bellero.adept2.model.mail;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;

/**
 * An email attachment that can be serialised together with its {@link Email}. Each subclass
 * decides where the data comes from; {@link #getInputStream()} opens a fresh stream over it on
 * every call. An embedded attachment has an inline name: an HTML body refers to it by that name,
 * which is replaced by the content ID when the mail is sent.
 */
public abstract class SerialisableAttachment implements Serializable, Closeable {

    private static final long  serialVersionUID     = 1L;

    /**
     * Used if no content type is given and none can be found out.
     */
    public static final String DEFAULT_CONTENT_TYPE = "application/octet-stream";

    private final String       name;
    private final String       description;
    private final String       contentType;
    private final boolean      embed;

    // ****************************
    // --- Constructors

    /**
     * @param name        the (file) name of the attachment
     * @param description the description of the attachment
     * @param contentType the content type, null if it is to be found out from the data
     * @param embed       true to embed the attachment in an HTML body
     */
    protected SerialisableAttachment(String name, String description, String contentType, boolean embed) {
        // Values are stored unchecked, so name, description and content type may all be null; a
        // null content type is what makes getContentType fall back to the data.
        this.name = name;
        this.description = description;
        this.contentType = contentType;
        this.embed = embed;
    }

    // ****************************
    // --- Methods

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    /**
     * @return the content type given at creation or else the one the data tells
     */
    public String getContentType() {
        // With contentType "text/plain" that string is returned unchanged; with null the subclass
        // hook decides, which in this class yields DEFAULT_CONTENT_TYPE.
        return contentType != null ? contentType : getDataContentType();
    }

    /**
     * @return the content type found out from the data; {@link #DEFAULT_CONTENT_TYPE} unless a
     *         subclass knows better
     */
    protected String getDataContentType() {
        return DEFAULT_CONTENT_TYPE;
    }

    /**
     * @return the name the HTML body uses for this attachment, null if it is not embedded
     */
    public String getInlineName() {
        // An attachment created with embed false always answers null here, even though its name is
        // set.
        return embed ? name : null;
    }

    /**
     * @return a new stream over the data of this attachment
     */
    public abstract InputStream getInputStream() throws IOException;

    /**
     * Releases the resources this attachment holds. Nothing to release by default.
     */
    @Override
    public void close() throws IOException {
        // nothing to release
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[" + name + "]";
    }
}
