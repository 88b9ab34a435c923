package de.bellero.adept2.extensions.xorsupport.core.dynamic.defaultimplementation;

import de.bellero.adept2.extensions.xorsupport.model.dynamic.ArithmeticExpression;
import de.bellero.adept2.extensions.xorsupport.model.dynamic.CodeGenerator;
import de.bellero.adept2.extensions.xorsupport.model.dynamic.Constant;
import de.bellero.adept2.extensions.xorsupport.model.dynamic.SubExpression;
import de.bellero.adept2.extensions.xorsupport.model.dynamic.Variable;
import de.bellero.adept2.extensions.xorsupport.model.meta.CoverableDataType;
import de.bellero.adept2.extensions.xorsupport.model.meta.DataType;
import de.bellero.adept2.extensions.xorsupport.model.meta.OperatorType;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.apache.bcel.generic.InstructionHandle;

/**
 * Flat expression of n+1 operands and n operators, where operator i sits between operands i and
 * i+1. Evaluation and code generation go strictly left to right, so precedence exists only as
 * nesting made by makeRunnable.
 */
public class DefaultArithmeticExpression implements ArithmeticExpression {
	/**
	 * Static, so it is shared by all instances. makeRunnable switches it off while simplifying a
	 * run it has just grouped, so the run is not regrouped, and then switches it back on.
	 */
	protected static boolean updatePrecedences = true;

	protected List<OperatorType> operators;
	protected List<SubExpression> subExpressions;

	/**
	 * creates an empty expression
	 */
	public DefaultArithmeticExpression() {
		operators = new ArrayList<OperatorType>();
		subExpressions = new ArrayList<SubExpression>();
	}

	/**
	 * Two passes. The first groups each run of *, / and & into a nested expression, e.g. a + b * c
	 * - d becomes a + (b*c) - d. The second folds neighbouring constants. The list must hold at
	 * least one operand. The method returns the only element left, or this.
	 */
	public SubExpression makeRunnable() {
		// handle operator precedence, i.e. accumulate expressions of the form
		// ... * ... / ... & ... as a whole, and recursively simplify the
		// terms in them
		int index = 0;
		int exprStart = -1;
		ArithmeticExpression newSubExpression = null;
		OperatorType op;
		SubExpression ex;
		if (updatePrecedences) {
			// Uses <= because there is one more operand than operators, and the last operand must
			// be made runnable too.
			while (index <= operators.size()) {
				ex = subExpressions.get(index);
				ex = ex.makeRunnable();
				subExpressions.set(index, ex);
				if (index < operators.size()) {
					op = operators.get(index);
					if (op == OperatorType.OP_MULT || op == OperatorType.OP_DIV || op == OperatorType.OP_AND) {
						if (newSubExpression == null) {
							newSubExpression = new DefaultArithmeticExpression();
							exprStart = index;
							newSubExpression.getSubExpressions().add(ex);
						}
						newSubExpression.getSubExpressions().add(subExpressions.get(index + 1).makeRunnable());
						newSubExpression.getOperators().add(op);
						// Removing the merged operand and operator shifts the next pair into the
						// same index, so the index is not advanced here.
						subExpressions.remove(index + 1);
						operators.remove(index);
					} else {
						// finish the new subexpression with the expression
						// before this operator, and start a new one
						index++;
						if (newSubExpression != null) {
							// don't handle precedences again - we don't
							// want to integrate too small expressions again
							updatePrecedences = false;
							// The group replaces its first operand, which is still stored at
							// exprStart.
							subExpressions.set(exprStart, newSubExpression.makeRunnable());
							updatePrecedences = true;
						}
						newSubExpression = null;
					}
				} else
					index++;
			}
			// finish up the remaining expression
			if (newSubExpression != null) {
				// don't handle precedences again - we don't
				// want to integrate too small expressions
				updatePrecedences = false;
				subExpressions.set(exprStart, newSubExpression.makeRunnable());
				updatePrecedences = true;
			}
		}

		// resolve constants
		index = 1;
		// Slot of the earlier constant that later constants are folded into; -1 when there is
		// none.
		int lastConstantIdx = -1;
		if (subExpressions.get(0) instanceof Constant) {
			lastConstantIdx = 0;
		}
		while (index <= operators.size()) {
			ex = subExpressions.get(index);
			if (ex instanceof Constant) {
				op = operators.get(index - 1);
				// A constant after a division is never folded, and folding starts over behind it.
				if (op == OperatorType.OP_DIV) {
					// something divided by a constant
					// -> no use aggregating
					lastConstantIdx = -1;
					index++;
				} else {
					if (lastConstantIdx == -1) {
						lastConstantIdx = index;
						index++;
					} else {
						// Folds the later constant into the earlier slot using the operator in
						// front of the later constant, e.g. 2 + x + 3 becomes 5 + x. An earlier
						// constant that is subtracted takes the later one with the opposite sign,
						// e.g. x - 3 - 2 becomes x - 5. The index stays put because the removal
						// shifts the list.
						if (lastConstantIdx > 0 && operators.get(lastConstantIdx - 1) == OperatorType.OP_MINUS) {
							if (op == OperatorType.OP_MINUS)
								op = OperatorType.OP_PLUS;
							else if (op == OperatorType.OP_PLUS)
								op = OperatorType.OP_MINUS;
						}
						subExpressions
								.set(lastConstantIdx,
										new DefaultConstant((CoverableDataType) getDataType(),
												getDataType().applyBinaryOperator(subExpressions.get(lastConstantIdx).getValue(),
														ex.getValue(), op)));
						subExpressions.remove(index);
						operators.remove(index - 1);
					}
				}
			} else {
				// A constant is not folded across a division either, e.g. 5 / x * 2 is not 10 / x in
				// integers.
				if (operators.get(index - 1) == OperatorType.OP_DIV)
					lastConstantIdx = -1;
				index++;
			}
		}

		// Everything collapsed into one element, either a constant or a group, so that element is
		// returned instead of a one-element wrapper.
		if (subExpressions.size() == 1) {
			// if the entire expression consisted of a single constant, return
			// the constant
			return subExpressions.get(0);
		}

		return this;
	}

