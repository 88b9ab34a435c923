package de.bellero.adept2.util.io;

import de.bellero.adept2.util.ArgChecks;
import de.bellero.adept2.util.Cleanup;
import de.bellero.adept2.util.SecurityTools;
import de.bellero.adept2.util.StreamTools;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.DigestOutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.apache.commons.lang3.mutable.Mutable;
import org.apache.commons.lang3.mutable.MutableObject;

/**
 * A special extension of {@link OutputStream} to dynamically switch the target stream depending
 * on the amount of data written to it .
 * <p>
 * The im- and exposed threshold is defined by {@link StreamTools#getMemStreamThreshold()}.
 * <p>
 * An instance of this class can {@link #write(byte[])} according bytes to an internal
 * {@link ByteArrayOutputStream} as long as the specified threshold is not exceeded.
 * Additionally, it also uses an internal {@link DigestOutputStream} to calculate
 * a corresponding SHA-512 message digest. As soon as the threshold is exceeded, the gathered
 * bytes, source of the {@link #getBytes()}, are written to a temporary file, source of the
 * {@link #getPath()}, which then receives all further data.
 * <p>
 * Local variable: <code>sos</code>.
 */
public class SwitchingOutputStream extends OutputStream {
    /**
     * The threshold for defining the amount of bytes that can be buffered in memory.
     * <p>
     * <code>-1</code>: the contents are not limited
     * <p>
     * <code>0</code>: the content always must be stored in a temporary file
     * <p>
     * {@link Integer#MAX_VALUE} is the maximum of the threshold, such that the in- and exposed
     * {@link SwitchingOutputStream#getBytes()} method always return a valid {@link Integer} value.
     */
    protected final long threshold;

    private long written;

    private boolean thresholdReached;

    /**
     * The hash calculator for the SHA-512 hash.
     */
    protected final MessageDigest md;

    /**
     * The content's hash after closing the stream only(!), otherwise {@code null}.
     */
    private byte[] sha512hash;

    /**
     * The directory into which the temporary file will be written to, when the threshold is
     * reached. Otherwise, this is unused.
     */
    protected final Path directory;

    /**
     * The prefix for the temporary file to be create for exposing the output's location, when
     * the threshold is reached. Otherwise, this is unused.
     */
    protected final String prefix;

    /**
     * The path to the output's location is set when the threshold is reached and the internal
     * stream is switched to a file output stream.
     */
    private Path outputPath;

    /**
     * Internal, initial byte output stream.
     */
    private ByteArrayOutputStream memoryOutputStream;

    /**
     * Internal, current output stream for the actual writing process.
     */
    protected final Mutable<DigestOutputStream> currentOutputStream;

    /**
     * Ensures that all resources used, especially the streams, are closed properly.
     */
    protected final Cleanup<IOException> cleanup;

    /**
     * Creates a new instance of {@link SwitchingOutputStream}.
     *
     * @param size      the size of the to be expected content to be written to this instance, pass
     *                  a negative number, if this information isn't available
     * @param directory the directory, into which the temporary file is written - could have
     *                  been given via {@link RereadableContentBuilder#tempDir(File)} or getting
     *                  the content directly via an output stream
     * @param prefix    the prefix for the temporary file if needed
     * @throws IOException if an error with the output stream occurs
     */
    public SwitchingOutputStream(long size, Path directory, String prefix)
            throws IOException {

        // See calculateThreshold: 0 means a file from the start, -1 memory only, and a positive
        // value switches once passed.
        this.threshold = calculateThreshold(size);
        this.written = 0;
        this.thresholdReached = false;
        try {
            this.md = SecurityTools.getSHA512MessageDigest();
        } catch (NoSuchAlgorithmException nsae) {
            throw new IOException("SHA-512 algorithm not found for creating hash.", nsae);
        }
        this.sha512hash = null;
        this.directory = directory;
        this.prefix = prefix;

        OutputStream os;
        // True only for threshold 0, since nothing has been written yet.
        if (this.exceedsThreshold(0)) {
            this.outputPath = createTempFile();
            os = new BufferedOutputStream(Files
                    .newOutputStream(this.outputPath));
            this.memoryOutputStream = null;
        } else {
            this.outputPath = null;
            this.memoryOutputStream = new ByteArrayOutputStream();
            os = this.memoryOutputStream;
        }

        // The memory stream and the later file stream share this digest, so the hash covers all
        // bytes across the switch.
        final Mutable<DigestOutputStream> mdos = new MutableObject<>();
        mdos.setValue(new DigestOutputStream(os, this.md));
        this.currentOutputStream = mdos;
        // The task reads the holder when it runs, so after a switch it closes the file stream, not
        // the replaced one.
        this.cleanup = Cleanup.register(this, IOException.class).addTask(
                () -> mdos.getValue());
    }

