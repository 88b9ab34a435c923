package de.bellero.adept2.util;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLConnection;
import java.nio.file.CopyOption;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.FileVisitOption;
import java.nio.file.FileVisitResult;
import java.nio.file.FileVisitor;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumSet;
import java.util.List;
import java.util.Optional;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Tools dealing with files.
 *
 */
public final class FileTools {
	
	/**
	 * Select the level of compatibility with different file systems and file under web context.
	 *
	 */
	public enum Compatibility {
		/**
		 * With respect to a file system.
		 */
		FILESYSTEM,
		/**
		 * With respect to a web server regarding file names. No path segments are allowed.
		 */
		WEB_NAME,
		/**
		 * With respect to a web server regarding file names. Path segments are allowed.
		 */
		WEB_PATH;
	}

	/**
	 * Contains all characters not allowed for the file name of a file with respect to a file system. Contains all
	 * control characters, the space and {@code <>:"/\|?*}.
	 */
	public static final String ILLEGAL_CHARS;
	/**
	 * Contains all characters not allowed for the file name of a file with respect to file names on a web server, for
	 * instance, URLs. Contains {@link #ILLEGAL_CHARS} and additionally {@code #$%!&'{}@+`=}.
	 */
	public static final String ILLEGAL_CHARS_WEB;
	/**
	 * Contains all characters not allowed at the start or end of a file name of a file regarding a web server, for
	 * instance, URLs. Contains {@code .-_}.
	 */
	public static final String ILLEGAL_CHARS_WEB_START_END;

	static {
		// ILLEGAL_CHARS must be assigned before ILLEGAL_CHARS_WEB, which is built by appending to
		// it.
		char[] illegalChars = new char[] { 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20,
				21, 22, 23, 24, 25, 26, 27, 28, 29, 30, 31, ' ', '"', '*', '/', '<', '>', '?', '\\', '|', ':' };
		ILLEGAL_CHARS = new String(illegalChars);
		illegalChars = new char[] { '#', '$', '%', '!', '&', '\'', '{', '}', '@', '+', '`', '=' };
		ILLEGAL_CHARS_WEB = ILLEGAL_CHARS + new String(illegalChars);
		illegalChars = new char[] { '.', '-', '_' };
		ILLEGAL_CHARS_WEB_START_END = new String(illegalChars);
	}

	/**
	 * Get the extension of the given file.
	 * 
	 * @param file
	 *            The file which extension should be returned.
	 * @return The extension without the {@code .}. If no extension was found, the empty string will be returned.
	 * @throws NullPointerException
	 *             If {@code file} is {@code null}.
	 */
	public static String getExtension(File file) {
		return getExtension(file.getName());
	}

	/**
	 * Get the extension of the file with the given file name.
	 * 
	 * @param filename
	 *            The file name of the file which extension should be returned.
	 * @return The extension without the {@code .}. If no extension was found, the empty string will be returned.
	 * @throws NullPointerException
	 *             If {@code filename} is {@code null}.
	 */
	public static String getExtension(String filename) {
		// Only the last dot counts: "archive.tar.gz" gives "gz", ".bashrc" gives "bashrc", "name."
		// gives "" and "nodot" gives "". The string is not split into path segments, so
		// "dir.d/file" gives "d/file". The File overload avoids this by passing only getName().
		int dotIndex = filename.lastIndexOf('.');
		return (dotIndex > -1) ? filename.substring(dotIndex+1) : "";
	}

	/**
	 * Check whether the file has the given extension, independent of case sensitivity.
	 * 
	 * @param file
	 *            The file to check.
	 * @param extension
	 *            The extension to check for.
	 * @return {@code true} if the given file has the given extension. {@code false} otherwise.
	 */
	public static boolean hasExtension(File file, String extension) {
		String ext = FileTools.getExtension(file);
		// Compares ignoring case, so "LIB.JAR" matches "jar". A file without a dot matches only
		// the empty extension, and a null extension never matches.
		return ext.equalsIgnoreCase(extension);
	}

	/**
	 * Removes the extension of the given file.
	 * 
	 * @param file
	 *            The file which extension should be removed.
	 * @return The filename without the extension and its path.
	 * @throws NullPointerException
	 *             If {@code file} is {@code null}.
	 */
	public static File getWithoutExtension(File file) {
		return new File(FileTools.getWithoutExtension(file.getPath()));
	}

	/**
	 * Removes the extension of the file with the given path.
	 * 
	 * @param path
	 *            The path to the file which extension should be removed.
	 * @return The path to the file without the extension. If no extension was found, the path itself is returned.
	 * @throws NullPointerException
	 *             If {@code path} is {@code null}.
	 */
	public static String getWithoutExtension(String path) {
		File file = new File(path);
		String fileName = file.getName();

		// Looks only at the last name element, so dots in directory names are ignored and "a.b/c"
		// is returned unchanged.
		int dotIndex = fileName.lastIndexOf('.');
		if (dotIndex > -1) {
			fileName = fileName.substring(0, dotIndex);
			if (file.getParent() != null) {
				// The parent is rejoined with File.separator, so "dir/name.txt" gives "dir/name".
				// A leading-dot name loses its whole name: "dir/.bashrc" gives "dir/" followed by
				// nothing.
				return file.getParent() + File.separator + fileName;
			}
			return fileName;
		}
		// Without a dot, the original string is returned as given, not as normalised by File.
		return path;
	}

	/**
	 * Relativise the given file, or path, {@code target} with respect to the given file, or path, {@code base}. Outputs
	 * a relative path from the relative path from {@code base} to {@code target} from {@code target}
	 * 
	 * @param base
	 *            The base file, or path, for path relativisation.
	 * @param target
	 *            The file, or path, to be relativised with respect to {@code base}.
	 * 
	 * @return The relative path.
	 * @throws NullPointerException
	 *             If {@code base} or {@code target} is {@code null}.
	 */
	public static java.nio.file.Path relativise(final String base, final String target) {
		return FileTools.relativise((new File(base)).toPath(),
				(new File(target)).toPath());
	}

