/*
 * Boolean data type for decision rules, whose values are constants wrapping true and false. FALSE
 * is the minimum and default, and TRUE the maximum. makeInterval rewrites open bounds as closed
 * ones and rejects reversed bounds before delegating to ComparableDataType. AND, OR and NOT are
 * applied to Boolean operands, and values serialize as "true"/"false".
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

/**
 * This class represents the boolean DataType
 */
public class BooleanDataType extends ComparableDataType {

	/**
	 * @see DataType#getDescription()
	 */
	protected static final String TYPE_DESCRIPTION = "Boolean";

	/**
	 * Instance fields are initialized in textual order, so TRUE and FALSE must stay above
	 * maxValue, minValue and defaultValue, which copy them; moved below, those fields would be
	 * null.
	 */
	public final Constant TRUE = new DefaultConstant(this, true);
	public final Constant FALSE = new DefaultConstant(this, false);

	@Override
	protected List<ExpressionType> createSupportedExpressionTypeList() {
		// Rules on this type can only compare a variable with a constant.
		return Arrays.asList(ExpressionType.VAR_COMP_CONST);
	}

	@Override
	protected List<PredicateType> createConstantsPredicateList() {
		return Arrays.asList(PredicateType.IS_NULL, PredicateType.IS_TRUE, PredicateType.IS_FALSE);
	}

	protected List<PredicateType> createVariablesPredicateList() {
		// No predicate compares two boolean variables.
		return Collections.emptyList();
	}

	@Override
	public Constant getDefaultValue() {
		return defaultValue;
	}

	@Override
	public Class<?> getJavaDataType() {
		return Boolean.class;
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
		// Sign decides the dummy: -1 gives false, while 0 and 1 give true.
		if (relativePos >= 0) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * An open bound is replaced by the next closed value: "> false" becomes ">= true" and "< true"
	 * becomes "<= false". Both bounds' values are then unboxed, so they must be Boolean. For
	 * example, (false, true) with both bounds open becomes [true, false], which the next check
	 * rejects.
	 */
	@Override
	public Interval makeInterval(AtomicElement lowerBound, AtomicElement upperBound, boolean lowerBoundIncluded,
			boolean upperBoundIncluded) {
		//make bounds more inclusive
		if (!lowerBoundIncluded && lowerBound instanceof Constant && !((boolean) lowerBound.getValue())) {
			lowerBound = maxValue;
			lowerBoundIncluded = true;
		}
		if (!upperBoundIncluded && upperBound instanceof Constant && ((boolean) upperBound.getValue())) {
			upperBound = minValue;
			upperBoundIncluded = true;
		}

		//check that upper bound is not falsely less
		if (!((boolean) upperBound.getValue()) && ((boolean) lowerBound.getValue())) {
			// An upper bound of false with a lower bound of true leaves no value, so no interval
			// is returned.
			return null;
		}
		return super.makeInterval(lowerBound, upperBound, lowerBoundIncluded, upperBoundIncluded);
	}

	@Override
	public String getDescription() {
		return TYPE_DESCRIPTION;
	}

	/**
	 * Copies the TRUE field, which is non-null only because it is declared earlier.
	 */
	private Constant maxValue = TRUE;

	private Constant minValue = FALSE;

	private Constant defaultValue = FALSE;

	@Override
	public Constant parseFromString(String sValue) {
		try {
			// Boolean.valueOf gives true only for "true" in any letter case; any other text,
			// including null, yields a FALSE constant.
			return new DefaultConstant(this, Boolean.valueOf(sValue));
		} catch (NumberFormatException e) {
			return null;
		}
	}

	/**
	 * @see DataType#getSupportedBinaryOperators()
	 */
	protected Set<OperatorType> supportedBinaryOperators = new HashSet<>(Arrays.asList(OperatorType.OP_AND,
			OperatorType.OP_OR));

	/**
	 * @see DataType#getSupportedUnaryOperators()
	 */
	protected Set<OperatorType> supportedUnaryOperators = new HashSet<>(Arrays.asList(OperatorType.OP_NOT));

	/**
	 * @see DataType#getSupportedBinaryOperators()
	 */
	public Set<OperatorType> getSupportedBinaryOperators() {
		return supportedBinaryOperators;
	}

	/**
	 * @see DataType#getSupportedUnaryOperators()
	 */
	public Set<OperatorType> getSupportedUnaryOperators() {
		return supportedUnaryOperators;
	}

	/**
	 * @see DataType#applyBinaryOperator(Object, Object, OperatorType)
	 */
	@Override
	public Object applyBinaryOperator(Object operand1, Object operand2, OperatorType operator) {
		// Each operand's runtime class is looked up in the known-type map, and the result's Java
		// class must be assignable to Boolean before the values are unboxed.
		if (!isDataTypeCompatible(GenericUserObjectDataType.knownUserDataTypes.get(operand1.getClass()))
				|| !isDataTypeCompatible(GenericUserObjectDataType.knownUserDataTypes.get(operand2.getClass()))) {
			throw new IllegalArgumentException("Incompatible operand types!");
		}

		switch (operator) {
		case OP_AND:
			return ((boolean) operand1) && ((boolean) operand2);
		case OP_OR:
			return ((boolean) operand1) || ((boolean) operand2);
		default:
			throw new IllegalArgumentException("Operator is not applicable to this data type!");
		}
	}

	/**
	 * @see DataType#applyUnaryOperator(Object, OperatorType)
	 */
	@Override
	public Object applyUnaryOperator(Object operand, OperatorType operator) {
		if (!isDataTypeCompatible(GenericUserObjectDataType.knownUserDataTypes.get(operand.getClass()))) {
			throw new IllegalArgumentException("Incompatible operand type!");
		}

		// NOT is the only unary operator; any other throws.
		if (operator == OperatorType.OP_NOT) {
			return !((boolean)  operand);
		} else {
			throw new IllegalArgumentException("Operator is not applicable to this data type!");
		}
	}
	
	/**
	 * @see de.bellero.adept2.extensions.xorsupport.model.meta.DataType#deserializeValue(java.lang.String)
	 */
	@Override
	public Object deserializeValue(String value) {
		// Reads back the "true"/"false" text that serializeValue writes.
		return Boolean.valueOf(value);
	}

	/**
	 * @see de.bellero.adept2.extensions.xorsupport.model.meta.DataType#serializeValue(java.lang.Object)
	 */
	@Override
	public String serializeValue(Object value) {
		return value.toString();
	}
}
