/*
 * Sub-expression made of a list of sub-expressions and a list of operators.
 */
package de.bellero.adept2.extensions.xorsupport.model.dynamic;

import de.bellero.adept2.extensions.xorsupport.model.meta.OperatorType;

import java.util.List;

public interface ArithmeticExpression extends SubExpression
{
	public List<SubExpression> getSubExpressions();
	
	public List<OperatorType> getOperators();
}