	/**
	 * Relativise the given file, or path, {@code target} with respect to the given file, or path, {@code base}. Outputs
	 * a relative path from the relative path from {@code base} to {@code target} from {@code target}
	 * 
	 * @param base
	 *            The base file, or path, for path relativisation.
	 * @param target
	 *            The file, or path, to be relativised with respect to {@code base}.
	 * 
	 * @return The relative path.
	 * @throws NullPointerException
	 *             If {@code base} or {@code target} is {@code null}.
	 */
	public static java.nio.file.Path relativise(final java.nio.file.Path base, final java.nio.file.Path target) {
		// Both paths must be of the same kind, both absolute or both relative, otherwise
		// Path.relativize throws IllegalArgumentException. Base "/a/b" and target "/a/c/d" give
		// "../c/d".
		return base.relativize(target);
	}

	/**
	 * Sanitise the given file name from all unnecessary symbols for file systems.
	 * 
	 * @param filename
	 *            The file name to sanitise.
	 * @param replacement
	 *            The replacement of each non-sanitary old symbol. In case it contains one or several non-sanitary
	 *            symbols, these are replaced by {@code _}. May be {@code null} or an empty string.
	 * @return The same file name, but without non-sanitary symbols. If some symbol have been replaced, may contain
	 *         symbols not contained in the original file name.
	 * @throws NullPointerException
	 *             If {@code filename} is {@code null}.
	 * @throws IllegalArgumentException
	 *             If {@code filename} is empty, or after sanitising it is empty.
	 */
	public static String sanitise(final String filename, final String replacement) {
		return FileTools.sanitise(filename, replacement, null);
	}

	/**
	 * Sanitise the given file name from all unnecessary symbols for different systems, depending on
	 * {@code comp}. Furthermore, notice that there are a lot of rules on restrictions of files names.
	 * 
	 * @param filename
	 *            The file name to sanitise.
	 * @param replacement
	 *            The replacement of each non-sanitary old symbol. In case it contains one or several non-sanitary
	 *            symbols, these are replaced by {@code _}. May be {@code null} or an empty string.
	 * @param comp
	 *            The level of compatibility to select. Possible are {@link Compatibility#FILESYSTEM},
	 *            {@link Compatibility#WEB_NAME}, and {@link Compatibility#WEB_PATH}. In case a present value is
	 *            {@code null}, it defaults to {@link Compatibility#FILESYSTEM}.
	 * @return The same file name, but without non-sanitary symbols. If some symbol have been replaced, may contain
	 *         symbols not contained in the original file name.
	 * @throws NullPointerException
	 *             If {@code filename} is {@code null}.
	 * @throws IllegalArgumentException
	 *             If {@code filename} is empty, or after sanitising it is empty.
	 */
	public static String sanitise(final String filename, String replacement, final Compatibility comp) {
		ArgChecks.notBlank(filename, "filename");

		// A null replacement drops illegal characters: "a b.txt" becomes "ab.txt".
		if (replacement == null) {
			replacement = "";
		}

		String illegal = ILLEGAL_CHARS;
		Compatibility compatibility;
		if (comp == null) {
			compatibility = Compatibility.FILESYSTEM;
		} else {
			compatibility = comp;

			// The web set also contains ILLEGAL_CHARS, so a single indexOf lookup covers both
			// levels.
			if (Compatibility.WEB_NAME == comp || Compatibility.WEB_PATH == comp) {
				illegal = ILLEGAL_CHARS_WEB;
			}
		}

		// ret stays null while the replacement has no illegal character, so the usual case
		// allocates nothing. At the first illegal one the clean prefix is copied, and each illegal
		// character becomes '_'. For FILESYSTEM, replacement "a/b" becomes "a_b".
		StringBuilder ret = null;
		// sanitise the replacement string itself
		for (int i = 0; replacement.length() > i; i++) {
			char c = replacement.charAt(i);

			if (0 <= illegal.indexOf(c)) {
				if (ret == null) {
					ret = new StringBuilder();
					ret.append(replacement.substring(0, i));
				}
				ret.append('_');

			} else if (ret != null) {
				ret.append(c);
			}
		}

		if (ret != null) {
			// There is at least one illegal character in the replacement
			replacement = ret.toString();
		}

		ret = new StringBuilder(filename.length());

		for (int i = 0; filename.length() > i; i++) {
			char c = filename.charAt(i);

			if (0 <= illegal.indexOf(c)) {
				// Each illegal character is replaced by the whole replacement string, which may be
				// longer than one character: "a?b" with "--" gives "a--b".
				ret.append(replacement);
			} else {
				ret.append(c);
			}
		}

		// Since the additional parts with respect to URLs need to be removed everywhere, this has to be done
		// in a single 'place' for the complete non splittable file name.
		if (ret.length() > 0 && Compatibility.WEB_PATH == comp) {
			// Only WEB_PATH trims; WEB_NAME keeps leading and trailing '.', '-' and '_'.
			// Characters introduced by the replacement are trimmed too: "/a/" with replacement "_"
			// becomes "_a_" and then "a".
			illegal = ILLEGAL_CHARS_WEB_START_END;

			char c = ret.charAt(0);
			while (ret.length() > 0 && 0 <= illegal.indexOf(c)) {
				ret.deleteCharAt(0);
				// '.' only serves to end the loop once the builder is empty; the length test is
				// checked first anyway.
				c = ret.length() > 0 ? ret.charAt(0) : '.';
			}

			c = ret.length() > 0 ? ret.charAt(ret.length() - 1) : '.';
			while (ret.length() > 0 && 0 <= illegal.indexOf(c)) {
				ret.deleteCharAt(ret.length() - 1);
				c = ret.length() > 0 ? ret.charAt(ret.length() - 1) : '.';
			}
		}

		// Reached when every character was illegal and the replacement is empty, e.g. "***" with a
		// null replacement. For WEB_PATH it is also reached when only trimmed characters remain,
		// e.g. "...".
		if (ret.length() <= 0) {
			String msg;
			// Switches on the defaulted value, so a null comp gets the file system message.
			switch (compatibility) {
			case WEB_NAME:
				msg = String.format("The filename %s is not compatible with a file name on a web server.", filename);
				break;
			case WEB_PATH:
				msg = String.format(
						"The filename %s is not compatible with a file name on a web server including the path.",
						filename);
				break;
			default:
				msg = String.format("The filename %s is not compatible with a file system.", filename);
				break;
			}
			throw new IllegalArgumentException(msg);
		}

		return ret.toString();
	}

