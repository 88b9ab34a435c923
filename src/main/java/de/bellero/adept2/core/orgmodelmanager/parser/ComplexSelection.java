/*
 * Combines selections with AND or OR into one nested condition. Sub-selections are appended in
 * order, nulls are rejected, and they are read back by index. format writes them in parentheses
 * joined by the type's keyword. It passes the same enclosing entity type down to every
 * sub-selection, so type prefixes in nested comparisons are decided against the outer expression's
 * type.
 */
package de.bellero.adept2.core.orgmodelmanager.parser;

import de.bellero.adept2.model.orgmodel.EntityType;
import de.bellero.adept2.util.NullArgumentException;

import java.util.ArrayList;
import java.util.List;

public class ComplexSelection extends Selection {

        public enum Type {

            CONJUNCTION("AND"),
            DISJUNCTION("OR");

            private final String policyToken;

            Type(String policyToken) {
                this.policyToken = policyToken;
            }

            public String policyToken() {
                return policyToken;
            }
        }

        private Type type;

        private List<Selection> selections = new ArrayList<Selection>();

        public ComplexSelection(Type type) {

            if (type == null) {
                throw new NullArgumentException("The parameter 'type' must not be null!");
            }

            this.type = type;
        }

        public Type getType() {
            return type;
        }

        public int getSubSelectionCount() {
            return selections.size();
        }

        public Selection getSubSelectionAt(int index) {
            return selections.get(index);
        }
        
        public void addSubSelection(Selection selection) {

            if (selection == null) {
                throw new NullArgumentException("The parameter 'selection' must not be null!");
            }

            selections.add(selection);
        }

        @Override
        void format(StringBuilder s, EntityType enclosingEntityType) {
            if (s == null) {
                throw new NullArgumentException("The parameter 's' must not be null!");
            }

            s.append("(");

            boolean first = true;

            // A conjunction of selections X and Y formats as '(X AND Y)'; a single element gives
            // '(X)' and none gives '()'.
            for (Selection sel : selections) {

                if (first) {

                    first = false;
                } else {
                    s.append(" ").append(type.policyToken()).append(" ");
                }

                // Nested complex selections add their own parentheses, so the nesting is kept in
                // the output.
                sel.format(s, enclosingEntityType);
            }

            s.append(")");
        }

    }
