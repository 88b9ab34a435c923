/*
 * Holds one lexed token of an org policy; the tokens form a singly linked list through next, which
 * ParseException follows to name the offending token.
 */
package de.bellero.adept2.core.orgmodelmanager.parser.defaultimplementation;

/**
 * A token of an org policy: its kind (see {@link OrgPolicyParserCoreConstants}), its text and
 * its columns (starting with 1, end inclusive). The tokens of a policy are chained by next.
 */
class Token
{
	int kind;
	String image;
	int beginColumn;
	int endColumn;
	Token next;

	Token(int kind, String image, int beginColumn, int endColumn)
	{
		this.kind = kind;
		this.image = image;
		this.beginColumn = beginColumn;
		this.endColumn = endColumn;
	}
}
