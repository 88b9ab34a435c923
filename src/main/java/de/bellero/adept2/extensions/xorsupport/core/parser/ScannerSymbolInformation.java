package de.bellero.adept2.extensions.xorsupport.core.parser;

import de.bellero.adept2.extensions.xorsupport.model.parser.ScannerSymbol;

/**
 * Offsets are relative to the scanned input. "abc" starting at 0 gives start 0 and end 3.
 */
class ScannerSymbolInformation {
	/**
	 * Position of the first character corresponding to <code>symbol</code>.
	 */
	public int startPosition;
	/**
	 * Position of the first character after the last character corresponding to <code>symbol</code>.
	 */
	public int endPosition;
	/**
	 * Symbol this class corresponds to.
	 */
	public ScannerSymbol symbol;

	/**
	 * end is exclusive, so end minus start is the symbol's length.
	 */
	public ScannerSymbolInformation(int start, int end, ScannerSymbol symbol) {
		startPosition = start;
		endPosition = end;
		this.symbol = symbol;
	}

	@Override
	public String toString() {
		return symbol.toString();
	}
}
