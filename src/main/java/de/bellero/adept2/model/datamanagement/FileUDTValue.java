package de.bellero.adept2.model.datamanagement;

import de.bellero.adept2.model.common.WrappingProxy;
import de.bellero.adept2.util.HashCalc;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Serializable;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Objects;

import org.apache.commons.io.input.ReaderInputStream;
import org.apache.commons.io.input.UnixLineEndingInputStream;

/**
 * This UDT value can be used to easily process the contents of a given file, e.g. for transferring it into an
 * {@link EditableDataContainer}.
 *
 */
public class FileUDTValue extends ADEPT2UDTValue
{
	/**
	 * Auto-generated: {@value}
	 */
	private static final long serialVersionUID = -3230636509930820213L;

	/**
	 * This describes a file whose contents can be used in UDT values.
	 *
	 */
	public static class FileDescriptor implements Serializable
	{
		/**
		 * Auto-generated: {@value}
		 */
		private static final long serialVersionUID = 8836339177543198512L;

		/**
		 * See {@link #getFileName()}.
		 */
		protected String fileName;

		/**
		 * @see #getCharset()
		 */
		protected String charset;

		/**
		 * Creates a descriptor for the file at the given path.
		 *
		 * @param fileName The path to the file. Must not be null.
		 * @param charContent Whether the contents of the file are already encoded as UTF-8 characters and
		 *                    should therefore be treated as such and not as binary data, which is used
		 *                    otherwise.
		 */
		public FileDescriptor(final String fileName, final boolean charContent) {
			// The name is not checked here; a null name is stored and makes fileValid() return
			// false.
			this.fileName = fileName;
			// true fixes the charset to UTF-8; false stores null, which marks the content as
			// binary.
			if (charContent) {
				this.charset = "UTF-8";
			} else {
				this.charset = null;
			}
		}

		/**
		 * Creates a descriptor for a text file encoded in the given character set.
		 *
		 * @param fileName The path to the file.
		 * @param charset The character set in which the file's content is encoded. The data extracted from this
		 *                file will then be re-encoded. Must not be null.
		 */
		public FileDescriptor(final String fileName, final Charset charset) {
			this.fileName = fileName;
			// Stored as the canonical name because Charset is not Serializable; getCharset()
			// rebuilds it. A null charset throws here.
			this.charset = charset.name();

		}

		/**
		 * The relative or absolute path to the file in the local file system from which a UDT value should be
		 * created.
		 *
		 * @return The file name or null.
		 */
		public String getFileName() {
			return fileName;
		}

		/**
		 * Gets the character set in which the file's content is encoded. This is returned as a character
		 * encoding representation usable for Java.
		 *
		 * @return The character set of the given file. If it's null, the file is treated as binary data.
		 */
		public Charset getCharset() {
			// The Charset is looked up anew on every call.
			return this.charset != null ? Charset.forName(this.charset) : null;
		}

		/**
		 * Returns whether this descriptor represents an <b>existing</b> file, which is signalized by
		 * {@link #getFileName()} returning non-null and {@link File#exists()} returning true.
		 *
		 * @return Whether the file exists.
		 */
		public boolean fileValid() {
			// A null name short-circuits, so no File is built from null.
			boolean ret = (fileName != null);
			try {
				// exists() is also true for a directory; opening one later throws
				// FileNotFoundException, which is reported as "not found".
				ret = ret && new File(fileName).exists();
			} catch (final SecurityException e) {
				// access denied -> same case as null
				ret = false;
			}
			return ret;
		}

		@Override
		public String toString() {
			return fileName;
		}
	}

    /**
     * Returns the file's contents as binary data. If the given descriptor {@link FileDescriptor#getCharset()}
     * returns an character encoding, this denotes the file to be a text/plain document, so it will be decoded
     * with this encoding and all end-of-lines are converted to UNIX line endings, just as it is done in case
     * of an text/plain UDT value.
     *
     * @param fileDescriptor
     *            Describes a plain text document encoded in general as UTF-8 or another character encoding, or
     *            a file to be treated as binary data.
     * @return The file's content. Binary data for binary files, UTF-8 plain text documents otherwise.
     * @throws IOException
     *             If the file's content could not be read.
     */
    @Deprecated(since = "15.0.0", forRemoval = true)
    public static byte[] getContent(final FileDescriptor fileDescriptor)
            throws IOException {
        try {
            // Open the specified file:
            if (fileDescriptor.fileValid()) {
                try (FileInputStream file = new FileInputStream(fileDescriptor
                        .getFileName())) {
                    // Retrieve and return its content:
                    byte[] ret;
                    if (fileDescriptor.getCharset() != null) {
                        final StringBuilder content = new StringBuilder(file.available());
                        try (final BufferedReader reader = new BufferedReader(
                                new InputStreamReader(file, fileDescriptor.getCharset()))){
                            // readLine() strips \n, \r and \r\n alike, so every line ending
                            // becomes a single '\n' when appended.
                            String line = reader.readLine();
                            while (null != line) {
                                content.append(line).append('\n');
                                line = reader.readLine();
                            }
                        }

                        // remove the last line break that has been added after the last row
                        if (content.length() > 0) {
                            // Drops the '\n' appended after the last line, so a file "a\r\nb\r\n"
                            // yields "a\nb", the same as "a\nb" without a final break.
                            content.deleteCharAt(content.length() - 1);
                        }
                        // Text output is always UTF-8, whatever the source charset.
                        ret = content.toString().getBytes("UTF-8");

                    } else {
                        ret = new byte[file.available()];
                        try (BufferedInputStream reader = new BufferedInputStream(file)) {
                            reader.read(ret);
                        }
                    }
                    return ret;
                }
            } else {
                final String msg = String.format("'%1$s' does not represent a valid file!",
                        fileDescriptor.getFileName());
                throw new IllegalArgumentException(msg);
            }
        } catch (final FileNotFoundException e) {
            final String msg = String.format("File '%1$s' not found!", fileDescriptor.getFileName());
            throw new IllegalArgumentException(msg);
        }
    }

