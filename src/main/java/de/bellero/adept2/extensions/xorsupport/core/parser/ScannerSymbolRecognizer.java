package de.bellero.adept2.extensions.xorsupport.core.parser;

import de.bellero.adept2.extensions.xorsupport.model.meta.CoverableDataType;
import de.bellero.adept2.extensions.xorsupport.model.meta.OperatorType;
import de.bellero.adept2.extensions.xorsupport.model.parser.ScannerSymbol;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Each recognizer's pattern is anchored with "^", so it only matches a prefix of the remaining
 * input.
 */
abstract class ScannerSymbolRecognizer {

	protected Pattern regex;

	public ScannerSymbolRecognizer(String expression) {
		this.regex = Pattern.compile(expression);
	}

	public ScannerMatch matches(String input) {
		Matcher matcher = regex.matcher(input);
		// A failed match reports positions 0 and 0 together with false.
		return matcher.find() ? new ScannerMatch(matcher.start(), matcher.end(), true) : new ScannerMatch(0, 0, false);
	}

	public abstract ScannerSymbol createSymbol(String input);

	/**
	 * Creates an integer constant of a found sequence of digits
	 */
	public static ScannerSymbolRecognizer INT_CONSTANT = new ScannerSymbolRecognizer("^[0-9]+") {
		@Override
		public ScannerSymbol createSymbol(String inp) {
			// Digits only, with no sign. "-5" scans as OP_MINUS followed by 5.
			return CoverableDataType.INTEGER.parseFromString(inp);
		}
	};

	/**
	 * Creates a real constant of a found sequence of digits with a decimal point
	 */
	public static ScannerSymbolRecognizer REAL_CONSTANT = new ScannerSymbolRecognizer("^[0-9]+\\.[0-9]+") {
		@Override
		public ScannerSymbol createSymbol(String inp) {
			// Needs digits on both sides of the point. "1." scans as 1 followed by ".".
			return CoverableDataType.REAL.parseFromString(inp);
		}
	};

	/**
	 * Creates a boolean constant of "true" or "false"
	 */
	public static ScannerSymbolRecognizer BOOL_CONSTANT = new ScannerSymbolRecognizer("(^true|^false)(,|\\(|\\)|\\!|\\&|\\||\\s)") {
		@Override
		public ScannerMatch matches(String input) {
			// "true)" matches offsets 0 to 5. End becomes 4, so the ")" is scanned next. A failed
			// match leaves end at -1, which Scanner ignores.
			ScannerMatch m = super.matches(input);
			// exclude the trailing delimiter from the match
			m.end--;
			return m;
		}

		@Override
		public ScannerSymbol createSymbol(String input) {
			return CoverableDataType.BOOLEAN.parseFromString(input);
		}
	};

	/**
	 * Creates a string constant of a string in '"'
	 */
	public static ScannerSymbolRecognizer STRING_CONSTANT = new ScannerSymbolRecognizer("^\"(\\\\\"|[^\"\n])*\"") {
		@Override
		public ScannerSymbol createSymbol(String inp) {
			// The matched text still includes the surrounding quotes. A backslash-escaped quote
			// may appear inside, but a newline may not.
			return CoverableDataType.STRING.parseFromString(inp);
		}
	};

	/**
	 * Creates an OperatorType of the found operator
	 */
	public static ScannerSymbolRecognizer OPERATOR = new ScannerSymbolRecognizer("^\\+|^\\-|^!|^\\*|^/|^&&|^\\|\\|") {
		@Override
		public ScannerSymbol createSymbol(String inp) {
			// "!" is the only other string the pattern accepts, so the final branch returns
			// OP_NOT.
			if (inp.equals("+"))
				return OperatorType.OP_PLUS;
			else if (inp.equals("-"))
				return OperatorType.OP_MINUS;
			else if (inp.equals("*"))
				return OperatorType.OP_MULT;
			else if (inp.equals("/"))
				return OperatorType.OP_DIV;
			else if (inp.equals("&&"))
				return OperatorType.OP_AND;
			else if (inp.equals("||"))
				return OperatorType.OP_OR;
			else
				return OperatorType.OP_NOT;
		}
	};

	/**
	 * Creates a DelimiterSymbol of the found delimiter
	 */
	public static ScannerSymbolRecognizer DELIMITER = new ScannerSymbolRecognizer("^,|^\\(|^\\)|^\\.") {
		@Override
		public ScannerSymbol createSymbol(String inp) {
			// "." is the only remaining alternative of the pattern.
			if (inp.equals(","))
				return DelimiterSymbol.COMMA;
			else if (inp.equals("("))
				return DelimiterSymbol.OPENING_BRACKET;
			else if (inp.equals(")"))
				return DelimiterSymbol.CLOSING_BRACKET;
			else
				return DelimiterSymbol.DOT;
		}
	};

	/**
	 * Creates an IdentifierSymbol with the same name as the found identifier
	 */
	public static ScannerSymbolRecognizer IDENTIFIER = new ScannerSymbolRecognizer("^[a-zA-Z_]\\w*") {
		@Override
		public ScannerSymbol createSymbol(String inp) {
			// A name must start with a letter or underscore. "1a" scans as the number 1 followed
			// by the identifier a.
			return new IdentifierSymbol(inp);
		}
	};

}
