/*
 * Carries a grammar error of an org policy: the last consumed token, whose next token the message
 * names, and the token kinds that would have fitted there.
 */
package de.bellero.adept2.core.orgmodelmanager.parser.defaultimplementation;

/**
 * Thrown when an org policy doesn't fit the grammar: the token after currentToken is none of
 * the expected kinds.
 */
class ParseException extends Exception
{
	private static final long serialVersionUID = 1L;

	/** The last token that was consumed; its next token is the offending one. Null if unknown. */
	Token currentToken;

	/** The token kinds that were expected instead, one sequence per alternative. */
	int[][] expectedTokenSequences;

	ParseException()
	{
		// This form leaves currentToken and expectedTokenSequences null.
		super("The parsing failed!");
	}

	ParseException(Token currentToken, int... expectedKinds)
	{
		// currentToken and its next token must be non-null, since the message reads next.image.
		super("Unexpected token '" + currentToken.next.image + "'");
		this.currentToken = currentToken;
		// Each expected kind becomes a one-element sequence: kinds RPAREN and OR give {{6}, {8}}.
		this.expectedTokenSequences = new int[expectedKinds.length][];
		for (int i = 0; i < expectedKinds.length; i++)
			this.expectedTokenSequences[i] = new int[] { expectedKinds[i] };
	}
}
