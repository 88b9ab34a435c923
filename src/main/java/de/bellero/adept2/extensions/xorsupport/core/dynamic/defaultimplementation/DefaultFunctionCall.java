/*
 * Represents a call to a Java method inside an expression, with a name, argument sub-expressions,
 * a result data type and the reflected Method that is set later. getValue evaluates the arguments,
 * narrows numbers to the method's declared parameter types and invokes the method with a null
 * receiver. makeRunnable simplifies the arguments and folds the whole call into a constant when
 * all of them become constants. writeCode emits bytecode for the arguments, the call and a cast of
 * the result.
 */
package de.bellero.adept2.extensions.xorsupport.core.dynamic.defaultimplementation;

import de.bellero.adept2.extensions.xorsupport.model.dynamic.CodeGenerator;
import de.bellero.adept2.extensions.xorsupport.model.dynamic.Constant;
import de.bellero.adept2.extensions.xorsupport.model.dynamic.FunctionCall;
import de.bellero.adept2.extensions.xorsupport.model.dynamic.SubExpression;
import de.bellero.adept2.extensions.xorsupport.model.dynamic.Variable;
import de.bellero.adept2.extensions.xorsupport.model.meta.CoverableDataType;
import de.bellero.adept2.extensions.xorsupport.model.meta.DataType;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.apache.bcel.generic.InstructionHandle;

public class DefaultFunctionCall
	implements
	SubExpression,
	FunctionCall {

	protected String					funcName;
	protected List<SubExpression>	parameters;
	protected DataType					resultType;
	/**
	 * Must be set through setMethod before getValue, makeRunnable with constant arguments, or
	 * writeCode is used.
	 */
	protected Method					method;

	public DefaultFunctionCall(String name) {
		this.funcName = name;
		this.parameters = new ArrayList<SubExpression>();
	}

	@Override
	public DataType getDataType() {
		return resultType;
	}

	@Override
	public int getNumberOfElements() {
		return 1;
	}

	@Override
	public Object getValue() {
		List<Object> operands = new ArrayList<Object>();
		Class<?>[] params = method.getParameterTypes();

		// Arguments are matched to parameter types by position. Method.invoke unboxes and widens
		// but never narrows, so a Long argument for an int parameter is first turned into an
		// Integer here; other types pass through unchanged.
		for (int i = 0; i < parameters.size(); i += 1) {
			Object val = parameters.get(i).getValue();
			if (params[i].equals(int.class) || params[i].equals(Integer.class)) {
				val = ((Number)val).intValue();
			} else if (params[i].equals(short.class)
				|| params[i].equals(Short.class)) {
				val = ((Number)val).shortValue();
			} else if (params[i].equals(byte.class)
				|| params[i].equals(Byte.class)) {
				val = ((Number)val).byteValue();
			} else if (params[i].equals(float.class)
				|| params[i].equals(Float.class)) {
				val = ((Number)val).floatValue();
			}

			operands.add(val);
		}

		try {
			// A null receiver means the method is called as a static method.
			return method.invoke(null, operands.toArray());
		} catch (Exception e) {
			// Only the message of the cause is kept; the original exception is not attached.
			throw new RuntimeException("Error calling function: "
					+ e.getMessage());
		}
	}

	@Override
	public String getFuncName() {
		return funcName;
	}

	@Override
	public List<SubExpression> getParameters() {
		return parameters;
	}

	@Override
	public String toString() {
		StringBuilder s = new StringBuilder();
		s.append(funcName);
		s.append("(");
		for (int i = 0; i < parameters.size(); i += 1) {
			s.append(parameters.get(i));
			if (i < parameters.size() - 1) {
				s.append(", ");
			}
		}
		s.append(")");
		return s.toString();
	}

	@Override
	public void setResultType(DataType d) {
		this.resultType = d;
	}

	@Override
	public Method getMethod() {
		return method;
	}

	@Override
	public void setMethod(Method method) {
		this.method = method;
	}

	@Override
	public SubExpression makeRunnable() {
		boolean constantsOnly = true;
		// Each argument is replaced in place by its runnable form, even if folding follows.
		for (int i = 0; i < parameters.size(); i += 1) {
			SubExpression ex = parameters.get(i);
			ex = ex.makeRunnable();
			parameters.set(i, ex);
			constantsOnly &= ex instanceof Constant;
		}
		// A call with no arguments also counts as all-constant and is evaluated once here.
		if (constantsOnly) {
			return new DefaultConstant((CoverableDataType)getDataType(),
					getValue());
		}
		return this;
	}

	@Override
	public void determineUsedVariables(Set<Variable> vars) {
		for (SubExpression ex : parameters) {
			ex.determineUsedVariables(vars);
		}
	}

	@Override
	public InstructionHandle writeCode(CodeGenerator gen, Class<?> desiredType) {
		Class<?>[] parameterTypes = method.getParameterTypes();
		InstructionHandle ih = null;
		if (parameters.size() > 0) {
			// Each argument is emitted converted to the declared type of its parameter, so the
			// stack matches the method signature before the call.
			ih = parameters.get(0).writeCode(gen, parameterTypes[0]);
			for (int i = 1; i < parameters.size(); i += 1) {
				SubExpression ex = parameters.get(i);
				ex.writeCode(gen, parameterTypes[i]);
			}
		}

		gen.addMethodCall(method);

		// With no arguments the handle returned is the first instruction of the call itself, as
		// reported by the generator.
		if (ih == null) {
			ih = gen.getLastFirstInstruction();
		}

		// Converts the method's return type to the type the caller asked for.
		gen.addCast(method.getReturnType(), desiredType);

		return ih;
	}

	@Override
	public boolean canBeNull() {
		return true;
	}
}