	/**
	 * Get the file name from the given full path. In case the given path is {@code null} or there can be no file name
	 * identified from the path, {@code null} is returned.
	 * <p>
	 * For instance, for {@code /A/B} the file name is {@code B}.
	 * 
	 * @param path
	 *            The path with a file name or path to a folder.
	 * @return The name of the file or folder with respect to the given path, {@code null} in case it is not possible to
	 *         determine a file name.
	 * @throws InvalidPathException
	 *             If the path string contains invalid characters.
	 */
	public static String getFileName(final String path) {
		String ret = null;

		if (path != null) {
			// Paths.get never returns null. getFileName is null for a root such as "/", and that
			// yields a null result. A trailing separator is dropped, so "/A/B/" gives "B".
			ret = Optional.ofNullable(Paths.get(path))
						  .map(java.nio.file.Path::getFileName)
						  .map(java.nio.file.Path::toString)
						  .orElse(null);
		}

		return ret;
	}

	/**
	 * Create a temporary file or directory.
	 * 
	 * @param parent
	 *            The parent of the file or directory. In case it is {@code null}, the temporary directory
	 *            '{@code java.io.tmpdir}' of the system is used.
	 * @param child
	 *            The file or directory itself, without any ancestors.
	 * @param directory
	 *            The type of path element, a directory, or a file. {@code true} indicates a directory.
	 * @return The created file, or directory.
	 * @throws IOException
	 *             In case the file or directory cannot be created at the given, or temporary directory or likewise is a
	 *             file which existed before. In particular if it is a file but{@code directory=true}.
	 */
	public static File createTempFile(final File parent, final String child, final boolean directory)
			throws IOException {
		File parentF = parent;
		if (parentF == null) {
			String tmpDirString = System.getProperty("java.io.tmpdir");
			parentF = new File(tmpDirString);
		}

		// Absolute target path, built up front for use in all error messages.
		String msg = String.format("%s%s%s", parentF.getAbsolutePath(), File.separator, child);

		File ret = new File(parentF, child);
		try {
			if (directory) {
				// An existing directory is reused as is and is not registered for deletion on
				// exit; only a directory created here is.
				if (!ret.exists()) {
					if (!ret.mkdir()) {
						msg = String.format("Cannot create temporary directory '%s'.", msg);
						throw new IOException(msg);
					}
					// Deletion on exit runs in reverse order of registration and removes a
					// directory only if it is empty. Files created in it later and also registered
					// are therefore deleted before it.
					ret.deleteOnExit();

				} else if (!ret.isDirectory()) {
					msg = String.format("Cannot create temporary directory '%s'. It exists but it is not a directory.",
							msg);
					throw new IOException(msg);
				}
			} else {
				// An existing file is rejected here with a specific message. Otherwise
				// createNewFile below would only return false.
				if (ret.exists()) {
					msg = String.format("Cannot create temporary file '%s'. It already exists.", msg);
					throw new IOException(msg);
				}
				if (!ret.createNewFile()) {
					msg = String.format("Cannot create temporary file '%s'.", msg);
					throw new IOException(msg);
				}
				ret.deleteOnExit();

				if (!ret.exists()) {
					msg = String.format("Cannot create temporary directory '%s'.", msg);
					throw new IOException(msg);
				}
			}

			return ret;

		} catch (SecurityException e) {
			msg = String.format("Cannot create temporary directory '%s' or temporary file in it.", msg);
			throw new IOException(msg);
		}
	}

	/**
	 * Closes the given stream. Can deal with {@code null}.
	 * 
	 * @param <C>
	 *            The type of the stream(s).
	 * @param closeable
	 *            The stream(s) to close.
	 * @return {@code null} for convenience.
	 * @throws IOException
	 *             If closing fails.
	 * @deprecated since 15.0.0. Use <code>try-with-resources</code> for auto closing, or
	 *             {@link java.io.Closeable#close() closeable.close()} to close.
	 */
	@Deprecated(since = "15.0.0", forRemoval = true)
	public static <C extends Closeable> C close(C closeable) throws IOException {
		if (closeable != null)
			closeable.close();
		// Returns null so a caller can close and clear a field in one statement.
		return null;
	}

	/**
	 * Closes the given stream <b>quietly</b> (i.e. without an exception!). Can deal with {@code null}.
	 * 
	 * @param closeable
	 *            The stream to close.
	 * @deprecated since 15.0.0. Use <code>try-with-resources</code> for auto closing, or
	 *             {@link java.io.Closeable#close() closeable.close()} to close.
	 */
	@Deprecated(since = "15.0.0", forRemoval = true)
	public static void closeQuietly(Closeable closeable) {
		if (closeable != null) {
			try {
				closeable.close();
			} catch (IOException ioe) {
				//Don't care
			}
		}
	}

	/**
	 * Closes the given streams <b>quietly</b> (i.e. without an exception!). Can deal with {@code null}.
	 * 
	 * @param closeables
	 *            The streams to close.
	 * @deprecated since 15.0.0. Use <code>try-with-resources</code> for auto closing, or
	 *             {@link java.io.Closeable#close() closeable.close()} to close.
	 */
	@Deprecated(since = "15.0.0", forRemoval = true)
	public static void closeQuietly(Closeable... closeables) {
		for (Closeable c : closeables) {
			closeQuietly(c);
		}
	}

	/**
	 * Closes the given streams <b>quietly</b> (i.e. without an exception!). Can deal with {@code null}.
	 * 
	 * @param closeables
	 *            The streams to close.
	 * @deprecated since 15.0.0. Use <code>try-with-resources</code> for auto closing, or
	 *             {@link java.io.Closeable#close() closeable.close()} to close.
	 */
	@Deprecated(since = "15.0.0", forRemoval = true)
	public static void closeQuietly(Collection<? extends Closeable> closeables) {
		if (closeables != null) {
			for (Closeable c : closeables) {
				closeQuietly(c);
			}
		}
	}

