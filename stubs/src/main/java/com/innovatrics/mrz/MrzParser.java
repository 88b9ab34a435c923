// Stand-in for the MRZ parser library (com.innovatrics.mrz), which Maven Central does not serve: reads ICAO 9303 machine readable zones.
package com.innovatrics.mrz;

/**
 * Parses a machine readable zone of the ICAO 9303 formats TD1 (3 x 30), TD2 (2 x 36) and TD3 (2 x 44).
 */
public class MrzParser
{
	/** The formats as {lines, characters per line}. */
	static final int[][] FORMATS = { { 3, 30 }, { 2, 36 }, { 2, 44 } };

	/**
	 * @param mrz The MRZ lines, separated by line feeds.
	 * @throws MrzParseException If the text has none of the formats or a date is not numeric.
	 */
	public static MrzRecord parse(String mrz) throws MrzParseException
	{
		String[] lines = mrz.trim().split("\\r?\\n|\\r");
		for (int i = 0; i < lines.length; i++)
			lines[i] = lines[i].trim();
		// Formats are told apart by size alone here; the library also recognizes visas and some
		// national IDs of these sizes and reads their own layouts.
		for (int[] format : FORMATS)
			if (lines.length == format[0] && lines[0].length() == format[1] && allHaveLength(lines, format[1]))
				return new MrzRecord(lines);
		throw new MrzParseException(String.format("The MRZ has %d line(s) of %d character(s), which is no ICAO 9303 format.",
				lines.length, lines[0].length()));
	}

	private static boolean allHaveLength(String[] lines, int length)
	{
		for (String l : lines)
			if (l.length() != length || !l.matches("[A-Z0-9<]+"))
				return false;
		return true;
	}

	/**
	 * @return The ICAO 9303 check digit of the text (weights 7, 3, 1; A-Z count 10-35, &lt; counts 0).
	 */
	public static char computeCheckDigitChar(String text)
	{
		int[] weights = { 7, 3, 1 };
		int sum = 0;
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			int v = c >= '0' && c <= '9' ? c - '0' : c >= 'A' && c <= 'Z' ? c - 'A' + 10 : 0;
			sum += v * weights[i % 3];
		}
		return (char) ('0' + sum % 10);
	}
}
