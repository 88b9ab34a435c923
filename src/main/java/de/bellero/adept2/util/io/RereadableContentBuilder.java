package de.bellero.adept2.util.io;

import de.bellero.adept2.util.Cleanup;
import de.bellero.adept2.util.CleanupTask;
import de.bellero.adept2.util.FileTools;
import de.bellero.adept2.util.StreamTools;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Optional;

/**
 * A simple builder for {@link RereadableContent} objects.
 * <p>
 * Local variable: <code>rcb</code>
 */
public class RereadableContentBuilder implements Closeable {

    /**
     * The pattern for timestamps added to temporary file names.
     */
    protected static final DateTimeFormatter TIMESTAMP_FORMATTER =
            DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss");

    /**
     * The directory for temporary files.
     */
    protected static final File TEMP_DIR = new File(System.getProperty("java.io.tmpdir"));

    protected final long size;

    private Path directory;
    private String prefix;

    RcbState state;
    /**
     * Ensures that various resources used (e.g. {@link InputStream} or {@link OutputStream}
     * instances) are closed as required.
     */
    protected final Cleanup<IOException> cleanup;

    /**
     * Creates a new {@link RereadableContentBuilder} instance.
     */
    public RereadableContentBuilder() {
        // -1 marks the size as unknown, so SwitchingOutputStream keeps the memory threshold.
        this(-1);
    }

    /**
     * Creates a new {@link RereadableContentBuilder} instance with an explicit size value.
     *
     * @param size the content's size
     */
    public RereadableContentBuilder(long size) {
        this.size = size;

        this.state = new RcbState();
        // Sets the default directory and prefix. This must follow the state assignment because
        // both setters reject a null state.
        tempDir(null).tempFileTag(null);

        this.cleanup = Cleanup.register(this, IOException.class);
        // The task holds the state container, not the builder. close() nulls the field afterwards,
        // so every later call sees a closed builder.
        this.cleanup.addTask(new RcbCleanup(this.state));
    }


    /**
     * Sets the passed directory to be used for temporary files.
     * <p>
     * A null parameter results in using the default directory for temporary files, a parameter
     * denoting an existing non-directory is rejected.
     *
     * @param tempDir the directory to use
     * @return this instance
     */
    public RereadableContentBuilder tempDir(File tempDir) {

        String msg = ". The temporary directory cannot be changed any more.";

        // Allowed only before any output stream exists, because the directory is fixed when that
        // stream is created.
        if (null == this.state) {
            msg = new StringBuilder("The ").append("RereadableContentBuilder has already been closed").append(msg).toString();
            throw new IllegalArgumentException(msg);
        } else if (null != this.state.outputStream) {
            if (null != this.state.outputStream.getSHA512Hash()) {
                msg = new StringBuilder("The output stream accepting data ")
                        .append("for the RereadableContent has already been closed").append(msg).toString();
                throw new IllegalArgumentException(msg);
            } else {
                msg =
                        new StringBuilder("An output stream has been created for writing data").append(msg).toString();
                throw new IllegalArgumentException(msg);
            }
        }

        File directory;
        // The directory need not exist yet; it is created together with the temp file. A relative
        // path is resolved against the working directory at call time.
        if (null != tempDir) {
            directory = tempDir.getAbsoluteFile();

            if (directory.exists() && !directory.isDirectory()) {
                msg = "The parameter '%s' does not contain a valid directory: %s";
                msg = String.format(msg, "tempDir", directory.toString());
                throw new IllegalArgumentException(msg);
            }
        } else {
            directory = TEMP_DIR;
        }

        this.directory = directory.toPath();

        return this;
    }

