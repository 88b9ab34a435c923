/*
 * Provides static stream helpers. They cover a configurable memory threshold for buffering,
 * draining streams into arrays, Java serialisation to and from bytes with optional gzip, gzip
 * detection by header, cloning, SHA-512 digests, UTF-8 text conversion and Base64 encoding. Only
 * initialise and terminate touch shared state: MEM_THRESHOLD, SKIP_CLOSING and the initialised
 * counter. Every deserialising or Base64-decoding path goes through wrapGzipStream, so gzipped and
 * plain data are read alike.
 */
package de.bellero.adept2.util;

import de.bellero.adept2.util.io.AttributedInputStream;
import de.bellero.adept2.util.io.RereadableContent;
import de.bellero.adept2.util.io.RereadableContentBuilder;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.ObjectOutput;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.Serializable;
import java.io.StringReader;
import java.io.StringWriter;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Map;
import java.util.logging.Logger;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.apache.commons.codec.binary.Base64InputStream;
import org.apache.commons.codec.binary.Base64OutputStream;
import org.apache.commons.io.input.ReaderInputStream;
import org.apache.commons.io.output.NullOutputStream;
import org.apache.commons.io.output.WriterOutputStream;
import org.apache.commons.lang3.BooleanUtils;

/**
 * A helper tool for buffering input streams.
 */
public class StreamTools
{
	////////////////// CONFIGURATION PROPERTIES //////////////////////

	/**
	 * This property defines the threshold of when to create temporary files when buffering streams
	 * as the maximum memory (i.e. Runtime.getRuntime().maxMemory()).
	 * <p>
	 * Default: 40 (perthousand)
	 */
	public static final String PROPERTY_TOTAL_MEM_PERTHOUSAND_STREAM_THRESHOLD = "totalMemPerthousandStreamThreshold";
	
	/**
	 * The default value for the stream buffer threshold
	 */
	public static final int DEFAULT_STREAM_THRESHOLD_TOTAL_MEM_PERTHOUSAND = 40;
	
	/**
	 * This is the threshold value of when to create temporary files when buffering streams.
	 * 
	 * The configuration value is multiplied with the maximum memory to determine the threshold value.
	 */
	private static long MEM_THRESHOLD = (DEFAULT_STREAM_THRESHOLD_TOTAL_MEM_PERTHOUSAND * Runtime.getRuntime().maxMemory()) / 1000;

	/**
	 * This property defines whether closing is to be skipped.
	 * <p>
	 * Default: false
	 */
	@Deprecated(since = "15.0.0", forRemoval = true)
	public static final String PROPERTY_SKIP_CLOSING = "skipClosing";
	
	/**
	 * Whether closing is to be skipped, as configured by {@link #PROPERTY_SKIP_CLOSING}.
	 */
	@Deprecated(since = "15.0.0", forRemoval = true)
	private static boolean SKIP_CLOSING = false;
	
	private static final Logger logger = LoggerTools.getLogger(StreamTools.class);
	
	/**
	 * Counts how often the stream tools have been initialised.
	 */
	private static int initialised = 0;

	/**
	 * Synchronized so that the counter check and the writes to the static fields happen as one
	 * step across threads.
	 */
	public static synchronized void initialise(Map<String, String> properties, boolean allowMultiInit) throws Exception
	{
		// Post-increment means only the very first call sees 0. Every later call either throws or
		// only logs a warning before applying the properties again.
		if (initialised++ > 0)
		{
			if (!allowMultiInit)
			{
				final String msg = "The stream tools are already initialised. They can only be initialised once. Either start the platform or set the properties explicitly.";
				throw new Exception(msg);
			}
			final String msg = "The stream tools are already initialised. Please check that this is intended! Usually this is not.";
			logger.warning(msg);
		}
		
		// With null properties, MEM_THRESHOLD and SKIP_CLOSING keep their current values.
		if (properties != null)
		{
			String propertyName = PROPERTY_TOTAL_MEM_PERTHOUSAND_STREAM_THRESHOLD;
			String propertyValue = properties.get(propertyName);
			if (propertyValue != null)
			{
				try
				{
					// Example: a value of 40 with maxMemory of 1,000,000,000 bytes gives
					// 40,000,000 bytes. The int is multiplied by a long, so the product is
					// computed in long arithmetic.
					final int perThousand = Integer.parseInt(propertyValue);
					MEM_THRESHOLD = (perThousand * Runtime.getRuntime().maxMemory()) / 1000;
				}
				catch (NumberFormatException e)
				{
					// The message reports the threshold still in effect, which is the default or
					// the value from an earlier call.
					String msg = "Problems converting the configuration value '%2$s' of entry '%1$s' to integer. Using %3$,d instead.";
					msg = String.format(msg, PROPERTY_TOTAL_MEM_PERTHOUSAND_STREAM_THRESHOLD, propertyValue, MEM_THRESHOLD);
					logger.warning(msg);
				}
			}

			propertyName = PROPERTY_SKIP_CLOSING;
			propertyValue = properties.get(propertyName);
			// A missing or unrecognised value yields false, so a repeated initialise without this
			// property resets it.
			SKIP_CLOSING = ((propertyValue != null)
					&& Boolean.TRUE.equals(parseBoolean(propertyValue)));
		}
	}

