/*
 * Base for numeric data types. It supplies the shared arithmetic operator sets and prints a
 * subclass's minimum and maximum value as infinity symbols, taking the bounds from getMinValue and
 * getMaxValue.
 */
package de.bellero.adept2.extensions.xorsupport.model.meta;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public abstract class NumberDataType extends ComparableDataType {

    /**
     * Both sets are static and are returned as they are, so every numeric type shares the same set
     * instances.
     */
    protected static final Set<OperatorType> defaultNumberBinaryOps = new HashSet<>(
            Arrays.asList(OperatorType.OP_PLUS, OperatorType.OP_MINUS, OperatorType.OP_MULT, OperatorType.OP_DIV));
    protected static final Set<OperatorType> defaultNumberUnaryOps = new HashSet<>(
            Arrays.asList(OperatorType.OP_PLUS, OperatorType.OP_MINUS));

    public NumberDataType() {
        super();
    }

    @Override
    public Set<OperatorType> getSupportedBinaryOperators() {
        return defaultNumberBinaryOps;
    }

    @Override
    public Set<OperatorType> getSupportedUnaryOperators() {
        return defaultNumberUnaryOps;
    }

    @Override
    public String valueToString(Object value) {
        // Values are matched with equals, so only a value exactly equal to a bound constant prints
        // as infinity.
        if (value.equals(getMinValue().getValue()))
            return "-\u221e"; // Minus Infinity Symbol: -∞
        else if (value.equals(getMaxValue().getValue()))
            return "+\u221e"; // Plus Infinity Symbol: +∞
        else
            return super.valueToString(value);
    }

}
