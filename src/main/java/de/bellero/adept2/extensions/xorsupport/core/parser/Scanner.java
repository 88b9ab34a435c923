package de.bellero.adept2.extensions.xorsupport.core.parser;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Splits an expression string into symbols and records their character offsets. Whitespace
 * separates symbols but yields none.
 */
class Scanner {

	/**
	 * Reads an arithmetic expression into a list of recognized symbols.
	 * @param input expression string to be split up into symbols.
	 * @return list of recognized symbols from input string
	 */
	public static List<ScannerSymbolInformation> scan(String input) {
		int position = 0;
		ArrayList<ScannerSymbolInformation> res = new ArrayList<ScannerSymbolInformation>();
		ScannerMatch match;
		String remaining = input;
		Matcher whitespaceMatcher;
		// Each pass either consumes one symbol, skips a whitespace run, or fails, so the loop
		// ends.
		while (remaining.length() > 0) {
			boolean doesMatch = false;
			// The first recognizer in array order wins. BOOL precedes IDENTIFIER so that "true" is
			// not a name, and REAL precedes INT so that "1.5" is not read as 1 then "." then 5.
			for (int i = 0; i < symbolRecognizers.length; i++) {
				// Once a recognizer has matched, the later ones are skipped for this pass.
				if (doesMatch) continue;
				match = symbolRecognizers[i].matches(remaining);
				doesMatch = match.matches;
				if (doesMatch) {
					res.add(new ScannerSymbolInformation(position + match.start, position + match.end, symbolRecognizers[i].createSymbol(remaining.substring(match.start, match.end))));
					remaining = remaining.substring(match.end);
					position += match.end;
				}
			}
			// An unrecognized character such as "#" is reported at its own offset.
			if (!doesMatch) {
				whitespaceMatcher = Scanner.whitespace.matcher(remaining);
				if (whitespaceMatcher.find()) {
					remaining = remaining.substring(whitespaceMatcher.end());
					position += whitespaceMatcher.end();
				} else {
					throw new ParserException("Unrecognized symbol!", position, position);
				}
			}
		}
		return res;
	}

	/**
	 * Anchored, so it only skips whitespace at the current start.
	 */
	private static Pattern whitespace = Pattern.compile("^[\\s]+");

	/**
	 * Array of all possible ScannerSymbolRecognizer to recognize strings of input
	 */
	private static ScannerSymbolRecognizer[] symbolRecognizers = new ScannerSymbolRecognizer[] { ScannerSymbolRecognizer.BOOL_CONSTANT, ScannerSymbolRecognizer.IDENTIFIER, ScannerSymbolRecognizer.OPERATOR, ScannerSymbolRecognizer.DELIMITER, ScannerSymbolRecognizer.STRING_CONSTANT,
			ScannerSymbolRecognizer.REAL_CONSTANT, ScannerSymbolRecognizer.INT_CONSTANT };

}