	/**
	 * Copy the contents of a file to a byte[].
	 * 
	 * @param file
	 *            The file to copy, must not be {@code null}
	 * @return The read bytes.
	 * @throws NullPointerException
	 *             If {@code file} is {@code null}.
	 * @throws IllegalArgumentException
	 *             If {@code file} is larger than {@link Integer#MAX_VALUE}.
	 * @throws IOException
	 *             If an I/O error occurs reading the file.
	 */
	public static byte[] toByteArray(File file) throws IOException {
		// Checked before the buffer is sized, since the cast to int below would overflow for
		// larger files.
		if (file.length() > Integer.MAX_VALUE) {
			throw new IllegalArgumentException("file is too large to be copied to a byte array");
		}
		try (InputStream fis = new FileInputStream(file)) {
			try (ByteArrayOutputStream baos = new ByteArrayOutputStream((int) file.length())) {
				// The length only sizes the initial buffer. transferTo reads until end of stream,
				// so bytes appended after the length check are included too.
				fis.transferTo(baos);
				baos.flush();
				return baos.toByteArray();
			}
		}
	}

	/**
	 * Converts the already split if possible class path property of system specific separated entries into either URLs
	 * or files.
	 * 
	 * @param classPaths
	 *            The split classpath entries. In case it contains {@code null}, it is ignored. If it is {@code null} or
	 *            empty, an empty array is returned.
	 * @param logger
	 *            The logger to use. It <i>must</i> be present. A warning may be produced in case a
	 *            resource is {@code null} or it's name cannot be converted to a URL.
	 * @return The well formed classpath URl as array. If the entry is a local file, the canonical file URI is returned.
	 *         May contain less arguments than the input of {@code classPaths}, in particular in case they contain an
	 *         empty string or {@code null}. In case the given property was empty an array with size zero is returned.
	 * @throws NullPointerException
	 *             If the given logger is {@code null}.
	 */
	public static URL[] pathPropertyToURLs(final List<String> classPaths, final Logger logger) {
		URL[] ret;

		// null and empty input both give an empty array without logging.
		if (classPaths == null || classPaths.size() == 0) {
			// No need for a logging statement. Nothing happens.
			ret = new URL[0];

		} else {
			final List<URL> l = new ArrayList<>(classPaths.size());

			for (final String classPath : classPaths) {
				if (classPath == null) {
					logger.warning("Can not transform 'null' to a valid URI. Continue adding further classpaths.");
					continue;
				}

				// Entries that fail are dropped, so result positions need not match input
				// positions.
				final URL url = FileTools.pathPropertyToURL(classPath, logger);
				if (url != null) {
					l.add(url);
				}
			}

			ret = l.toArray(new URL[l.size()]);
		}

		return ret;
	}

	/**
	 * Converts a single element of the class path property into either a URL or a file.
	 * 
	 * @param classPath
	 *            The class path resource string.
	 * @param logger
	 *            The logger to use. It <i>must</i> be present. A warning may be produced in case the
	 *            resource is {@code null} or it's name cannot be converted to a URL.
	 * @return The well formed class path URl. If the entry is a local file, the canonical file URI is returned. May be
	 *         {@code null}, in particular in case it cannot be transformed to a valid URL.
	 * @throws NullPointerException
	 *             If the given logger is {@code null}.
	 */
	public static URL pathPropertyToURL(final String classPath, final Logger logger) {
		URL ret = null;

		if (classPath == null) {
			logger.warning(String.format("Can not transform '%s' to a valid URI.", (Object) null));

		} else {
			try {
				// Either handle the entry as URL (jar)
				try {
					ret = new URL(classPath);

				} catch (MalformedURLException me) {
					// Not a URL, ignore exception.
				}

				// Or as a regular file
				if (ret == null) {// Cannot be merged with the above block. Else it throws the below exception!
					File f = new File(classPath);
					// Canonicalisation resolves a relative entry against the working directory and
					// follows symbolic links. It may throw IOException, which is logged below.
					// File.toURI adds a trailing '/' only when the path is an existing directory
					// at this moment, and that slash is how a URL class loader tells directories
					// from jar files.
					f = f.getCanonicalFile();
					ret = f.toURI()
						   .toURL();
				}

			} catch (IOException ioe) {
				String msg = "Can not transform '%s' to a valid URL/file. Ignoring it and continuing adding further classpaths.";
				logger.log(Level.WARNING, String.format(msg, classPath), ioe);
			}
		}

		return ret;
	}

	/**
	 * Return a folder from the given string. This folder may or may not be created. In case the user cannot check
	 * whether it exists, it may return {@code null} or return a non-null file handle. However, in case it exists other
	 * than being a folder it always returns {@code null}.
	 * 
	 * @param path
	 *            The path to create.
	 * @param create
	 *            Whether the directory shall be created in case it does not exist.
	 * @return The non-{@code null} existing directory or {@code null}.
	 */
	public static File getDir(final String path, final boolean create) {
		File ret = null;

		if (StringTools.hasValue(path)) {
			ret = new File(path);

			try {
				// An existing non-directory makes mkdirs return false, so the result is null even
				// with create set.
				if (!ret.exists() || !ret.isDirectory()) {
					// Create it?
					if (!create || !ret.mkdirs()) {
						ret = null;
					}
				}

			} catch (SecurityException se) {
				// Not my business.
				ret = null;
			}
		}

		return ret;
	}

