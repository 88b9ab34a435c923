package de.bellero.adept2.core.orgmodelmanager.parser;

/**
 * An expression of an org policy that yields entities: an atomic path expression, a
 * combination of expressions (union, intersection, difference) or a dynamic expression.
 */
public abstract class EntityExpression {

	/**
	 * Appends the org policy form of this expression to the given builder.
	 */
	public abstract void format(StringBuilder s);
}
