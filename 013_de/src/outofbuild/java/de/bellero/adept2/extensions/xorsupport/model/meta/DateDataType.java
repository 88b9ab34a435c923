/*
 * Date data type whose values are java.util.Date. The smallest and largest possible Dates act as
 * the open ends of ranges, and the default is the time the instance was created. User text is
 * parsed and formatted with the locale's default date format, made lenient by the constructor.
 * Serialization instead uses epoch milliseconds. PLUS and MINUS add or subtract millisecond
 * values; no unary operator exists.
 */
package de.bellero.adept2.extensions.xorsupport.model.meta;

import de.bellero.adept2.extensions.xorsupport.core.dynamic.defaultimplementation.DefaultConstant;
import de.bellero.adept2.extensions.xorsupport.model.dynamic.Constant;

import java.text.DateFormat;
import java.text.ParseException;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

/**
 * This class represents the Date DataType
 */
public class DateDataType extends ComparableDataType {

	/**
	 * @see DataType#getDescription()
	 */
	protected static final String TYPE_DESCRIPTION = "Date";

	// number of milliseconds in a day
	public static final long millisPerDay = 24 * 60 * 60 * 1000L;

	/**
	 * The extreme Dates mark unbounded ends; valueToString checks for exactly these values.
	 */
	private Constant maxValue = new DefaultConstant(this, new Date(Long.MAX_VALUE));

	private Constant minValue = new DefaultConstant(this, new Date(Long.MIN_VALUE));

	/**
	 * Captured once at construction, so the default stays fixed at the moment this instance was
	 * built.
	 */
	private Constant defaultValue = new DefaultConstant(this, new Date());
	/**
	 * @see DataType#getSupportedBinaryOperators()
	 */
	protected Set<OperatorType> supportedBinaryOperators = new HashSet<>(Arrays.asList(OperatorType.OP_PLUS,
			OperatorType.OP_MINUS));

	/**
	 * @see DataType#getSupportedUnaryOperators()
	 */
	protected Set<OperatorType> supportedUnaryOperators = Collections.emptySet();

	@Override
	public Constant getDefaultValue() {
		return defaultValue;
	}

	@Override
	public Constant getMaxValue() {
		return maxValue;
	};

	@Override
	public Constant getMinValue() {
		return minValue;
	}

	@Override
	public Object getVariableDummy(int relativePos) {
		// Places the dummy relativePos days from the epoch: 2 gives 2 × 86,400,000 = 172,800,000
		// ms. The long constant keeps the product in long arithmetic.
		return new Date(millisPerDay * relativePos);
	}

	/**
	 * One DateFormat per data type instance; DateFormat is not synchronized, so concurrent parse
	 * or format calls on one instance need outside coordination.
	 */
	private DateFormat parseFormat = DateFormat.getDateInstance();

	public Date parseDate(String sValue) {
		try {
			// DateFormat.parse(String) reads from the start of the text and need not consume all
			// of it; unparsable text yields null.
			return parseFormat.parse(sValue);
		} catch (ParseException e) {
			return null;
		}
	}

	@Override
	public Constant parseFromString(String sValue) {
		Date rv = parseDate(sValue);
		if (rv == null) {
			return null;
		}
		return new DefaultConstant(this, rv);
	}

	@Override
	public String getDescription() {
		return TYPE_DESCRIPTION;
	}

	@Override
	public Class<?> getJavaDataType() {
		return Date.class;
	}

	/**
	 * @see DataType#applyBinaryOperator(Object, Object, OperatorType)
	 */
	@Override
	public Object applyBinaryOperator(Object operand1, Object operand2, OperatorType operator) {
		if (!isDataTypeCompatible(GenericUserObjectDataType.knownUserDataTypes.get(operand1.getClass()))
				|| !isDataTypeCompatible(GenericUserObjectDataType.knownUserDataTypes.get(operand2.getClass()))) {
			throw new IllegalArgumentException("Incompatible operand types!");
		}
		// Both operands are reduced to epoch milliseconds; the sum or difference wraps on long
		// overflow.
		long op1 = ((Date) operand1).getTime();
		long op2 = ((Date) operand2).getTime();

		switch (operator) {
		case OP_PLUS:
			return new Date(op1 + op2);
		case OP_MINUS:
			return new Date(op1 - op2);
		default:
			throw new IllegalArgumentException("Operator is not applicable to this data type!");
		}

	}

	/**
	 * @see DataType#applyUnaryOperator(Object, OperatorType)
	 */
	@Override
	public Object applyUnaryOperator(Object operand, OperatorType operator) {
		// Throws for every operator, since the unary operator set is empty.
		throw new IllegalArgumentException("No unary operators supported!");
	}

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
	 * @see de.bellero.adept2.extensions.xorsupport.model.meta.DataType#valueToString(java.lang.Object)
	 */
	@Override
	public String valueToString(Object value) {
		// Compared with equals, so only Dates at exactly the extreme milliseconds get the fixed
		// markers; all others go through the lenient format.
		if (value.equals(getMinValue().getValue())) {
			return "-âˆž";
		}

		if (value.equals(getMaxValue().getValue())) {
			return "+âˆž";
		}

		return parseFormat.format(value);
	}

	/**
	 * Creates the data type with a lenient date format.
	 */
	/*default*/ DateDataType(){
		super(); 
		// A lenient format rolls over out-of-range fields, such as a thirteenth month, into later
		// dates instead of rejecting them.
		parseFormat.setLenient(true);
	}
	
	@Override
	public Object deserializeValue(String value) {
		// Expects the millisecond text from serializeValue: "0" gives the epoch. Non-numeric text
		// makes Long.parseLong throw NumberFormatException.
		return new Date(Long.parseLong(value));
	}

	@Override
	public String serializeValue(Object value) {
		return Long.toString(((Date) value).getTime());
	}
}
