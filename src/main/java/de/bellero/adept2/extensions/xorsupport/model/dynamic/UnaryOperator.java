package de.bellero.adept2.extensions.xorsupport.model.dynamic;

import de.bellero.adept2.extensions.xorsupport.model.meta.OperatorType;

/**
 * Interface that represents an unary operator in an {@link Expression} (like "-singleElement" or "!singleElement").
 *  
 */
public interface UnaryOperator extends SubExpression
{
	/**
	 * Exactly one operand, unlike ArithmeticExpression, which holds lists of operands.
	 */
	public SubExpression getExpression();

	public OperatorType getOperator();
}
