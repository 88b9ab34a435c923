package de.bellero.adept2.util.io;

import de.bellero.adept2.util.Attributable;
import de.bellero.adept2.util.Cleanup;
import de.bellero.adept2.util.CleanupTask;
import de.bellero.adept2.util.HashCalc;
import de.bellero.adept2.util.StreamTools;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;

/**
 * Representation of a content that may be read multiple times.
 * <p>
 * For performance reasons, streams of instances of this interface may be held in memory or in a
 * temporary file - depending on the stream's size and the
 * {@linkplain StreamTools#getMemStreamThreshold() memory stream threshold}.
 */
public abstract class RereadableContent
        implements Closeable
{

    /**
     * The key used to save the content size in the attributes of the created input streams, see
     * {@link #getSize(InputStream)}.
     */
    protected static final String RRC_INPUT_STREAM_SIZE = "RrcInputStreamSize";

    /**
     * The content's size.
     */
    protected final long size;

    /**
     * The content's SHA512 hash.
     */
    protected final byte[] sha512hash;

    /**
     * Set of all instances of {@link InputStream} created from this.
     */
    protected final Collection<Object> existingStreams;

    /**
     * Executed when this {@link RereadableContent} instance and all of its
     * {@link InputStream InputStreams} have been closed.
     */
    protected final Closeable finalCleanup;

    /**
     * Ensures that various resources used (e.g. {@link InputStream} or {@link OutputStream}
     * instances) are closed properly.
     */
    protected final Cleanup<IOException> cleanup;


    /**
     * Creates a new instance of {@link RereadableContent}.
     *
     * @param size         the entries size
     * @param sha512hash   the entries SHA512 hash
     * @param finalCleanup the cleanup object to be executed after the last
     *            {@link InputStream} created from this {@link RereadableContent} instance has been
     *            closed
     */
    protected RereadableContent(long size, byte[] sha512hash, Closeable finalCleanup) {
        this.size = size;
        this.sha512hash = sha512hash;
        // Holds one token per open party: the content itself and each stream. RrcCleanup adds and
        // removes them.
        this.existingStreams = Collections.synchronizedCollection(new HashSet<>());
        this.finalCleanup = finalCleanup;
        this.cleanup = Cleanup.register(this, IOException.class);
        // Registers the content's own token, so the set stays non-empty until close() runs, even
        // with no stream open.
        this.cleanup.addTask(new RrcCleanup("RereadableContentClosing", this));
    }

    protected RereadableContent(RereadableContent wrapped)
            throws IOException {

        // A stream of the wrapped content serves as final cleanup, so the wrapped content stays
        // open until this instance and all its streams are closed.
        this(wrapped.getSize(), wrapped.getSHA512Hash(), wrapped.getInputStream());
    }

    /**
     * Returns the content's size.
     *
     * @return the size in bytes
     */
    public long getSize() {
        return this.size;
    }

    /**
     * Returns the content's SHA512 hash.
     *
     * @return the hash
     */
    public byte[] getSHA512Hash() {
        // Returns a copy, so callers cannot change the hash that equals and hashCode rely on.
        return Arrays.copyOf(this.sha512hash, this.sha512hash.length);
    }

    /**
     * Returns a new {@link InputStream} that yields the content data.
     * <p>
     * <b>Note</b> that the returned value can be any type of input stream.
     * <p>
     * The returned stream implements the interface {@link Attributable}, where an {@link Attrs}
     * has always stored the entry with the key {@link #RRC_INPUT_STREAM_SIZE} and the size as the
     * RereadableContent instance. Other information can be added at any time.
     *
     * @return an {@link InputStream}
     * @throws IOException if an I/O error occurs
     */
    public AttributedInputStream getInputStream()
            throws IOException {

        // The set is empty only once the content and every stream from it are closed. A stream
        // that is still open allows new ones even after close().
        if (this.existingStreams.isEmpty()) {
            throw new IOException(
                    "Cannot get input stream, RereadableContent has been closed.");
        }

        InputStream is = createInputStream();
        AttributedInputStream ret;
        // A stream that already is an RrcInputStream is returned as is, without adding another
        // token.
        if (is instanceof RrcInputStream) {
            ret = (AttributedInputStream) is;
        } else {
            // Each wrapped stream adds its own token. Closing it removes the token, and the last
            // removal closes finalCleanup.
            ret = new RrcInputStream(is, this,
                    new RrcCleanup("RereadableContent.InputStreamClosing", this));
        }

        return ret;
    }

    /**
     * Creates a new {@link InputStream} for reading the content.
     *
     * @return the new stream
     * @throws IOException if an I/O error occurs
     */
    protected abstract InputStream createInputStream()
            throws IOException;

    /**
     * Closes and cleans up the stream as far as possible - assuming that neither the in- nor the
     * output streams are used any more.
     *
     * @throws IOException if an error occurs while releasing resources
     */
    @Override
    public final synchronized void close()
            throws IOException {
        cleanup.clean();
    }

    /**
     * Compares two {@link RereadableContent} instances by comparing their SHA-512 hashes.
     */
    @Override
    public boolean equals(Object obj) {
        // Equality rests on the SHA-512 hash alone; size and storage type are ignored. hashCode
        // uses the same hash, so the two stay consistent.
        boolean ret = (null != obj) && (obj instanceof RereadableContent);

        if (!ret) {
            return ret;
        }

        RereadableContent other = (RereadableContent) obj;

        ret &= Arrays.equals(getSHA512Hash(), other.getSHA512Hash());

        return ret;
    }

    /**
     * Calculates a hash from the SHA512 Hash of this byte representation.
     */
    @Override
    public int hashCode() {
        HashCalc hash = new HashCalc(RereadableContent.class);
        hash.feed(getSHA512Hash());
        return hash.hashCode();
    }

    /**
     * Helper class ensuring that the correct cleanup actions are executed.
     */
    protected static final class RrcCleanup
            extends CleanupTask.AbstractCleanupTask<IOException> {

        protected final Collection<Object> existingStreams;

        protected final Object stream;

        protected final Closeable finalCleanup;

        /**
         * Creates a new instance of {@link RrcCleanup}.
         *
         * @param descriptor the cleanup's descriptor
         * @param rc         the associated {@link RereadableContent} instance
         */
        protected RrcCleanup(String descriptor, RereadableContent rc) {

            super(descriptor);

            this.existingStreams = rc.existingStreams;

            // A fresh object serves as an identity token, so every task removes exactly its own
            // entry.
            this.stream = new Object();
            this.existingStreams.add(this.stream);

            this.finalCleanup = rc.finalCleanup;
        }

        @Override
        public void cleanup(boolean explicit)
                throws IOException {

            boolean allClosed;
            // Removal and the emptiness check run under the collection's lock, so of concurrent
            // cleanups only the last one sees the set empty.
            synchronized (this.existingStreams) {
                this.existingStreams.remove(this.stream);
                allClosed = this.existingStreams.isEmpty();
            }

            if (!StreamTools.skipClosing() && allClosed && (null != finalCleanup)) {
                this.finalCleanup.close();
            }
        }
    }

    /**
     * Returns the size of the given input stream.
     * <br>
     * In case the given input stream is an {@link Attributable} holding the size of its
     * {@link RereadableContent}, this size is retrieved, otherwise returns null.
     *
     * @param is the input stream to get the size of
     * @return the size or null if the given input stream does not offer its size
     */
    public static Long getSize(InputStream is) {
        // Returns null for a null or non-Attributable stream, and when the attribute is missing or
        // not a Long.
        Long ret = null;

        if (is instanceof Attributable) {
            Attributable attrs = (Attributable) is;

            if (attrs.containsType(RRC_INPUT_STREAM_SIZE, Long.class)) {
                ret = (Long) attrs.get(RRC_INPUT_STREAM_SIZE);
            }
        }

        return ret;
    }

    /**
     * A special {@link AttributedInputStream} that holds the {@link RereadableContent} the stream
     * has been created from and exposes its size as attribute.
     * <p>
     * The getter {@link RrcInputStream#getWrapped()} is package-private, i.e. it is available for
     * classes in the same package only.
     * </p>
     *
     */
    protected static class RrcInputStream
            extends AttributedInputStream {

        private RereadableContent rrc;

        public RrcInputStream(InputStream is, RereadableContent rrc,
                CleanupTask<IOException> cleanup) {

            super(is, cleanup);

            // putIfAbsent keeps a size that the wrapped stream already stores.
            putIfAbsent(RereadableContent.RRC_INPUT_STREAM_SIZE, rrc.getSize());

            this.rrc = rrc;
        }

        RereadableContent getWrapped() {
            return this.rrc;
        }
    }
}
