/*
 * Turns raw class-file bytes into Class objects, either from an array or by reading a stream into
 * memory first, with this class's own loader as parent. defineClass is given a null name, so the
 * name is taken from the bytes.
 */
package de.bellero.adept2.extensions.xorsupport.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class InputStreamClassLoader extends ClassLoader {

	public InputStreamClassLoader() {
		super(InputStreamClassLoader.class.getClassLoader());
	}

	public Class<?> loadClassFromByteArray(byte[] classData, int offset, int length) {
		return defineClass(null, classData, offset, length);
	}

	public Class<?> loadClassFromByteArray(byte[] classData) {
		return loadClassFromByteArray(classData, 0, classData.length);
	}

	/**
	 * A negative maxBytes reads until the stream returns no more bytes.
	 */
	public Class<?> loadClassFromInputStream(InputStream inStream, int maxBytes) throws IOException {

		ByteArrayOutputStream bufStream = new ByteArrayOutputStream();

		byte[] buf = new byte[4000];
		int lastRead = 0;
		int toRead = maxBytes;

		do {
			// read bytes in blocks of length of buf or remaining bytes if they are less

			int bytesToRead = (toRead < 0) || (toRead > buf.length) ? buf.length : toRead;
			// Once a positive limit is used up, a zero-length read returns 0 and ends the loop. A
			// negative limit only grows more negative and so never limits the read size.
			lastRead = inStream.read(buf, 0, bytesToRead);

			// save bytes read in this iteration

			if (lastRead > 0) {
				toRead -= lastRead;
				bufStream.write(buf, 0, lastRead);
			}

		} while (lastRead > 0);

		return loadClassFromByteArray(bufStream.toByteArray());
	}

	public Class<?> loadClassFromInputStream(InputStream inStream) throws IOException {
		return loadClassFromInputStream(inStream, -1);
	}
}