    /**
     * Ensures that all local resources are closed properly.
     *
     * @see OutputStream#close()
     */
    @Override
    public void close()
            throws IOException {

        // Repeated calls do nothing because the holder is null after the first. The digest is
        // taken before closing; DigestOutputStream updates it on write, so flushing buffered file
        // bytes does not change it.
        if (this.currentOutputStream.getValue() != null) {
            this.sha512hash = this.md.digest();
            this.cleanup.clean();
            this.currentOutputStream.setValue(null);
        }
    }

    /**
     * Flushes the current stream.
     *
     * @see OutputStream#flush()
     */
    @Override
    public void flush()
            throws IOException {

        OutputStream os = this.currentOutputStream.getValue();

        // Throws once the stream is closed.
        if (this.currentOutputStream.getValue() == null) {
            String msg = "The SwitchingOutputStream has already been closed. Flushing is not possible.";
            throw new IOException(msg);
        }

        os.flush();
    }


    /**
     * Returns the data written to the output.
     * <p>
     * This method returns <code>null</code> if the stream has switched to a file-based storage
     * for performance reasons.
     *
     * @return a byte-array or {@code null}
     * @throws IOException if the stream has not been closed yet
     */
    public byte[] getBytes()
            throws IOException {

        if (this.currentOutputStream.getValue() != null) {
            String msg = "The SwitchingOutputStream has not been closed yet. You cannot retrieve its content as byte[].";
            throw new IOException(msg);
        }

        // toByteArray returns a fresh copy on every call.
        return (null == this.memoryOutputStream) ? null : this.memoryOutputStream.toByteArray();
    }


    /**
     * Returns a file path with the written data.
     * <p>
     * This method returns <code>null</code> if the data is held in memory and available via
     * {@link #getBytes()}.
     *
     * @return a valid path or {@code null}
     * @throws IOException if the stream has not been closed yet
     */
    public Path getPath()
            throws IOException {

        if (this.currentOutputStream.getValue() != null) {
            String msg = "The SwitchingOutputStream has not been closed yet. You cannot retrieve its content as Path.";
            throw new IOException(msg);
        }

        return this.outputPath;
    }

    /**
     * Returns the overall number of written bytes.
     *
     * @return that
     */
    public long getByteCount() {

        return this.written;
    }

    /**
     * Returns the output's SHA-512 hash, if available, i.e. this stream has already been closed.
     *
     * @return the SHA-512 checksum, or {@code null}
     */
    public byte[] getSHA512Hash() {

        return this.sha512hash;
    }

    /**
     * Utility method to calculate the threshold based on the expected size - using the current
     * threshold {@link StreamTools#getMemStreamThreshold()} and {@code -1} as source values.
     *
     * @param size the expected size
     *
     * @return the corresponding threshold
     */
    protected static int calculateThreshold(long size) {
        long memThreshold = StreamTools.getMemStreamThreshold();

        int ret;
        // Caps the threshold at Integer.MAX_VALUE so that in-memory content fits a byte array.
        if (0x7fffffffL < memThreshold) {
            ret = Integer.MAX_VALUE;
        } else {
            ret = (int) memThreshold;
        }

        // A known size decides up front. With a memory threshold of 1000, size 5000 gives 0 (file
        // at once), size 500 gives -1 (memory, never switching even if more arrives), and an
        // unknown size keeps 1000.
        if (0 <= size) {
            if (size > ret) {
                ret = 0;
            } else {
                ret = -1;
            }
        }

        return ret;
    }

