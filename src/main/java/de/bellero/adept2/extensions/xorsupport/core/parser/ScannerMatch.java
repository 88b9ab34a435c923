/*
 * A plain mutable holder; end minus start is the match length, so start 2 and end 5 cover three
 * characters.
 */
package de.bellero.adept2.extensions.xorsupport.core.parser;

/**
 * Result of one recognizer's attempt on the start of the remaining input: whether it matched and
 * the matched range (start inclusive, end exclusive).
 */
class ScannerMatch {

	public int start;
	public int end;
	public boolean matches;

	public ScannerMatch(int start, int end, boolean matches) {
		this.start = start;
		this.end = end;
		this.matches = matches;
	}
}