    /**
     * Sets the passed tag for the temporary file prepending the current date-time stamp.
     *
     * @param tempFileTag a first addition to the auto-generated prefix
     * @return this instance
     *
     */
    public RereadableContentBuilder tempFileTag(String tempFileTag) {
        String msg = ". The temporary file name cannot be changed any more.";

        if (null == this.state) {
            msg = new StringBuilder("The ").append("RereadableContentBuilder has already been closed").append(msg).toString();
            throw new IllegalArgumentException(msg);
        } else if (null != this.state.outputStream) {
            if (null != this.state.outputStream.getSHA512Hash()) {
                msg = new StringBuilder("The output stream accepting data ")
                        .append("for the RereadableContent has already been closed").append(msg).toString();
                throw new IllegalArgumentException(msg);
            } else {
                msg =
                        new StringBuilder("An output stream has been created for writing data").append(msg).toString();
                throw new IllegalArgumentException(msg);
            }
        }

        // The prefix reads afbpm_streambuffer_<tag>_yyyyMMdd-HHmmss_, sanitised with "-". The
        // timestamp is taken at this call, not when the file is created.
        StringBuilder tempFileNameBuilder = new StringBuilder("afbpm_streambuffer");
        if (null != tempFileTag) {
            tempFileNameBuilder.append("_").append(tempFileTag);
        }
        tempFileNameBuilder.append("_").append(TIMESTAMP_FORMATTER.format(LocalDateTime.now()));
        tempFileNameBuilder.append("_");

        this.prefix = FileTools.sanitise(tempFileNameBuilder.toString(), "-");

        return this;
    }

    /**
     * Adds the data from the passed stream.
     * <p>
     * For semantics of {@link #size}, see {@link #build()}.
     *
     * @param data an {@link InputStream} with data
     * @return this instance
     */
    public RereadableContentBuilder data(InputStream data) {

        String msg = ". No further data may be provided.";
        if (null == this.state) {
            msg = "The RereadableContentBuilder has already been closed" + msg;
            throw new IllegalArgumentException(msg);
        } else if ((null != this.state.outputStream)
                && (null != this.state.outputStream.getSHA512Hash())) {
            msg = "The output stream accepting data "
                    + "for the RereadableContent has already been closed" + msg;
            throw new IllegalArgumentException(msg);
        }

        // Replaces an earlier stream without closing it. This is allowed while an output stream is
        // still open.
        this.state.data = data;

        return this;
    }

    /**
     * Creates an {@link RereadableContent} instance from the passed data.
     * <p>
     * Stores the data in memory or in a temporary file - based on the source's size compared
     * to the current {@linkplain StreamTools#getMemStreamThreshold() threshold}.
     *
     *
     * @see #data(InputStream)
     * @return the requested instance
     * @throws IOException if an I/O error occurs
     */
    public RereadableContent build() throws IOException {

        if (null == this.state) {
            String msg =
                    "The RereadableContentBuilder has already been closed without building a RereadableContent.";
            throw new IOException(msg);
        }

        // The content is built only once; later calls return the same instance.
        if ((null == this.state.rrc)) {
            SwitchingOutputStream sos = this.state.outputStream;

            // Without data, the output stream is the source: either written by the caller or
            // created empty here.
            if (null == this.state.data) {
                if (null == sos) {
                    sos = new SwitchingOutputStream(this.size, this.directory, this.prefix);
                    this.state.outputStream = sos;
                }
            } else {
                // Data cannot be added once the output stream has been closed.
                if (null != sos && null != sos.getSHA512Hash()) {
                    String msg =
                            "The content of the RereadableContentBuilder has already been set via OutputStream. Cannot add additional data.";
                    throw new IOException(msg);
                }

                // An RrcInputStream is wrapped without copying, unless bytes were already written
                // to the output stream, in which case it is appended.
                if (!(this.state.data instanceof RereadableContent.RrcInputStream)
                        || null != sos && 0 != sos.getByteCount()) {
                    // The expected size comes from the stream's size attribute, otherwise from the
                    // builder's size. For example, a 5000-byte RrcInputStream above the threshold
                    // goes straight to a file.
                    long prospSize =
                            Optional.ofNullable(RereadableContent.getSize(this.state.data))
                                    .orElse(this.size);

                    if (null == sos) {
                        sos = new SwitchingOutputStream(prospSize, this.directory,
                                this.prefix);
                        this.state.outputStream = sos;
                    } else {
                        // Switches an existing memory-backed stream to a file early if the
                        // expected size would pass the threshold.
                        sos.checkThreshold(prospSize);
                    }

                    this.state.data.transferTo(sos);
                    this.state.data = IoTools.close(this.state.data);
                }
            }

            // Closing finalises the hash and is required before getBytes or getPath.
            if (null != sos) {
                sos.close();
            }

            if (null != this.state.data) {
                this.state.rrc = new WrappingContent(
                        (RereadableContent.RrcInputStream) this.state.data);
                this.state.data = IoTools.close(this.state.data);
            } else if (null != sos.getBytes()) {
                this.state.rrc = new MemoryContent(sos);
            } else {
                this.state.rrc = new FileContent(sos);
            }
        }

        return this.state.rrc;
    }

