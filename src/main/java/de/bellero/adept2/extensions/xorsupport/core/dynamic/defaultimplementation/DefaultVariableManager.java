/*
 * Keeps the variables of one branch tree manager in a name-keyed map and offers a read-only,
 * name-to-value map view of that same map. The view holds no copies: every read goes back to the
 * variables, so it always shows the current entries. New variables are built as DefaultVariable
 * objects, which check their name against this manager's map. Removing a variable also removes the
 * expressions and predicates of the parent that use it. The runtime flag decides whether those
 * variables report their stored value or a dummy from their data type.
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

/**
 * Manages the variables of a branch tree manager, i.e. adding and deleting
 * variables/parameters.
 */
public class DefaultVariableManager implements VariableManager {

    /**
     * A live, read-only adapter over knownVariables. Each key is a variable name and each value is
     * whatever that variable's getValue returns at the moment of access.
     */
    protected class ValueMap extends AbstractMap<String, Object> {

        protected class ValueEntry implements Map.Entry<String, Object> {

            protected Map.Entry<String, Variable> variableEntry;

            public String getKey() {
                return this.variableEntry.getKey();
            }

            /**
             * The value is resolved on every call, so switching atRuntime changes what an entry
             * that is already held returns.
             */
            public Object getValue() {
                return this.variableEntry.getValue().getValue();
            }

            /**
             * Values can only be changed through the variables themselves. AbstractMap.put also
             * stays unsupported.
             */
            public Object setValue(Object value) {
                throw new UnsupportedOperationException();
            }

            public ValueEntry(Map.Entry<String, Variable> variableEntry) {
                this.variableEntry = variableEntry;
            }

        }

        protected class ValueIterator implements Iterator<Map.Entry<String, Object>> {

            protected Iterator<Map.Entry<String, Variable>> variableIterator;

            public boolean hasNext() {
                return this.variableIterator.hasNext();
            }

            public Map.Entry<String, Object> next() {
                Map.Entry<String, Variable> nextVar = this.variableIterator.next();
                return new ValueEntry(nextVar);
            }

            /**
             * Deletes the entry straight from knownVariables. The expression and predicate cleanup
             * that removeVariable does is not run here.
             */
            public void remove() {
                this.variableIterator.remove();
            }

            public ValueIterator(Iterator<Map.Entry<String, Variable>> variableIterator) {
                this.variableIterator = variableIterator;
            }
        }

        /**
         * Created once per ValueMap. Its size and iteration always read the current
         * knownVariables.
         */
        protected final Set<Map.Entry<String, Object>> entrySet = new AbstractSet<Map.Entry<String, Object>>() {

            @Override
            public Iterator<Map.Entry<String, Object>> iterator() {
                return new ValueIterator(knownVariables.entrySet().iterator());
            }

            @Override
            public int size() {
                return knownVariables.size();
            }
        };

        public Set<Map.Entry<String, Object>> entrySet() {
            return entrySet;
        }

        public boolean containsKey(Object key) {
            return knownVariables.containsKey(key);
        }

        @Override
        public Set<String> keySet() {
            // This is the live key set of knownVariables, so removing a key through it removes
            // that variable.
            return knownVariables.keySet();
        }

        /**
         * An unknown name and a variable whose value is null both give null here. Use containsKey
         * to tell them apart.
         */
        @Override
        public Object get(Object key) {
            Variable val = knownVariables.get(key);
            if (val == null) {
                return null;
            } else {
                return val.getValue();
            }
        }
    }

    /**
     * Tree manager that holds this variable manager.
     */
    protected BranchTreeManager parent;

    /**
     * All known variables.
     */
    protected Map<String, Variable> knownVariables = new HashMap<>();

    protected Map<String, Object> valueView;

    public DefaultVariableManager(BranchTreeManager parent) {
        this.parent = parent;
    }

    @Override
    public Map<String, Object> getValueView() {
        // Built on first request and then cached, so every caller shares one view.
        if (this.valueView == null) {
            this.valueView = new ValueMap();
        }
        return this.valueView;
    }

    @Override
    public Variable addVariable(final String name, final DataType type, final boolean canBeNull) {
        Variable res;

        // The DefaultVariable constructor checks the name against this manager's map before the
        // put below. An empty name, one not matching the identifier pattern, or one already
        // present throws IllegalArgumentException, and the map is left unchanged.
        res = new DefaultVariable(type, name, canBeNull, this);
        this.knownVariables.put(name, res);
        return res;
    }

    @Override
    public boolean removeVariable(final Variable var) {
        boolean rv;

        // Stays false unless an expression or predicate referencing var is removed. The variable
        // itself leaves the map either way.
        rv = false;
        ListIterator<Expression> exprIt = this.parent.getExpressionList().listIterator();
        while (exprIt.hasNext()) {
            Expression expr = exprIt.next();

            // Left hand side expressions
            if (expr.getLHSVariables().contains(var)) {
                exprIt.remove();
                rv = true;
                // The whole expression is gone, so its predicates need no separate scan.
                continue;
            } else {
                // Predicates
                ListIterator<Predicate> predIt = expr.getPredicates().listIterator();
                while (predIt.hasNext()) {
                    Predicate pred = predIt.next();

                    if (pred.getLowerBound() != null && pred.getLowerBound().equals(var)) {
                        // remove predicate
                        predIt.remove();
                        rv = true;
                        // Skips the upper-bound check. A second remove on the same iterator step
                        // would throw IllegalStateException.
                        continue;
                    }
                    if (pred.getUpperBound() != null && pred.getUpperBound().equals(var)) {
                        // remove predicate
                        predIt.remove();
                        rv = true;
                    }
                }
            }
        }
        // Removes by the current name, so the entry goes even when nothing referenced the
        // variable.
        this.knownVariables.remove(var.getName());
        return rv;
    }

    /**
     * When false, variables created here return their data type's dummy for their topological
     * position instead of their stored value.
     */
    protected boolean atRuntime = false;

    @Override
    public boolean isAtRuntime() {
        return atRuntime;
    }

    @Override
    public  void setAtRuntime(boolean atRuntime) {
        this.atRuntime = atRuntime;
    }

    /**
     * @return the knownVariables
     */
    public  Map<String, Variable> getKnownVariables() {
        // The map itself, not a copy. DefaultVariable.setName re-keys its entry in it directly.
        return this.knownVariables;
    }

}
