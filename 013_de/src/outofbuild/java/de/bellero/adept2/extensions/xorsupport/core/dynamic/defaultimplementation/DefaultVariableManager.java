/*
 * Keeps the variables of a branch tree keyed by name, plus a flag telling them whether they are
 * evaluated at runtime. Variables are created here and removed here together with each expression
 * that assigns them and each predicate bounded by them, found by walking the parent's expression
 * list. getValueView exposes a name-to-value map built over the same variable map, so values
 * reflect the runtime flag at the moment they are read.
 */
package de.bellero.adept2.extensions.xorsupport.core.dynamic.defaultimplementation;

import de.bellero.adept2.extensions.xorsupport.model.dynamic.BranchTreeManager;
import de.bellero.adept2.extensions.xorsupport.model.dynamic.Expression;
import de.bellero.adept2.extensions.xorsupport.model.dynamic.Predicate;
import de.bellero.adept2.extensions.xorsupport.model.dynamic.Variable;
import de.bellero.adept2.extensions.xorsupport.model.dynamic.VariableManager;
import de.bellero.adept2.extensions.xorsupport.model.meta.DataType;

import java.util.AbstractMap;
import java.util.AbstractSet;
import java.util.HashMap;
import java.util.Iterator;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;

public class DefaultVariableManager implements VariableManager {

    protected BranchTreeManager parent;

    protected Map<String, Variable> knownVariables = new HashMap<>();

    protected Map<String, Object> valueView;

    public DefaultVariableManager(BranchTreeManager parent) {
	this.parent = parent;
    }

    @Override
    public Map<String, Object> getValueView() {
	if (valueView == null)
	    valueView = new ValueMap();
	return valueView;
    }

    @Override
    public Variable addVariable(String name, DataType type, boolean canBeNull) {
	// Construction validates the name against this manager's map and throws
	// IllegalArgumentException for an empty, illegal or taken name, so nothing is put in that
	// case.
	Variable res = new DefaultVariable(type, name, canBeNull, this);
	knownVariables.put(name, res);
	return res;
    }

    @Override
    public boolean removeVariable(Variable var) {
	boolean rv = false;
	// List iterators allow dropping elements while walking; an expression whose left side holds
	// the variable goes entirely, otherwise only its predicates whose lower or upper bound equals
	// the variable by name.
	for (ListIterator<Expression> exprIt = parent.getExpressionList().listIterator(); exprIt.hasNext();) {
	    Expression expr = exprIt.next();
	    if (expr.getLHSVariables().contains(var)) {
		exprIt.remove();
		rv = true;
	    } else {
		for (ListIterator<Predicate> predIt = expr.getPredicates().listIterator(); predIt.hasNext();) {
		    Predicate pred = predIt.next();
		    if (pred.getLowerBound() != null && pred.getLowerBound().equals(var)) {
			predIt.remove();
			rv = true;
		    } else if (pred.getUpperBound() != null && pred.getUpperBound().equals(var)) {
			predIt.remove();
			rv = true;
		    }
		}
	    }
	}
	// The variable leaves the map even when nothing referred to it; the return value only reports
	// whether any expression or predicate was removed.
	knownVariables.remove(var.getName());
	return rv;
    }

    /**
     * Read by DefaultVariable.getValue: false makes variables yield type dummies, true their
     * assigned values.
     */
    protected boolean atRuntime = false;

    @Override
    public boolean isAtRuntime() {
	return atRuntime;
    }

    @Override
    public void setAtRuntime(boolean atRuntime) {
	this.atRuntime = atRuntime;
    }    

    /**
     * Only iteration, size, lookups and removal through the iterator are backed by the variable
     * map; put and entry setValue are not supported.
     */
    protected class ValueMap extends AbstractMap<String, Object> {

	protected final Set<Map.Entry<String, Object>> entrySet = new AbstractSet<Entry<String, Object>>() {

	    @Override
	    public Iterator<Entry<String, Object>> iterator() {
		return new ValueIterator(knownVariables.entrySet().iterator());
	    }

	    @Override
	    public int size() {
		return knownVariables.size();
	    }
	};

	@Override
	public Set<Entry<String, Object>> entrySet() {
	    return entrySet;
	}

	protected class ValueEntry implements Entry<String, Object> {

	    protected Entry<String, Variable> variableEntry;

	    @Override
	    public String getKey() {
		return variableEntry.getKey();
	    }

	    @Override
	    public Object getValue() {
		return variableEntry.getValue().getValue();
	    }

	    @Override
	    public Object setValue(Object value) {
		throw new UnsupportedOperationException();
	    }

	    public ValueEntry(Entry<String, Variable> variableEntry) {
		this.variableEntry = variableEntry;
	    }
	}

	protected class ValueIterator implements Iterator<Entry<String, Object>> {

	    protected Iterator<Entry<String, Variable>> variableIterator;

	    @Override
	    public boolean hasNext() {
		return variableIterator.hasNext();
	    }

	    @Override
	    public Entry<String, Object> next() {
		Entry<String, Variable> nextVar = variableIterator.next();
		return new ValueEntry(nextVar);
	    }

	    @Override
	    public void remove() {
		// Removes the mapping from the manager's variable map directly, without the expression and
		// predicate cleanup that removeVariable does.
		variableIterator.remove();
	    }

	    public ValueIterator(Iterator<Entry<String, Variable>> variableIterator) {
		this.variableIterator = variableIterator;
	    }
	}

	@Override
	public boolean containsKey(Object key) {
	    return knownVariables.containsKey(key);
	}

	@Override
	public Set<String> keySet() {
	    // Returns the variable map's own key set view, so removals through it reach the variable
	    // map.
	    return knownVariables.keySet();
	}

	@Override
	public Object get(Object key) {
	    Variable val = knownVariables.get(key);
	    // Null both for an unknown name and for a variable whose value is null; containsKey tells
	    // the two apart.
	    if(val == null)
		return null;
	    return val.getValue();
	}
    }

    @Override
    public Map<String, Variable> getKnownVariables() {
	return knownVariables;
    }
}