	/**
	 * Check whether a file is accessible. It must be a single file, directories can be present but must not be.
	 * Symbolic links are followed. May query existence or access rights.
	 * 
	 * @param file
	 *            The file to check. If it does not exist, its parent directory must exist or be creatable and must be
	 *            writable.
	 * @param usedFor
	 *            A note indicating what has been the file used for, for instance, a server configuration file.
	 * @throws IOException
	 *             If the file does not exist, it is not be possible to create, or it is not accessible at all.
	 * @throws NullPointerException
	 *             If the given file is {@code null}.
	 */
	public static void fileAccessible(final File file, final String usedFor) throws IOException {
		try {
			if (!file.exists()) {
				// There is no such file! Check whether this is true!
				final File parentDir = file.getAbsoluteFile().getParentFile();

				// mkdirs creates missing parent directories as a side effect, even though the file
				// itself is never created.
				if ((!parentDir.exists() || !parentDir.isDirectory()) && !parentDir.mkdirs()) {
					// There is no parent lookup and no path to file.
					String msg = "The file '%s' (%s) does not exist and cannot be created.";
					msg = String.format(msg, file.getPath(), usedFor);
					throw new IOException(msg);
				}

				// There is a parent and it can be access. Perhaps the file can only be read but not created...
				if (!parentDir.canWrite()) {
					String msg = "The file '%s' (%s) does not exist and cannot be created.";
					msg = String.format(msg, file.getPath(), usedFor);
					throw new IOException(msg);
				}

			} else if (file.isDirectory() || !file.canWrite()) {
				// Exists. Check for valid types. Not accepting directories or non-writable files.
				String msg = "The file '%s' (%s) cannot be written.";
				msg = String.format(msg, file.getPath(), usedFor);
				throw new IOException(msg);
			}

		} catch (SecurityException e) {
			String msg = "The file '%s' (%s) cannot be accessed.";
			msg = String.format(msg, file.getPath(), usedFor);

			throw new IOException(msg);
		}
	}

	/**
	 * Create a single file with it's parents.
	 * 
	 * @param path
	 *            The path to a file. The file is created, as well as all missing parent directories. In case the file
	 *            is directly in root, the root has no parents. However, in case it has a file as ancestor, it fails.
	 *            Further, in case any folder below the root is not writable, creation fails.
	 * @throws IOException
	 *             If the file cannot be created since the parent path cannot be created, or it's ancestors are not
	 *             writable. Also, if the file already exists.
	 */
	public static void createFileWithParents(final java.nio.file.Path path) throws IOException {
		String msg = null;
		final java.nio.file.Path parent = path.getParent();

		try {

			if (!Files.exists(path)) {
				// A null parent only occurs for a single relative name such as "x.txt", and such a
				// path is rejected. An absolute "/x.txt" has "/" as its parent.
				if (parent != null) {
					// Fails with FileAlreadyExistsException if an ancestor exists as a file.
					Files.createDirectories(parent);
				} else {
					msg = "Cannot create file '%s' with parents since the file has no parents.";
					msg = String.format(msg, path);
				}
			} else {
				// For an existing file no message is set when the parent is writable. createFile
				// below then throws FileAlreadyExistsException, which gives the documented failure
				// for existing files.
				if (parent != null && !Files.isWritable(parent)) {
					msg = "Cannot create file '%s' its parent directory '%s' is not writable.";
					msg = String.format(msg, path.getFileName(), parent);
				}
			}

			if (msg != null)
				throw new IOException(msg);

			Files.createFile(path);

		} catch (SecurityException se) {
			msg = "Creating file '%s' and/or its parent directories failed.";
			msg = String.format(msg, path);
			throw new IOException(msg, se);
		}
	}

	/**
	 * Recursively delete a complete structure of files and folder.
	 * 
	 * @param tree
	 *            The root of the folders to delete. May target to a single file or folder, or an overall hierarchy. Only
	 *            symbolic links are delete, not the targets.
	 * @param includeRoot
	 *            Whether the given file or folder should be deleted as well. May fail for symbolic links.
	 * @return Whether the given root file or folder does not exist anymore. May contain remaining sub elements when
	 *         symbolic links have been stored in the tree, with {@code includeRoot = false}.
	 * @throws IOException
	 *             If deleting fails.
	 */
	public static boolean deleteTree(final Path tree, final boolean includeRoot) throws IOException {
		// One-element array as a mutable holder, since the anonymous visitor can only capture
		// effectively final locals. Only the first failure is kept and the walk continues, so as
		// much as possible is deleted before it is thrown.
		IOException[] ioe = new IOException[1];

		FileVisitor<? super Path> visitor = new SimpleFileVisitor<Path>()
		{
			@Override
			public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) {
				try {
					// The root is skipped here and handled after the walk according to
					// includeRoot. This also covers a tree that is a single file.
					if (!file.equals(tree)) {
						Files.delete(file);
					}
				} catch (IOException e) {
					if (ioe[0] == null)
						ioe[0] = e;
				}
				return FileVisitResult.CONTINUE;
			}

			@Override
			public FileVisitResult postVisitDirectory(Path dir, IOException exc) {
				try {
					if (!dir.equals(tree)) {
						Files.delete(dir);
					}
				} catch (IOException e) {
					if (ioe[0] == null) {
						// exc is set when listing the directory failed. That is the earlier cause
						// of the failed delete, so it is recorded instead of e.
						if (exc != null)
							ioe[0] = exc;
						else
							ioe[0] = e;
					}
				}
				return FileVisitResult.CONTINUE;
			}
		};
		// Without FOLLOW_LINKS, a symbolic link is passed to visitFile and deleted itself, and its
		// target is never entered. A tree that cannot be read at all, for instance one that does
		// not exist, throws here through SimpleFileVisitor.visitFileFailed.
		Files.walkFileTree(tree, visitor);

		boolean ret;
		if (includeRoot) {
			// If children could not be deleted, this throws DirectoryNotEmptyException before the
			// recorded exception below is reached.
			ret = Files.deleteIfExists(tree);
		} else {
			File f = tree.toFile();
			ret = f != null;
			if (ret) {
				if (f.isDirectory()) {
					String[] list = f.list();
					// A null list means the directory could not be read, and it is counted as not
					// emptied.
					ret = list != null && list.length <= 0;
				} else {
					// A root that is not a directory is left in place, and the result then tells
					// whether it is still a regular file.
					ret = f.isFile();
				}
			}
		}

		// Thrown only after the root was handled, so a failure on a child does not prevent the
		// includeRoot attempt.
		if (ioe[0] != null)
			throw ioe[0];