    /**
     * {@link #getContent(FileDescriptor)} redefined to conserve memory.
     * @param fileDescriptor
     *            Describes a plain text document encoded in general as UTF-8 or another character encoding, or
     *            a file to be treated as binary data.
     * @return The file's content. Binary data for binary files, UTF-8 plain text documents otherwise.
     */
    public static InputStream getContentStream(final FileDescriptor fileDescriptor) {
        if (fileDescriptor.fileValid()) {
            try {
                InputStream ret = new FileInputStream(fileDescriptor.getFileName());
                final Charset fdc = fileDescriptor.getCharset();
                final Charset utf8 = StandardCharsets.UTF_8;
                if (fdc != null) {
                    // re-encode the content as UTF-8 if it uses another character set
                    if (!utf8.name().equals(fdc.name())) {
                        // Decodes with the file's charset and re-encodes as UTF-8 lazily while the
                        // stream is read.
                        ret = ReaderInputStream.builder().setReader(
                                new InputStreamReader(ret, fileDescriptor.getCharset()))
                                .setCharset(utf8).get();
                    }
                    // change any line break combinations to UNIX line breaks
                    ret = new UnixLineEndingInputStream(ret, false);
                }

                // The caller owns the returned stream and has to close it.
                return ret;
            } catch (final FileNotFoundException e) {
                // Both failures are turned into IllegalArgumentException without the cause.
                final String msg = String.format("File '%1$s' not found!", fileDescriptor.getFileName());
                throw new IllegalArgumentException(msg);
            } catch (final IOException e) {
                final String msg =
                        String.format("Problems reading from file '%1$s'!", fileDescriptor.getFileName());
                throw new IllegalArgumentException(msg);
            }
        } else {
            final String msg =
                    String.format("'%1$s' does not represent a valid file!", fileDescriptor.getFileName());
            throw new IllegalArgumentException(msg);
        }
    }

    /**
     * The name of the file whose content this value holds.
     */
    protected final String fileName;

    /**
     * Creates a UDT value whose data is the content of the file described by the given descriptor. If
     * {@link FileDescriptor#getCharset()} returns a Java character encoding representation, this points to a
     * text document that is given in this encoding.
     *
     * @param userDefinedType
     *            The desired user-defined data type of the contents of this data assignment.
     * @param fileDescriptor
     *            The descriptor that describes which file with which content should be used.
     * @throws IOException
     *             If there are any problems reading the file.
     */
    public FileUDTValue(final String userDefinedType, final FileDescriptor fileDescriptor)
            throws IOException {
        // The descriptor is validated inside getContentStream, so an invalid or missing file
        // throws IllegalArgumentException before fileName is set.
        super(FileUDTValue.getContentStream(fileDescriptor), userDefinedType);
        // The name is kept as given and not resolved, so the same file under two path strings
        // gives unequal values.
        this.fileName = fileDescriptor.getFileName();
    }

    /**
     * {@inheritDoc}
     * This method returns the name of the used file.
     */
    @Override
    public String toString() {
        return this.fileName;
    }

    /**
     * Checks for equality. Uses {@link ADEPT2UDTValue#equals(Object)} and compares the file names.
     */
    @Override
    public boolean equals(Object obj) {
        // Content equality from the superclass is checked first; a mismatch returns before any
        // unwrapping.
        boolean ret = super.equals(obj);
        if (! ret) {
            return ret;
        }
        // A proxy is unwrapped so that a wrapped FileUDTValue can still compare equal.
        if (obj instanceof WrappingProxy) {
            WrappingProxy w = (WrappingProxy) obj;
            obj = w.unwrap(FileUDTValue.class);
        }
        ret = (obj instanceof FileUDTValue);
        if (! ret) {
            return ret;
        }
        FileUDTValue other = (FileUDTValue) obj;

        // Objects.equals also treats two null names as equal.
        ret = ret & Objects.equals(this.fileName, other.fileName);

        return ret;
    }

    /**
     * Calculates the hash via a {@link HashCalc} on the class, the {@link ADEPT2UDTValue#hashCode()} and the
     * filename.
     */
    @Override
    public int hashCode() {
        // The class is fed in as well as the superclass hash and the name, matching equals, which
        // requires a FileUDTValue.
        HashCalc hash = new HashCalc(getClass());
        hash.feed(super.hashCode());
        hash.feed(this.fileName);
        return hash.hashCode();
    }
}
