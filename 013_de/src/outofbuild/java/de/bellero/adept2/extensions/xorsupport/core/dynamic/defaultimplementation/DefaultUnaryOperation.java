/*
 * Represents a unary operator applied to one operand subexpression, taking its data type, element
 * count and nullability from that operand. Evaluation hands the operand's value and the operator
 * to the operand's data type. makeRunnable first reduces the operand and folds the whole node into
 * a constant when the operand becomes one. writeCode emits a prepare step, the operand's code, the
 * operator instruction and a final cast, in that order.
 */
package de.bellero.adept2.extensions.xorsupport.core.dynamic.defaultimplementation;

import de.bellero.adept2.extensions.xorsupport.model.dynamic.CodeGenerator;
import de.bellero.adept2.extensions.xorsupport.model.dynamic.Constant;
import de.bellero.adept2.extensions.xorsupport.model.dynamic.SubExpression;
import de.bellero.adept2.extensions.xorsupport.model.dynamic.UnaryOperator;
import de.bellero.adept2.extensions.xorsupport.model.dynamic.Variable;
import de.bellero.adept2.extensions.xorsupport.model.meta.CoverableDataType;
import de.bellero.adept2.extensions.xorsupport.model.meta.DataType;
import de.bellero.adept2.extensions.xorsupport.model.meta.OperatorType;

import java.util.Set;

import org.apache.bcel.generic.InstructionHandle;

public class DefaultUnaryOperation implements SubExpression, UnaryOperator {

    protected SubExpression expression;
    protected OperatorType operator;

    public DefaultUnaryOperation(OperatorType operator, SubExpression expression) {
	this.operator = operator;
	this.expression = expression;
    }

    @Override
    public DataType getDataType() {
	return expression.getDataType();
    }

    @Override
    public int getNumberOfElements() {
	return expression.getNumberOfElements();
    }

    @Override
    public Object getValue() {
	return getDataType().applyUnaryOperator(expression.getValue(), operator);
    }

    @Override
    public SubExpression getExpression() {
	return expression;
    }

    @Override
    public OperatorType getOperator() {
	return operator;
    }

    @Override
    public String toString() {
	return operator.toString() + expression.toString();
    }

    @Override
    public SubExpression makeRunnable() {
	// The reduced operand is stored back before the check, so a non-constant result still keeps
	// the simplified subtree.
	expression = expression.makeRunnable();

	// When the operand is now a Constant, getValue is computed once here and the node is replaced
	// by a DefaultConstant holding that value.
	if (expression instanceof Constant)
	    return new DefaultConstant((CoverableDataType) getDataType(), getValue());

	return this;
    }

    @Override
    public void determineUsedVariables(Set<Variable> vars) {
	expression.determineUsedVariables(vars);
    }
    
    @Override
    public InstructionHandle writeCode(CodeGenerator gen, Class<?> desiredType) {
	Class<?> stackType = gen.addPrepareOperation(expression.getDataType(), 1);
	// Captured after the prepare step but before the operand's code, so the returned handle marks
	// the start of this whole operation's instructions rather than the operator instruction.
	InstructionHandle ih = gen.getLastFirstInstruction();
	expression.writeCode(gen, stackType);
	    
	gen.addUnaryOperation(stackType, operator);
	
	// Converts from the stack type chosen by the prepare step to the type the caller asked for.
	gen.addCast(stackType, desiredType);
	
	return ih;
    }

    @Override
    public boolean canBeNull() {
	return expression.canBeNull();
    }
}