    /**
     * Checks the passed number, whether this stream is allowed to grow by this value without
     * exceeding the expected, maximal size for {@link #memoryOutputStream}.
     * <p>
     * If the passed count allows the internal {@linkplain #currentOutputStream main stream} to
     * grow without exceeding the threshold, this method returns without performing any action.
     * Otherwise, the stream content is written to a file and the new file is finally set as the
     * {@linkplain #currentOutputStream main stream} to be filled.
     *
     * @param count the number of bytes to be potentially added to the stream
     * @throws IOException if the stream has already been closed or setting up the file-based
     *            stream fails
     */
    protected void checkThreshold(long count)
            throws IOException {
        if (this.currentOutputStream.getValue() == null) {
            String msg = "The SwitchingOutputStream has already been closed. No more writing is possible.";
            throw new IOException(msg);
        }

        // Only a positive threshold switches, and only once. It is checked before each write with
        // the pending length, so memory never holds more than the threshold. For example, with
        // threshold 1000 and 900 bytes written, writing 200 gives 1100 > 1000, so it switches
        // first and all 1100 bytes end up in the file.
        if (!this.thresholdReached && (0 < this.threshold) && this.exceedsThreshold(count)) {
            this.switchToFileStorage();
        }
    }

    /**
     * Returns whether the potential addition of the passed amount of data is going to exceed the
     * {@linkplain #threshold threshold} for the in-memory storage of the output's data.
     *
     * @param count the amount to test in bytes
     *
     * @return whether the current buffer size exceeds the defined threshold with the
     * additional amount appended
     */
    protected boolean exceedsThreshold(long count) {

        // count must not be negative.
        ArgChecks.notNegative(count, "count");

        boolean ret = 0 == this.threshold;
        if (!ret) {
            ret = 0 < this.threshold;

            if (ret) {
                long sum = this.written + count;
                // An overflowing sum is clamped, e.g. Long.MAX_VALUE minus 1 plus 5 wraps negative
                // and becomes Long.MAX_VALUE.
                if (0 > sum) {
                    sum = Long.MAX_VALUE;
                }

                ret = sum > this.threshold;
            }
        }

        return ret;
    }

    /**
     * Sets up a file output stream to store the overall data written to this stream.
     *
     * @throws IOException if any error occurs during creating and opening such a stream or while
     *            writing to it
     */
    protected void switchToFileStorage()
            throws IOException {

        // Set first, so later checks skip switching.
        this.thresholdReached = true;

        if (null != this.memoryOutputStream) {
            this.outputPath = createTempFile();

            OutputStream fos =
                    new BufferedOutputStream(Files.newOutputStream(this.outputPath));
            DigestOutputStream dos = new DigestOutputStream(fos, this.md);

            // If copying fails, the new file stream is closed and the exception propagates.
            boolean successfullyWritten = false;
            try {
                // the digest already covers these bytes, so write them past it
                this.memoryOutputStream.writeTo(fos);

                successfullyWritten = true;
            } finally {
                if (!successfullyWritten) {
                    dos.close();
                }
            }

            // From here on, getBytes returns null and getPath returns the file.
            this.memoryOutputStream = null;

            Closeable mos = this.currentOutputStream.getValue();

            try {
                if (null != mos) {
                    mos.close();
                }
            } finally {
                // Set in finally, so the holder points at the file stream even if closing the
                // memory stream fails.
                this.currentOutputStream.setValue(dos);
            }
        }
    }

    private Path createTempFile()
            throws IOException {
        // The directory is created on demand. Files.createTempFile with a null suffix uses ".tmp".
        Files.createDirectories(this.directory);

        return Files.createTempFile(this.directory, this.prefix, null);
    }

    @Override
    public void write(byte[] b)
            throws IOException {

        // Throws on a closed stream before the cast. written only grows after the write has
        // succeeded.
        this.checkThreshold(b.length);

        this.currentOutputStream.getValue().write(b);
        this.written += b.length;
    }

    @Override
    public void write(byte[] b, int off, int len)
            throws IOException {

        this.checkThreshold(len);

        this.currentOutputStream.getValue().write(b, off, len);
        this.written += len;
    }

    @Override
    public void write(int b)
            throws IOException {

        this.checkThreshold(1);

        this.currentOutputStream.getValue().write(b);
        this.written += 1;
    }
}