	public List<OperatorType> getOperators() {
		return operators;
	}

	public List<SubExpression> getSubExpressions() {
		return subExpressions;
	}

	/**
	 * All operands are assumed to share the first operand's data type. Returns null when the
	 * expression is empty.
	 */
	public DataType getDataType() {
		if (subExpressions.size() > 0) {
			return subExpressions.get(0).getDataType();
		}
		return null;
	}

	public int getNumberOfElements() {
		return subExpressions.size();
	}

	/**
	 * Folds strictly left to right with no precedence, e.g. an ungrouped 1 + 2 * 3 gives 9.
	 * Returns null when empty.
	 */
	public Object getValue() {
		if (subExpressions.size() == 0) {
			return null;
		}
		Object value = subExpressions.get(0).getValue();
		for (int i = 1; i < subExpressions.size(); i++) {
			value = getDataType().applyBinaryOperator(value, subExpressions.get(i).getValue(), operators.get(i - 1));
		}
		return value;
	}

	@Override
	public String toString() {
		if (subExpressions.size() == 0) {
			return "";
		}

		StringBuilder s = new StringBuilder();
		SubExpression ex;
		for (int i = 0; i < subExpressions.size(); i++) {
			ex = subExpressions.get(i);

			// Nested expressions are wrapped in parentheses so the grouping shows.
			if (ex instanceof ArithmeticExpression) {
				s.append("(");
			}
			s.append(ex);
			if (ex instanceof ArithmeticExpression) {
				s.append(")");
			}

			if (i < subExpressions.size() - 1) {
				s.append(operators.get(i));
			}
		}

		return s.toString();
	}

	@Override
	public void determineUsedVariables(Set<Variable> vars) {
		for (SubExpression ex : subExpressions) {
			ex.determineUsedVariables(vars);
		}
	}

	/**
	 * Returns the first emitted instruction so callers can jump to it, or null when empty. All
	 * operands are computed in the stack type and converted once at the end.
	 */
	public InstructionHandle writeCode(CodeGenerator gen, Class<?> desiredReturnType) {
		if (subExpressions.size() == 0) {
			return null;
		}
		Class<?> stackType;
		stackType = gen.addPrepareOperation(getDataType(), operators.size());
		InstructionHandle ih = gen.getLastFirstInstruction();
		// evaluate the expression using basic operations on the stack
		subExpressions.get(0).writeCode(gen, stackType);
		for (int i = 1; i < subExpressions.size(); i++) {
			subExpressions.get(i).writeCode(gen, stackType);
			gen.addBinaryOperation(stackType, operators.get(i - 1));
		}

		gen.addCast(stackType, desiredReturnType);

		return ih;
	}

	public boolean canBeNull() {
		for (SubExpression ex : subExpressions) {
			if (ex.canBeNull()) {
				return true;
			}
		}
		return false;
	}
}
