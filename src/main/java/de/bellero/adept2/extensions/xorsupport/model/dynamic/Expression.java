/*
 * An expression pairs a left-hand side sub-expression with the predicates that split its values
 * into decisions. It also exposes its data type and settable kind, the variables of its left-hand
 * side and their ordering, and the branch tree manager it belongs to.
 */
package de.bellero.adept2.extensions.xorsupport.model.dynamic;

import de.bellero.adept2.extensions.xorsupport.model.meta.CoverableDataType;
import de.bellero.adept2.extensions.xorsupport.model.meta.ExpressionType;
import de.bellero.adept2.extensions.xorsupport.model.xml.XMLSerializable;

import java.util.List;
import java.util.Set;

/**
 * Interface that represents an expression of a {@link DecisionSupportPlugin}. An expression corresponds to a complete decision tree. 
 * 
 */
public interface Expression extends Comparable<Expression>, XMLSerializable
{
	public List<Predicate> getPredicates();

	public SubExpression getLeftHandSide();

	public CoverableDataType getDataType();

	public ExpressionType getType();

	public void setType( ExpressionType type );

	public void setLeftHandSide( SubExpression leftHandSide );

	public Set<Variable> getLHSVariables();

	public BranchTreeManager getTreeManager();

	public List<Variable> getVariableOrder();
}