    /**
     * Returns the local output stream accepting the dataset's content.
     * <p>
     * The stream must be closed before a call of {@link #build()}.
     *
     * @return the local stream
     * @throws IOException if an error occurs during creating the stream
     */
    public OutputStream getOutputStream()
            throws IOException {

        if (null == this.state) {
            String msg =
                    "The RereadableContentBuilder has already been closed. You cannot write any more data.";
            throw new IOException(msg);
        }

        // Only one output stream per builder, and it must be closed before build().
        if (null != this.state.outputStream) {
            String msg =
                    "An output stream has already been created for this RereadableContentBuilder. Use this.";
            throw new IOException(msg);
        }

        this.state.outputStream =
                new SwitchingOutputStream(this.size, this.directory, this.prefix);

        return this.state.outputStream;
    }

    /**
     * Closes the input stream, if created, and the output stream and removes the temporary file,
     * if {@link #build()} has not been called before and such a file had been created.
     *
     * @throws IOException if an error occurs during closing the streams
     */
    @Override
    public final void close() throws IOException {
        // Runs RcbCleanup, which deletes the temp file only if no content was built.
        this.cleanup.clean();
        this.state = null;
    }

    /**
     * Container with the varying state of a {@link RereadableContentBuilder}.
     *
     */
    static class RcbState {

        /** Holds the data input stream. */
        InputStream data;

        /** Holds the internal stream accepting data. */
        SwitchingOutputStream outputStream;

        /** Holds the created content. */
        RereadableContent rrc;

        /**
         * Creates a new {@link RcbState} instance with everything unset.
         */
        public RcbState() {
            this.data = null;
            this.outputStream = null;
            this.rrc = null;
        }
    }

    /**
     * Custom class for properly cleaning up a {@link RereadableContentBuilder}.
     */
    protected static final class RcbCleanup extends CleanupTask.AbstractCleanupTask<IOException> {

        /** Holds the state to clean up. */
        protected final RcbState state;

        /**
         * Creates a new instance of {@link RcbCleanup}.
         *
         * @param state the container for the {@link RereadableContentBuilder}'s state
         */
        protected RcbCleanup(RcbState state) {

            super("RereadableContentBuilderClosing");
            this.state = state;
        }

        /**
         * @see CleanupTask#cleanup(boolean)
         */
        @Override
        public void cleanup(boolean explicit) throws IOException {

            if (!StreamTools.skipClosing()) {
                try {
                    // The data stream is closed first. The finally blocks still close the output
                    // stream and remove its file if that fails.
                    this.state.data = IoTools.close(this.state.data);
                } finally {
                    SwitchingOutputStream os = this.state.outputStream;
                    if (null != os) {
                        try {
                            // Closing an already closed SwitchingOutputStream does nothing, and
                            // getPath is then allowed.
                            os.close();
                        } finally {
                            Path p = os.getPath();
                            // Once content has been built, the file belongs to it and is kept.
                            if ((null != p) && (null == this.state.rrc)) {
                                Files.deleteIfExists(p);
                            }
                        }
                    }
                }
            }
        }
    }

}
