/*
 * Converts an array of URIs to and from one string, joining entries with the "%|" separator, and
 * reads the text behind a URI as UTF-8. An array with no entries, or a null array, becomes null.
 * An empty string parses back to an empty array. Both conversions log their input and result at
 * FINEST.
 */
package de.bellero.adept2.util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLConnection;
import java.util.Arrays;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

public class UriTools {

	protected static final String SEPARATOR = "%|";


	public static String getStringFromURIs(URI[] uris, Logger logger) {

		String ret = null;

		// A null or empty array skips the join, so ret stays null rather than becoming "".
		boolean separated = uris != null && (uris.length > 0);

		// convert
		if (separated) {

			StringBuilder sb = new StringBuilder("");

			for (URI uri : uris) {
				sb.append(uri);
				sb.append(SEPARATOR);
			}

			// Drops the separator after the last URI, e.g. "a%|b%|" becomes "a%|b"; at least one
			// URI was appended, so the range is valid.
			sb.delete(sb.length() - SEPARATOR.length(), sb.length());

			ret = sb.toString();
		}

		if (logger.isLoggable(Level.FINEST)) {
			String msg = "Converted uris: '%s' to string: '%s'";
			msg = String.format(msg, Arrays.toString(uris), ret);
			logger.finest(msg);
		}

		return ret;
	}

	public static URI[] getURIsFromString(String string, Logger logger) throws URISyntaxException {

		URI[] uris;

		// Quoting is required because "|" means alternation in a regex; unquoted, "%|" would also
		// match the empty string.
		String[] strings = string.split(Pattern.quote(SEPARATOR));

		// a single empty entry means there are no URIs
		if (strings.length != 1 || strings[0].length() > 0) {
			uris = new URI[strings.length];

			for (int i = 0; i < strings.length; i++) {
				uris[i] = new URI(StringTools.intern(strings[i]));
			}
		} else {
			uris = new URI[0];
		}

		if (logger.isLoggable(Level.FINEST)) {
			String msg = "Converted string: '%s' to uris: '%s'";
			msg = String.format(msg, string, Arrays.toString(uris));
			logger.finest(msg);
		}

		return uris;
	}

	public static String getStringContent(URI uri) throws IOException {
		StringBuilder sb = new StringBuilder();

		String line;
		URLConnection conn = uri.toURL().openConnection();
		try(InputStream is = conn.getInputStream()) {
			try(BufferedReader reader = new BufferedReader(new InputStreamReader(is, "UTF-8"))){
				line = reader.readLine();
				while (line != null) {
					// Every line gets '\n' appended, so CRLF endings become LF and a missing final
					// newline is added.
					sb.append(line).append('\n');
					line = reader.readLine();
				}
			}
		}

		return sb.toString();
	}

	private UriTools() {}

}
