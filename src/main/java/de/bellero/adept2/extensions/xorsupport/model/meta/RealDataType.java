/*
 * Describes a floating-point number type that reports Double as its Java type and holds infinite
 * bounds and a zero default as constants. It turns text into values through parseFromString and
 * deserializeValue, and back through serializeValue. Binary and unary arithmetic first looks up
 * each operand's class in GenericUserObjectDataType.knownUserDataTypes and rejects types that are
 * not compatible, then computes in double precision.
 */
package de.bellero.adept2.extensions.xorsupport.model.meta;

import de.bellero.adept2.extensions.xorsupport.core.dynamic.defaultimplementation.DefaultConstant;
import de.bellero.adept2.extensions.xorsupport.model.dynamic.Constant;

import java.util.Arrays;
import java.util.List;

/**
 * @comment Numerical data type that saves floating point numbers.
 */
public class RealDataType extends NumberDataType {
	
	protected static final String TYPE_DESCRIPTION = "Real";

	/**
	 * Infinite bounds mean that every finite double lies inside the range.
	 */
	private Constant maxValue = new DefaultConstant(this, Double.POSITIVE_INFINITY);
	private Constant minValue = new DefaultConstant(this, Double.NEGATIVE_INFINITY);
	
	private Constant defaultValue = new DefaultConstant(this, 0.0); 
	
	public RealDataType() {
		
	}
	
	@Override
	public Class<?> getJavaDataType() {
		return Double.class;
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
		// The position becomes the dummy value, so 3 yields 3.0.
		return new Double(relativePos);
	}

	@Override
	protected List<PredicateType> createConstantsPredicateList() {
		return Arrays.asList(new PredicateType[] {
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

	@Override
	public Constant getDefaultValue() {
		return defaultValue;
	}

	@Override
	public Constant parseFromString(String sValue) {
		try {
			// Bad text yields null instead of an exception, so "1.2.3" gives null.
			return new DefaultConstant(this, Double.valueOf(sValue));
		}
		catch (NumberFormatException e) {
			return null;
		}
	}

	@Override
	public boolean isCharacterAllowed(char c) {
		// This filter only checks single characters, so "--1" passes here but parseFromString
		// still returns null; 'e' and '+' are rejected, so exponent notation cannot be typed.
		return Character.isDigit(c) || c == '-' || c == '.';
	}

	@Override
	public Object applyBinaryOperator(Object operand1, Object operand2, OperatorType operator) {
		if(!isDataTypeCompatible(GenericUserObjectDataType.knownUserDataTypes.get(operand1.getClass()))
				|| !isDataTypeCompatible(GenericUserObjectDataType.knownUserDataTypes.get(operand2.getClass()))) {
			throw new IllegalArgumentException("Incompatible operand types!");
		}
		
		switch(operator) {
		case OP_PLUS:
			// Both operands are widened to double, so Integer 2 plus Double 0.5 gives Double 2.5.
			return ((Number)operand1).doubleValue()+((Number)operand2).doubleValue();
		case OP_MINUS:
			return ((Number)operand1).doubleValue()-((Number)operand2).doubleValue();
		case OP_MULT:
			return ((Number)operand1).doubleValue()*((Number)operand2).doubleValue();
		case OP_DIV:
			// Division follows double arithmetic, so 1.0/0.0 gives Infinity and 0.0/0.0 gives NaN
			// rather than throwing.
			return ((Number)operand1).doubleValue()/((Number)operand2).doubleValue();
		default:
			throw new IllegalArgumentException("Operator is not applicable to this data type!");
		}
	}
	
	@Override
	public Object applyUnaryOperator(Object operand, OperatorType operator) {
		if(!isDataTypeCompatible(GenericUserObjectDataType.knownUserDataTypes.get(operand.getClass()))) {
			throw new IllegalArgumentException("Incompatible operand type!");
		}
		
		switch(operator) {
		case OP_PLUS:
			// Unary plus still converts the operand, so Integer 4 comes back as Double 4.0.
			return ((Number)operand).doubleValue();
		case OP_MINUS:
			return -((Number)operand).doubleValue();
		default:
			throw new IllegalArgumentException("Operator is not applicable to this data type!");
		}
	}
	
	@Override
	public Object deserializeValue(String value) {
		// This reads the text written by serializeValue, so Double 2.5 and "Infinity" both read
		// back unchanged.
		return Double.valueOf(value);
	}

	@Override
	public String serializeValue(Object value) {
		return value.toString();
	}
}
