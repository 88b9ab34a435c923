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
 * Class implementing arithmetic expressions on the basis of a series of operators on sub expressions. The operators
 * will be processed in a way that makes use of operator precedence.
 * 
 * 
 */
public class DefaultArithmeticExpression implements ArithmeticExpression {

	/**
	 * Operands live in subExpressions and the operators between them in operators, so operators
	 * always has one entry fewer. getValue, toString and writeCode read operators.get(i - 1) on
	 * this basis.
	 */
	protected List<OperatorType>		operators		= new ArrayList<OperatorType>();

	protected List<SubExpression>		subExpressions	= new ArrayList<SubExpression>();

	/**
	 * This flag is static, so every instance shares it. makeRunnable turns it off only while it
	 * makes a newly built group runnable, so that group is not grouped again.
	 */
	protected static boolean			updatePrecedences	= true;

	/**
	 * {@inheritDoc}
	 */
	@Override
	public SubExpression makeRunnable() {
		// This needs at least one sub-expression. The first pass moves each run joined by *, / or
		// AND into its own nested expression, so plain left-to-right evaluation honours
		// precedence. For a + b * c - d the lists become [a, (b * c), d] with operators [+, -].
		// The second pass folds constants. Callers must use the returned object, which may be a
		// single operand rather than this.
		int index = 0;
		int exprStart = -1;
		ArithmeticExpression newSubExpression = null;

		if (updatePrecedences) {
			// index stays put while a run is collected, because removing the next operand and its
			// operator shifts the following pair into the same position.
			while (index <= operators.size()) {
				SubExpression ex = subExpressions.get(index);
				ex = ex.makeRunnable();
				subExpressions.set(index, ex);

				if (index < operators.size()) {
					OperatorType op = operators.get(index);
					if (op == OperatorType.OP_MULT || op == OperatorType.OP_DIV || op == OperatorType.OP_AND) {
						// need to move the following expression into the new
						// expression, but only if it's connected with a
						// multiplication over at least one of its sub-expressions
						if (newSubExpression == null) {
							newSubExpression = new DefaultArithmeticExpression();
							exprStart = index;
							newSubExpression.getSubExpressions().add(ex);
						}
						newSubExpression.getSubExpressions().add(subExpressions.get(index + 1).makeRunnable());
						newSubExpression.getOperators().add(op);
						subExpressions.remove(index + 1);
						operators.remove(index);
					} else {
						++index;
						if (newSubExpression != null) {
							// The group holds only *, / or AND, so with precedence updating on it
							// would be wrapped into itself again. The flag is restored afterwards.
							updatePrecedences = false;
							subExpressions.set(exprStart, newSubExpression.makeRunnable());
							updatePrecedences = true;
						}

						newSubExpression = null;
					}
				} else
					++index;
			}

			// A run that reaches the end of the list has no lower-precedence operator after it to
			// close it, so it is closed here.
			if (newSubExpression != null) {
				updatePrecedences = false;
				subExpressions.set(exprStart, newSubExpression.makeRunnable());
				updatePrecedences = true;
			}
		}

		index = 1;
		// A non-constant operand does not reset lastConstantIdx unless it is divided by, so 2 + x + 3
		// folds into 5 + x. The folded value takes the later constant's operator, so 2 + x - 3
		// becomes -1 + x.
		int lastConstantIdx = -1;
		if (subExpressions.get(0) instanceof Constant) lastConstantIdx = 0;

		while (index <= operators.size()) {
			SubExpression ex = subExpressions.get(index);
			if (ex instanceof Constant) {
				OperatorType op = operators.get(index - 1);
				// A constant after a division is never folded and ends the current run; the next
				// constant starts a new one.
				if (op == OperatorType.OP_DIV) {
					lastConstantIdx = -1;
					++index;
				} else if (lastConstantIdx == -1) {
					lastConstantIdx = index;
					++index;
				} else {
					// An earlier constant that is subtracted takes the later one with the opposite
					// sign, so x - 3 - 2 becomes x - 5.
					if (lastConstantIdx > 0 && operators.get(lastConstantIdx - 1) == OperatorType.OP_MINUS) {
						if (op == OperatorType.OP_MINUS)
							op = OperatorType.OP_PLUS;
						else if (op == OperatorType.OP_PLUS)
							op = OperatorType.OP_MINUS;
					}
					// The folded constant takes the data type of the first operand, which must
					// therefore be a CoverableDataType.
					subExpressions.set(
						lastConstantIdx,
						new DefaultConstant(
								(CoverableDataType) getDataType(),
								getDataType().applyBinaryOperator(subExpressions.get(lastConstantIdx).getValue(), ex.getValue(), op)));
					subExpressions.remove(index);
					operators.remove(index - 1);
				}

			} else {
				// A constant is not folded across a division either, e.g. 5 / x * 2 is not 10 / x in
				// integers.
				if (operators.get(index - 1) == OperatorType.OP_DIV)
					lastConstantIdx = -1;
				++index;
			}
		}

		if (subExpressions.size() == 1) {
			return subExpressions.get(0);
		}

		return this;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public List<OperatorType> getOperators() {
		return operators;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public List<SubExpression> getSubExpressions() {
		return subExpressions;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public DataType getDataType() {
		if (subExpressions.size() > 0) {
			return subExpressions.get(0).getDataType();
		}

		return null;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public int getNumberOfElements() {
		return subExpressions.size();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Object getValue() {
		// This evaluates strictly left to right without precedence, so it relies on makeRunnable
		// having nested the higher-precedence runs first.
		if (subExpressions.size() == 0) return null;

		Object value = subExpressions.get(0).getValue();
		for (int i = 1; i < subExpressions.size(); ++i) {
			value = getDataType().applyBinaryOperator(value, subExpressions.get(i).getValue(), operators.get(i - 1));
		}

		return value;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String toString() {
		if (subExpressions.size() == 0) return "";

		StringBuilder s = new StringBuilder();
		for (int i = 0; i < subExpressions.size(); ++i) {
			SubExpression ex = subExpressions.get(i);
			// Nested expressions are bracketed so that the grouping from makeRunnable stays
			// visible.
			if (ex instanceof ArithmeticExpression) s.append("(");
			s.append(ex);
			if (ex instanceof ArithmeticExpression) s.append(")");
			if (i < subExpressions.size() - 1) s.append(operators.get(i));
		}
		return s.toString();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void determineUsedVariables(Set<Variable> vars) {
		for (SubExpression ex : subExpressions)
			ex.determineUsedVariables(vars);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public InstructionHandle writeCode(CodeGenerator gen, Class<?> desiredReturnType) {
		if (subExpressions.size() == 0) return null;

		// The returned handle is taken right after the preparation step, before any operand code
		// is emitted.
		Class<?> stackType = gen.addPrepareOperation(getDataType(), operators.size());
		InstructionHandle ih = gen.getLastFirstInstruction();

		subExpressions.get(0).writeCode(gen, stackType);
		// Each operand is pushed and then followed by the operator joining it to the running
		// result, so (a op b) op c is computed on the stack.
		for (int i = 1; i < subExpressions.size(); ++i) {
			subExpressions.get(i).writeCode(gen, stackType);
			gen.addBinaryOperation(stackType, operators.get(i - 1));
		}

		gen.addCast(stackType, desiredReturnType);
		return ih;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean canBeNull() {
		for (SubExpression ex : subExpressions)
			if (ex.canBeNull()) return true;

		return false;
	}
}
