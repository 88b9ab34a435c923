package de.bellero.adept2.extensions.xorsupport.core.dynamic.defaultimplementation;

import de.bellero.adept2.extensions.xorsupport.model.dynamic.CodeGenerator;
import de.bellero.adept2.extensions.xorsupport.model.dynamic.SubExpression;
import de.bellero.adept2.extensions.xorsupport.model.dynamic.Variable;
import de.bellero.adept2.extensions.xorsupport.model.dynamic.VariableManager;
import de.bellero.adept2.extensions.xorsupport.model.meta.CoverableDataType;
import de.bellero.adept2.extensions.xorsupport.model.meta.DataType;

import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.bcel.generic.InstructionHandle;

/**
 * A named variable used in expressions and predicates.
 */
public class DefaultVariable extends DefaultAtomicElement implements Variable {

    protected static final String E_ILLEGAL_IDENTIFIER_NAME = "Illegal identifier name! An identifier must start with a character between a and z followed by alphanumeric characters (a-z or 0-9) or underscores (_). Other characters like white spaces, ?, etc. are not allowed in the parameter name.";

    protected static final String E_EMPTY_VARIABLE_NAME = "Empty variable names are not allowed!";

    protected static final String E_VAR_ALREADY_EXISTS = "A variable with this name already exists!";

    /**
     * matches() requires the whole name to fit: a letter or underscore, then word characters. So
     * "_a1" and "Rate2" pass, while "2a" or "a b" fail.
     */
    protected static final Pattern NAME_PATTERN = Pattern.compile("^[a-zA-Z_]\\w*");

    /**
     * The name of the variable
     */
    protected String name;

    /**
     * The topological position of this variable
     */
    protected int relativePosition = -1;

    /**
     * Whether the value of this variable may be null.
     */
    protected boolean canBeNull;

    /**
     * The value of this variable, null can also be a valid value
     */
    protected Object value = null;

    /**
     * Manager that created this variable.
     */
    protected VariableManager manager;

    /**
     * To be called via {@link VariableManager#addVariable(String, DataType, boolean)}
     *
     * @param type  the data type
     * @param name  name of this variable
     * @param canBeNull <code>true</code> if the variable can be <code>null</code>, <code>false</code> otherwise
     */
    public DefaultVariable(final DataType type, String name, boolean canBeNull, VariableManager manager) {
        // The manager is assigned before checkVarName runs, because the check looks up existing
        // names through it.
        super(type);
        this.manager = manager;
        this.canBeNull = canBeNull;
        // this.name is still null here, so the "unchanged name" shortcut cannot apply. A name
        // already registered with the manager is rejected with IllegalArgumentException.
        this.checkVarName(name);
        this.name = name;
    }

    /**
     * Checks name for correctness.
     *
     * @param name
     */
    protected void checkVarName(final String name) {
        String errMsg;

        // The current name is passed as the old name, so renaming a variable to its own name is
        // accepted.
        errMsg = checkVariableName(name, this.name, this.manager);
        if (errMsg != null) {
            throw new IllegalArgumentException(errMsg);
        }
    }

    public String getName() {
        return this.name;
    }

    public Object getValue() {
        // Outside runtime, a dummy value chosen by the data type for this topological position is
        // returned instead of the stored value. The data type must then be a CoverableDataType.
        // The position is -1 until it has been set.
        if (this.manager.isAtRuntime()) {
            return this.value;
        } else {
            return ((CoverableDataType) this.getDataType()).getVariableDummy(this.relativePosition);
        }
    }

    @Override
    public String toString() {
        return this.getName();
    }

    /**
     * A variable needs no preparation to be evaluated, so it is its own runnable form.
     */
    public SubExpression makeRunnable() {
        return this;
    }

    public void determineUsedVariables(final Set<Variable> vars) {
        vars.add(this);
    }

    public int getTopologicalPosition() {
        return this.relativePosition;
    }

    public void setTopologicalPosition(final int position) {
        this.relativePosition = position;
    }

    /**
     * Returns the handle the generator reports for the code just added by the load.
     */
    public InstructionHandle writeCode(final CodeGenerator gen, Class<?> desiredType) {
        gen.addLoadVariable(this, desiredType);
        return gen.getLastFirstInstruction();
    }

    /**
     * Equality is by name only, against any Variable implementation. Two variables with the same
     * name from different managers are equal.
     */
    @Override
    public boolean equals(final Object obj) {
        String otherName;

        if (obj == null) {
            return false;
        }
        if (!(obj instanceof Variable)) {
            return false;
        }
        otherName = ((Variable) obj).getName();

        if (otherName != null && otherName.equals(this.name)) {
            return true;
        }
        return false;
    }

    @Override
    public int hashCode() {
        // Consistent with equals. The name is never null after construction, since null names fail
        // the check.
        return this.name.hashCode();
    }

    // ************************************************************************
    // **************** GETTER AND SETTERS ************************************
    // ************************************************************************

    public void setValue(Object newValue) {
        this.value = newValue;
    }

    public void setName(final String name) {
        // A null name throws NullPointerException here, before the name check runs.
        if (name.equals(this.name)) {
            return;
        }
        this.checkVarName(name);

        // The old key is removed before the new one is put, so the manager's map holds this
        // variable under exactly one name.
        this.manager.getKnownVariables().remove(this.name);
        this.name = name;
        this.manager.getKnownVariables().put(name, this);
    }

    // ************************************************************************
    // **************** Static Helper *****************************************
    // ************************************************************************

    public static String variableListToString(final List<Variable> varList, final String separator) {
        // Joins the names with the separator. For example ["a", "b"] with ", " gives "a, b", and
        // an empty list gives "".
        Variable var;
        StringBuilder relSizes;

        relSizes = new StringBuilder();
        for (int i = 0; i < varList.size(); i++) {
            var = varList.get(i);
            relSizes.append(var.getName()).append(separator);
        }
        if (relSizes.length() > 0) {
            // removes last separator
            relSizes.delete(relSizes.length() - separator.length(), relSizes.length());
        }
        return relSizes.toString();
    }

    /**
     * checks, if a name is legal
     *
     * @param newName The new (modified) variable name.
     * @param oldName If the name changes, here is the old name, if <code>null</code> then no need to replace
     * @return Returns an error message, if something went wrong or <code>null</code> if everything was fine.
     */
    public static String checkVariableName(final String newName, final String oldName, final VariableManager manager) {
        Matcher matcher;

        // Names made only of whitespace count as empty.
        if (newName == null || newName.trim().equals("")) {
            return E_EMPTY_VARIABLE_NAME;
        }

        // An unchanged name is already registered, so the pattern and duplicate checks are
        // skipped.
        if (oldName != null && newName.equals(oldName)) {
            // no need to replace
            return null;
        }
        matcher = NAME_PATTERN.matcher(newName);
        if (!matcher.matches()) {
            return E_ILLEGAL_IDENTIFIER_NAME;
        }
        // check if name already exists
        if (manager.getKnownVariables().containsKey(newName)) {
            return E_VAR_ALREADY_EXISTS;
        }
        return null;
    }

    @Override
    public boolean canBeNull() {
        return canBeNull;
    }
}
