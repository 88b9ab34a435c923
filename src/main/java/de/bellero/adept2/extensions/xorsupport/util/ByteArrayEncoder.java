/*
 * Converts between byte arrays and Base64 text through the project's Base64 utility, passing any
 * IOException it raises on to the caller.
 */
package de.bellero.adept2.extensions.xorsupport.util;

import de.bellero.adept2.util.Base64;

import java.io.IOException;

public class ByteArrayEncoder {
	
	public static byte[] decodeString(String toDecode) throws IOException {
		byte[] rv = null;
		rv = Base64.decode(toDecode);
		return rv;
	}
	
	public static String encodeBytes(byte[] toEncode) throws IOException {
		String rv = null;
		rv = Base64.encodeBytes(toEncode, 2);
		return rv;
	}
}
