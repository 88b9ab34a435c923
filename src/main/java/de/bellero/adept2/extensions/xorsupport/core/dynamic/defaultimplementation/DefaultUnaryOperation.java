/*
 * Applies a single operator to one operand sub-expression. Evaluation, data type and nullability
 * all come from the operand, with the operator applied by the operand's data type. makeRunnable
 * folds the operation into a constant when the operand becomes one, and writeCode emits a prepare
 * step, the operand, the operator and a final cast.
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

public class DefaultUnaryOperation
	implements
	SubExpression,
	UnaryOperator {

	protected SubExpression expression;
	protected OperatorType	operator;

	public DefaultUnaryOperation(OperatorType operator,
		SubExpression expression) {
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
		// The operand's data type computes the result, so which operators are supported depends on
		// that type.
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
		// Prints the operator directly before the operand, with no parentheses added.
		return operator.toString() + expression.toString();
	}

	@Override
	public SubExpression makeRunnable() {
		// The operand is replaced by its runnable form before folding is checked.
		expression = expression.makeRunnable();
		if (expression instanceof Constant) {
			return new DefaultConstant((CoverableDataType)getDataType(),
					getValue());
		}
		return this;
	}

	@Override
	public void determineUsedVariables(Set<Variable> vars) {
		expression.determineUsedVariables(vars);
	}

	@Override
	public InstructionHandle writeCode(CodeGenerator gen, Class<?> desiredType) {
		// The generator reports which Java type one operand is to have on the stack for this
		// operation.
		Class<?> stackType =
			gen.addPrepareOperation(expression.getDataType(), 1);
		// Captured right after the prepare step so the returned handle marks the start of this
		// operation's code.
		InstructionHandle ih = gen.getLastFirstInstruction();
		expression.writeCode(gen, stackType);
		gen.addUnaryOperation(stackType, operator);
		// Converts the operator's result from the stack type to the type the caller asked for.
		gen.addCast(stackType, desiredType);

		return ih;
	}

	@Override
	public boolean canBeNull() {
		return expression.canBeNull();
	}
}
