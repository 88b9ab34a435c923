package de.bellero.adept2.util.io;

import de.bellero.adept2.util.Cleanup;
import de.bellero.adept2.util.CleanupTask;
import de.bellero.adept2.util.CollectionTools;
import de.bellero.adept2.util.FileTools;
import de.bellero.adept2.util.LoggerTools;
import de.bellero.adept2.util.StreamTools;

import java.io.ByteArrayInputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Collection;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.output.DeferredFileOutputStream;
import org.apache.commons.lang3.mutable.Mutable;
import org.apache.commons.lang3.mutable.MutableObject;

/**
 * A data structure that provides a convenient way to buffer {@link InputStream} contents, if this is needed (e.g., when
 * processing large amounts of data, like a large file, or several {@link InputStream}s in one go).
 *
 * Upon creation from any {@link InputStream}, the contents of that stream are read and if the number of bytes buffered
 * from the stream exceeds a size threshold, a temporary file is created to cache those bytes rather than accumulating
 * them in memory.
 *
 * Instances of this class provide the {@link #getInputStream()} method, which creates new new input streams that read
 * from the buffered data, either from memory or from the temporary file, depending on the settings applied at creation
 * time.
 *
 * It is guaranteed that all these streams can be created and used independently, that is, several of them can be active
 * simultaneously. If the contents are stored in a file, then that file will be deleted when {@link #close()} is called.
 * The streams created from this object are tracked. The user of this class should ensure that streams returned by
 * {@link #getInputStream()} are closed after usage. However, if streams are not closed by the user, they will be closed
 * automatically when this buffered rereadable content is closed. It is important to note that streams created from an
 * already closed {@link BufferedRereadableContent} will not function correctly and should be avoided to prevent
 * unexpected behavior.
 *
 */
@Deprecated(since = "15.0.0", forRemoval = true)
public class BufferedRereadableContent implements Closeable {

    /**
     * 5 * 1024 * 1024 = 5,242,880 bytes. Content up to this size stays in memory, and anything
     * larger goes to a temp file.
     */
    protected static final int DEFAULT_THRESHOLD = 5 * 1024 * 1024;
    protected static final DateTimeFormatter TIMESTAMP_FORMATTER = DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss");

    protected final Logger logger = LoggerTools.getLogger(BufferedRereadableContent.class);

    /** The data in serialised form if the threadhold was not exceeded while copying the input stream's contents */
    private byte[] data;
    /**
     * The temp file used to save the data in case that the threadhold was exceeded while copying the input stream's
     * contents */
    private final Mutable<File> file;
    /** The length of the InputStream content */
    protected final long length;

    /**
     * Streams are tracked by identity, so each created stream is closed once on close even if
     * streams compare equal.
     */
    protected final Collection<Closeable> createdStreams = CollectionTools.identitySet();
    protected final Cleanup<RuntimeException> cleanup;

    /**
     * This constructor copies the bytes from the stream into an internal buffer, which may (depending on the number of
     * bytes) exceed the given threadhold value. In this case, a temp file will be created to store the data in. The
     * stream is closed after copying; the temp file will be deleted when this object's {@link #close()} is called.
     *
     * @param inputStream
     *            input stream whose contents should be copied
     *
     * @throws IOException
     *             if an I/O error occurs
     */

    public BufferedRereadableContent(InputStream inputStream) throws IOException {
        this(inputStream, DEFAULT_THRESHOLD, null, null);
    }

