/*
 * Models dates as java.util.Date values ordered by time. The earliest and latest representable
 * instants serve as minimum and maximum, and the moment of construction as the default. Text entry
 * is parsed and displayed with the default-locale date format in lenient mode, while storage uses
 * the epoch-millisecond count. Only addition and subtraction of two dates are supported, acting on
 * their millisecond values.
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

public class DateDataType extends ComparableDataType {

    protected static final String TYPE_DESCRIPTION = "Date";
    /**
     * One day in milliseconds, 86,400,000; the L suffix makes the product a long.
     */
    public static final long millisPerDay = 24 * 3600 * 1000L;

	@Override
    public Constant getDefaultValue() {
        return defaultValue;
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
        // The dummy lies relativePos days after the epoch, e.g. 2 gives 172,800,000 ms;
        // multiplying by the long constant keeps the product out of int overflow.
        return new Date(relativePos * millisPerDay);
    }

    public Date parseDate(String sValue) {
        try {
            // In lenient mode the format accepts loosely matching text, and text it still cannot
            // parse yields null.
            return parseFormat.parse(sValue);
        } catch (ParseException e) {
            return null;
        }
    }

    @Override
    public Constant parseFromString(String sValue) {
        Date rv = parseDate(sValue);
        if (rv == null)
            return null;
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

    @Override
    public Object applyBinaryOperator(Object operand1, Object operand2, OperatorType operator) {
        if (!(isDataTypeCompatible(GenericUserObjectDataType.knownUserDataTypes.get(operand1.getClass())) && isDataTypeCompatible(GenericUserObjectDataType.knownUserDataTypes
                .get(operand2.getClass()))))
            throw new IllegalArgumentException("Incompatible operand types!");
        // Both operands are reduced to epoch milliseconds, so plus and minus work on raw times.
        // For example, adding the dummy for 2 days moves a date 172,800,000 ms later.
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

    @Override
    public Object applyUnaryOperator(Object operand, OperatorType operator) {
        throw new IllegalArgumentException("No unary operators supported!");
    }

    @Override
    public Set<OperatorType> getSupportedBinaryOperators() {
        return supportedBinaryOperators;
    }

    @Override
    public Set<OperatorType> getSupportedUnaryOperators() {
        return supportedUnaryOperators;
    }

    protected Set<OperatorType> supportedBinaryOperators;
    {
        supportedBinaryOperators = new HashSet<OperatorType>(Arrays.asList(
                new OperatorType[] { OperatorType.OP_PLUS, OperatorType.OP_MINUS }));
    }

    protected Set<OperatorType> supportedUnaryOperators = Collections.emptySet();

    @Override
    public String valueToString(Object value) {
        // The sentinel bounds are checked first so they display as minus and plus infinity rather
        // than as formatted extreme dates.
        if (value.equals(getMinValue().getValue()))
            return "-\u221E";
        else if (value.equals(getMaxValue().getValue()))
            return "+\u221E";
        return parseFormat.format(value);
    }

    DateDataType() {
        // The field initializers below run before this body, so parseFormat already exists here.
        parseFormat.setLenient(true);
    }

    /**
     * Captures the current time once, when the instance is built, so the default does not advance
     * afterwards.
     */
    private Constant defaultValue = new DefaultConstant(this, new Date());
    private Constant maxValue = new DefaultConstant(this, new Date(Long.MAX_VALUE));
    private Constant minValue = new DefaultConstant(this, new Date(Long.MIN_VALUE));
    private DateFormat parseFormat = DateFormat.getDateInstance();

	@Override
	public Object deserializeValue(String value) {
		// Reads the epoch-millisecond string written by serializeValue; non-numeric text makes
		// Long.parseLong throw NumberFormatException.
		return new Date(Long.parseLong(value));
	}

	@Override
	public String serializeValue(Object value) {
		return Long.toString(((Date)value).getTime());
	}
}
