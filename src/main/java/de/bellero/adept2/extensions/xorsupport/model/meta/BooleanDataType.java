/*
 * Models a two-valued boolean type whose values order false before true. TRUE is the maximum, and
 * FALSE is both the minimum and the default. Comparisons are limited to constants, through three
 * null, true and false predicates. AND, OR and NOT work on raw Boolean objects, and interval
 * bounds are narrowed so that an exclusive bound collapses onto the only value left. Values
 * round-trip as the strings "true" and "false".
 */
package de.bellero.adept2.extensions.xorsupport.model.meta;

import de.bellero.adept2.extensions.xorsupport.core.dynamic.defaultimplementation.DefaultConstant;
import de.bellero.adept2.extensions.xorsupport.model.dynamic.AtomicElement;
import de.bellero.adept2.extensions.xorsupport.model.dynamic.Constant;
import de.bellero.adept2.extensions.xorsupport.model.dynamic.Interval;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class BooleanDataType extends ComparableDataType {

    protected static final String TYPE_DESCRIPTION = "Boolean";
    /**
     * Each instance owns its own TRUE and FALSE constants. They are declared before maxValue,
     * minValue and defaultValue, so those fields, initialized in textual order, find them already
     * set.
     */
    public final Constant TRUE = new DefaultConstant(this, Boolean.TRUE);
    public final Constant FALSE = new DefaultConstant(this, Boolean.FALSE);


	@Override
    public Class<?> getJavaDataType() {
        return Boolean.class;
    }

    @Override
    public String getDescription() {
        return TYPE_DESCRIPTION;
    }

    @Override
    public Constant getMaxValue() {
        return maxValue;
    }

    @Override
    public Constant getMinValue() {
        return minValue;
    }

    @Override
    public Object getVariableDummy(int relativePos) {
        // Zero and positive positions map to true and negative ones to false, e.g. -1 gives false
        // and 3 gives true.
        return (relativePos >= 0) ? Boolean.TRUE : Boolean.FALSE;
    }

    @Override
    public Interval makeInterval(AtomicElement lowerBound, AtomicElement upperBound,
                                 boolean lowerBoundIncluded, boolean upperBoundIncluded) {
        // An exclusive lower bound of false admits only true, so it becomes an inclusive bound at
        // maxValue; for example (false, true] turns into [true, true].
        if (!lowerBoundIncluded && (lowerBound instanceof Constant) &&
            !(Boolean) lowerBound.getValue()) {
            lowerBound = maxValue;
            lowerBoundIncluded = true;
        }
        // In the same way, an exclusive upper bound of true admits only false and becomes an
        // inclusive bound at minValue.
        if (!upperBoundIncluded && (upperBound instanceof Constant) &&
            (Boolean) upperBound.getValue()) {
            upperBound = minValue;
            upperBoundIncluded = true;
        }
        // After narrowing, a lower bound of true above an upper bound of false leaves no value
        // that fits. For example (false, true) becomes [true, false] and yields null here instead
        // of reaching the superclass check, which would throw.
        if (!(Boolean) upperBound.getValue() && (Boolean) lowerBound.getValue()) {
            return null;
        }
        return super.makeInterval(lowerBound, upperBound, lowerBoundIncluded, upperBoundIncluded);
    }

    @Override
    protected List<ExpressionType> createSupportedExpressionTypeList() {
        // Only constant comparisons are offered; the superclass still maps VAR_COMP_VAR, but to
        // the empty set produced below.
        return Arrays.asList(new ExpressionType[] { ExpressionType.VAR_COMP_CONST });
    }

    @Override
    protected List<PredicateType> createConstantsPredicateList() {
        return Arrays.asList(new PredicateType[] { PredicateType.IS_NULL, PredicateType.IS_TRUE, PredicateType.IS_FALSE });
    }

    @Override
    protected List<PredicateType> createVariablesPredicateList() {
        return Collections.<PredicateType> emptyList();
    }

    @Override
    public Constant getDefaultValue() {
        return defaultValue;
    }

    @Override
    public Constant parseFromString(String sValue) {
        try {
            // Boolean.valueOf yields true only for "true" in any letter case and false for all
            // other input, null included, so every string produces a constant.
            return new DefaultConstant(this, Boolean.valueOf(sValue));
        } catch (NumberFormatException e) {
            return null;
        }
    }

    @Override
    public Set<OperatorType> getSupportedBinaryOperators() {
        return supportedBinaryOperators;
    }

    @Override
    public Set<OperatorType> getSupportedUnaryOperators() {
        return supportedUnaryOperators;
    }

    @Override
    public Object applyBinaryOperator(Object operand1, Object operand2, OperatorType operator) {
        // Each operand's runtime class is looked up in the registry that CoverableDataType fills,
        // and the registered type must be assignable to Boolean.
        if (!(isDataTypeCompatible(GenericUserObjectDataType.knownUserDataTypes.get(operand1.getClass())) && isDataTypeCompatible(GenericUserObjectDataType.knownUserDataTypes
                .get(operand2.getClass()))))
            throw new IllegalArgumentException("Incompatible operand types!");
        switch (operator) {
        case OP_AND:
            // Both operands are already evaluated as objects, so && and || only combine the two
            // unboxed values.
            return ((Boolean) operand1) && (Boolean) operand2;
        case OP_OR:
            return ((Boolean) operand1) || (Boolean) operand2;

        default:
            throw new IllegalArgumentException("Operator is not applicable to this data type!");
        }
    }

    @Override
    public Object applyUnaryOperator(Object operand, OperatorType operator) {
        if (!(isDataTypeCompatible(GenericUserObjectDataType.knownUserDataTypes.get(operand.getClass()))))
            throw new IllegalArgumentException("Incompatible operand type!");
        if (operator == OperatorType.OP_NOT)
            return !(Boolean) operand;
        throw new IllegalArgumentException("Operator is not applicable to this data type!");
    }

    protected Set<OperatorType> supportedBinaryOperators;
    {
        supportedBinaryOperators = new HashSet<OperatorType>(Arrays.asList(
                new OperatorType[] { OperatorType.OP_AND, OperatorType.OP_OR }));
    }

    protected Set<OperatorType> supportedUnaryOperators;
    {
        supportedUnaryOperators = new HashSet<OperatorType>(Arrays.asList(new OperatorType[] { OperatorType.OP_NOT }));
    }

    /**
     * These must stay after TRUE and FALSE, because instance initializers run in textual order and
     * moving them earlier would leave them null.
     */
    private Constant maxValue = TRUE;
    private Constant minValue = FALSE;
    private Constant defaultValue = FALSE;
	@Override
	public Object deserializeValue(String value) {
		return Boolean.valueOf(value);
	}
	@Override
	public String serializeValue(Object value) {
		// Writes "true" or "false", which deserializeValue reads back through Boolean.valueOf.
		return value.toString();
	}
}
