/*
 * Base for expression leaves that hold a single value: it keeps the data type, counts as exactly
 * one element, and prints itself by formatting getValue() through that type, while subclasses
 * supply the value and the bytecode.
 */
package de.bellero.adept2.extensions.xorsupport.core.dynamic.defaultimplementation;

import de.bellero.adept2.extensions.xorsupport.model.dynamic.AtomicElement;
import de.bellero.adept2.extensions.xorsupport.model.dynamic.CodeGenerator;
import de.bellero.adept2.extensions.xorsupport.model.meta.DataType;

import org.apache.bcel.generic.InstructionHandle;

public abstract class DefaultAtomicElement implements AtomicElement {
	protected DataType type;

	public DefaultAtomicElement(DataType type) {
		this.type = type;
	}

	public DataType getDataType() {
		return type;
	}

	public int getNumberOfElements() {
		return 1;
	}

	@Override
	public String toString() {
		// getValue() comes from the subclass, so the printed text follows whatever value it
		// reports.
		return type.valueToString(getValue());
	}

	@Override
	public abstract InstructionHandle writeCode(CodeGenerator gen, Class<?> desiredReturnType);
}
