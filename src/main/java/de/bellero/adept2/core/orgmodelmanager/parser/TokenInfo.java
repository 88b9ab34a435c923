/*
 * Immutable pair of 1-based columns for a parsed part. The end column is inclusive, so a
 * one-character token has equal begin and end.
 */
package de.bellero.adept2.core.orgmodelmanager.parser;

/**
 * The position of a part of an org policy in its text (columns, starting with 1).
 */
public class TokenInfo {

	private final int beginColumn;
	private final int endColumn;

	public TokenInfo(int beginColumn, int endColumn) {
		this.beginColumn = beginColumn;
		this.endColumn = endColumn;
	}

	public int getBeginColumn() {
		return beginColumn;
	}

	public int getEndColumn() {
		return endColumn;
	}
}
