package de.bellero.adept2.model.filter;

/**
 * The operators of a {@link ComparisonFilter}.
 */
public enum ComparisonOperator
{
	/** Equal to the right hand side. */
	EQUALS,
	/** Not equal to the right hand side. */
	NOTEQUALS,
	/** Less than the right hand side. */
	LESS,
	/** Less than or equal to the right hand side. */
	LESSEQUAL,
	/** Greater than the right hand side. */
	GREATER,
	/** Greater than or equal to the right hand side. */
	GREATEREQUAL,
	/** Matching the wildcard pattern of the right hand side ('*' any characters, '?' one character), ignoring case. */
	LIKE,
	/** Matching the regular expression of the right hand side. */
	MATCHES
}