	@Deprecated(since = "15.0.0", forRemoval = true)
	private static Boolean parseBoolean(String booleanValue)
	{
		Boolean ret = null;
		if (booleanValue != null)
		{
			booleanValue = StringTools.trim(booleanValue);
			if ((1 == booleanValue.length()) && (('0') == booleanValue.charAt(0)))
			{
				ret = false;
			}
			else if ((1 == booleanValue.length()) && (('1') == booleanValue.charAt(0)))
			{
				ret = true;
			}
			else
			{
				ret = BooleanUtils.toBooleanObject(booleanValue);
			}
		}
		return ret;
	}

	public static synchronized void terminate()
	{
		// The counter is clamped at zero, so extra terminate calls cannot make it negative. The
		// configured values are left as they are.
		if (--initialised <= 0)
		{
			initialised = 0;
		}
	}
	
	/**
	 * @return the maximum stream size to use memory instead of disk
	 */
	public static long getMemStreamThreshold()
	{
		return MEM_THRESHOLD;
	}

	/**
	 * @return whether closing is to be skipped
	 * @deprecated this will be removed
	 */
	@Deprecated(since = "15.0.0", forRemoval = true)
	public static boolean skipClosing()
	{
		return SKIP_CLOSING;
	}

	/**
	 * Copies the content of an input stream to an output stream.
	 * 
	 * @param in  the input stream
	 * @param out the output stream
	 * @throws IOException if reading or writing fails
	 * @deprecated use Javas {@link InputStream#transferTo} instead.
	 */
	@Deprecated
	public static void copyStreamToStream(InputStream in, OutputStream out) throws IOException
	{
		ArgChecks.notNull(in, "in");
		ArgChecks.notNull(out, "out");

		// Uses a 16 KiB buffer. Neither stream is closed; only out is flushed.
		byte[] buffer = new byte[16 * 0x0400];
		int bytesRead;
		while ((bytesRead = in.read(buffer)) > -1)
		{
			out.write(buffer, 0, bytesRead);
		}
		out.flush();
	}

	/**
	 * Reads the entire input stream into a byte array and closes the input stream.
	 * 
	 * @param in the input stream
	 * @return The byte array.
	 * @throws IOException if reading fails
	 */
	public static byte[] copyStreamToByteArray(InputStream in) throws IOException
	{
		ArgChecks.notNull(in, "in");
		
		// Naming the existing variable in the resource list closes in even when reading fails.
		try (in; ByteArrayOutputStream out = new ByteArrayOutputStream())
		{
			in.transferTo(out);
			
			out.flush();
			return out.toByteArray();
		}
	}

	public static final byte[] toByteArray(Serializable object) throws IOException
	{
		try (ByteArrayOutputStream byteOut = new ByteArrayOutputStream())
		{
			// The object stream is closed before toByteArray, so its buffered block data has
			// reached byteOut.
			try (ObjectOutput objectOut = new ObjectOutputStream(byteOut))
			{
				objectOut.writeObject(object);
				objectOut.flush();
			}

			return byteOut.toByteArray();
		}
	}

	public static final byte[] toGZippedByteArray(Serializable object) throws IOException
	{
		try (ByteArrayOutputStream byteOut = new ByteArrayOutputStream())
		{
			// The nesting closes the object stream and then the gzip stream, which writes the gzip
			// trailer. Only after that is the byte array taken; earlier it would be truncated.
			try (OutputStream gzipOut = new GZIPOutputStream(byteOut))
			{
				try (ObjectOutput objectOut = new ObjectOutputStream(gzipOut))
				{
					objectOut.writeObject(object);
					objectOut.flush();
				}
			}

			return byteOut.toByteArray();
		}
	}

