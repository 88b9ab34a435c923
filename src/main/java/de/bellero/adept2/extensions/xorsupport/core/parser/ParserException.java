/*
 * An unchecked exception that carries a half-open character range besides its message. For a bad
 * symbol "foo" starting at offset 4, start is 4 and end is 7, so end minus start gives the
 * symbol's length of 3.
 */
package de.bellero.adept2.extensions.xorsupport.core.parser;

/**
 * Thrown by the scanner and the parser when an expression string cannot be read. It carries the
 * character range of the offending symbol (start inclusive, end exclusive), so that editors can
 * mark it.
 */
public class ParserException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	private final int startPosition;
	private final int endPosition;

	public ParserException(String message, int startPosition, int endPosition) {
		super(message);
		this.startPosition = startPosition;
		this.endPosition = endPosition;
	}

	/**
	 * @return offset of the first character of the offending symbol
	 */
	public int getStartPosition() {
		return startPosition;
	}

	/**
	 * @return offset of the first character after the offending symbol
	 */
	public int getEndPosition() {
		return endPosition;
	}
}
