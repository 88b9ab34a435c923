/*
 * Serves an attachment's content from a DataSource while live and from a byte copy once
 * serialised. The transient source is read fully in writeObject, and a deserialised attachment
 * reads that copy; getInputStream, close and writeObject synchronise on the attachment, so none
 * sees fields half changed by another.
 */
package de.bellero.adept2.model.mail;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectOutputStream;

import javax.activation.DataSource;

/**
 * An attachment reading its data from a {@link DataSource}. A data source that is not serialisable
 * itself is read into memory when the attachment is serialised.
 */
public class DataSourceAttachment extends SerialisableAttachment {

    private static final long serialVersionUID = 1L;

    private transient DataSource source;

    // the data of the source, read when the attachment is serialised
    private byte[]            data;

    // ****************************
    // --- Constructors

    public DataSourceAttachment(String name, String description, DataSource source) {
        this(name, description, null, source, false);
    }

    public DataSourceAttachment(String name, String description, String contentType, DataSource source) {
        this(name, description, contentType, source, false);
    }

    public DataSourceAttachment(String name, String description, String contentType, DataSource source, boolean embed) {
        super(name, description, contentType, embed);

        if (source == null) {
            throw new IllegalArgumentException("source must not be null");
        }

        this.source = source;
    }

    // ****************************
    // --- Methods

    @Override
    protected String getDataContentType() {
        // After close or deserialisation the source is null, so the inherited content type is
        // used.
        String contentType = source != null ? source.getContentType() : null;
        return contentType != null ? contentType : super.getDataContentType();
    }

    @Override
    public synchronized InputStream getInputStream() throws IOException {
        // The copy wins over the source: e.g. a deserialised attachment has source null and data
        // set, and still reads.
        if (data != null) {
            return new ByteArrayInputStream(data);
        }

        if (source == null) {
            throw new IOException("The attachment '" + getName() + "' has been closed.");
        }

        return source.getInputStream();
    }

    /**
     * Closes the data source if it is closeable and drops it.
     */
    @Override
    public synchronized void close() throws IOException {
        DataSource ds = source;
        // Fields are cleared before the source is closed, so the attachment counts as closed even
        // when close throws.
        source = null;
        data = null;

        if (ds instanceof AutoCloseable) {
            try {
                ((AutoCloseable) ds).close();
            } catch (IOException | RuntimeException ex) {
                // IOException and unchecked exceptions pass through unchanged; any other checked
                // exception from close is wrapped in an IOException.
                throw ex;
            } catch (Exception ex) {
                throw new IOException(ex);
            }
        }
    }

    private synchronized void writeObject(ObjectOutputStream out) throws IOException {
        // Reads the source only on the first serialisation; later ones reuse the copy, and a
        // closed attachment writes data as null.
        if (data == null && source != null) {
            try (InputStream in = source.getInputStream()) {
                data = in.readAllBytes();
            }
        }

        out.defaultWriteObject();
    }
}