		return ret;
	}

	/**
	 * Get the simple file name.
	 * 
	 * @param url
	 *            The non-{@code null} URL.
	 * @return The simple file name extracted from the path within the URL, or {@code null} if there is none.
	 */
	public static String getSimpleFileName(final URL url) {
		String ret = null;

		String path = url.getPath();
		int index = path.lastIndexOf('/');

		if (-1 < index) {
			index++;
			ret = path.substring(index);
		}

		return ret;
	}

	/**
	 * Gets whether the given URL is accessible. May try to open a streams for reading as well as for writing. In
	 * particular for a file URL it may not be enough. For such, it is probably also necessary to check whether the file
	 * exists.
	 * 
	 * @param url
	 *            The URL to retrieve.
	 * @param logger
	 *            A logger for messages. It may be {@code null} in case there is no logging to be done.
	 * @param write
	 *            Whether to check access with respect to write access (at least until the stream is returned). In case
	 *            it is {@code false}, only the input stream be checked.
	 * @return Whether the URL is accessible. In the exceptional case that it cannot be determined, it is assumed not to
	 *         be accessible.
	 * @throws NullPointerException
	 *             If the given URL is {@code null}.
	 */
	public static boolean urlAccessible(final URL url, final Logger logger, final boolean write) {
		ArgChecks.notNull(url, "url");

		boolean ret;
		try {
			URLConnection conn = url.openConnection();
			// Even if the given flag is set and it should only checked for read access, it has to be 'enabled' write in
			// the connection, otherwise:
			// java.net.ProtocolException: cannot write to a URLConnection if doOutput=false - call setDoOutput(true)
			conn.setDoOutput(write);
			// Open connection to URL
			conn.connect();

			if (conn instanceof HttpURLConnection) {
				int respCode = ((HttpURLConnection) conn).getResponseCode();
				// Either success, or this is forbidden/unauthenticated (but existing)
				ret = (respCode < 300 || respCode == HttpURLConnection.HTTP_FORBIDDEN
						|| respCode == HttpURLConnection.HTTP_UNAUTHORIZED);

				// Log a message
				if (ret) {
					if (logger != null && logger.isLoggable(Level.FINE)) {
						String msg = "The URL '%s' specifies a HTTP connection, the connection returned the response code %d, expecting the URL to be accessible.";
						logger.fine(String.format(msg, url, respCode));
					}
				} else if (logger != null && logger.isLoggable(Level.INFO)) {
					String msg = "The URL '%s' specifies a HTTP connection, the connection returned the response code %d, expecting the URL to be inaccessible.";
					logger.info(String.format(msg, url, respCode));
				}

			} else {
				// In case an input stream can be opened it is considered as accessible
				try (InputStream is = conn.getInputStream()) {
					ret = true;
					if (logger != null && logger.isLoggable(Level.FINE)) {
						String msg = "Retrieved the input stream for the connection of the URL '%s'. Expecting the URL to be accessible for reading.";
						logger.fine(String.format(msg, url));
					}
				}
			}

			// The input stream worked, checking for the output stream if it should also work.

			if (ret && write) {
				// In case an output stream can be opened it is considered as accessible
				try {
					try (OutputStream os = conn.getOutputStream()) {
						ret = true;
						if (logger != null && logger.isLoggable(Level.FINE)) {
							String msg = "Retrieved the output stream for the connection of the URL '%s'. Expecting the URL to be accessible for writing.";
							logger.fine(String.format(msg, url));
						}
					}

				} catch (IOException ignore) {
					// Retrieving the input stream worked, but the output stream did not. In particular if the URL
					// points to a file, it may be reported to be accessible for reading just fine, but writing attempt
					// is prepared to fail. But, in case the URL is identified as a file URL, it enough to query its
					// existence and accessibility. However, notice that it is still possible that the file cannot be
					// opened for writing, even though it exists and can be written to.
					if ("file".equalsIgnoreCase(url.getProtocol())) {
						try {
							File file = new File(url.toURI());

							ret = file.exists() && file.canWrite();
							if (logger != null && logger.isLoggable(Level.FINE)) {
								String msg = "Checked the existence and write access for the file '%s'. Expecting the URL '%s' to be accessible for writing.";
								logger.fine(String.format(msg, file.getPath(), url));
							}

						} catch (URISyntaxException use) {
							ret = false;
							if (logger != null && logger.isLoggable(Level.FINE)) {
								String msg = "Failed to convert the file URL '%s' do URI. Expecting the URL not to be accessible for writing.";
								logger.fine(String.format(msg, url));
							}
						} catch (SecurityException se) {
							ret = false;
							if (logger != null && logger.isLoggable(Level.FINE)) {
								String msg = "Failed to get whether the file URI '%s' exists or is accessible for writing. Expecting it not to be accessible for writing.";
								logger.fine(String.format(msg, url));
							}
						}
					} else {
						// In case it is not a file URL, it cannot be assured to write to it...
						ret = false;
						if (logger != null && logger.isLoggable(Level.INFO)) {
							String msg = "Failed to retrieve the output stream for the connection of the URL '%s'. Expecting the URL not to be accessible for writing.";
							logger.info(String.format(msg, url));
						}
					}
				}
			}

			if (conn instanceof HttpURLConnection) {
				// Closing it in any case!
				((HttpURLConnection) conn).disconnect();
			}

		} catch (IOException e) {
			ret = false;
			if (logger != null && logger.isLoggable(Level.INFO)) {
				String msg = "An IOException occurred when checking the accessibility of the URL '%s'. Expecting the URL to be inaccessible.";
				logger.info(String.format(msg, url));
			}

		} catch (SecurityException e) {
			ret = false;
			if (logger != null && logger.isLoggable(Level.INFO)) {
				String msg = "A SecurityException occurred when checking the accessibility of the URL '%s'. Expecting the URL to be inaccessible.";
				logger.info(String.format(msg, url));
			}
		}

		return ret;
	}

	/**
	 * Adds all entries of the given path recursively to URL array to pass those as classpath entries.
	 * 
	 * @param path
	 *            The path to visit.
	 * @param logger
	 *            The logger for errors. Must not be {@code null} in case errors occur.
	 * @return The list of found entries.
	 */
	public static URL[] getAllEntriesForClassPath(final Path path, final Logger logger) {
		List<URL> ret = new ArrayList<>();

		FileVisitor<? super Path> visitor = new SimpleFileVisitor<Path>()
		{

			@Override
			public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) {
				// Only jar files are added; other files are skipped because their directories are
				// already listed.
				if (hasExtension(file.toFile(), "jar")) {
					try {
						ret.add(file.toUri()
									.toURL());

					} catch (MalformedURLException mue) {
						String msg = "Can not transform '%s' to a valid URL/file. Ignoring it and continuing adding further classpaths.";
						msg = String.format(msg, file);
						logger.log(Level.WARNING, msg, mue);
					}
				}
				return FileVisitResult.CONTINUE;
			}

			@Override
			public FileVisitResult preVisitDirectory(Path dir, BasicFileAttributes attrs) {
				try {
					ret.add(dir.toUri()
							   .toURL());

				} catch (MalformedURLException mue) {
					String msg = "Can not transform '%s' to a valid URL/file. Ignoring it and continuing adding further classpaths.";
					msg = String.format(msg, dir);
					logger.log(Level.WARNING, msg, mue);
				}

				return FileVisitResult.CONTINUE;
			}
		};
		try {
			// Links are followed without a depth limit. A link cycle reaches visitFileFailed as
			// FileSystemLoopException, which SimpleFileVisitor rethrows, ending the walk. The
			// entries collected so far are still returned.
			Files.walkFileTree(path, EnumSet.of(FileVisitOption.FOLLOW_LINKS), Integer.MAX_VALUE, visitor);

		} catch (IOException ioe) {
			String msg = "There has been a problem iterating the classpath '%s' Ignoring subtree.";
			msg = String.format(msg, path);
			logger.log(Level.INFO, msg, ioe);
		}

		return ArrayTools.toArray(ret, URL.class);
	}

	/**
	 * Adds all entries of the given path recursively to List<String> listing folders as well as jar files to pass those
	 * as classpath entries. Does not include the given path itself if it is a directory.
	 * 
	 * @param path
	 *            The path to visit.
	 * @param classPath
	 *            The list to fill.
	 * @param logger
	 *            The logger for errors. Must not be {@code null} in case errors occur.
	 * @return The list of found entries, may be empty.
	 */
	public static List<String> addAllEntriesForClassPath(final Path path, final List<String> classPath,
			final Logger logger) {
		FileVisitor<? super Path> visitor = new SimpleFileVisitor<Path>()
		{

			@Override
			public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) {
				// Do not add the directory itself
				if (!path.equals(file)) {
					if (hasExtension(file.toFile(), "jar")) {
						classPath.add(file.toFile()
										  .getAbsolutePath());
					}
				}
				return FileVisitResult.CONTINUE;
			}

			@Override
			public FileVisitResult preVisitDirectory(Path dir, BasicFileAttributes attrs) {
				// Do not add the directory itself
				if (!path.equals(dir)) {
					classPath.add(dir.toFile()
									 .getAbsolutePath() + File.separatorChar);
				}
				return FileVisitResult.CONTINUE;
			}
		};
		try {
			Files.walkFileTree(path, EnumSet.of(FileVisitOption.FOLLOW_LINKS), Integer.MAX_VALUE, visitor);

		} catch (IOException ioe) {
			String msg = "There has been a problem iterating the classpath '%s' Ignoring subtree.";
			msg = String.format(msg, path);
			logger.log(Level.INFO, msg, ioe);
		}

		// The caller's list is filled in place and returned. After a failed walk it keeps the
		// entries added before the failure.
		return classPath;
	}

	/**
	 * Finds the first existing file below either relative paths in the parent directory of this directory of from the
	 * string representation of the current working directory, or it goes through a list of (absolute paths).
	 * 
	 * @param relativePaths
	 *            The paths to the target file relative to the parent of the application directory. Are checked in order
	 *            given.
	 * @param absolutePaths
	 *            The paths to the target file relative to the default path. Are checked in order given.
	 * @return The absolute path string of the first existing file, or {@code null} if none is found.
	 */
	public static String findFileAtDefaultLocation(final String[] relativePaths, final String[] absolutePaths) {
		String ret = null;

		File parentDir = null;
		try {
			// Relative paths are resolved against the parent of the canonical working directory.
			// With working directory /opt/app/bin, "conf/x.cfg" is looked up as
			// /opt/app/conf/x.cfg.
			File f = new File(new File(".").getCanonicalPath());
			parentDir = f.getParentFile();

		} catch (IOException ignore) {
			// 'impossible'
		}
		// At a file system root there is no parent, and relative paths are skipped.
		if (parentDir != null) {
			for (String path : relativePaths) {
				File f = new File(parentDir, path);
				// exists also accepts directories.
				if (f.exists()) {
					ret = f.getAbsolutePath();
					break;
				}
			}
		}

		if (ret == null) {
			// Used only when no relative path matched. Entries that are relative after all resolve
			// against the working directory.
			for (String path : absolutePaths) {
				File f = new File(path);
				if (f.exists()) {
					ret = f.getAbsolutePath();
					break;
				}
			}
		}

		return ret;
	}

	/**
	 * Copy all source directory content to the target directory.
	 * 
	 * @param src
	 *            The source to copy.
	 * @param filter
	 *            The optional filter for files. In case it is {@code null}, all files are accepted, otherwise only
	 *            files for which the given filter returns {@code true} are copied. The filter gets the parent directory
	 *            and the file's simple name. In the end, only a selection of files is copied to the destination.
	 *            However, the whole directory hierarchy is created.
	 * @param dest
	 *            The destination, a directory in which to copy the given source.
	 * @param options
	 *            The options how to copy the files.
	 * @throws NullPointerException
	 *             If the given source, destination, or options are {@code null}.
	 * @throws IOException
	 *             If the first file that cannot be copied does not exist; the input and the output are the same file;
	 *             the output cannot be opened, for example, it is a directory but cannot be created, or if an I/O error
	 *             occurs.
	 * @see Files#copy(Path, Path, CopyOption...)
	 */
	public static void copy(final Path src, final FilenameFilter filter, final Path dest, CopyOption... options)
			throws IOException {
		FileVisitor<? super Path> visitor = new SimpleFileVisitor<Path>()
		{
			@Override
			public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException {
				Path fileName = file.getFileName();
				Path parent = file.getParent();

				// With a filter, a file without a parent is not copied. That only happens for a
				// relative single-name src.
				boolean accept = filter == null ? true : parent != null && filter.accept(parent.toFile(),
						fileName.toString());
				if (accept) {
					// Maps the file into dest by its path below src: src /a, file /a/b/c.txt and
					// dest /x give /x/b/c.txt.
					Files.copy(file, dest.resolve(src.relativize(file)), options);
				}

				return FileVisitResult.CONTINUE;
			}

			@Override
			public FileVisitResult preVisitDirectory(Path dir, BasicFileAttributes attrs) throws IOException {
				// before visiting entries in a directory we copy the directory
				// (okay if directory already exists).

				Path targetdir = dest.resolve(src.relativize(dir));
				try {
					// Copying a directory creates an empty one only; its entries follow through
					// later visits. No options are passed, so an existing target raises
					// FileAlreadyExistsException, which is accepted only when the target is a
					// directory. For src itself the relative path is empty, and the target is
					// dest.
					Files.copy(dir, targetdir);
				} catch (FileAlreadyExistsException faee) {
					if (!Files.isDirectory(targetdir)) {
						throw faee;
					}
				}

				return FileVisitResult.CONTINUE;
			}
		};
		// If src is a regular file, only visitFile runs, and the file is copied onto dest itself
		// because its relative path is empty.
		Files.walkFileTree(src, visitor);
	}

	/**
	 * Unzip a zip file.
	 * 
	 * @param zipFile
	 *            The zip file to unpack. May not be {@code null}.
	 * @param targetDir
	 *            The directory to which to unpack. It will be created if it does not exist. May not be {@code null} or
	 *            an empty file handle.
	 * @throws NullPointerException
	 *             If one of the arguments is {@code null}.
	 * @throws IOException
	 *             In case {@code zipFile} is a directory or it cannot be extracted into {@code targetDir}.
	 */
	public static void unzip(final File zipFile, final File targetDir) throws IOException {
		if (!zipFile.isFile()) {
			String msg = "Cannot unzip from a directory '%s'.";
			throw new IOException(String.format(msg, zipFile));
		}

		// Creation comes before the type check, so a missing target is created and an existing
		// plain file is rejected.
		if (!targetDir.exists() && !targetDir.mkdirs()) {
			String msg = "Cannot create the necessary target directory '%s'.";
			throw new IOException(String.format(msg, targetDir));
		}

		if (!targetDir.isDirectory()) {
			String msg = "Cannot unzip to a file '%s' but only to a directory.";
			throw new IOException(String.format(msg, targetDir));
		}

		try (ZipInputStream zis = new ZipInputStream(new FileInputStream(zipFile))) {
			ZipEntry ze = zis.getNextEntry();

			while (ze != null) {
				final String entryName = ze.getName();
				File target = new File(targetDir, entryName);

				// Reject entries that would be extracted outside of the target directory
				if (!target.getCanonicalFile().toPath().startsWith(targetDir.getCanonicalFile().toPath())) {
					String msg = "The zip entry '%s' lies outside of the target directory '%s'.";
					throw new IOException(String.format(msg, entryName, targetDir));
				}

				if (ze.isDirectory()) {
					// mkdirs also creates missing parents, and a directory that already exists is
					// accepted as is.
					if (!target.isDirectory() && !target.mkdirs()) {
						String msg = "Cannot create the target directory '%s'.";
						throw new IOException(String.format(msg, target));
					}

				} else {
					// Missing parent directories are created first, since an archive need not list
					// them as entries. The false result of createNewFile for an existing file is
					// ignored, and the stream below overwrites that file.
					target.getParentFile().mkdirs();
					target.createNewFile();

					try (OutputStream fos = new FileOutputStream(target)) {
						// transferTo reads the ZipInputStream only up to the end of the current
						// entry, not the whole archive.
						zis.transferTo(fos);
						fos.flush();
					}
				}
				zis.closeEntry();
				ze = zis.getNextEntry();
			}
		}
	}

	/**
	 * Generates a unique file name from the given, original, file name, where the counter is inserted before the
	 * extension. Notice that this function can lead to names which exceed a valid file system or content repository
	 * specific limit of name lengths.
	 * 
	 * @param fileName
	 *            The original file name, or the previously generated one. It must be non-{@code null} and may not be
	 *            empty.
	 * @param allNames
	 *            All file names that the result has to differ from. May be {@code null} or empty, or contain elements
	 *            that are {@code null} or empty.
	 * @return A non-{@code null} and non-empty file name with the lowest value used as counter. In case the original is
	 *         already unique, it is returned. Otherwise it returns the original file name's prefix followed by a unique
	 *         number. If the original has an extension, afterwards, the extension is added.
	 */
	public static String getUniqueFileName(final String fileName, final Collection<String> allNames) {
		String ret = fileName;

		// With null allNames the name is returned unchanged.
		if (allNames != null) {
			StringBuilder sb = new StringBuilder();

			// Find the lowest version for the unique file name but 'add' extensions afterwards.
			int i = 1;
			// Every candidate is built from the original fileName, not from the last candidate, so
			// numbers never stack. "a.txt" with {"a.txt", "a-1.txt"} gives "a-2.txt", and "readme"
			// gives "readme-1". A leading-dot name has no base: ".cfg" gives "-1.cfg".
			while (allNames.contains(ret)) {
				sb.delete(0, sb.length());
				sb.append(FileTools.getWithoutExtension(fileName));
				sb.append('-')
				  .append(i++);
				final String ext = FileTools.getExtension(fileName);
				if (StringTools.hasValue(ext)) {
					sb.append('.')
					  .append(ext);
				}
				ret = sb.toString();
			}

		} // else It is unique since it cannot be checked by any criteria!
		return ret;
	}

	/**
	 * Not instantiable; all members are static.
	 */
	private FileTools() {
	}

}
