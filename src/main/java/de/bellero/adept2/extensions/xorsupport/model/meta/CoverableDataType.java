/*
 * Declares the contract for data types whose values can be bounded and compared: default, minimum
 * and maximum constants, dummy values, string parsing and a comparator. It builds intervals from
 * two bounds, rejecting reversed bounds and returning null for empty ones. On class initialization
 * it creates one shared instance of each built-in type and lists them in a fixed order. It also
 * registers each instance under its Java class, so an operand's class can be mapped back to its
 * type.
 */
package de.bellero.adept2.extensions.xorsupport.model.meta;

import de.bellero.adept2.extensions.xorsupport.core.dynamic.defaultimplementation.DefaultInterval;
import de.bellero.adept2.extensions.xorsupport.model.dynamic.AtomicElement;
import de.bellero.adept2.extensions.xorsupport.model.dynamic.Constant;
import de.bellero.adept2.extensions.xorsupport.model.dynamic.Interval;

import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public abstract class CoverableDataType extends DataType {

    public CoverableDataType() {
    }

    public abstract List<ExpressionType>             getSupportedExpressionTypes();

    public abstract Map<ExpressionType, Set<PredicateType>>   getSupportedPredicateMap();

    public static List<CoverableDataType> getAvailableDataTypes() {
        return availableDataTypes;
    }

    public abstract Constant getDefaultValue();

    public abstract Constant getMaxValue();

    public abstract Constant getMinValue();

    public abstract Object getVariableDummy(int relativePos);

    public Interval makeInterval(AtomicElement lowerBound, AtomicElement upperBound,
                                 boolean lowerBoundIncluded, boolean upperBoundIncluded) {
        // Bounds are compared by value with the subclass comparator, so for ComparableDataType a
        // null bound sorts below any value.
        int compValue = getComparator().compare(lowerBound.getValue(), upperBound.getValue());
        if (compValue > 0) {
            throw new IllegalArgumentException("lowerBound > upperBound not allowed!");
        }
        // Equal bounds form a single point only when both ends are inclusive: [5, 5] becomes an
        // interval, while (5, 5] or [5, 5) returns null.
        if (compValue == 0) {
            if (!lowerBoundIncluded || !upperBoundIncluded)
                return null;
        }
        return new DefaultInterval(lowerBound, upperBound, lowerBoundIncluded, upperBoundIncluded);
    }

    public abstract Constant parseFromString(String sValue);

    public abstract Comparator<Object>             getComparator();

    public boolean isCharacterAllowed(char c) {
        return true;
    }

    public final static IntegerDataType INTEGER = new IntegerDataType();
    public final static RealDataType REAL = new RealDataType();
    public final static StringDataType STRING;
    public final static BooleanDataType BOOLEAN = new BooleanDataType();
    public final static DateDataType DATE = new DateDataType();

    private static final List<CoverableDataType> availableDataTypes;

    static {
        STRING = new StringDataType();
        availableDataTypes =  Collections.unmodifiableList(Arrays.asList( new CoverableDataType[] {
            INTEGER, REAL, STRING, BOOLEAN, DATE
        }));

        // This registration lets applyBinaryOperator in the Boolean and Date types find a type
        // from an operand's runtime class, e.g. Boolean.class leads to BOOLEAN.
        for (DataType dt : availableDataTypes)
            GenericUserObjectDataType.knownUserDataTypes.put(dt.getJavaDataType(), dt);
    }
}
