package de.bellero.adept2.extensions.xorsupport.util;

import de.bellero.adept2.util.Base64;

/**
 * Simple Decoding / Encoding utility class for Strings and byte[].
 */
public class ByteArrayEncoder {

    /**
     * Decodes a given String and returns the decoded byte[].
     * 
     * @param input
     *            Base64-encoded String to decode.
     * @return The decoded byte[].
     */
    public static byte[] decodeString(String input) {
        return Base64.decode(input);
    }

    /**
     * Encodes a given byte[] and returns a String containing the encoded representation.
     * 
     * @param input
     *            The byte[] to encode.
     * @return The Base64-encoded String representation
     */
    public static String encodeBytes(byte[] input) {
        // The option value 2 is passed unchanged to Base64.encodeBytes, so changing it changes the
        // produced text that decodeString reads back.
        return Base64.encodeBytes(input, 2);
    }
}
