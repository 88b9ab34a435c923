/*
 * Provides Base64 coding of byte arrays, serialised objects, files and streams by delegating to
 * java.util.Base64, with option bits combined by OR on top. Each method picks a JDK encoder or
 * decoder from the options through encoder and decoder. Encoding may gzip first, and decode
 * gunzips when the decoded bytes begin with the gzip header. DECODE is 0, so decoding is simply
 * the absence of the ENCODE bit. The stream classes choose by that bit between a JDK wrapper and a
 * buffering helper: EncodingStream reads its whole source on the first read, and DecodingStream
 * holds the written text until close.
 */
package de.bellero.adept2.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FilterInputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/**
 * Base64 encoding and decoding of byte arrays, serialisable objects, files and streams (on top of
 * {@link java.util.Base64}). Encoding may gzip the data first ({@link #GZIP}); decoding a string
 * unzips gzipped data automatically (unless {@link #DONT_GUNZIP}). Whitespace in encoded data is ignored.
 */
public final class Base64 {

	/** No options. */
	public static final int NO_OPTIONS = 0;
	/** Stream mode: encode the read data. */
	public static final int ENCODE = 1;
	/** Stream mode: decode the read data. */
	public static final int DECODE = 0;
	/** Gzip the data before encoding it. */
	public static final int GZIP = 2;
	/** Do not unzip gzipped data when decoding. */
	public static final int DONT_GUNZIP = 4;
	/** Break encoded lines after 76 characters. */
	public static final int DO_BREAK_LINES = 8;
	/** Use the URL and file name safe alphabet. */
	public static final int URL_SAFE = 16;

	private Base64() {
	}

	private static java.util.Base64.Encoder encoder(int options) {
		// URL_SAFE is tested first, so with both URL_SAFE and DO_BREAK_LINES set the output is URL
		// safe but has no line breaks; otherwise lines break with a bare newline every 76
		// characters.
		if ((options & URL_SAFE) != 0) {
			return java.util.Base64.getUrlEncoder();
		}
		if ((options & DO_BREAK_LINES) != 0) {
			return java.util.Base64.getMimeEncoder(76, new byte[] { '\n' });
		}
		return java.util.Base64.getEncoder();
	}

	private static java.util.Base64.Decoder decoder(int options) {
		// The MIME decoder skips characters outside the alphabet, such as line breaks, while the
		// URL decoder rejects them; that is why decode strips whitespace for URL_SAFE.
		return (options & URL_SAFE) != 0 ? java.util.Base64.getUrlDecoder() : java.util.Base64.getMimeDecoder();
	}

	private static byte[] gzip(byte[] data) throws IOException {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		// Closing the gzip stream writes its trailer, so the bytes are taken from bos only after
		// the try block ends.
		try (GZIPOutputStream gz = new GZIPOutputStream(bos)) {
			gz.write(data);
		}
		return bos.toByteArray();
	}

	/**
	 * Encodes the bytes without options.
	 */
	public static String encodeBytes(byte[] source) {
		return new String(encoder(NO_OPTIONS).encode(source), StandardCharsets.US_ASCII);
	}

	/**
	 * Encodes the bytes with the options ({@link #GZIP}, {@link #DO_BREAK_LINES}, {@link #URL_SAFE}).
	 *
	 * @throws IOException if gzipping fails
	 */
	public static String encodeBytes(byte[] source, int options) throws IOException {
		// E.g. GZIP | URL_SAFE (18) gzips the source and then encodes it with the URL alphabet.
		byte[] data = (options & GZIP) != 0 ? gzip(source) : source;
		return new String(encoder(options).encode(data), StandardCharsets.US_ASCII);
	}

	/**
	 * Decodes the string, unzipping gzipped data.
	 *
	 * @throws IOException if the string is no valid Base64 data
	 */
	public static byte[] decode(String s) throws IOException {
		return decode(s, NO_OPTIONS);
	}

	/**
	 * Decodes the string with the options ({@link #DONT_GUNZIP}, {@link #URL_SAFE}).
	 *
	 * @throws IOException if the string is no valid Base64 data
	 */
	public static byte[] decode(String s, int options) throws IOException {
		if (s == null) {
			throw new NullPointerException("Input string was null.");
		}
		byte[] ret;
		try {
			String str = (options & URL_SAFE) != 0 ? s.replaceAll("\\s", "") : s;
			ret = decoder(options).decode(str.getBytes(StandardCharsets.US_ASCII));
		} catch (IllegalArgumentException e) {
			// The JDK decoders signal bad input with IllegalArgumentException; it becomes the
			// declared IOException with the cause kept.
			throw new IOException("Invalid Base64 data: " + e.getMessage(), e);
		}
		// Only decoded data of at least four bytes that starts with the gzip magic bytes 0x1f 0x8b
		// is unzipped, and DONT_GUNZIP turns this off.
		if ((options & DONT_GUNZIP) == 0 && ret.length >= 4 && (ret[0] & 0xff) == 0x1f && (ret[1] & 0xff) == 0x8b) {
			try (GZIPInputStream gz = new GZIPInputStream(new ByteArrayInputStream(ret))) {
				ret = gz.readAllBytes();
			} catch (IOException e) {
				// no gzipped data after all, keep the decoded bytes
			}
		}
		return ret;
	}

