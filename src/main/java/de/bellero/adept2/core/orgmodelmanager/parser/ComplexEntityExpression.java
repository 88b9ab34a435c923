/*
 * Combines sub-expressions with one set operator, which is union, intersection or difference, each
 * written as its keyword. Sub-expressions are kept in insertion order and can be read, appended or
 * replaced by index; null entries are rejected. format wraps the combination in parentheses and
 * puts the operator keyword between neighbouring sub-expressions, each of which formats itself
 * recursively.
 */
package de.bellero.adept2.core.orgmodelmanager.parser;

import de.bellero.adept2.util.NullArgumentException;

import java.util.ArrayList;
import java.util.List;

public class ComplexEntityExpression extends EntityExpression {

    public static enum Type {

        UNION("OR"),
        INTERSECTION("AND"),
        DIFFERENCE("EXCEPT");

        private final String policyToken;

        private Type(String policyToken) {
            this.policyToken = policyToken;
        }

        public String policyToken() {
            return policyToken;
        }
    }

    private Type type;
    /**
     * Kept in insertion order, and format writes them in this order.
     */
    private List<EntityExpression> entityExpressions = new ArrayList<EntityExpression>();

    public ComplexEntityExpression(Type type) {
        if (type == null) {
            throw new NullArgumentException("The parameter 'type' must not be null!");
        }

        this.type = type;
    }

    public Type getType() {
        return type;
    }

    public int getSubExpressionCount() {
        return entityExpressions.size();
    }

    public EntityExpression getSubExpressionAt(int index) {
        return entityExpressions.get(index);
    }

    public void addSubExpression(EntityExpression entExp) {
        if (entExp == null) {
            throw new NullArgumentException("The parameter 'entExp' must not be null!");
        }

        entityExpressions.add(entExp);
    }

    public void replaceSubExpressionAt(int index, EntityExpression entExp) {
        if (entExp == null) {
            throw new NullArgumentException("The parameter 'entExp' must not be null!");
        }

        // List.set throws IndexOutOfBoundsException for an index outside 0 to count - 1, so only
        // existing positions can be replaced.
        entityExpressions.set(index, entExp);
    }

    @Override
    public void format(StringBuilder s) {
        if (s == null) {
            throw new NullArgumentException("The parameter 's' must not be null!");
        }

        s.append("(");

        // The separator goes before every element but the first: A, B and C under UNION give '(A
        // OR B OR C)', and an empty list gives '()'.
        boolean first = true;

        for (EntityExpression entExp : entityExpressions) {
            if (first) {
                first = false;
            } else {
                s.append(" ").append(type.policyToken()).append(" ");
            }

            entExp.format(s);

        }

        s.append(")");
    }

}