    /**
     * This constructor copies the bytes from the stream into an internal buffer, which may (depending on the number of
     * bytes) exceed the given threadhold value. In this case, a temp file will be created to store the data in.
     *
     * @param inputStream
     *            input stream whose contents should be copied
     * @param threshold
     *            if the number of bytes being read exceeds this threshold, the data will be buffered in a temp file. If
     *            threshold is a negative number, the {@link #DEFAULT_THRESHOLD} will be used.
     * @param tempFileTag
     *            An optional name for the tag, which will be added to the name of the temp file.
     * @param tempDir
     *            The directory to create the file in, or <code>null</code> if the default temporary-file directory
     *            should be used.
     *
     * @throws IllegalArgumentException
     *             if the <code>tempDir</code> does not contain a valid directory.
     * @throws IOException
     *             if an I/O error occurs
     */
    public BufferedRereadableContent(InputStream inputStream, int threshold, String tempFileTag, File tempDir) throws IOException {

        if (tempDir != null) {
            if (!tempDir.isDirectory()) {
                // An existing path that is not a directory is rejected. A missing directory is
                // created together with its parents.
                if (tempDir.exists()) {
                    String msg = "The parameter '%s' does not contain a valid directory: %s";
                    msg = String.format(msg, "tempDir", tempDir.toString());
                    throw new IllegalArgumentException(msg);
                }
                FileUtils.forceMkdir(tempDir);
            }
        }

        // Zero is kept as it is, so any non-empty content goes to a file.
        if (threshold < 0) {
            threshold = DEFAULT_THRESHOLD;
        }

        final StringBuilder tempFileNameBuilder = new StringBuilder("afbpm_streambuffer");
        if (tempFileTag != null) {
            tempFileNameBuilder.append("_").append(tempFileTag);
        }
        // The prefix has the form afbpm_streambuffer[_tag]_yyyyMMdd-HHmmss_, sanitised with "-".
        // The temp file is created from this prefix, so equal timestamps do not clash.
        tempFileNameBuilder.append("_").append(TIMESTAMP_FORMATTER.format(LocalDateTime.now()));
        tempFileNameBuilder.append("_");
        final String tempFileName = FileTools.sanitise(tempFileNameBuilder.toString(), "-");

        try (DeferredFileOutputStream dfos = new DeferredFileOutputStream(threshold, tempFileName, null, tempDir)) {

            // All bytes are copied up front, so the source stream is not needed after
            // construction.
            inputStream.transferTo(dfos);

            // From here on exactly one of data and the file value holds the content.
            if (dfos.isInMemory()) {
                data = dfos.getData();
                file = new MutableObject<>();
            }
            else {
                data = null;
                file = new MutableObject<>(dfos.getFile());
            }
            length = dfos.getByteCount();

            // Failures while closing the source are only logged and do not fail the constructor.
            IoTools.closeLogged(logger, inputStream);
        }
        // Tracked streams are closed before the temp file is deleted, so no stream created here
        // still has the file open when it is removed.
        cleanup = Cleanup.register(this);
        cleanup.addTask(new Cleanup.CollectionCloseTask("BufferedRereadableStreamClosing", logger, createdStreams))
                .addTask(new BrcCleanup(this));
    }

    /**
     * @return the length of the InputStream data in bytes
     */
    public long getLength() {
        return length;
    }

    /**
     * @return a rereadable {@link InputStream}, either a {@link ByteArrayInputStream} or a {@link FileInputStream}. All
     *         streams are guaranteed to be independent of each other. They can be used simultaneously. Streams may be
     *         closed automatically if {@link BufferedRereadableContent} is closed.
     *
     * @throws IOException
     *             if an I/O error occurs
     */
    public InputStream getInputStream() throws IOException {
        InputStream ret;
        if (data != null) {
            // Each call gets its own stream over the shared array, so readers are independent. The
            // array is never written after construction.
            ret = new ByteArrayInputStream(data);
            createdStreams.add(ret);
        }
        else if (file.getValue() != null) {
            ret = new FileInputStream(file.getValue());
            createdStreams.add(ret);
        }
        else {
            // This is reached after close, when both data and the file value have been cleared.
            throw new IOException("already closed");
        }
        return ret;
    }

    /**
     * Ends all information from this instance. In case the contents of this rereadable stream were buffered to a temp
     * file, it will delete this temp file. All created and tracked streams are closed. {@link #getInputStream()}
     * refuses to produce new streams afterwards.
     */
    @Override
    public void close() {
        cleanup.clean();
        // data is cleared after the cleanup so that in-memory content also refuses new streams.
        data = null;
    }

    protected static final class BrcCleanup extends CleanupTask.AbstractCleanupTask<RuntimeException> {

        /**
         * The task shares the content's Mutable rather than holding the content object itself.
         */
        protected final Mutable<File> file;

        protected BrcCleanup(BufferedRereadableContent brc) {
            super("BufferedRereadableContentFileDeletion", brc.logger);
            file = brc.file;
        }

        @Override
        public void cleanup(boolean explicit) {
            // When closing is skipped, the file is neither deleted nor cleared and stays readable.
            if (!StreamTools.skipClosing()) {
                File f = file.getValue();
                if (f != null) {
                    try {
                        Files.deleteIfExists(f.toPath());
                    }
                    catch (IOException ex) {
                        logger.log(Level.WARNING, //
                                new StringBuilder("Failed to delete temp file ").append(f.getAbsolutePath()).append(".").toString(),
                                ex);
                    }
                }
                // The value is cleared even if deletion failed, so getInputStream reports closed
                // either way.
                file.setValue(null);
            }
        }
    }
}