	/**
	 * Reads both toByteArray and toGZippedByteArray output, because fromInputStream detects gzip
	 * itself.
	 */
	public static final Serializable fromByteArray(byte[] object) throws IOException, ClassNotFoundException
	{
		return fromInputStream(new ByteArrayInputStream(object));
	}

	public static final Serializable fromInputStream(InputStream object) throws IOException, ClassNotFoundException
	{
		// Closing the ObjectInputStream also closes the wrapped chain and therefore the caller's
		// stream.
		try (ObjectInputStream objectIn = new ObjectInputStream(wrapGzipStream(object)))
		{

			return (Serializable) objectIn.readObject();
		}
	}

	public static final AttributedInputStream toInputStream(Serializable object, boolean gzip) throws IOException
	{
		try (RereadableContentBuilder cb = new RereadableContentBuilder())
		{
			try (OutputStream os = cb.getOutputStream())
			{
				// The output stream is closed before build, so every serialised byte and any gzip
				// trailer are written first.
				try (ObjectOutput objectOut = new ObjectOutputStream(gzip ? new GZIPOutputStream(os) : os))
				{
					objectOut.writeObject(object);
					objectOut.flush();
				}
			}

			try (RereadableContent content = cb.build())
			{
				return content.getInputStream();
			}
		}
	}

	/**
	 * Peeks at the first two bytes without consuming them. A BufferedInputStream is added only
	 * when mark is unsupported, because reset needs it.
	 */
	public static final InputStream wrapGzipStream(InputStream is) throws IOException
	{
		InputStream ret = is;
		if (!is.markSupported())
		{
			ret = new BufferedInputStream(is);
		}

		final byte[] header = new byte[2];
		ret.mark(header.length);
		// One read may return fewer than 2 bytes, or -1 on an empty stream. In that case the
		// stream is returned without gzip wrapping.
		int read = ret.read(header);
		ret.reset();
		
		if (header.length <= read)
		{
			// The bytes form a little-endian value, matching how GZIP_MAGIC is defined. Example:
			// 0x1f then 0x8b gives 0x1f | 0x8b00 = 0x8b1f. Masking with 0xFF stops 0x8b (-117 as a
			// byte) from sign-extending.
			final int head = (0xFF & header[0]) | ((0xFF & header[1]) << 8);
			if (head == GZIPInputStream.GZIP_MAGIC)
			{
				ret = new GZIPInputStream(ret);
			}
		}
		
		return ret;
	}

	@Deprecated(since = "15.0.0", forRemoval = true)
	public static final <T extends Serializable> T cloneViaByteArray(Serializable object, Class<T> clazz)
			throws IOException, ClassNotFoundException
	{
		// Deep-copies by serialising and deserialising. The cast throws ClassCastException if the
		// result is not a clazz.
		return clazz.cast(fromByteArray(toByteArray(object)));
	}

	public static final <T> T clone(T object, Class<T> cls) throws IOException
	{
		T ret = null;
		// Prefers the type's own clone. Values that are neither TypedCloneable nor Serializable,
		// including null, give null.
		if (object instanceof TypedCloneable)
		{
			ret = (T) (((TypedCloneable) object).clone());
		}
		else if (object instanceof Serializable)
		{
			ret = cloneViaStream((Serializable) object, cls);
		}
		return ret;
	}

	public static final <T> T cloneViaStream(Serializable object, Class<T> clazz) throws IOException
	{
		try
		{
			// Serialises without gzip through rereadable content instead of a byte array.
			// ClassNotFoundException is rethrown unchecked.
			return clazz.cast(fromInputStream(toInputStream(object, false)));
		}
		catch (ClassNotFoundException cnfe)
		{
			throw new RuntimeException(cnfe);
		}
	}

	/**
	 * Calculates the SHA-512 digest of the content of the given stream. The stream is not closed.
	 * 
	 * @param stream the stream to digest
	 * @return the SHA-512 hash
	 * @throws IOException              if reading fails
	 * @throws NoSuchAlgorithmException if the sha-512 algorithm is not available
	 * @deprecated Use {@link #getSHA512DigestAndClose} instead.
	 */
	@Deprecated(since = "15.0.0", forRemoval = true)
	public static byte[] getSHA512Digest(InputStream stream) throws IOException, NoSuchAlgorithmException
	{
		ArgChecks.notNull(stream, "stream");
		
		MessageDigest md = SecurityTools.getSHA512MessageDigest();
		// DigestInputStream updates md with every byte read. Draining into the null sink feeds the
		// whole stream through it.
		InputStream digestStream = new DigestInputStream(stream, md);
		digestStream.transferTo(NullOutputStream.INSTANCE);
		return md.digest();
	}

