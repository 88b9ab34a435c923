/*
 * Models whole numbers backed by Java Long. Its bounds and default are Long constants, text input
 * is parsed with Long.decode, arithmetic works on longValue, and serialization is plain toString
 * and Long.valueOf. Before the inherited makeInterval builds an interval, exclusive constant
 * bounds are turned into inclusive ones.
 */
package de.bellero.adept2.extensions.xorsupport.model.meta;

import de.bellero.adept2.extensions.xorsupport.core.dynamic.defaultimplementation.DefaultConstant;
import de.bellero.adept2.extensions.xorsupport.model.dynamic.AtomicElement;
import de.bellero.adept2.extensions.xorsupport.model.dynamic.Constant;
import de.bellero.adept2.extensions.xorsupport.model.dynamic.Interval;

public class IntegerDataType extends NumberDataType {

    protected static final String TYPE_DESCRIPTION = "Integer";

    /**
     * NumberDataType.valueToString prints these two values as -∞ and +∞.
     */
    private Constant maxValue = new DefaultConstant(this, Long.MAX_VALUE);
    private Constant minValue = new DefaultConstant(this, Long.MIN_VALUE);
    private Constant defaultValue = new DefaultConstant(this, 0L);

    public IntegerDataType() {}

    @Override
    public Class<?> getJavaDataType() {
        return Long.class;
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
        // Places positions four apart as Long values, e.g. relativePos 3 gives 12L.
        return 4L * relativePos;
    }

    @Override
    public Constant getDefaultValue() {
        return defaultValue;
    }

    @Override
    public Interval makeInterval(AtomicElement lowerBound, AtomicElement upperBound, boolean lowerBoundIncluded, boolean upperBoundIncluded) {
        // An open bound on a whole number equals the next closed one, so (3, 7) becomes [4, 6].
        // (3, 4) becomes [4, 3], which the check below rejects by returning null. Non-constant
        // bounds keep their inclusion flag.
        if (!lowerBoundIncluded && lowerBound instanceof Constant) {
            lowerBound = new DefaultConstant(this, ((Long)lowerBound.getValue()) + 1L);
            lowerBoundIncluded = true;
        }
        if (!upperBoundIncluded && upperBound instanceof Constant) {
            upperBound = new DefaultConstant(this, ((Long)upperBound.getValue()) - 1L);
            upperBoundIncluded = true;
        }
        // Both bound values must be Long here, else the casts throw ClassCastException.
        if ((Long)upperBound.getValue() < (Long)lowerBound.getValue()) return null;

        return super.makeInterval(lowerBound, upperBound, lowerBoundIncluded, upperBoundIncluded);
    }

    @Override
    public Constant parseFromString(String sValue) {
        try {
            // Long.decode also reads a sign, hexadecimal (0x, #) and leading-zero octal, so "010"
            // yields 8; unparsable text returns null instead of throwing.
            return new DefaultConstant(this, Long.decode(sValue));
        } catch (NumberFormatException e) {
            return null;
        }
    }

    @Override
    public boolean isCharacterAllowed(char c) {
        // Only digits and the minus sign pass, so a typed '+' or a hex letter is refused before
        // parsing.
        if (Character.isDigit(c) || c == '-')
            return true;
        return false;
    }

    @Override
    public Object applyBinaryOperator(Object operand1, Object operand2, OperatorType operator) {
        // Each operand's runtime class is looked up in
        // GenericUserObjectDataType.knownUserDataTypes and must be compatible with this type
        // before the Number casts below.
        if (this.isDataTypeCompatible(GenericUserObjectDataType.knownUserDataTypes.get(operand1.getClass()))
                && this.isDataTypeCompatible(GenericUserObjectDataType.knownUserDataTypes.get(operand2.getClass()))) {
            switch (operator) {
            case OP_PLUS:
                return ((Number) operand1).longValue() + ((Number) operand2).longValue();
            case OP_MINUS:
                return ((Number) operand1).longValue() - ((Number) operand2).longValue();
            case OP_MULT:
                return ((Number) operand1).longValue() * ((Number) operand2).longValue();
            case OP_DIV:
                // Long division truncates toward zero (7 / 2 = 3, -7 / 2 = -3), and a zero divisor
                // throws ArithmeticException.
                return ((Number) operand1).longValue() / ((Number) operand2).longValue();
            default: // unsupported operator
                throw new IllegalArgumentException("Operator is not applicable to this data type!");
            }
        }
        throw new IllegalArgumentException("Incompatible operand types!");
    }

    @Override
    public Object applyUnaryOperator(Object operand, OperatorType operator) {
        if (!this.isDataTypeCompatible(GenericUserObjectDataType.knownUserDataTypes.get(operand.getClass())))
            throw new IllegalArgumentException("Incompatible operand type!");
        switch (operator) {
        case OP_PLUS:
            return ((Number) operand).longValue();
        case OP_MINUS:
            return -((Number) operand).longValue();
        default: // unsupported operator
            throw new IllegalArgumentException("Operator is not applicable to this data type!");
        }
    }

    @Override
    public Object deserializeValue(String value) {
        // Reads only decimal text with an optional sign, unlike parseFromString, and throws
        // NumberFormatException on anything else.
        return Long.valueOf(value);
    }

    @Override
    public String serializeValue(Object value) {
        return value.toString();
    }

}
