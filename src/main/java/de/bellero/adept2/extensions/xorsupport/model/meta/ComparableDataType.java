/*
 * Provides shared behavior for types whose values have a natural ordering. Each instance builds an
 * unmodifiable list of supported expression types and an unmodifiable map from each expression
 * type to its allowed predicates. Subclasses shape both by overriding the create methods, which
 * supply the predicate lists for constant comparison and for variable comparison. Ordering goes
 * through one shared comparator that puts null before any value and otherwise defers to compareTo.
 */
package de.bellero.adept2.extensions.xorsupport.model.meta;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

public abstract class ComparableDataType extends CoverableDataType {

    ComparableDataType() {
    }

    /**
     * These initializers run in the superclass part of construction, before any subclass field is
     * assigned, so an overriding create method must not read subclass instance fields.
     */
    private List<ExpressionType> supportedExpressionTypes = Collections.unmodifiableList(createSupportedExpressionTypeList());
    private Map<ExpressionType, Set<PredicateType>> supportedPredicateMap = Collections
                                                                                       .unmodifiableMap(createSupportedPredicateMap());

    @Override
    public List<ExpressionType> getSupportedExpressionTypes() {
        return supportedExpressionTypes;
    }

    @Override
    public Map<ExpressionType, Set<PredicateType>> getSupportedPredicateMap() {
        return supportedPredicateMap;
    }

    protected List<ExpressionType> createSupportedExpressionTypeList() {
        return Arrays.asList(new ExpressionType[] { ExpressionType.VAR_COMP_CONST, ExpressionType.VAR_COMP_VAR });
    }

    protected Map<ExpressionType, Set<PredicateType>> createSupportedPredicateMap() {
        // The TreeSet sorts the predicates by their natural ordering and drops duplicates before
        // the set is frozen.
        final Set<PredicateType>     constPreds = Collections.unmodifiableSet(new TreeSet<PredicateType>(createConstantsPredicateList()));
        final Set<PredicateType>  variablePreds = Collections.unmodifiableSet(new TreeSet<PredicateType>(createVariablesPredicateList()));
        final Map<ExpressionType, Set<PredicateType>>  predMap = new HashMap<ExpressionType, Set<PredicateType>>();
        // Both keys are always present, even when a subclass returns an empty list for one of
        // them.
        predMap.put(ExpressionType.VAR_COMP_CONST,    constPreds);
        predMap.put(ExpressionType.VAR_COMP_VAR,   variablePreds);
        return predMap;
    }

    protected List<PredicateType> createConstantsPredicateList() {
        return Arrays.asList(new PredicateType[] {
                PredicateType.EQUALS,
                PredicateType.NOT_EQUALS,
                PredicateType.LESS_THAN,
                PredicateType.LESS_OR_EQUAL,
                PredicateType.GREATER_THAN,
                PredicateType.GREATER_OR_EQUAL,

                PredicateType.IN_INTERVAL,
                PredicateType.NOTIN_INTERVAL,

                PredicateType.IS_NULL,
                PredicateType.ISNOT_NULL
        });
    }

    /**
     * Variable comparisons add CONSTRAINT_NOT_SATISFIED on top of the predicates offered for
     * constants.
     */
    protected List<PredicateType> createVariablesPredicateList() {
        return Arrays.asList(new PredicateType[] {
                PredicateType.EQUALS,
                PredicateType.NOT_EQUALS,
                PredicateType.LESS_THAN,
                PredicateType.LESS_OR_EQUAL,
                PredicateType.GREATER_THAN,
                PredicateType.GREATER_OR_EQUAL,

                PredicateType.IS_NULL,
                PredicateType.ISNOT_NULL,

                PredicateType.IN_INTERVAL,
                PredicateType.NOTIN_INTERVAL,

                PredicateType.CONSTRAINT_NOT_SATISFIED
        });
    }

    @Override
    public Comparator<Object> getComparator() {
        // Every instance returns the same stateless comparator, so a result depends only on the
        // two values.
        return ComparableComparator.sharedInstance;
    }

    /**
     * Compares objects by their natural ordering, with null sorting first.
     */
    public static class ComparableComparator implements Comparator<Object>, Serializable {

        private static final long serialVersionUID = -5774052286494320511L;

        @Override
        public int compare(Object o1, Object o2) {

            // The identity check also covers two nulls, returning 0 before the null checks.
            if (o1 == o2) return 0;

            // handle null.
            // For this implementation, a null object is "less than" a non-null object
            if (o1 == null) return -1;
            if (o2 == null) return 1;

            // Non-null values must implement Comparable and accept each other, otherwise the cast
            // or compareTo throws ClassCastException. For example compare(null, 3) is -1 and
            // compare(2, 3) is negative.
            return ((Comparable<Object>) o1).compareTo(o2);

        }

        /**
         *  The shared singleton instance.
         */
        public static final ComparableComparator sharedInstance = new ComparableComparator();

    }

}
