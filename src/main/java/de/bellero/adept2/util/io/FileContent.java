/*
 * Serves rereadable content from the temporary file that a SwitchingOutputStream spilled its data
 * to. The size and SHA-512 hash come from the stream. Every read opens a fresh buffered stream on
 * the file. A FileDeleter handed to the base class removes the file at final cleanup. The public
 * constructor needs the stream to be closed and switched to its file, since only then are the
 * count, hash and path final.
 */
package de.bellero.adept2.util.io;

import de.bellero.adept2.util.ArgChecks;
import de.bellero.adept2.util.StreamTools;

import java.io.BufferedInputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * Provides a file-based version of the {@link RereadableContent} interface.
 * <p>
 * May only be created from a {@link SwitchingOutputStream} that switched to its temporary file
 * ({@linkplain SwitchingOutputStream#getPath()}). The file is deleted once the content and all its
 * streams are closed.
 */
public class FileContent extends RereadableContent {

    /**
     * The file is shared by all streams of this content and is deleted only through FileDeleter.
     */
    private final Path path;

    /**
     * Creates a new instance of {@link FileContent} reading the temporary file of the given
     * {@link SwitchingOutputStream}.
     *
     * @param sos the data source
     * @throws IOException if an IO issue occurs, e.g. the {@link SwitchingOutputStream} has not
     *            been closed yet
     */
    public FileContent(SwitchingOutputStream sos)
            throws IOException {
        // Delegating to the private constructor lets the byte count, hash and path be read from
        // sos in one expression. sos is checked before its first use, and the path is checked
        // separately because it exists only after the switch to a file.
        this(ArgChecks.notNull(sos, "sos").getByteCount(), sos.getSHA512Hash(),
                ArgChecks.notNull(sos.getPath(), "path"));
    }

    private FileContent(long size, byte[] sha512hash, Path path) {
        // The deleter is registered with the base class, which runs it once the content and all
        // its streams are closed.
        super(size, sha512hash, new FileDeleter(path));
        this.path = path;
    }

    /**
     * @see RereadableContent#createInputStream()
     */
    @Override
    protected InputStream createInputStream()
            throws IOException {
        // Each call opens a new, independent stream at the start of the file, which is what lets
        // the content be read again and again.
        return new BufferedInputStream(Files.newInputStream(this.path));
    }

    /**
     * Final cleanup of the content: deletes the file.
     */
    protected static class FileDeleter
            implements Closeable {
        private final Path path;

        protected FileDeleter(Path path) {
            this.path = path;
        }

        @Override
        public void close()
                throws IOException {
            // While StreamTools.skipClosing() reports true the file stays on disk; otherwise an
            // already missing file is no error, thanks to deleteIfExists.
            if (!StreamTools.skipClosing()) {
                Files.deleteIfExists(path);
            }
        }
    }
}