	/**
	 * Calculates the SHA-512 digest of the content of the given stream and closes the stream
	 * afterwards.
	 * 
	 * @param stream the stream to digest
	 * @return the SHA-512 hash
	 * @throws IOException              if reading fails
	 * @throws NoSuchAlgorithmException if the sha-512 algorithm is not available
	 */
	public static byte[] getSHA512DigestAndClose(InputStream stream) throws IOException, NoSuchAlgorithmException
	{
		final MessageDigest md = SecurityTools.getSHA512MessageDigest();
		// Closing the digest stream also closes the caller's stream. The digest is taken only
		// after all bytes were read.
		try (InputStream digestStream = new DigestInputStream(ArgChecks.notNull(stream, "stream"), md))
		{
			digestStream.transferTo(NullOutputStream.INSTANCE);
		}
		return md.digest();
	}

	public static String readUtf8String(InputStream is) throws IOException
	{
		final Charset utf8 = StandardCharsets.UTF_8;
		try (StringWriter writer = new StringWriter())
		{
			// Closing the reader closes is. Malformed UTF-8 is replaced rather than reported,
			// because InputStreamReader built from a Charset replaces it.
			try (Reader reader = new InputStreamReader(is, utf8))
			{
				reader.transferTo(writer);
				writer.flush();
			}
			return writer.toString();
		}
	}

	public static InputStream writeUtf8String(String s)
	{
		// A null s throws NullPointerException.
		return new ByteArrayInputStream(s.getBytes(StandardCharsets.UTF_8));
	}

	public static String toBase64(InputStream is, boolean gzip) throws IOException
	{
		// Line length 0 means the commons-codec encoder adds no line breaks, so the result is one
		// unbroken Base64 string.
		return toBase64(is, gzip, 0, null);
	}

	public static void writeBase64To(InputStream is, OutputStream os, boolean gzip) throws IOException
	{
		writeBase64To(is, os, gzip, 0, null);
	}

	public static String toBase64(InputStream is, boolean gzip, int lineLength, byte[] lineSeparator)
			throws IOException
	{
		try (StringWriter writer = new StringWriter())
		{
			// The input is closed once encoding ends, even on failure.
			try (is)
			{
				// Decodes the ASCII Base64 bytes into characters. Closing it flushes any pending
				// characters before writer.toString.
				try (OutputStream writerStream = (OutputStream) WriterOutputStream.builder().setWriter(writer)
						.setCharset(StandardCharsets.UTF_8).get())
				{
					writeBase64To(is, writerStream, gzip, lineLength, lineSeparator);
				}
			}

			return writer.toString();
		}
	}

	public static void writeBase64To(InputStream is, OutputStream os, boolean gzip, int lineLength, byte[] lineSeparator)
			throws IOException
	{
		// Data is gzipped first and then Base64-encoded. os is never closed, so callers keep
		// control of it.
		Base64OutputStream base64 = new Base64OutputStream(os, true, lineLength, lineSeparator);
		OutputStream zipped = gzip ? new GZIPOutputStream(base64) : base64;
		is.transferTo(zipped);
		// finish writes the gzip trailer without closing base64 or os.
		if (gzip)
		{
			((GZIPOutputStream) zipped).finish();
		}
		zipped.flush();
		// eof writes the last partial group with padding. Example: 4 input bytes become 8
		// characters ending in "==". Without it the last byte would be lost.
		base64.eof();
		base64.flush();
	}

	public static InputStream fromBase64(String base64) throws IOException
	{
		// Turns the string's characters into UTF-8 bytes for the decoder.
		return fromBase64((InputStream) ReaderInputStream.builder().setReader(new StringReader(base64))
				.setCharset(StandardCharsets.UTF_8).get());
	}

	public static InputStream fromBase64(InputStream base64) throws IOException
	{
		// Base64 is decoded first, then gzip is detected. The BufferedInputStream supplies the
		// mark support that wrapGzipStream needs.
		return wrapGzipStream(new BufferedInputStream(new Base64InputStream(base64)));
	}

}
