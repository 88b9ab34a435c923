/*
 * Fixed-value leaf of an expression: the constructor rejects a value that is not an instance of
 * the type's Java class, which includes null, so the stored value is non-null and canBeNull is
 * false. It is already runnable, uses no variables, and compiles to a single constant load.
 */
package de.bellero.adept2.extensions.xorsupport.core.dynamic.defaultimplementation;

import de.bellero.adept2.extensions.xorsupport.model.dynamic.AtomicElement;
import de.bellero.adept2.extensions.xorsupport.model.dynamic.CodeGenerator;
import de.bellero.adept2.extensions.xorsupport.model.dynamic.Constant;
import de.bellero.adept2.extensions.xorsupport.model.dynamic.SubExpression;
import de.bellero.adept2.extensions.xorsupport.model.dynamic.Variable;
import de.bellero.adept2.extensions.xorsupport.model.meta.CoverableDataType;

import java.util.Set;

import org.apache.bcel.generic.InstructionHandle;

public class DefaultConstant extends DefaultAtomicElement implements Constant {
	protected Object value;

	public DefaultConstant(CoverableDataType type, Object value) {
		super(type);
		if (!type.getJavaDataType().isInstance(value)) {
			throw new IllegalArgumentException("value has an incompatible type");
		}

		this.value = value;
	}

	public Object getValue() {
		return value;
	}

	public SubExpression makeRunnable() {
		return this;
	}

	@Override
	public boolean equals(Object obj) {
		if (obj == this) {
			return true;
		}
		// Equality is by value against any atomic element, not only constants, and hashCode uses
		// the same value so the two stay consistent.
		if (obj instanceof AtomicElement) {
			return value.equals(((AtomicElement) obj).getValue());
		}
		return false;
	}

	@Override
	public int hashCode() {
		return value.hashCode();
	}

	public InstructionHandle writeCode(CodeGenerator gen, Class<?> desiredReturnType) {
		gen.addLoadConstant(this, desiredReturnType);
		return gen.getLastFirstInstruction();
	}

	@Override
	public void determineUsedVariables(Set<Variable> vars) {
		// no variables in constants
	}

	public boolean canBeNull() {
		return false;
	}
}
