/*
 * Each constant stores the exact text it stands for, and toString returns that text, so a printed
 * symbol reads as it did in the expression.
 */
package de.bellero.adept2.extensions.xorsupport.core.parser;

import de.bellero.adept2.extensions.xorsupport.model.parser.ScannerSymbol;

/**
 * Delimiters of the expression language: argument separator, brackets and the dot of method
 * calls.
 */
enum DelimiterSymbol implements ScannerSymbol {
	COMMA(","),
	OPENING_BRACKET("("),
	CLOSING_BRACKET(")"),
	DOT(".");

	private final String representation;

	private DelimiterSymbol(String representation) {
		this.representation = representation;
	}

	@Override
	public String toString() {
		return representation;
	}
}
