/*
 * Exposes the data of another RereadableContent as a separate content object, reached from one of
 * its open streams, so the data is shared rather than copied. The wrapped content goes to the base
 * constructor, and every new stream is obtained from it.
 */
package de.bellero.adept2.util.io;

import java.io.IOException;
import java.io.InputStream;

/**
 * A {@link RereadableContent} sharing the data of another one, taken from one of its streams: its
 * streams are streams of the wrapped content, which stays open until this content and all its streams
 * are closed.
 */
public class WrappingContent extends RereadableContent {

    private final RereadableContent wrapped;

    /**
     * @param is a stream of the content to wrap (is not closed by this constructor)
     * @throws IOException if no stream of the wrapped content can be opened
     */
    public WrappingContent(RereadableContent.RrcInputStream is)
            throws IOException {
        // Only the content that owns the stream is used; the stream itself stays open and usable.
        this(is.getWrapped());
    }

    private WrappingContent(RereadableContent wrapped)
            throws IOException {
        super(wrapped);
        this.wrapped = wrapped;
    }

    /**
     * @see RereadableContent#createInputStream()
     */
    @Override
    protected InputStream createInputStream()
            throws IOException {
        // Opening the stream through the wrapped content's public method counts this stream among
        // the wrapped content's own, which keeps that content open.
        return this.wrapped.getInputStream();
    }
}
