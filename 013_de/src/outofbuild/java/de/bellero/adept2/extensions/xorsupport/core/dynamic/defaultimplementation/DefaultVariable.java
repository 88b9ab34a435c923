/*
 * Named, typed variable of an expression tree, registered in a VariableManager under its name.
 * Names are checked against an identifier pattern and against the manager's known names, both on
 * construction and on rename, and a rename rekeys the manager's map. Its value depends on the
 * manager's runtime flag: at runtime it is the value given to setValue, otherwise a dummy from the
 * data type picked by the topological position. Equality and hashing use only the name.
 */
package de.bellero.adept2.extensions.xorsupport.core.dynamic.defaultimplementation;

import de.bellero.adept2.extensions.xorsupport.model.dynamic.CodeGenerator;
import de.bellero.adept2.extensions.xorsupport.model.dynamic.SubExpression;
import de.bellero.adept2.extensions.xorsupport.model.dynamic.Variable;
import de.bellero.adept2.extensions.xorsupport.model.dynamic.VariableManager;
import de.bellero.adept2.extensions.xorsupport.model.meta.CoverableDataType;
import de.bellero.adept2.extensions.xorsupport.model.meta.DataType;

import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

import org.apache.bcel.generic.InstructionHandle;

public class DefaultVariable extends DefaultAtomicElement implements Variable {

    protected static final String E_ILLEGAL_IDENTIFIER_NAME = "Illegal identifier name! An identifier must start with a character between a and z followed by alphanumeric characters (a-z or 0-9) or underscores (_). Other characters like white spaces, ?, etc. are not allowed in the parameter name.";

    protected static final String E_EMPTY_VARIABLE_NAME = "Empty variable names are not allowed!";

    protected static final String E_VAR_ALREADY_EXISTS = "A variable with this name already exists!";

    /**
     * matches() requires the whole name to fit: a letter or underscore, then word characters; for
     * example "x_1" passes and "1x" fails.
     */
    protected static final Pattern NAME_PATTERN = Pattern.compile("^[a-zA-Z_]\\w*");

    protected String name;

    protected boolean canBeNull;

    /**
     * Stays -1 until setTopologicalPosition is called, and that -1 is what getValue then passes to
     * the dummy lookup.
     */
    protected int relativePosition = -1;
    
    protected Object value = null;

    protected VariableManager manager;

    public DefaultVariable(DataType type, String name, boolean canBeNull, VariableManager manager) {
	super(type);
	this.manager = manager;
	this.canBeNull = canBeNull;
	// Validation runs while this.name is still null, so the same-name shortcut never applies here
	// and a name already held by the manager is rejected.
	checkVarName(name);
	this.name = name;
    }

    protected void checkVarName(String name) {
	String errMsg = checkVariableName(name, this.name, this.manager);

	if (errMsg != null)
	    throw new IllegalArgumentException(errMsg);
    }

    @Override
    public String getName() {
	return name;
    }

    @Override
    public Object getValue() {
	if (manager.isAtRuntime())
	    return value;
	else
	    return ((CoverableDataType) getDataType()).getVariableDummy(relativePosition);
    }

    @Override
    public String toString() {
	return getName();
    }

    @Override
    public SubExpression makeRunnable() {
	return this;
    }

    @Override
    public void determineUsedVariables(Set<Variable> vars) {
	vars.add(this);
    }

    @Override
    public int getTopologicalPosition() {
	return relativePosition;
    }

    @Override
    public void setTopologicalPosition(int position) {
	relativePosition = position;
    }
    
    @Override
    public InstructionHandle writeCode(CodeGenerator gen, Class<?> desiredType) {
	gen.addLoadVariable(this, desiredType);
	return gen.getLastFirstInstruction();
    }
    
    @Override
    public boolean equals(Object obj) {
	if(obj == null)
	    return false;
	if(!(obj instanceof Variable))
	    return false;
	String otherName = ((Variable) obj).getName();
	return (otherName != null) && otherName.equals(name);
    }
    
    @Override
    public int hashCode() {
	return name.hashCode();
    }

    @Override
    public void setValue(Object newValue) {
	this.value = newValue;
    }

    @Override
    public void setName(String name) {
	// Renaming to the current name returns without touching the manager; otherwise the old key is
	// removed before the new one is put, so the map holds the variable only under its new name.
	if(!name.equals(this.name)) {
	    checkVarName(name);
	    manager.getKnownVariables().remove(this.name);
	    this.name = name;
	    manager.getKnownVariables().put(name, this);
	}
    }

    public static String variableListToString(List<Variable> varList, String separator) {
	StringBuilder relSizes = new StringBuilder();
	for (int i = 0; i < varList.size(); i++) {
	    Variable var = varList.get(i);
	    relSizes.append(var.getName()).append(separator);
	}
	// Trims the trailing separator left by the loop; for example [a, b] with ", " builds "a, b, "
	// and returns "a, b", while an empty list skips the trim.
	if(relSizes.length() > 0)
	    relSizes.delete(relSizes.length() - separator.length(), relSizes.length());
	return relSizes.toString();
    }
    
    /**
     * Returns an error message, or null when the name is acceptable. Checks run in order: null or
     * blank, unchanged from oldName (accepted before the duplicate check, which would otherwise
     * find the variable itself), pattern, then uniqueness among the manager's names.
     */
    public static String checkVariableName(String newName, String oldName, VariableManager manager) {
	if(newName == null || newName.trim().equals(""))
	    return E_EMPTY_VARIABLE_NAME;
	
	if(oldName != null && newName.equals(oldName))
	    return null;
	
	if(!NAME_PATTERN.matcher(newName).matches())
	    return E_ILLEGAL_IDENTIFIER_NAME;
	
	if(manager.getKnownVariables().containsKey(newName))
	    return E_VAR_ALREADY_EXISTS;
	    
	return null;
    }

    @Override
    public boolean canBeNull() {
	return canBeNull;
    }
}