	/**
	 * Serialises and encodes the object.
	 */
	public static String encodeObject(Serializable object) throws IOException {
		return encodeObject(object, NO_OPTIONS);
	}

	/**
	 * Serialises and encodes the object with the options (see {@link #encodeBytes(byte[], int)}).
	 */
	public static String encodeObject(Serializable object, int options) throws IOException {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		// The object stream must be closed, which flushes it, before the bytes are taken.
		try (ObjectOutputStream oos = new ObjectOutputStream(bos)) {
			oos.writeObject(object);
		}
		return encodeBytes(bos.toByteArray(), options);
	}

	/**
	 * Decodes and deserialises an object encoded by {@link #encodeObject(Serializable, int)}.
	 */
	public static Object decodeToObject(String encodedObject) throws IOException, ClassNotFoundException {
		// Uses decode without options, so an object encoded with GZIP is unzipped before it is
		// deserialised.
		try (ObjectInputStream ois = new ObjectInputStream(new ByteArrayInputStream(decode(encodedObject)))) {
			return ois.readObject();
		}
	}

	/**
	 * @return the encoded content of the file
	 */
	public static String encodeFromFile(String filename) throws IOException {
		// The whole file is read into memory and encoded without options.
		return encodeBytes(Files.readAllBytes(Paths.get(filename)));
	}

	/**
	 * Stream that encodes ({@link Base64#ENCODE}) or decodes ({@link Base64#DECODE}, default) the data read from
	 * another stream.
	 */
	public static class InputStream extends FilterInputStream {

		public InputStream(java.io.InputStream in) {
			this(in, DECODE);
		}

		public InputStream(java.io.InputStream in, int options) {
			// With the ENCODE bit the source is wrapped in EncodingStream; otherwise the JDK
			// decoder wraps it and decodes while reading.
			super((options & ENCODE) != 0 ? new EncodingStream(in, options) : decoder(options).wrap(in));
		}
	}

	/**
	 * Stream that encodes ({@link Base64#ENCODE}) or decodes ({@link Base64#DECODE}, default) the data written
	 * to it into another stream; decoded data is written when the stream is closed.
	 */
	public static class OutputStream extends FilterOutputStream {

		public OutputStream(java.io.OutputStream out) {
			this(out, DECODE);
		}

		public OutputStream(java.io.OutputStream out, int options) {
			// With the ENCODE bit the JDK encoder writes encoded text to out as data arrives;
			// otherwise the text is buffered in a DecodingStream until close.
			super((options & ENCODE) != 0 ? encoder(options).wrap(out) : new DecodingStream(out, options));
		}

		@Override
		public void write(byte[] b, int off, int len) throws IOException {
			// Forwards the whole block at once, whereas the inherited FilterOutputStream method
			// would write it byte by byte.
			out.write(b, off, len);
		}
	}

	/**
	 * Collects the written encoded text and writes its decoding on close.
	 */
	private static final class DecodingStream extends ByteArrayOutputStream {

		private final java.io.OutputStream target;
		private final int options;

		DecodingStream(java.io.OutputStream target, int options) {
			this.target = target;
			this.options = options;
		}

		@Override
		public void close() throws IOException {
			// The target is closed after the decoded bytes are written, so closing this stream
			// also closes the target.
			try (java.io.OutputStream t = target) {
				t.write(decoder(options).decode(toByteArray()));
			}
		}
	}

	/**
	 * Reads the whole source on first access and delivers its encoding.
	 */
	private static final class EncodingStream extends java.io.InputStream {

		private final java.io.InputStream source;
		private final int options;
		private java.io.InputStream encoded;

		EncodingStream(java.io.InputStream source, int options) {
			this.source = source;
			this.options = options;
		}

		private java.io.InputStream encoded() throws IOException {
			if (encoded == null) {
				// The first read pulls the whole source into memory and encodes it in one go;
				// later reads are served from that buffer.
				encoded = new ByteArrayInputStream(encoder(options).encode(source.readAllBytes()));
			}
			return encoded;
		}

		@Override
		public int read() throws IOException {
			return encoded().read();
		}

		@Override
		public int read(byte[] b, int off, int len) throws IOException {
			return encoded().read(b, off, len);
		}

		@Override
		public void close() throws IOException {
			// Only the source needs closing; the in-memory buffer holds no resources.
			source.close();
		}
	}
}
