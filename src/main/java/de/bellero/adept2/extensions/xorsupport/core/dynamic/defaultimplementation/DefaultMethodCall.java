/*
 * Represents a method call on an owner object inside an expression, wrapping a FunctionCall that
 * holds the name, the arguments and the reflected Method. getValue evaluates the owner, then the
 * arguments, narrows numeric arguments to the declared parameter types and invokes the method on
 * the owner. writeCode pushes the owner and then lets the wrapped call emit its arguments and the
 * call. The data type is that of the wrapped call.
 */
package de.bellero.adept2.extensions.xorsupport.core.dynamic.defaultimplementation;

import de.bellero.adept2.extensions.xorsupport.model.dynamic.CodeGenerator;
import de.bellero.adept2.extensions.xorsupport.model.dynamic.FunctionCall;
import de.bellero.adept2.extensions.xorsupport.model.dynamic.MethodCall;
import de.bellero.adept2.extensions.xorsupport.model.dynamic.MethodOwner;
import de.bellero.adept2.extensions.xorsupport.model.dynamic.SubExpression;
import de.bellero.adept2.extensions.xorsupport.model.dynamic.Variable;
import de.bellero.adept2.extensions.xorsupport.model.meta.DataType;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.apache.bcel.generic.InstructionHandle;

public class DefaultMethodCall
	implements
	MethodCall {

	protected FunctionCall	method;
	protected MethodOwner	owner;

	public DefaultMethodCall(FunctionCall method, MethodOwner owner) {
		this.method = method;
		this.owner = owner;
	}

	@Override
	public FunctionCall getMethod() {
		return method;
	}

	@Override
	public MethodOwner getOwner() {
		return owner;
	}

	@Override
	public DataType getDataType() {
		return method.getDataType();
	}

	@Override
	public int getNumberOfElements() {
		return 1;
	}

	@Override
	public Object getValue() {
		// The owner is evaluated before any argument.
		Object ownerObj = owner.getValue();

		List<Object> operands = new ArrayList<Object>();
		Class<?>[] params = method.getMethod().getParameterTypes();

		for (int i = 0; i < method.getParameters().size(); i += 1) {
			Object val = method.getParameters().get(i).getValue();
			// Method.invoke does not narrow numbers, so values are converted to int, short, byte
			// or float to match each declared parameter, by position.
			if (params[i].equals(int.class) || params[i].equals(Integer.class)) {
				val = ((Number)val).intValue();
			} else if (params[i].equals(short.class)
				|| params[i].equals(Short.class)) {
				val = ((Number)val).shortValue();
			}

			if (params[i].equals(byte.class) || params[i].equals(Byte.class)) {
				val = ((Number)val).byteValue();
			}

			if (params[i].equals(float.class) || params[i].equals(Float.class)) {
				val = ((Number)val).floatValue();
			}

			operands.add(val);
		}

		try {
			// Any failure, including an exception thrown by the called method, is rethrown with
			// only its message.
			return method.getMethod().invoke(ownerObj, operands.toArray());
		} catch (Exception e) {
			throw new RuntimeException("Error calling method: " + e.getMessage());
		}
	}

	@Override
	public String toString() {
		return owner.toString() + "." + method.toString();
	}

	@Override
	public SubExpression makeRunnable() {
		// Only the arguments are simplified in place; the owner is left as it is and the call is
		// never folded into a constant.
		for (int i = 0; i < method.getParameters().size(); i += 1) {
			SubExpression ex = method.getParameters().get(i);
			ex = ex.makeRunnable();
			method.getParameters().set(i, ex);
		}
		return this;
	}

	@Override
	public void determineUsedVariables(Set<Variable> vars) {
		// Variables are collected from the owner only when it is itself a sub-expression.
		if (owner instanceof SubExpression) {
			((SubExpression)owner).determineUsedVariables(vars);
		}
		for (SubExpression ex : method.getParameters()) {
			ex.determineUsedVariables(vars);
		}
	}

	@Override
	public InstructionHandle writeCode(CodeGenerator gen, Class<?> desiredType) {
		// The owner goes onto the stack first, as its own Java type, so the wrapped call's
		// arguments land above it as an instance call needs; the handle of this first instruction
		// is returned.
		InstructionHandle ih =
			owner.writeCode(gen, owner.getDataType().getJavaDataType());
		method.writeCode(gen, desiredType);

		return ih;
	}

	@Override
	public boolean canBeNull() {
		return true;
	}
}
