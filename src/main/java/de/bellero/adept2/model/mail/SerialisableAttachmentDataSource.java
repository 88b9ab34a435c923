/*
 * Adapts a SerialisableAttachment to the javax.activation DataSource contract. Content type and
 * name come from the attachment, each getInputStream call opens a new stream through it and
 * records that stream, and getOutputStream always fails. close then shuts every recorded stream;
 * the attachment's own close is never called here.
 */
package de.bellero.adept2.model.mail;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import javax.activation.DataSource;

/**
 * Presents a {@link SerialisableAttachment} as a read-only {@link DataSource} for the mail API.
 * Closing it closes the streams it handed out, not the attachment.
 */
public class SerialisableAttachmentDataSource implements DataSource, Closeable {

    private final SerialisableAttachment attachment;

    /**
     * Grows by one stream per getInputStream call and is emptied only by close; both methods are
     * synchronized on this object.
     */
    private final List<InputStream>      openStreams = new ArrayList<>();

    // ****************************
    // --- Constructors

    public SerialisableAttachmentDataSource(SerialisableAttachment attachment) {
        if (attachment == null) {
            throw new IllegalArgumentException("attachment must not be null");
        }

        this.attachment = attachment;
    }

    // ****************************
    // --- Methods

    @Override
    public String getContentType() {
        return attachment.getContentType();
    }

    @Override
    public synchronized InputStream getInputStream() throws IOException {
        InputStream in = attachment.getInputStream();
        openStreams.add(in);
        return in;
    }

    @Override
    public String getName() {
        return attachment.getName();
    }

    @Override
    public OutputStream getOutputStream() throws IOException {
        throw new IOException("The attachment '" + getName() + "' is read-only.");
    }

    @Override
    public synchronized void close() throws IOException {
        // Every stream is tried even after a failure. The first IOException is thrown at the end
        // with later ones attached as suppressed, and the list is cleared before that so a second
        // close does not retry the same streams.
        IOException first = null;

        for (InputStream in : openStreams) {
            try {
                in.close();
            } catch (IOException ex) {
                if (first == null) {
                    first = ex;
                } else {
                    first.addSuppressed(ex);
                }
            }
        }

        openStreams.clear();

        if (first != null) {
            throw first;
        }
    }
}
