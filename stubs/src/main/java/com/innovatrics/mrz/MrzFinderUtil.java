// Stand-in for the MRZ parser library (com.innovatrics.mrz), which Maven Central does not serve: reads ICAO 9303 machine readable zones.
package com.innovatrics.mrz;

import java.util.ArrayList;
import java.util.List;

/**
 * Finds the machine readable zone in recognised text.
 */
public class MrzFinderUtil
{
	/**
	 * Looks for consecutive lines of one MRZ format (3 x 30, 2 x 36 or 2 x 44 characters of A-Z, 0-9 and &lt;); blanks
	 * inside lines are dropped. The last such block of the text wins, since the MRZ is at the bottom of a document.
	 *
	 * @return The MRZ lines, separated by line feeds.
	 * @throws MrzNotFoundException If the text holds no such block.
	 */
	public static String findMrz(String text) throws MrzNotFoundException
	{
		List<String> lines = new ArrayList<>();
		for (String l : text.split("\\r?\\n|\\r")) {
			String s = l.replace(" ", "").replace("\t", "").toUpperCase();
			if (!s.isEmpty())
				lines.add(s);
		}
		String found = null;
		for (int i = 0; i < lines.size(); i++) {
			for (int[] format : MrzParser.FORMATS) {
				int count = format[0], length = format[1];
				if (i + count > lines.size())
					continue;
				boolean ok = true;
				for (int j = i; j < i + count && ok; j++)
					ok = lines.get(j).length() == length && lines.get(j).matches("[A-Z0-9<]+");
				if (ok)
					found = String.join("\n", lines.subList(i, i + count));
			}
		}
		if (found == null)
			throw new MrzNotFoundException("No machine readable zone (3x30, 2x36 or 2x44 characters) found in the text.");
		return found;
	}
}
