/*
 * Numbers the token kinds of the org policy grammar and gives each kind a display form for
 * messages; tokenImage is indexed by kind, so tokenImage[LPAREN] is the image at index 5.
 */
package de.bellero.adept2.core.orgmodelmanager.parser.defaultimplementation;

/**
 * The token kinds of org policies and their display forms.
 */
interface OrgPolicyParserCoreConstants
{
	int EOF = 0;
	int LPAREN = 5;
	int RPAREN = 6;
	int CMP_OPERATOR = 7;
	int OR = 8;
	int AND = 9;
	int EXCEPT = 10;
	int INTEGER_LITERAL = 11;
	int FLOAT_LITERAL = 15;
	int STRING_LITERAL = 16;
	int NULL_LITERAL = 17;
	int DATE_LITERAL = 18;
	int TIME_LITERAL = 19;
	int TIMESTAMP_LITERAL = 20;
	int PARAMETER_REF = 21;
	int DOT = 22;
	int PLUS = 23;
	int STAR = 24;
	int IDENTIFIER = 25;

	/**
	 * Indexes without a constant here (1 to 4 and 12 to 14) hold the images of whitespace and of
	 * helper patterns.
	 */
	String[] tokenImage = { "<EOF>", "\" \"", "\"\\t\"", "\"\\n\"", "\"\\r\"", "\"(\"", "\")\"",
			"<CMP_OPERATOR>", "\"OR\"", "\"AND\"", "\"EXCEPT\"", "<INTEGER_LITERAL>", "<DIGITS>", "<EXPONENT>",
			"<STRING_CHAR>", "<FLOAT_LITERAL>", "<STRING_LITERAL>", "\"null\"", "<DATE_LITERAL>", "<TIME_LITERAL>",
			"<TIMESTAMP_LITERAL>", "<PARAMETER_REF>", "\".\"", "\"+\"", "\"*\"", "<IDENTIFIER>" };
}
